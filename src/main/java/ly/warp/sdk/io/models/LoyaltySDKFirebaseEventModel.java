package ly.warp.sdk.io.models;

/**
 * Posted on the EventBus when a "more for you" offer is opened, for the host app's analytics.
 */
public class LoyaltySDKFirebaseEventModel {
}
