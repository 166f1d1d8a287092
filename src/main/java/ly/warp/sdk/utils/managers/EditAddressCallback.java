/*
 * Reports the edit-address reply as a success only for status 1, and otherwise passes that status
 * to the receiver as a failure. A 401 defers to EditAddressRefreshCallback, which reuses this
 * object's request and receiver to send the edit again.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.request.WarplyEditAddressRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

import org.json.JSONObject;

/**
 * Delivers the edit-address response; on 401 refreshes the token and retries.
 */
class EditAddressCallback implements CallbackReceiver<JSONObject>
{
	final CallbackReceiver receiver;
	final WarplyEditAddressRequest request;

	EditAddressCallback(CallbackReceiver receiver, WarplyEditAddressRequest request)
	{
		this.receiver = receiver;
		this.request = request;
	}

	@Override
	public void onSuccess(JSONObject response)
	{
		// A missing or non-numeric status becomes 2 and is reported as onFailure(2).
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
			WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new EditAddressRefreshCallback(this));
		}
		else
		{
			receiver.onFailure(code);
		}
	}
}
