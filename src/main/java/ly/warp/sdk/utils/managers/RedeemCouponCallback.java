/*
 * Passes the raw redeem-coupon reply to the caller's receiver without reading its status field. On
 * a 401 it hands itself to RedeemCouponRefreshCallback, which reads its request and receiver to
 * send the redemption again.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.request.WarplyRedeemCouponRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

import org.json.JSONObject;

/**
 * Delivers the redeem-coupon response; on 401 refreshes the token and retries.
 */
class RedeemCouponCallback implements CallbackReceiver<JSONObject>
{
	final CallbackReceiver receiver;
	final WarplyRedeemCouponRequest request;

	RedeemCouponCallback(CallbackReceiver receiver, WarplyRedeemCouponRequest request)
	{
		this.receiver = receiver;
		this.request = request;
	}

	@Override
	public void onSuccess(JSONObject response)
	{
		receiver.onSuccess(response);
	}

	@Override
	public void onFailure(int code)
	{
		// Only 401 leads to a refresh; any other code reaches the receiver unchanged.
		if (code == 401)
		{
			WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new RedeemCouponRefreshCallback(this));

		}
		else
		{
			receiver.onFailure(code);
		}
	}
}
