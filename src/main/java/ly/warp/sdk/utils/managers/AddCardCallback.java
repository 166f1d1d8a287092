/*
 * Builds a Card from the result object of a successful add-card reply and passes it to the
 * caller's receiver. On a 401 it defers to AddCardRefreshCallback, which reads this object's
 * request and receiver to repeat the call after the token is refreshed.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Card;
import ly.warp.sdk.io.request.WarplyAddCardRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

import org.json.JSONObject;

/**
 * Delivers the added card; on 401 refreshes the token and retries.
 */
class AddCardCallback implements CallbackReceiver<JSONObject>
{
	final CallbackReceiver receiver;
	final WarplyAddCardRequest request;

	AddCardCallback(CallbackReceiver receiver, WarplyAddCardRequest request)
	{
		this.receiver = receiver;
		this.request = request;
	}

	@Override
	public void onSuccess(JSONObject response)
	{
		int status = response.optInt("status", 2);
		if (status == 1)
		{
			JSONObject json = response.optJSONObject("result");
			// A status-1 reply without a result object is reported as code 2, the same code a
			// reply with no status field produces.
			if (json == null)
				receiver.onFailure(2);// Unexpected response
			else
				receiver.onSuccess(new Card(json));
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
			WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new AddCardRefreshCallback(this));
		}
		else
		{
			receiver.onFailure(code);
		}
	}
}
