/*
 * Passes a parsed TransactionsList to the caller's receiver unchanged. On a 401 it hands itself to
 * GetTransactionHistoryRefreshCallback, which reads its request and receiver to fetch the
 * transactions again once the token has been refreshed.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.TransactionsList;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;
import ly.warp.sdk.io.request.WarplyTransactionHistoryRequest;

/**
 * Delivers the transaction history; on 401 refreshes the token and retries.
 */
class GetTransactionHistoryCallback implements CallbackReceiver<TransactionsList>
{
	final CallbackReceiver receiver;
	final WarplyTransactionHistoryRequest request;

	GetTransactionHistoryCallback(CallbackReceiver receiver, WarplyTransactionHistoryRequest request)
	{
		this.receiver = receiver;
		this.request = request;
	}

	@Override
	public void onSuccess(TransactionsList response)
	{
		receiver.onSuccess(response);
	}

	@Override
	public void onFailure(int code)
	{
		// Only code 401 triggers a token refresh; all other codes go to the receiver without a
		// retry.
		if (code == 401)
		{
			WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new GetTransactionHistoryRefreshCallback(this));

		}
		else
		{
			receiver.onFailure(code);
		}
	}

}
