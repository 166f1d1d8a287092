/*
 * Last stage of the user-coupons chain. It joins the received coupons with the couponsets fetched
 * earlier and stores the joined list. It then hands the caller only the coupons whose status is 1.
 * A failure status of 401 starts a token refresh, and UserCouponsRefreshCallback restarts the
 * chain.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;
import ly.warp.sdk.utils.WarplyManagerHelper;

class UserCouponsMergeCallback  implements CallbackReceiver<CouponList> {
    
    /**
     * Couponsets from the previous stage, used as the lookup table for the join.
     */
    final CouponsetsList result;
    final UserCouponsetsCallback outer;
    
UserCouponsMergeCallback(UserCouponsetsCallback outer, CouponsetsList result) {
    this.outer = outer;
    this.result = result;
}
    
    @Override
    public void onSuccess(CouponList data) {
        CouponList couponList = new CouponList();
        
        for (Coupon coupon : data) {
            for (Couponset couponSet : result) {
                // Matched by couponset uuid. A coupon gets its description, image, name, merchant
                // uuid and inner text from the set, and is added once per matching set. A coupon
                // with no match is left out of both lists.
                if (coupon.getCouponsetUuid().equals(couponSet.getUuid())) {
                    coupon.setDescription(couponSet.getShortDescription());
                    coupon.setImage(couponSet.getImgPreview());
                    coupon.setName(couponSet.getName());
                    coupon.setMerchantUuid(couponSet.getMerchantUuid());
                    coupon.setInnerText(couponSet.getInnerText());
                    couponList.add(coupon);
                }
            }
        }
        
        // Need to store the full/raw list of available coupons
        WarplyManagerHelper.setCouponList(couponList);
        
        CouponList couponListToSend = new CouponList();
        
        // Example: with three coupons, two matched and one of those with status 1, two are stored
        // and one is sent.
        for (Coupon coupon : couponList) {
            if (coupon.getStatus() == 1)
                couponListToSend.add(coupon);
        }
        
        // Two levels up is the UserCouponsCallback, whose receiver belongs to the original caller.
        outer.outer.receiver.onSuccess(couponListToSend);
    }
    
    @Override
    public void onFailure(int status) {
        if (status == 401) {
            WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new UserCouponsRefreshCallback(this));
        } else {
            outer.outer.receiver.onFailure(status);
        }
    }
}
