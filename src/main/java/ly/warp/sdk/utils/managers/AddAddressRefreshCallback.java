/*
 * Handles the token-refresh reply after an add-address 401: status 1 reissues
 * WarplyManager.addAddress with the stored request and the original receiver, and any other status
 * or failure code goes straight to that receiver.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

class AddAddressRefreshCallback implements CallbackReceiver<JSONObject>
{
	final AddAddressCallback ref;

	AddAddressRefreshCallback(AddAddressCallback ref)
	{
		this.ref = ref;
	}

	@Override
	public void onSuccess(JSONObject response)
	{
		int status = response.optInt("status", 2);
		if (status == 1)
			WarplyManager.addAddress(ref.request, ref.receiver);
		else
			ref.receiver.onFailure(status);
	}

	@Override
	public void onFailure(int code)
	{
		ref.receiver.onFailure(code);
	}
}
