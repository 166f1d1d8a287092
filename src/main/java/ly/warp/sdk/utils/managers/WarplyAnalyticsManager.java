/*
 * Turns app, session and push activity into analytics events and hands them to Warply. Each public
 * log method supplies a page and an event name and routes to one of four private senders. Every
 * sender builds the same JSON shape (page_id, event_id, time_submitted in seconds,
 * action_metadata) and posts it under "inapp_analytics" while the CUSTOM_ANALYTICS micro-app is
 * active; otherwise it only writes a log line. The senders differ in which Warply post call they
 * use: plain data, push received or push acknowledged. The in-app variant also refreshes the
 * in-app campaign list and asks Warply to show a campaign for the same event.
 */
package ly.warp.sdk.utils.managers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.PushCampaign;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WarplyAnalyticsManager {


    /**
     * Log an event
     *
     * @param pageID
     * - if this null then no screen will be selected
     * @param eventID
     * @param metaData
     */
    public static void logEvent(@Nullable String pageID, String eventID, @Nullable JSONObject metaData) {
        // Routine events go out with the urgency flag false; logUrgentEvent takes the same path
        // with it true.
        sendEvent(pageID, eventID, metaData, false);
    }

    public static void logEventInApp(Context context, @Nullable String pageID, @NonNull String eventID, @Nullable JSONObject metaData, boolean  checkUrgency) {
            // Unlike logEvent, the caller chooses the urgency, and the context is kept so a
            // campaign can be shown once the inbox fetch returns.
            sendEventInApp(context, pageID, eventID, metaData, checkUrgency);
        }

    /**
     * Log an event flagged as urgent
     *
     * @param pageID
     * @param eventID
     * @param metaData
     */
    public static void logUrgentEvent(String pageID, String eventID, JSONObject metaData) {
        sendEvent(pageID, eventID, metaData, true);
    }


    public static void logAppLifeCycleEvent() {

        // Session events are posted only while the lifecycle analytics setting is on, as page
        // NB_APP and event session, urgent and without metadata.
        sendLifecycleEvent("NB_APP", "session");

    }

    public static void logAppLifeCycleEvent(boolean background) {

        sendLifecycleEvent("NB_APP", "session");

    }

    public static void logUserReceivedPush(String session_uuid) {
        JSONObject metaData = new JSONObject();
        try {
            // putOpt skips a null value, so a null session_uuid leaves metaData as an empty
            // object, which is still attached to the event.
            metaData.putOpt("session_uuid", session_uuid);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        // The String and JSONObject push-received overloads post through the generic data call as
        // urgent, while the PushCampaign overload uses the dedicated push call and is not urgent.
        sendEvent("NB_APP", "NB_PushReceived", metaData , true);
    }

    public static void logUserReceivedPush(PushCampaign message) {
        JSONObject metaData = new JSONObject();
        try {
            metaData.putOpt("session_uuid", message.getSessionUUID());
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        sendPushReceivedEvent("NB_APP", "NB_PushReceived", metaData, false);
    }

    public static void logUserEngagedPush(JSONObject metaData) {
        // Acknowledgements use the push-ack post call, not urgent, and the caller's metadata is
        // passed through as action_metadata.
        sendPushAckEvent("NB_APP", "NB_PushAck", metaData , false);
    }

    public static void logUserReceivedPush(JSONObject metaData) {
        sendEvent("NB_APP", "NB_PushReceived", metaData, true);
    }

    /**
     * The micro-app gate is checked on every call, so switching it takes effect with the next
     * event; while it is inactive the event is dropped.
     */
    private static void sendEvent(@Nullable String pageID, String eventID, @Nullable JSONObject metaData, boolean checkUrgency) {
    	if (WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.CUSTOM_ANALYTICS)) {
    		try {
		        JSONObject event = new JSONObject();
		        if (pageID != null)
		            event.putOpt("page_id", pageID);
		        event.putOpt("event_id", eventID);
		        // Seconds since the epoch by integer division, which truncates the milliseconds:
		        // 12,345 ms becomes 12.
		        event.putOpt("time_submitted", System.currentTimeMillis() / 1000L);
                if (metaData != null)
                    event.putOpt("action_metadata", metaData);

		        Warply.postMicroappData("inapp_analytics", event, checkUrgency);
			} catch (JSONException e) {
				// A JSON failure drops only this event; the stack trace is printed only when DEBUG
				// is set.
				if (WarpConstants.DEBUG) e.printStackTrace();
			}
    	} else {
	    	WarpUtils.log("analytics micro-app is not active");
	    }
    }

    private static void sendEventInApp(Context context, @Nullable String pageID, @NonNull String eventID, @Nullable JSONObject metaData, boolean checkUrgency) {
        if (WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.CUSTOM_ANALYTICS)) {
            try {
                JSONObject event = new JSONObject();
                if (pageID != null)
                    event.putOpt("page_id", pageID);
                event.putOpt("event_id", eventID);
                event.putOpt("time_submitted", System.currentTimeMillis() / 1000L);
                if (metaData != null)
                    event.putOpt("action_metadata", metaData);

                Warply.postMicroappData("inapp_analytics", event, checkUrgency);
            } catch (JSONException e) {
                if (WarpConstants.DEBUG) e.printStackTrace();
            }
        } else {
            WarpUtils.log("analytics micro-app is not active");
        }

        // The inbox is fetched with the cache off whether or not the event was posted above, so
        // the campaign shown comes from a current list.
        Warply.getInboxInApp(
                new WarplyInboxRequest().setUseCache(false),
                new CallbackReceiver<CampaignList>() {
                    @Override
                    public void onSuccess(CampaignList response) {
                        // The shared campaign list on the Warply singleton is replaced before
                        // showing, so showInAppCampaign works from the fresh list.
                        Warply.INSTANCE.mInAppCampaigns = response;
                        Warply.showInAppCampaign(context, eventID);
                    }

                    @Override
                    public void onFailure(int error) {
                    }

                }
        );

    }


    private static void sendPushReceivedEvent(@Nullable String pageID, String eventID, @Nullable JSONObject metaData , boolean checkUrgency) {
        if (WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.CUSTOM_ANALYTICS)) {
            try {
                JSONObject event = new JSONObject();
                if (pageID != null)
                    event.putOpt("page_id", pageID);
                event.putOpt("event_id", eventID);
                event.putOpt("time_submitted", System.currentTimeMillis() / 1000L);
                if (metaData != null)
                    event.putOpt("action_metadata", metaData);

                // Same event shape as sendEvent, but posted through the push-received call.
                Warply.postMicroappPush("inapp_analytics", event, checkUrgency);
            } catch (JSONException e) {
                if (WarpConstants.DEBUG) e.printStackTrace();
            }
        } else {
            WarpUtils.log("analytics micro-app is not active");
        }
    }

    private static void sendPushAckEvent(@Nullable String pageID, String eventID, @Nullable JSONObject metaData , boolean checkUrgency) {
        if (WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.CUSTOM_ANALYTICS)) {
            try {
                JSONObject event = new JSONObject();
                if (pageID != null)
                    event.putOpt("page_id", pageID);
                event.putOpt("event_id", eventID);
                event.putOpt("time_submitted", System.currentTimeMillis() / 1000L);
                if (metaData != null)
                    event.putOpt("action_metadata", metaData);

                // Same event shape again, posted through the push-acknowledged call.
                Warply.postMicroappPushAck("inapp_analytics", event, checkUrgency);
            } catch (JSONException e) {
                if (WarpConstants.DEBUG) e.printStackTrace();
            }
        } else {
            WarpUtils.log("analytics micro-app is not active");
        }
    }

    private static void sendLifecycleEvent(String pageID, String eventID) {
        // This setting is read from stored preferences; sendEvent then also requires the
        // CUSTOM_ANALYTICS micro-app, so both must be on for a session event to be posted.
        if (!WarpUtils.getIsLIFECYCLEANALYTICSENABLED(Warply.getWarplyContext())) {
            WarpUtils.log("session analytics micro-app is not active");
        } else {
            sendEvent(pageID, eventID, null , true);
        }
    }
}
