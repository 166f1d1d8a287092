/*
 * Handles the token-refresh reply after a delete-card 401: status 1 repeats
 * WarplyManager.deleteCard with the stored request and receiver, and anything else reaches that
 * receiver as a failure code.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

class DeleteCardRefreshCallback implements CallbackReceiver<JSONObject>
{
	final DeleteCardCallback ref;

	DeleteCardRefreshCallback(DeleteCardCallback ref)
	{
		this.ref = ref;
	}

	@Override
	public void onSuccess(JSONObject response)
	{
		int status = response.optInt("status", 2);
		if (status == 1)
			WarplyManager.deleteCard(ref.request, ref.receiver);
		else
			ref.receiver.onFailure(status);
	}

	@Override
	public void onFailure(int code)
	{
		ref.receiver.onFailure(code);
	}
}
