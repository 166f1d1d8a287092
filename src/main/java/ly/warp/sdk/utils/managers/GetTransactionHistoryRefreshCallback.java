/*
 * Handles the token-refresh reply after a transaction-history 401: status 1 calls
 * WarplyManager.getTransactionHistory again with the stored request and receiver; other statuses
 * (a missing one counts as 2) and failure codes go to that receiver.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

class GetTransactionHistoryRefreshCallback implements CallbackReceiver<JSONObject>
{
	final GetTransactionHistoryCallback ref;

	GetTransactionHistoryRefreshCallback(GetTransactionHistoryCallback ref)
	{
		this.ref = ref;
	}

	@Override
	public void onSuccess(JSONObject response)
	{
		int status = response.optInt("status", 2);
		if (status == 1)
			WarplyManager.getTransactionHistory(ref.request, ref.receiver);
		else
			ref.receiver.onFailure(status);
	}

	@Override
	public void onFailure(int code)
	{
		ref.receiver.onFailure(code);
	}
}
