/*
 * Passes an already parsed AddressList to the caller's receiver without checking any status. On a
 * 401 it hands itself to GetAddressListRefreshCallback, which reads its request and receiver to
 * fetch the list again once the token is refreshed.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.AddressList;
import ly.warp.sdk.io.request.WarplyGetAddressRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

/**
 * Delivers the address list; on 401 refreshes the token and retries.
 */
class GetAddressListCallback implements CallbackReceiver<AddressList>
{
	final CallbackReceiver receiver;
	final WarplyGetAddressRequest request;

	GetAddressListCallback(CallbackReceiver receiver, WarplyGetAddressRequest request)
	{
		this.receiver = receiver;
		this.request = request;
	}

	@Override
	public void onSuccess(AddressList response)
	{
		receiver.onSuccess(response);
	}

	@Override
	public void onFailure(int code)
	{
		// Only code 401 starts a refresh; any other code reaches the receiver unchanged.
		if (code == 401)
		{
			WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new GetAddressListRefreshCallback(this));
		}
		else
		{
			receiver.onFailure(code);
		}
	}

}
