package ly.warp.sdk.io.models;

/**
 * An active partner (DFY) coupon that the host app hands over through
 * WarplyManagerHelper.setActiveDFYCoupons, filled with its setters.
 */
public class ActiveDFYCouponModel {

    private String code = "";
    // "yyyy-MM-dd HH:mm"; the wallet parses it and also sorts the coupons by this text.
    private String date = "";

    public ActiveDFYCouponModel() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDate() {
        return date;
    }

    /**
     * Keep the "yyyy-MM-dd HH:mm" form: sorting the text matches date order only because every
     * part has a fixed width.
     */
    public void setDate(String date) {
        this.date = date;
    }

}
