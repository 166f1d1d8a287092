package ly.warp.sdk.io.models;

/**
 * Posted on the EventBus when a gifts offer is clicked; a seasonal package's click carries the
 * package's id, title and image.
 */
public class LoyaltyGiftsForYouOfferClickEvent {

    /**
     * Each field stays "" unless set, as it is for a click that does not come from a seasonal
     * package.
     */
    private String loyaltyPackageId = "";
    private String title = "";
    private String imageUrl = "";

    public String getLoyaltyPackageId() {
        return loyaltyPackageId;
    }

    public void setLoyaltyPackageId(String loyaltyPackageId) {
        this.loyaltyPackageId = loyaltyPackageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

}
