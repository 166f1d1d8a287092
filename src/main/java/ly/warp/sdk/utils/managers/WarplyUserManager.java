package ly.warp.sdk.utils.managers;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarplyUserManager {

	/**
	 * Request keys and action values for the "tags" micro-app payload. Every tag request carries
	 * ACTION, and all but remove_all_tags also carry TAGS.
	 */
	private static final String ACTION = "action";

	private static final String ACTION_ADD_TAGS = "add_tags";
	private static final String ACTION_REMOVE_TAGS = "remove_tags";
	private static final String ACTION_REWRITE_TAGS = "rewrite_tags";
	private static final String ACTION_REMOVE_ALL_TAGS = "remove_all_tags";

	private static final String TAGS = "tags";

	/**
	 * Sends the name of the user to Warply Servers. This method is used for
	 * reporting the consumer data.
	 *
	 * @param name
	 *            A string containing the name.
	 */
	public static void sendName(String name) {
		// Consumer data is sent only while the CONSUMER micro-app is active. Otherwise the call is
		// dropped with a log line.
		if (WarplyServerPreferencesManager
				.isMicroAppActive(WarpConstants.MicroApp.CONSUMER)) {
			sendLoginData("user_name", name);
		} else {
			WarpUtils.log("consumer data micro-app is not active");
		}
	}

	/**
	 * Sends the email of the user to Warply servers. This method is used for
	 * reporting the consumer data.
	 *
	 * @param email
	 *            A string containing the email.
	 */
	public static void sendEmail(String email) {
		if (WarplyServerPreferencesManager
				.isMicroAppActive(WarpConstants.MicroApp.CONSUMER)) {
			sendLoginData("user_email", email);
		} else {
			WarpUtils.log("consumer data micro-app is not active");
		}
	}

	/**
	 * Sends the msisdn of the user to Warply servers. This method is used for
	 * reporting the consumer data.
	 *
	 * @param msisdn
	 *            A string containing the msisdn.
	 */
	public static void sendMsisdn(String msisdn) {
		if (WarplyServerPreferencesManager
				.isMicroAppActive(WarpConstants.MicroApp.CONSUMER)) {
			sendLoginData("msisdn", msisdn);
		} else {
			WarpUtils.log("consumer data micro-app is not active");
		}
	}

	/**
	 * Sends an extended custom data of the user to Warply servers.
	 *
	 * @param customData
	 *            JSONObject containing the custom data.
	 */
	public static void sendCustomData(JSONObject customData) {
		if (WarplyServerPreferencesManager
				.isMicroAppActive(WarpConstants.MicroApp.CONSUMER)) {
			sendConsumerDataWithJSON("custom_data", customData);
		} else {
			WarpUtils.log("consumer data micro-app is not active");
		}
	}

	/**
	 * Gets the added custom data from the user in Warply servers.
	 * @param receiver A Callback receiver
	 */
	public static void getCustomData(final CallbackReceiver<JSONObject> receiver) {
		// When the micro-app is inactive, nothing is logged and the receiver is never called.
		if (WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.CONSUMER)) {
			Warply.getMicroappData("consumer_data",
					new CallbackReceiver<JSONObject>() {

						@Override
						public void onSuccess(JSONObject object) {
							JSONObject context = WarpJSONParser.getJObjectFromJSON(object, "context");
							JSONObject consumerData = null;
							if (context != null && context.has("consumer_data")){
								consumerData = WarpJSONParser.getJObjectFromJSON(context, "consumer_data");
							}
							// A missing context, consumer_data section or custom_data field
							// reports success with null, not failure.
							if (consumerData != null && consumerData.has("custom_data")) {
								receiver.onSuccess(WarpJSONParser.getJObjectFromJSON(consumerData, "custom_data"));
							}else{
								receiver.onSuccess(null);
							}
						}

						@Override
						public void onFailure(int errorCode) {
							receiver.onFailure(errorCode);
							WarpUtils
									.log("get data from WarplyUserManager returned error: " + errorCode);
						}

					});
		}
	}

	/**
	 * Uses the get data action to make the microapp report the user name.
	 */
	public static void getName(final CallbackReceiver<String> receiver) {
		// Thin wrapper over getLoginData with the "user_name" key. Results and errors pass through
		// unchanged.
		getLoginData(new CallbackReceiver<String>() {
			@Override
			public void onSuccess(String result) {
				receiver.onSuccess(result);
			}

			@Override
			public void onFailure(int errorCode) {
				receiver.onFailure(errorCode);
			}
		}, "user_name");
	}

	/**
	 * Uses the get data action to make the microapp report the user email.
	 */
	public static void getEmail(final CallbackReceiver<String> receiver) {
		getLoginData(new CallbackReceiver<String>() {
			@Override
			public void onSuccess(String result) {
				receiver.onSuccess(result);
			}

			@Override
			public void onFailure(int errorCode) {
				receiver.onFailure(errorCode);
			}
		}, "user_email");
	}

	/**
	 * Reads one string field from context.consumer_data. A missing context, section or field all
	 * report success with null, so null means "not set" rather than an error. If the micro-app is
	 * inactive, the receiver is never called.
	 */
	private static void getLoginData(final CallbackReceiver<String> receiver,
									 final String paramId) {
		if (WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.CONSUMER)) {
			Warply.getMicroappData("consumer_data",
					new CallbackReceiver<JSONObject>() {

						@Override
						public void onSuccess(JSONObject object) {
							JSONObject context = WarpJSONParser.getJObjectFromJSON(object, "context");
							JSONObject consumerData = null;
							if (context != null && context.has("consumer_data")){
								consumerData = WarpJSONParser.getJObjectFromJSON(context, "consumer_data");
							}
							if (consumerData != null && consumerData.has(paramId)) {
								receiver.onSuccess(WarpJSONParser.getStringFromJSON(consumerData, paramId, null));
							}else{
								receiver.onSuccess(null);
							}
						}

						@Override
						public void onFailure(int errorCode) {
							receiver.onFailure(errorCode);
							WarpUtils
									.log("get data from WarplyUserManager returned error: " + errorCode);
						}

					});
		}
	}

	/**
	 * Uses the get data action to make the microapp report the user msisdn.
	 */
	public static void getMsisdn(final CallbackReceiver<String> receiver) {
		getLoginData(new CallbackReceiver<String>() {
			@Override
			public void onSuccess(String result) {
				receiver.onSuccess(result);
			}

			@Override
			public void onFailure(int errorCode) {
				receiver.onFailure(errorCode);
			}
		}, "msisdn");
	}

	private static void sendLoginData(String id, String data) {
		JSONObject jdata = new JSONObject();
		try {
			// putOpt with a null value omits the key, so a null name, email or msisdn posts an
			// empty object.
			jdata.putOpt(id, data);
		} catch (JSONException e) {
			WarpUtils
					.log("JSON Exception thrown while creating the object in "
							+ "sendData at WarplyUserManager", e);
		}
		// The payload is posted even when building it threw, in which case an empty object is
		// sent.
		Warply.postMicroappData(
				"consumer_data",jdata,true);
	}

	private static void sendConsumerDataWithJSON(String id, JSONObject data) {
		JSONObject jdata = new JSONObject();
		try {
			jdata.putOpt(id, data);
		} catch (JSONException e) {
			WarpUtils
					.log("JSON Exception thrown while creating the object in "
							+ "sendData at WarplyUserManager", e);
		}
		// As in sendLoginData, this is posted under "consumer_data", where the getters read it.
		Warply.postMicroappData(
				"consumer_data",jdata,true);
	}

	/**
	 * Sends an add request command to the server for the given tag.
	 * 
	 * @param tag
	 *            A String containing the tag.
	 */
	public static void addTag(String tag) {
		// Wraps the single tag so both paths share the same active-check, storage and request
		// format.
		addTags(new String[] { tag });
	}

	/**
	 * Sends an add request command to the server for a series of tags in a
	 * String[] array.
	 * 
	 * @param tags
	 *            A String[] array containing tags.
	 */
	public static void addTags(String[] tags) {
		if(WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.USER_TAGGING)){
			// A null or empty array is silently ignored: nothing is stored and nothing is sent.
			if (tags != null && tags.length > 0) {
				try {
					JSONObject request = new JSONObject();
					JSONArray tagsArr = new JSONArray();
					request.putOpt(ACTION, ACTION_ADD_TAGS);
					for (String tag : tags) {
						tagsArr.put(tag);
					}
					request.putOpt(TAGS, tagsArr);

					// The local tag store is updated before the post. The post does not report
					// failure here, so the local copy can hold tags the server never received.
					// rewriteTags later resends the local list to bring the two back in line.
					WarplyDBHelper.getInstance(Warply.getWarplyContext()).saveTags(tags);

					Warply.postMicroappData("tags",
							request,true);
				} catch (JSONException e) {
					WarpUtils.log("JSON Exception thrown while creating the object in "
							+ "addTags at WarplyUserManager", e);
				}

			}
		}
		else{
			WarpUtils.log("user tagging micro-app is not active");
		}
	}

	/**
	 * Sends a remove request to the server for the given tag.
	 * 
	 * @param tag
	 *            A String containing the tag.
	 */
	public static void removeTag(String tag) {
		removeTags(new String[] { tag });
	}

	/**
	 * Sends a remove request to the server for a series of tags in a String[]
	 * array.
	 * 
	 * @param tags
	 *            A String[] containing tags.
	 */
	public static void removeTags(String[] tags) {
		if(WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.USER_TAGGING)){
			if (tags != null && tags.length > 0) {
				try {
					JSONObject request = new JSONObject();
					JSONArray tagsArr = new JSONArray();
					request.putOpt(ACTION, ACTION_REMOVE_TAGS);
					for (String tag : tags) {
						tagsArr.put(tag);
					}
					request.putOpt(TAGS, tagsArr);
					// Local removal happens before the request is posted, mirroring addTags, so
					// local state changes even if the request does not reach the server.
					WarplyDBHelper.getInstance(Warply.getWarplyContext()).removeTags(tags);
					Warply.postMicroappData("tags",
							request,true);
				} catch (JSONException e) {
					WarpUtils.log("JSON Exception thrown while creating the object for "
							+ "in removeTags at WarplyUserManager", e);
				}
			}
		}
		else{
			WarpUtils.log("user tagging micro-app is not active");
		}
	}

	/**
	 * Sends a request to remove all the tags for the application.
	 */
	public static void removeAllTags() {
		if(WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.USER_TAGGING)){
			try {
				// Local tags are cleared first. This request carries no tag list, only the action.
				WarplyDBHelper.getInstance(Warply.getWarplyContext()).removeAllTags();
				JSONObject request = new JSONObject();
				request.putOpt(ACTION, ACTION_REMOVE_ALL_TAGS);
				Warply.postMicroappData(
						"tags", request,
						true);
			} catch (JSONException e) {
				WarpUtils.log("JSON Exception thrown while creating the object for "
						+ "removeAllTags at WarplyUserManager", e);
			}
		}
		else{
			WarpUtils.log("user tagging micro-app is not active");
		}
	}

	/**
	 * Sends the rewrite_tags action with the locally stored tags in order to
	 * override the tags on the server.
	 */
	public static void rewriteTags() {
		if(WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.USER_TAGGING)){
			// The local store is the source of truth here: its tags replace whatever the server
			// holds. An empty or null local list sends nothing, so the server keeps its tags
			// rather than being cleared; use removeAllTags for that.
			String[] tags = WarplyDBHelper.getInstance(Warply.getWarplyContext()).getTags();

			if (tags != null && tags.length > 0) {
			/*send a post request to the server with the current tags*/
				try {
					JSONObject request = new JSONObject();
					request.putOpt(ACTION, ACTION_REWRITE_TAGS);
					JSONArray array = new JSONArray();
					for (String tag : tags) {
						array.put(tag);
					}
					request.putOpt(TAGS, array);
					Warply.postMicroappData(
							"tags", request,
							true);
				} catch (JSONException e) {
					WarpUtils.log("JSON Exception thrown while creating the object for "
							+ "rewriteTags at WarplyUserManager", e);
				}
			}
		}
		else{
			WarpUtils.log("user tagging micro-app is not active");
		}
	}

	/**
	 * Retrieves from the server the tags this application has.
	 * @param callbackReceiver A SimpleCallbackReceiver with a string array containing the tags on the application
	 */
	public static void getTags(final SimpleCallbackReceiver<String[]> callbackReceiver){
		if(WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.USER_TAGGING)){
			Warply.getContext(new CallbackReceiver<JSONObject>() {
				@Override
				public void onSuccess(JSONObject jsonContext) {
					JSONObject context;
					JSONArray tags;
					String[] arrayTags = null;
					// Yields null, not an empty array, when "context" or its "tags" array is
					// missing. Callers must treat null as "no tags known".
					if((context = WarpJSONParser.getJObjectFromJSON(jsonContext, "context")) != null){
						if((tags = WarpJSONParser.getJSONArrayFromJson(context, TAGS)) != null){
							arrayTags = new String[tags.length()];
							for (int i = 0; i < tags.length(); i++) {
								// A non-string entry becomes null in place, so the array keeps the
								// server's length and order.
								arrayTags[i] = WarpJSONParser.getStringFromJSONArray(tags, i, null);
							}
						}
					}
					callbackReceiver.onSuccess(arrayTags);
				}

				@Override
				public void onFailure(int errorCode) {
					callbackReceiver.onFailure(errorCode);
				}
			});
		}else{
			WarpUtils.log("user tagging micro-app is not active");
			// Failure code 2 is reported when the micro-app is inactive, so the callback is always
			// answered. getCustomData and getLoginData instead return without calling the
			// receiver.
			callbackReceiver.onFailure(2);
		}
	}

	/**
	 * Gets a string array of tags that contain the current tags of the device.
	 * @param receiver A SimpleCallbackReceiver with a string array containing the tags on the application
	 */
	public static void getTagsLocal(final SimpleCallbackReceiver<String[]> receiver) {
		if (WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.USER_TAGGING)) {
			// Reads straight from the local database without contacting the server, and succeeds
			// with whatever getTags returns.
			receiver.onSuccess(WarplyDBHelper.getInstance(Warply.getWarplyContext()).getTags());
		} else {
			WarpUtils.log("user tagging micro-app is not active");
			receiver.onFailure(2);
		}
	}

	/**
	 * Sends to the server the necessary login data to report the sessionid to Warply servers.
	 * @param authToken The session id used
	 */
	public static void sessionLogin(String authToken) {
		if(WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.USER_SESSION)){
			postUserSessionAction("login", authToken);
		}else{
			WarpUtils.log("user session micro-app is not active");
		}
	}

	/**
	 * Sends to the server the necessary login data to report the logout of the user from Warply servers.
	 * @param authToken The session id used
	 */
	public static void sessionLogout(String authToken) {
		if(WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.USER_SESSION)){
			postUserSessionAction("logout", authToken);
		}else{
			WarpUtils.log("user session micro-app is not active");			
		}
	}

	/**
	 * Sends the same session payload twice: once with a callback, where a failed "login" is
	 * retried as "register" with the same token, and once fire-and-forget with false as the last
	 * argument. Only "login" falls back, so a failed "logout" or "register" is never retried, and
	 * the retry cannot loop because its action is "register".
	 */
	private static void postUserSessionAction(final String action, final String authToken){
		Warply.postReceiveMicroappData("user_session",
                createUserSessionJSON(action, authToken),
                new CallbackReceiver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        //Do nothing
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        // A failed login falls back to registering the user
                        if (action.equals("login"))
                            postUserSessionAction("register", authToken);
                    }
                });
        Warply.postMicroappData("user_session",
                createUserSessionJSON(action, authToken), false);

    }
	/**
	 * Builds {action: {"auth_token": authToken}}, e.g. action "login" and token "abc" give
	 * {"login":{"auth_token":"abc"}}. putOpt skips a null token, so a null token yields
	 * {"login":{}}. If JSON building fails, the partly filled object is still returned.
	 */
	private static JSONObject createUserSessionJSON(String action, String authToken){
		JSONObject data = new JSONObject();
		JSONObject dataAttributes = new JSONObject();
		try {
			dataAttributes.putOpt("auth_token", authToken);
			data.putOpt(action, dataAttributes);
		} catch (JSONException e) {
			WarpUtils.log("JSON Exception thrown while creating the object in "
					+ "createUserSessionJSON at WarplyUserManager", e);
		}
		return data;
	}
	/**
	 * Disable or enable Warply notifications for the application.
	 * @param enable Indicate if you wish to enable or disable the application
	 * @param receiver A Boolean callback receiver indicating if the data has been sent correctly or not
	 */
	public static void setWarplyNotificationsEnabled(final boolean enable,
													 final CallbackReceiver<Boolean> receiver) {
		JSONObject data = new JSONObject();
		String key = "warp_enabled";
		try {
			// Boolean.valueOf boxes the flag so the JSON field holds a boolean, not a string.
			data.put(key, Boolean.valueOf(enable));

			Warply.postReceiveMicroappData("application_data",data,new CallbackReceiver<JSONObject>() {
				@Override
				public void onSuccess(JSONObject object) {
					// Echoes the requested value rather than parsing the response, so success
					// means only that the post completed.
					receiver.onSuccess(enable);
				}

				@Override
				public void onFailure(int errorCode) {
					receiver.onFailure(errorCode);
				}
			});
		} catch (JSONException e) {
			// On a JSON error the receiver is never called.
			e.printStackTrace();
		}

	}

	/**
	 * Get a callback receiver to check if the current application has enabled or disabled Warply notifications
	 * @param receiver A Boolean CallbackReceiver that indicates if notifications are enabled or disabled
	 */
	public static void getWarplyNotificationsEnabled(final CallbackReceiver<Boolean> receiver) {
		Warply.getMicroappData("device_status", new CallbackReceiver<JSONObject>() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					// Expects context.device_status.warp_enabled to be a boolean. If any level is
					// missing or of the wrong type, the exception is caught and the receiver gets
					// failure code 2.
					boolean warpEnabled = jsonObject.getJSONObject("context").getJSONObject("device_status").getBoolean("warp_enabled");
					receiver.onSuccess(warpEnabled);
				} catch (JSONException e) {
					e.printStackTrace();
					receiver.onFailure(2);
				}
			}

			@Override
			public void onFailure(int errorCode) {
				receiver.onFailure(errorCode);
			}
		});
	}
}
