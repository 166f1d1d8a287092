package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the body for a "get_inbox" call from a map of filter name to string value, plus a cache
 * interval that callers can read back to decide how often to repeat the request.
 */
public class WarplyInboxRequest {

    final private String KEY_ACTION 		= "action";
    final private String KEY_FILTER 		= "filter";
    final private String KEY_FILTER_VALUE 	= "value";

    private final String  ACTION_GET_INBOX 	= "get_inbox";

    private static final String FILTER_MESSAGE 			= "message";
    private static final String FILTER_UUID 			= "session_uuid";
    private static final String FILTER_OFFER_MESSAGE 	= "offer_message";
    private static final String FILTER_OFFER_CATEGORY 	= "offer_category";
    private static final String FILTER_CAMPAIGN_TYPE 	= "campaign_type";
    private static final String FILTER_SORTING 			= "sorting";
    private static final String FILTER_DISPLAY_TYPE 	= "display_type";
    private static final String FILTER_EXTRA_FIELDS 	= "extra_fields";
    private static final String FILTER_EXPIRED 			= "expired";
    private static final String FILTER_DELIVERY_METHOD  = "delivery_method";
    private final static String VALUE_INAPP             = "inapp";

    public enum DisplayType{
        LIST("list"), FEED("feed"), TILE("tile"), FULL_PAGE("full_page"), HALF_PAGE("half_page");

        private String value;

        DisplayType(String value){
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * The interval in ms which repeats making a new request
     * 0 - means there is no caching
     */
    private long mCacheUpdateInterval = 0;

    private HashMap<String, String> mFilters;

    /*
     * Empty constructor that does not have any filters
     */
    public WarplyInboxRequest(){
        mFilters = new HashMap<>();
    }

    /*
     * Copy constructor
     */
    public WarplyInboxRequest(WarplyInboxRequest copy){
        if(copy != null){
            // The filter map is shared, not copied, so adding a filter to the copy also changes
            // the original and its signature.
            this.mFilters = copy.mFilters;
            this.mCacheUpdateInterval = copy.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof WarplyInboxRequest){
            WarplyInboxRequest b = (WarplyInboxRequest) o;
            // Equality and hashCode look only at the filters; two requests with different cache
            // intervals still compare equal.
            return b == this || mFilters==b.mFilters || mFilters!=null && mFilters.equals(b.mFilters);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Throws if this was built by the copy constructor from null, since mFilters is then left
        // null.
        return mFilters.hashCode();
    }

    public WarplyInboxRequest addMessageFilter(String value){
        this.mFilters.put(FILTER_MESSAGE, value);
        return this;
    }

    public WarplyInboxRequest addUuidFilter(String value){
        this.mFilters.put(FILTER_UUID, value);
        return this;
    }

    public WarplyInboxRequest addOfferMessageFilter(String value){
        this.mFilters.put(FILTER_OFFER_MESSAGE, value);
        return this;
    }

    public WarplyInboxRequest addOfferCategoryFilter(String value){
        this.mFilters.put(FILTER_OFFER_CATEGORY, value);
        return this;
    }

    public WarplyInboxRequest addCampaignTypeFilter(String value){
        this.mFilters.put(FILTER_CAMPAIGN_TYPE, value);
        return this;
    }

    public WarplyInboxRequest addSortingFilter(String value){
        this.mFilters.put(FILTER_SORTING, value);
        return this;
    }

    public WarplyInboxRequest addDisplayTypeFilter(DisplayType displayType){
        // A null displayType throws here rather than storing a null value.
        this.mFilters.put(FILTER_DISPLAY_TYPE, displayType.getValue());
        return this;
    }


    public WarplyInboxRequest addExtraFieldFilter(String value){
        this.mFilters.put(FILTER_EXTRA_FIELDS, value);
        return this;
    }

    public WarplyInboxRequest addExpireTypeFilter(String value){
        this.mFilters.put(FILTER_EXPIRED, value);
        return this;
    }

    /**
     *
     * @param filter "fieldName"
     * @param value "hello"
     */
    public WarplyInboxRequest addCustomFilter(String filter, String value){
        // Putting a key that is already present replaces the earlier value, including keys the
        // named add methods use, such as "message".
        this.mFilters.put(filter, value);
        return this;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    public WarplyInboxRequest setCacheUpdateInterval(long mCacheUpdateInterval) {
        this.mCacheUpdateInterval = mCacheUpdateInterval;
        // Negative intervals are clamped to 0, which means no caching.
        if(this.mCacheUpdateInterval < 0)
            this.mCacheUpdateInterval = 0;
        return this;
    }

    public boolean isUseCache(){
        return mCacheUpdateInterval>0;
    }

    public WarplyInboxRequest setUseCache(boolean useCache) {
        // Turning caching on keeps an interval that is already positive and only falls back to
        // 600000 ms (10 minutes) when it is 0.
        if(useCache)
            this.mCacheUpdateInterval = mCacheUpdateInterval>0 ? mCacheUpdateInterval : 600000L;
        else
            this.mCacheUpdateInterval = 0;
        return this;
    }

    public JSONObject toJson(){
        JSONObject body = new JSONObject();
        try {
            // Add action
            body.putOpt(KEY_ACTION, ACTION_GET_INBOX);

            // Add filters
            if(mFilters != null && mFilters.size() > 0){
                JSONArray filters = new JSONArray();
                for(HashMap.Entry<String, String> filter : mFilters.entrySet()) {
                    // An "expired" filter whose value is exactly "true" or "false" goes into the
                    // top-level "expired" flag instead of the filter array.
                    if(FILTER_EXPIRED.equals(filter.getKey()) && ("true".equals(filter.getValue()) || "false".equals(filter.getValue()))){
                        body.put(FILTER_EXPIRED, Boolean.valueOf(filter.getValue()));
                    }else{
                        JSONObject jfilter = new JSONObject();
                        jfilter.put(KEY_FILTER, filter.getKey());
                        jfilter.put(KEY_FILTER_VALUE, filter.getValue());
                        filters.put(jfilter);
                    }
                }
                // The "filter" key is written only when there is at least one filter, and the
                // array may still be empty if the only one was a boolean "expired" filter.
                body.put(KEY_FILTER, filters);
            }
        } catch (JSONException e) {
            if(WarpConstants.DEBUG){
                e.printStackTrace();
            }
        }
        return body;
    }

    /**
     * Same body as toJson, but first marks the request as in-app through a top-level
     * "filter"/"value" pair, or the same pair first in the filter array when filters are set.
     */
    public JSONObject toJsonInApp(){
        JSONObject body = new JSONObject();
        try {
            // Add action
            body.putOpt(KEY_ACTION, ACTION_GET_INBOX);

            // Add in app delivery method filter
            body.putOpt(KEY_FILTER, FILTER_DELIVERY_METHOD);
            // If any filters exist, the array written below replaces this "filter" entry, so the
            // array then carries the in-app pair as its first filter.
            body.putOpt(KEY_FILTER_VALUE, VALUE_INAPP);

            // Add other filters
            if(mFilters != null && mFilters.size() > 0){
                JSONArray filters = new JSONArray();
                filters.put(new JSONObject().put(KEY_FILTER, FILTER_DELIVERY_METHOD).put(KEY_FILTER_VALUE, VALUE_INAPP));
                for(HashMap.Entry<String, String> filter : mFilters.entrySet()) {
                    if(FILTER_EXPIRED.equals(filter.getKey()) && ("true".equals(filter.getValue()) || "false".equals(filter.getValue()))){
                        body.put(FILTER_EXPIRED, Boolean.valueOf(filter.getValue()));
                    }else{
                        JSONObject jfilter = new JSONObject();
                        jfilter.put(KEY_FILTER, filter.getKey());
                        jfilter.put(KEY_FILTER_VALUE, filter.getValue());
                        filters.put(jfilter);
                    }
                }
                body.put(KEY_FILTER, filters);
            }
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return body;
    }

    /**
     * Create a signature from Inbox filters
     */
    public String getSignature(){
        String message = "default_inbox_request";
        // The signature digests the map's text (its keys and values), not its hash code. With no
        // filters every request shares the token of the fixed default text.
        if(mFilters != null && mFilters.size() > 0){
            message = mFilters.toString();
        }

        String token = message;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(message.getBytes("UTF-8"));

            // Base64 of a 32-byte SHA-256 digest is always 44 characters; NO_WRAP keeps them on
            // one line.
            token = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // If hashing fails, the token falls back to the plain message text.
        return token;
    }




}
