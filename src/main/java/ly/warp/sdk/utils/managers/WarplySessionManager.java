/*
 * Tracks which activities are alive in order to turn activity lifecycle calls into
 * application-level start, foreground and background events sent to Warply. The three public hooks
 * share the static _activities set under its own lock. onCreateActivity signals start and
 * onStartActivity signals foreground when the set grows from empty to one, and onStopActivity
 * signals background when the set empties. A nested broadcast receiver times how long the device
 * stays on Wi-Fi-like versus mobile networks, and posts the shares as device_info microapp data
 * when tracking stops.
 */
package ly.warp.sdk.utils.managers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Iterator;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WarplySessionManager {

	/**
	 * Because this is a set, adding an activity in onStart that onCreate already added leaves the
	 * count unchanged, so for the first activity both start and foreground fire.
	 */
	private static final HashSet<Activity> _activities = new HashSet<>();
	private static ConnectivityReceiver _receiver;

	public static void onCreateActivity(final Activity activity) {
		synchronized (_activities) {
			Warply.getInitializer(activity).init();
			// Pruning before the add stops stale entries from hiding the change from empty to one.
			dropDestroyedActivities();
			_activities.add(activity);

			if (_activities.size() == 1) {
				WarplySessionManager.onApplicationStart();
			}
		}
	}

	public static void onStartActivity(final Activity activity) {
		synchronized (_activities) {
			Warply.getInitializer(activity).init();
			_activities.add(activity);
			if (_activities.size() == 1) {
				WarplySessionManager.onApplicationEnterForeground();
			}
		}
	}

	public static void onStopActivity(final Activity activity) {
		synchronized (_activities) {
			_activities.remove(activity);
			dropDestroyedActivities();
			if (_activities.size() == 0) {
				WarplySessionManager.onApplicationEnterBackground();
			}
		}
	}

	/**
	 * An activity destroyed without reaching onStop (one that finished itself in onCreate) no
	 * longer counts.
	 */
	private static void dropDestroyedActivities() {
		for (Iterator<Activity> it = _activities.iterator(); it.hasNext(); )
			if (it.next().isDestroyed()) it.remove();
	}

	private static void onApplicationStart() {
		Warply.onApplicationStarted();
	}

	private static void onApplicationEnterForeground() {
		Warply.onApplicationEnterForeground();
	}

	private static void onApplicationEnterBackground() {
		Warply.onApplicationEnterBackground();
	}


	/**
	 * Accumulates connected time per network class: each broadcast first closes the open interval
	 * with saveState, then opens a new one for the current network. mStart marks when the open
	 * interval began, and mType marks which counter it is charged to.
	 */
	private static class ConnectivityReceiver extends BroadcastReceiver {

		private static final int TYPE_NOTHING = 0;
		private static final int TYPE_MOBILE = 1;
		private static final int TYPE_WIFI = 2;

		private int mType = TYPE_NOTHING;
		private long mStart = -1;
		private long mWifi = 0;
		private long mWWan = 0;

		/**
		 * Adds the time elapsed since mStart to the counter for the current type, then closes the
		 * interval; while there is no connection nothing is added.
		 */
		private void saveState() {
			switch (mType) {
				case TYPE_WIFI:
					mWifi += System.currentTimeMillis() - mStart;
					break;

				case TYPE_MOBILE:
					mWWan += System.currentTimeMillis() - mStart;
					break;

				case TYPE_NOTHING:
				default:
					// Do nothing
					break;
			}

			mType = TYPE_NOTHING;
		}

		private void onMobileConnectionChange() {
			mStart = System.currentTimeMillis();
			mType = TYPE_MOBILE;
		}

		private void onWifiConnectionChange() {
			mStart = System.currentTimeMillis();
			mType = TYPE_WIFI;
		}

		/**
		 * Zeroes the counters, then calls onReceive directly so the network already active at
		 * registration is timed at once; the intent is never read, so null is accepted.
		 */
		private void startTracking() {
			mStart = 0;
			mWifi = 0;
			mWWan = 0;
			mType = TYPE_NOTHING;

			Context context = Warply.getWarplyContext();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(this, filter);
			onReceive(context, null);
		}

		/**
		 * Unregisters first so no broadcast can reopen an interval, then closes the current one.
		 * Nothing is posted if no time was recorded, which also avoids dividing by zero. Seconds
		 * are truncated by integer division, so 1999 ms reports 1.
		 */
		private void stopTracking() {
			Warply.getWarplyContext().unregisterReceiver(this);
			saveState();

			long wifiMillis = mWifi;
			long wwanMillis = mWWan;
			// Example: 3000 ms wifi and 1000 ms mobile give usage 0.75 / 0.25 and time 3 / 1 seconds.
			double total = wifiMillis + wwanMillis;
			if (total <= 0) {
				return;
			}

			double pWifi = wifiMillis / total;
			double pWWan = wwanMillis / total;

			try {
				JSONObject deviceUsage = new JSONObject();
				JSONObject usage = new JSONObject();
				JSONObject time = new JSONObject();

				usage.putOpt("wifi", pWifi);
				usage.putOpt("wwan", pWWan);

				time.putOpt("wifi", wifiMillis / 1000);
				time.putOpt("wwan", wwanMillis / 1000);

				deviceUsage.putOpt("usage", usage);
				deviceUsage.putOpt("time", time);

				if (Warply.isInitialized()) {
					Warply.postMicroappData("device_info", deviceUsage);
				}
			} catch (JSONException e) {
				WarpUtils.warn("Unexpected JSON Exception", e);
			}
		}

		public void onReceive(Context context, Intent intent) {
			// Locking on the receiver keeps saveState and the type switch together, whether the
			// call comes from a broadcast or directly from startTracking.
			synchronized (this) {
				saveState();

				ConnectivityManager manager =
					(ConnectivityManager) context.getSystemService(
						Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();
				// Returning here leaves mType at nothing, so time without an active connection
				// counts for neither network.
				if (info == null) {
					return;
				}

				if (!info.isConnectedOrConnecting()) {
					return;
				}

				int networkType = info.getType();

				switch (networkType) {

					// Mobile
					case ConnectivityManager.TYPE_MOBILE :
					case ConnectivityManager.TYPE_MOBILE_DUN :
					case ConnectivityManager.TYPE_MOBILE_HIPRI :
					case ConnectivityManager.TYPE_MOBILE_MMS :
					case ConnectivityManager.TYPE_MOBILE_SUPL :
						onMobileConnectionChange();
						break;

					// Wi-Fi
					case ConnectivityManager.TYPE_WIFI :
					// Ethernet and WiMAX time is counted as Wi-Fi.
					case ConnectivityManager.TYPE_ETHERNET :
					case ConnectivityManager.TYPE_WIMAX :
						onWifiConnectionChange();
						break;

					// Other
					case ConnectivityManager.TYPE_DUMMY :
					case ConnectivityManager.TYPE_BLUETOOTH :
					default:
						mType = TYPE_NOTHING;
						break;
				}
			}
		}
	}
}
