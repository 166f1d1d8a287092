/*
 * Passes a parsed PointsList to the caller's receiver without any status check. On a 401 it hands
 * itself to GetPointHistoryRefreshCallback, which reads its request and receiver to fetch the
 * history again after refreshing the token.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.PointsList;
import ly.warp.sdk.io.request.WarplyPointHistoryRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

/**
 * Delivers the point history; on 401 refreshes the token and retries.
 */
class GetPointHistoryCallback implements CallbackReceiver<PointsList>
{
	final CallbackReceiver receiver;
	final WarplyPointHistoryRequest request;

	GetPointHistoryCallback(CallbackReceiver receiver, WarplyPointHistoryRequest request)
	{
		this.receiver = receiver;
		this.request = request;
	}

	@Override
	public void onSuccess(PointsList response)
	{
		receiver.onSuccess(response);
	}

	@Override
	public void onFailure(int code)
	{
		// Only 401 leads to a refresh; every other code reaches the receiver as is.
		if (code == 401)
		{
			WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new GetPointHistoryRefreshCallback(this));
		}
		else
		{
			receiver.onFailure(code);
		}
	}

}
