/*
 * Holds one contextual offer as a plain bean: a no-argument constructor, then a getter and a
 * setter for each field. There is no parsing, checking or derived value, so each getter returns
 * exactly what its setter last stored, or the start value. Every scalar field is a String,
 * including numbers such as price, discount or score. The asset list is an ArrayList of strings,
 * which keeps the whole object serializable for the Intent extra. Any meaning beyond the stored
 * text is left to the code that reads it.
 */
package ly.warp.sdk.io.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A contextual (CCMS) offer that the host app hands over through
 * WarplyManagerHelper.setCCMSLoyaltyCampaigns, filled with its setters. It travels between
 * screens as the Serializable Intent extra "ccms" (not Parcelable: putExtra would be ambiguous).
 * An empty or "NA" loyaltyCampaignId marks an offer that is not tied to a campaign.
 */
public class LoyaltyContextualOfferModel implements Serializable {

    /**
     * Declared so that Java serialization does not compute the id from the class shape, which
     * would change whenever a field or method is added.
     */
    private static final long serialVersionUID = 2950318876201437915L;

    // Callers compare loyaltyCampaignId and zone with equals without a null check, so every
    // string starts as "".
    private String id = "";
    private String sessionId = "";
    private String loyaltyCampaignId = "";
    private String zone = "";
    private String businessService = "";
    private String offerName = "";
    private String productType = "";
    private String provDuration = "";
    private String noOfRecurrance = "";
    /**
     * Price and discount are stored as the text handed in, and nothing here checks that they hold
     * numbers, so a caller that parses them must cope with "" and other text.
     */
    private String price = "";
    private String discount = "";
    private String voiceCategory = "";
    private String dataCategory = "";
    private String minsValue = "";
    private String dataValue = "";
    private String provStepValueMins = "";
    private String offerAudienceLevel = "";
    private String UACIOfferTrackingCode = "";
    private String offerCode1 = "";
    private String score = "";
    private String wave = "";
    private String validity = "";
    private String treatmentCode = "";
    /**
     * title and titleOffer, like imageUrl and imageOfferUrl, are separate fields: setting one
     * never fills the other, so a reader that falls back between them has to do it itself.
     */
    private String title = "";
    private String subtitle = "";
    private String message = "";
    private String imageUrl = "";
    private String titleOffer = "";
    private String description = "";
    private String giftValue = "";
    private String giftType = "";
    private String duration = "";
    private String termsAndConditions = "";
    private String imageOfferUrl = "";
    /**
     * Starts as an empty list, not null, so a model whose setter was never called still gives a
     * list that can be looped over or sized.
     */
    private ArrayList<String> eligibleAssets = new ArrayList<>();

    /**
     * All fields already hold their start values, so an object built here and never filled has ""
     * everywhere and no assets; it is filled through the setters.
     */
    public LoyaltyContextualOfferModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getLoyaltyCampaignId() {
        return loyaltyCampaignId;
    }

    /**
     * The value is stored as given, null included, which replaces the "" start value that the
     * equals comparisons on this field rely on; the same holds for setZone.
     */
    public void setLoyaltyCampaignId(String loyaltyCampaignId) {
        this.loyaltyCampaignId = loyaltyCampaignId;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getBusinessService() {
        return businessService;
    }

    public void setBusinessService(String businessService) {
        this.businessService = businessService;
    }

    public String getOfferName() {
        return offerName;
    }

    public void setOfferName(String offerName) {
        this.offerName = offerName;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getProvDuration() {
        return provDuration;
    }

    public void setProvDuration(String provDuration) {
        this.provDuration = provDuration;
    }

    public String getNoOfRecurrance() {
        return noOfRecurrance;
    }

    public void setNoOfRecurrance(String noOfRecurrance) {
        this.noOfRecurrance = noOfRecurrance;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getVoiceCategory() {
        return voiceCategory;
    }

    public void setVoiceCategory(String voiceCategory) {
        this.voiceCategory = voiceCategory;
    }

    public String getDataCategory() {
        return dataCategory;
    }

    public void setDataCategory(String dataCategory) {
        this.dataCategory = dataCategory;
    }

    public String getMinsValue() {
        return minsValue;
    }

    public void setMinsValue(String minsValue) {
        this.minsValue = minsValue;
    }

    public String getDataValue() {
        return dataValue;
    }

    public void setDataValue(String dataValue) {
        this.dataValue = dataValue;
    }

    public String getProvStepValueMins() {
        return provStepValueMins;
    }

    public void setProvStepValueMins(String provStepValueMins) {
        this.provStepValueMins = provStepValueMins;
    }

    public String getOfferAudienceLevel() {
        return offerAudienceLevel;
    }

    public void setOfferAudienceLevel(String offerAudienceLevel) {
        this.offerAudienceLevel = offerAudienceLevel;
    }

    public String getUACIOfferTrackingCode() {
        return UACIOfferTrackingCode;
    }

    public void setUACIOfferTrackingCode(String UACIOfferTrackingCode) {
        this.UACIOfferTrackingCode = UACIOfferTrackingCode;
    }

    public String getOfferCode1() {
        return offerCode1;
    }

    public void setOfferCode1(String offerCode1) {
        this.offerCode1 = offerCode1;
    }

    /**
     * Score is text as well, so comparing offers by it as strings would put "10" before "9"; a
     * caller that ranks by score must parse it first.
     */
    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getWave() {
        return wave;
    }

    public void setWave(String wave) {
        this.wave = wave;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public String getTreatmentCode() {
        return treatmentCode;
    }

    public void setTreatmentCode(String treatmentCode) {
        this.treatmentCode = treatmentCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Stores the URL text as given; nothing here checks its form, so an empty or malformed address
     * reaches whoever reads it unchanged.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitleOffer() {
        return titleOffer;
    }

    public void setTitleOffer(String titleOffer) {
        this.titleOffer = titleOffer;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGiftValue() {
        return giftValue;
    }

    public void setGiftValue(String giftValue) {
        this.giftValue = giftValue;
    }

    public String getGiftType() {
        return giftType;
    }

    public void setGiftType(String giftType) {
        this.giftType = giftType;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public String getImageOfferUrl() {
        return imageOfferUrl;
    }

    public void setImageOfferUrl(String imageOfferUrl) {
        this.imageOfferUrl = imageOfferUrl;
    }

    /**
     * Returns the held list itself, not a copy, so adding or removing assets through it changes
     * this model and anything else sharing the list.
     */
    public ArrayList<String> getEligibleAssets() {
        return eligibleAssets;
    }

    /**
     * Stores the caller's list by reference: later changes the caller makes to that list show up
     * here, and passing null makes getEligibleAssets return null.
     */
    public void setEligibleAssets(ArrayList<String> eligibleAssets) {
        this.eligibleAssets = eligibleAssets;
    }

}
