/*
 * Passes a parsed CardList to the caller's receiver unchanged. A 401 hands this object to
 * GetCardsRefreshCallback, which reads its request and receiver to request the cards again after
 * refreshing the token.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CardList;
import ly.warp.sdk.io.request.WarplyGetCardsRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

/**
 * Delivers the card list; on 401 refreshes the token and retries.
 */
class GetCardsCallback implements CallbackReceiver<CardList>
{
	final CallbackReceiver receiver;
	final WarplyGetCardsRequest request;

	GetCardsCallback(CallbackReceiver receiver, WarplyGetCardsRequest request)
	{
		this.receiver = receiver;
		this.request = request;
	}

	@Override
	public void onSuccess(CardList response)
	{
		receiver.onSuccess(response);
	}

	@Override
	public void onFailure(int code)
	{
		// Any code other than 401 goes to the receiver without a retry.
		if (code == 401)
		{
			WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new GetCardsRefreshCallback(this));
		}
		else
		{
			receiver.onFailure(code);
		}
	}
}
