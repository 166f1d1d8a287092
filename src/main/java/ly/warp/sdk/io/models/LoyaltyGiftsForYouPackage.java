package ly.warp.sdk.io.models;

import java.util.Objects;

/**
 * A seasonal gifts package that the host app hands over through
 * WarplyManagerHelper.setSeasonalList, filled with its setters. Two packages with the same id are
 * equal, so the gifts screen's set keeps one of each.
 */
public class LoyaltyGiftsForYouPackage {

    private String loyaltyPackageId = "";
    private String title = "";
    private String imageUrl = "";

    public LoyaltyGiftsForYouPackage() {
    }

    public String getLoyaltyPackageId() {
        return loyaltyPackageId;
    }

    /**
     * Equality and hash depend on the id, so changing it while the package sits in a hash-based
     * set leaves it unreachable there.
     */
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

    @Override
    public boolean equals(Object o) {
        // Title and image are ignored. A second package with the same id is not added to a set,
        // and the first one's title and image are kept.
        return o instanceof LoyaltyGiftsForYouPackage
                && Objects.equals(loyaltyPackageId, ((LoyaltyGiftsForYouPackage) o).loyaltyPackageId);
    }

    @Override
    public int hashCode() {
        // Uses only the id, to match equals. A null id hashes to 0.
        return Objects.hashCode(loyaltyPackageId);
    }

}
