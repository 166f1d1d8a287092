/*
 * Passes a parsed CouponList to the caller's receiver without any status check. A 401 hands this
 * object to GetUserCouponsRefreshCallback, which reads its request and receiver to fetch the
 * coupons again after refreshing the token.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;

/**
 * Delivers the user's coupons; on 401 refreshes the token and retries.
 */
class GetUserCouponsCallback implements CallbackReceiver<CouponList>
{
	final CallbackReceiver receiver;
	final WarplyUserCouponsRequest request;

	GetUserCouponsCallback(CallbackReceiver receiver, WarplyUserCouponsRequest request)
	{
		this.receiver = receiver;
		this.request = request;
	}

	@Override
	public void onSuccess(CouponList response)
	{
		receiver.onSuccess(response);
	}

	@Override
	public void onFailure(int code)
	{
		// Any code other than 401 reaches the receiver without a retry.
		if (code == 401)
		{
			WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new GetUserCouponsRefreshCallback(this));
		}
		else
		{
			receiver.onFailure(code);
		}
	}

}
