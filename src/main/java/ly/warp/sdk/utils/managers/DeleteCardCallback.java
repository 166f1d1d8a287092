/*
 * Reports the delete-card reply as a success only for status 1, and otherwise passes that status
 * to the receiver as a failure. A 401 hands this object to DeleteCardRefreshCallback, which reads
 * its request and receiver to repeat the call.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.request.WarplyDeleteCardRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

import org.json.JSONObject;

/**
 * Delivers the delete-card response; on 401 refreshes the token and retries.
 */
class DeleteCardCallback implements CallbackReceiver<JSONObject>
{
	final CallbackReceiver receiver;
	final WarplyDeleteCardRequest request;

	DeleteCardCallback(CallbackReceiver receiver, WarplyDeleteCardRequest request)
	{
		this.receiver = receiver;
		this.request = request;
	}

	@Override
	public void onSuccess(JSONObject response)
	{
		// With no numeric status present, optInt yields 2, so the receiver gets onFailure(2).
		int status = response.optInt("status", 2);
		if (status == 1)
		{
			receiver.onSuccess(response);
		}
		else
		{
			receiver.onFailure(status);
		}
	}

	@Override
	public void onFailure(int code)
	{
		if (code == 401)
		{
			WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new DeleteCardRefreshCallback(this));
		}
		else
		{
			receiver.onFailure(code);
		}
	}
}
