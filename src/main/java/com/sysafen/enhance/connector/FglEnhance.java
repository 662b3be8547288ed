package com.sysafen.enhance.connector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import co.dorlerio.Enhance;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Main class for handling interactions with Enhance */
public class FglEnhance {
	/**
	 * Prefix for every log line written by this connector.
	 */
	static final String TAG = "FglEnhance";
	static final String CONNECTOR_VERSION = "2.2.0";
	final static String ACTION_COMMAND = "com.sysafen.INVOKE";
	/**
	 * Set together with m_activity by initialize. Both non-null means a receiver is registered
	 * with LocalBroadcastManager through that activity.
	 */
	static EnhanceEventIntentReceiver m_receiver;
	static Activity m_activity;
	/**
	 * Lock for m_rewardCallbacks, which callers write in showRewardedAd and the receiver takes and
	 * clears.
	 */
	static Object m_syncObject = new Object();
	/**
	 * At most one pending reward callback. A new showRewardedAd replaces it, and the first
	 * granted, declined or unavailable event clears it, so each callback fires at most once.
	 */
	static RewardCallback m_rewardCallbacks = null;
	static CurrencyCallback m_currencyCallbacks = null;
	static InterstitialCallback m_interstitialCallbacks = null;
	static AppConfigCallback m_appConfigCallbacks = null;
	/** The sdkId extra of the last onRewardGranted event, null before one. */
	static String m_lastRewardSdkId = null;
	/** Kept by the onFullscreenAdShowing and onFullscreenAdDismissed events. */
	static boolean m_isFullscreenAdShowing = false;
	/**
	 * Placement name to readiness. Entries are only ever put as true and are removed on the
	 * matching unavailable event. Keys are stored exactly as received.
	 */
	static Map<String, Boolean> m_readyInterstitialPlacements = new HashMap<String, Boolean>();
	static Map<String, Boolean> m_readyRewardedAdPlacements = new HashMap<String, Boolean>();
	static boolean m_isSpecialOfferReady = false;
	static boolean m_isOfferwallReady = false;
	/**
	 * Taken from the manifest meta-data flag "fgl.is_injected". While false, the ready checks
	 * (except offerwall) return true and the show calls also pop up dummy dialogs.
	 */
	static boolean m_isEnhanced = false;

	/** Possible positions for a banner ad */
	public static enum Position {
		/** Position at the top of the screen */
		TOP,
		/** Position at the bottom of the screen */
		BOTTOM
	}
	
	/** Possible types of client side reward */
	public static enum RewardType {
		/** Reward is an in-game item */
		ITEM,
		/** Reward is in-game currency */
		COINS
	}
	
	/** Client side reward callbacks */
	public interface RewardCallback {
		/**
		 * Called when the user has earned a reward.
		 * @param rewardValue Value of the ad reward
		 * @param rewardType Type of the ad reward, such as COINS or ITEM
		 */
		public abstract void onRewardGranted(int rewardValue, RewardType rewardType);
		
		/**
		 * Called when the user has declined the reward
		 */
		public abstract void onRewardDeclined();
		
		
		/**
		 * Called when a reward is not available.
		 */
		public abstract void onRewardUnavailable();
	}
	
	/** Server side reward callbacks */
	public interface CurrencyCallback {
		/**
		 * Called when the user has earned a currency reward.
		 * @param currencyGranted Value of the ad reward, in Coins granted by the server.
		 */
		public abstract void onCurrencyGranted(int currencyGranted);
	}

	/** Interstitial ad callbacks */
	public interface InterstitialCallback {
		/**
		 * Called when an interstitial ad has been shown and closed.
		 */
		public abstract void onInterstitialCompleted();
	}

	/** App config callbacks */
	public interface AppConfigCallback {
		/**
		 * Called when the app config arrives.
		 * @param config The config's keys and values
		 */
		public abstract void onAppConfigReceived(Map<String, String> config);
	}
	
	/**
	 * Initializes the Enhance connector
	 * @param activity An activity
	 */
	public static void initialize(Activity activity) {
        // Can be called again with a new activity. Any earlier receiver is unregistered first, so
        // only one stays registered.
        Log.d(TAG, "initialize enhance connector version " + CONNECTOR_VERSION);
		if (m_receiver != null) {
			Log.d(TAG, "unregister receiver");
			try {
				// Unregister through the same activity that was used to register; one left by a null
				// activity through the manager that already exists. Then both fields are cleared, so
				// registration below runs again.
				LocalBroadcastManager.getInstance(m_activity).unregisterReceiver(m_receiver);
			}
			catch (Exception ex) {
				Log.d(TAG, "exception unregistering receiver: " + ex.toString());
				ex.printStackTrace();
			}
			catch (Error er) {
				Log.e(TAG, "error unregistering receiver: " + er.toString());
				er.printStackTrace();
			}
			m_receiver = null;
			m_activity = null;
		}
		// Reset before the lookup, so a null activity or a failed lookup leaves the app treated as
		// not enhanced.
		m_isEnhanced = false;
		if (activity != null) {
			try {
				// GET_META_DATA is what makes appInfo.metaData get filled in.
				ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				if (appInfo.metaData != null) {
					// getBoolean gives false when the key is absent.
					m_isEnhanced = appInfo.metaData.getBoolean("fgl.is_injected");
				}
			}
			catch (Exception ex) {
			}
		}
		// The block above has cleared any earlier receiver, so this always registers.
		if (m_receiver == null) {
			Log.d(TAG, "register receiver");
			m_activity = activity;
			try {
				IntentFilter eventFilter = new IntentFilter();
				eventFilter.addAction("com.sysafen.ADSORB_EVENT");
				m_receiver = new EnhanceEventIntentReceiver();
				// Events come back as local broadcasts with action "com.sysafen.ADSORB_EVENT", while
				// commands go out through sendBroadcast on ACTION_COMMAND.
				LocalBroadcastManager.getInstance(m_activity).registerReceiver(m_receiver, eventFilter);
			}
			catch (Exception ex) {
				Log.e(TAG, "exception registering receiver: " + ex.toString());
				ex.printStackTrace();
			}
			catch (Error er) {
				Log.e(TAG, "error registering receiver: " + er.toString());
				er.printStackTrace();
			}
			try {
				// Asks the other side to resend its current state, so the readiness maps and flags
				// refill after a new registration.
				m_activity.sendBroadcast(new Intent(ACTION_COMMAND).putExtra("command", "refreshState"));
			}
			catch (Exception ex) {
			}
		}
	}
	

	/**
	 * Checks if the app is enhanced. Your UI (e.g., pause menu) should change to the "ad enhanced" state if the app is enhanced.
	 * @return <b>true</b> if a Enhance app is enhanced, <b>false</b> if not.  
	 */
	public static boolean isEnhanced() {
		return m_isEnhanced;
	}
	
	/**
	 * Checks whether an interstitial ad is ready to show.
	 * @return <b>true</b> if an interstitial ad is ready to show, <b>false</b> if no interstitial ad is ready.
	 */
	public static boolean isInterstitialReady() {
		return isInterstitialReady(INTERSTITIAL_PLACEMENT_DEFAULT);
	}

	/**
	 * Checks whether an interstitial ad is ready to show for the specified ad placement.
	 * @param placement The name of the ad placement, should be all lower-case alphanumeric (including underscore).
	 * @return <b>true</b> if an interstitial ad is ready to show, <b>false</b> if no interstitial ad is ready.
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isInterstitialReady(String placement) {
		boolean result = false;
		
		// The placement must be non-null when enhanced. It is lowercased before lookup, so
		// "Default" and "default" find the same entry.
		if (isEnhanced()) {
			placement = placement.toLowerCase();
			if (m_readyInterstitialPlacements.containsKey(placement) && m_readyInterstitialPlacements.get(placement).equals(true)) {
				result = true;
			}
		}
		else {
			// Not enhanced: always ready, so the caller goes on to the show call, which shows a
			// dummy dialog.
			result = true;
		}
		return result;
	}
	
	/**
	 * Shows an interstitial ad if there is one available at the default ad placement, in a full-screen ad-view.
	 */
	public static void showInterstitialAd() {
		showInterstitialAd(INTERSTITIAL_PLACEMENT_DEFAULT);
	}

	/**
	 * Shows an interstitial ad if there is one available at the given ad placement, in a full-screen ad-view.
	 * @param placement The name of the ad placement, should be all lower-case alphanumeric (including underscore).
	 */
	@SuppressLint("DefaultLocale")
	public static void showInterstitialAd(String placement) {
		try {
			// A null placement throws inside the try and is swallowed, so nothing is sent or
			// shown.
			placement = placement.toLowerCase();
			// Lazily initializes from the foreground activity when initialize was never called. If
			// none is found, the call does nothing.
			if (m_activity == null) {
				Activity activity = getForegroundActivity();
				if (activity == null) {
					return;
				}
				initialize(activity);
			}
			// The command is broadcast even when not enhanced; the dummy dialog is then shown as
			// well.
			m_activity.sendBroadcast(new Intent(ACTION_COMMAND).putExtra("command", "showAd").putExtra("placement", placement));
			if (!isEnhanced()) {
				Log.d(TAG, "app not enhanced, simulate interstitial ad");
				// The AlertDialog must be built and shown on the UI thread, and the caller may be
				// on any thread.
				m_activity.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
						builder.setMessage("Dummy interstitial ad").setTitle("Enhance").setPositiveButton("OK", new InterstitialOkListener()).setCancelable(true).setOnCancelListener(new InterstitialCancelListener());
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Checks whether a reward ad is ready to show at the default ad placement.
	 * @return <b>true</b> if a reward ad is ready to show, <b>false</b> if no reward ad is ready.
	 */
	public static boolean isRewardedAdReady() {
		return isRewardedAdReady(REWARDED_PLACEMENT_NEUTRAL);
	}
	
	/**
	 * Checks whether a reward ad is ready to show for the given ad placement.
	 * @param placement The name of the ad placement, should be all lower-case alphanumeric (including underscore).
	 * @return <b>true</b> if a reward ad is ready to show, <b>false</b> if no reward ad is ready.
	 * 
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isRewardedAdReady(String placement) {
		boolean result = false;
		
		if (isEnhanced()) {
			placement = placement.toLowerCase();
			if (m_readyRewardedAdPlacements.containsKey(placement) && m_readyRewardedAdPlacements.get(placement).equals(true)) {
				result = true;
			}
		}
		else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Shows a reward ad if there is one available at the default ad placement, in a full-screen ad-view.
	 * When a user completes a reward ad, the callback <code>onRewardGranted</code> will be called. For the finer granularity details around the type of reward, see <code>RewardCallback</code>. 
	 * If the user failed to view the reward ad, the <code>onRewardUnavailable</code> will be called. If user exits the ad, the <code>onRewardDeclined</code> callback will be called.
	 * @param rewardCb <code>RewardCallback</code> containing a <code>onRewardGranted()</code> and a <code>onRewardUnavailable()</code> callbacks
	 */
	public static void showRewardedAd(RewardCallback rewardCb) {
		showRewardedAd(rewardCb, REWARDED_PLACEMENT_NEUTRAL);
	}
	
	/**
	 * Shows a reward ad if there is one available at the given ad placement, in a full-screen ad-view.
	 * When a user completes a reward ad, the callback <code>onRewardGranted</code> will be called. For the finer granularity details around the type of reward, see <code>RewardCallback</code>. 
	 * If the user failed to view the reward ad, the <code>onRewardUnavailable</code> will be called. If user exits the ad, the <code>onRewardDeclined</code> callback will be called.
	 * @param rewardCb <code>RewardCallback</code> containing a <code>onRewardGranted()</code> and a <code>onRewardUnavailable()</code> callbacks
	 * @param placement The name of the ad placement, should be all lower-case alphanumeric (including underscore).
	 */
	@SuppressLint("DefaultLocale")
	public static void showRewardedAd(RewardCallback rewardCb, String placement) {
		// Stored before any early return, so events arriving later reach this callback.
		synchronized(m_syncObject) {
			m_rewardCallbacks = rewardCb;
		}
		try {
			if (m_activity == null) {
				Activity activity = getForegroundActivity();
				if (activity == null) {
					if (rewardCb != null) {
						// No activity to show on, so unavailable is reported at once, and the
						// callback is cleared so that it fires at most once.
						synchronized(m_syncObject) {
							m_rewardCallbacks = null;
						}
						rewardCb.onRewardUnavailable();
					}
					return;
				}
				initialize(activity);
			}
			// The placement is sent upper-cased. A null placement throws here and is swallowed,
			// leaving the callback pending.
			m_activity.sendBroadcast(new Intent(ACTION_COMMAND).putExtra("command", "showRewardedAd").putExtra("placement", placement.toUpperCase()));
			if (!isEnhanced()) {
				Log.d(TAG, "app not enhanced, simulate rewarded ad");
				// make sure to create the AlertDialog on the UI thread
				m_activity.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
						// Not cancelable, so the user must press one of the three buttons. Each
						// button completes the pending callback through the receiver.
						builder.setMessage("Dummy rewarded ad").setTitle("Enhance").setPositiveButton("Success", new RewardGrantedListener()).setNeutralButton("Failure", new RewardUnavailableListener()).setNegativeButton("Exit", new RewardDeclinedListener()).setCancelable(false);
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Shows a banner ad at the top or bottom of the screen.
	 * @param position Use <b>TOP</b> for a banner at the top of your screen, and use <b>BOTTOM</b> for a banner at the bottom of the screen.
	 */
	public static void showOverlayAdWithPosition(Position position) {
		showBannerAdWithPosition(null, position);
	}

	/**
	 * Shows a banner ad for the given ad placement at the top or bottom of the screen.
	 * @param placement The name of the ad placement, or null for none.
	 * @param position Use <b>TOP</b> for a banner at the top of your screen, and use <b>BOTTOM</b> for a banner at the bottom of the screen.
	 */
	public static void showBannerAdWithPosition(String placement, Position position) {
		try {
			// Needs m_activity from initialize. Without it, or with a null position, the exception
			// is swallowed and nothing is sent. toString() gives "TOP" or "BOTTOM".
			m_activity.sendBroadcast(new Intent(ACTION_COMMAND).putExtra("command", "showOverlayAd").putExtra("placement", placement).putExtra("position", position.toString()));
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Shows a banner ad at the specified location and size on the screen.
	 * @param x A distance from the left hand side of your app's view
	 * @param y A distance from the top of your app's view
	 * @param width The width of the banner's frame
	 * @param height The height of the banner's frame
	 */
	public static void showOverlayAdWithRect(int x, int y, int width, int height) {
		try {
			// All four values travel as strings, e.g. x=10 is sent as "10".
			m_activity.sendBroadcast(new Intent(ACTION_COMMAND).putExtra("command", "showOverlayAd").putExtra("x", String.valueOf(x)).putExtra("y", String.valueOf(y)).putExtra("width", String.valueOf(width)).putExtra("height", String.valueOf(height)));
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Hides the banner ad.
	 */
	public static void hideOverlayAd() {
		try {
			// Does nothing until initialize has set m_activity, because the exception is
			// swallowed.
			m_activity.sendBroadcast(new Intent(ACTION_COMMAND).putExtra("command", "hideOverlayAd"));
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Refreshes the banner ad.
	 */
	public static void refreshOverlayAd() {
		try {
			m_activity.sendBroadcast(new Intent(ACTION_COMMAND).putExtra("command", "refreshOverlayAd"));
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Checks whether there is a special offer available to show.
	 * @return <b>true</b> if a special offer is ready to show, <b>false</b> if no special offer is ready
	 */
	public static boolean isSpecialOfferReady() {
		if (isEnhanced()) {
			// Enhanced: the flag kept by onSpecialOfferReady and onSpecialOfferUnavailable events;
			// not enhanced: always true.
			return m_isSpecialOfferReady;
		}
		else {
			return true;
		}
	}

	/**
	 * Checks whether there is a special offer available to show for the given placement.
	 * @param placement The name of the placement. Readiness is kept for all placements together.
	 * @return <b>true</b> if a special offer is ready to show, <b>false</b> if no special offer is ready
	 */
	public static boolean isSpecialOfferReady(String placement) {
		return isSpecialOfferReady();
	}

	/**
	 * Shows a special offer.
	 */
	public static void showSpecialOffer() {
		showSpecialOffer(null);
	}

	/**
	 * Shows a special offer for the given placement.
	 * @param placement The name of the placement, or null for none.
	 */
	public static void showSpecialOffer(String placement) {
		try {
			if (m_activity == null) {
				Activity activity = getForegroundActivity();
				if (activity == null) {
					return;
				}
				initialize(activity);
			}
			m_activity.sendBroadcast(new Intent(ACTION_COMMAND).putExtra("command", "showSpecialOffer").putExtra("placement", placement));
			if (!isEnhanced()) {
				Log.d(TAG, "app not enhanced, simulate special offer");
				m_activity.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
						builder.setMessage("Dummy special offer").setTitle("Enhance").setPositiveButton("OK", new SpecialOfferOkListener()).setCancelable(true).setOnCancelListener(new SpecialOfferCancelListener());
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Sets the callback interface to be notified when the user receives a server side reward.
	 * @param currencyCb A <code>CurrencyCallback</code> containing a <code>onCurrencyGranted</code> callback for rewarded currency callbacks.
	 */
	public static void setCurrencyCallback(CurrencyCallback currencyCb) {
		// Unlike the reward callback, this one is not cleared after firing. It stays until
		// replaced, and null turns it off.
		m_currencyCallbacks = currencyCb;
	}

	/**
	 * Sets the callback interface to be notified when an interstitial ad completes. It stays until
	 * replaced.
	 * @param interstitialCb An <code>InterstitialCallback</code>, or null for none.
	 */
	public static void setInterstitialCallback(InterstitialCallback interstitialCb) {
		m_interstitialCallbacks = interstitialCb;
	}

	/**
	 * Checks whether a full-screen ad is showing.
	 * @return <b>true</b> while a full-screen ad is showing.
	 */
	public static boolean isFullscreenAdShowing() {
		return m_isFullscreenAdShowing;
	}

	/**
	 * Sets the callback interface to be notified of the app config, and asks for it. The callback
	 * stays until replaced. While the app is not enhanced, an empty config is given at once.
	 * @param appConfigCb An <code>AppConfigCallback</code>, or null for none.
	 */
	public static void setAppConfigCallback(AppConfigCallback appConfigCb) {
		m_appConfigCallbacks = appConfigCb;
		Activity activity = getActivity();
		if (!isEnhanced()) {
			if (appConfigCb != null) {
				appConfigCb.onAppConfigReceived(new HashMap<String, String>());
			}
			return;
		}
		try {
			activity.sendBroadcast(new Intent(ACTION_COMMAND).putExtra("command", "requestAppConfig"));
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Gives the activity the connector runs on, starting the connector from the foreground
	 * activity when initialize was never called.
	 * @return The activity, or null when there is none.
	 */
	public static Activity getActivity() {
		if (m_activity == null) {
			Activity activity = getForegroundActivity();
			if (activity != null) {
				initialize(activity);
			}
		}
		return m_activity;
	}

	/**
	 * Gives the receiver that handles the events from the other side.
	 * @return The receiver, or null before initialize.
	 */
	public static BroadcastReceiver getReceiver() {
		return m_receiver;
	}

	/** Reads a JSON object of string values, as events carry them. */
	protected static Map<String, String> jsonToMap(String json) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		JSONObject obj = new JSONObject(json);
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, obj.getString(key));
		}
		return map;
	}

	/**
	 * Checks whether an offerwall is ready to show.
	 * @return <b>true</b> if an offerwall is ready to show, <b>false</b> if no offerwall is ready
	 */
	public static boolean isOfferwallReady() {
		// No not-enhanced fallback here. The flag stays false until an onOfferwallReady event
		// arrives.
		return m_isOfferwallReady;
	}

	/**
	 * Checks whether an offerwall is ready to show for the given placement.
	 * @param placement The name of the placement. Readiness is kept for all placements together.
	 * @return <b>true</b> if an offerwall is ready to show, <b>false</b> if no offerwall is ready
	 */
	public static boolean isOfferwallReady(String placement) {
		return isOfferwallReady();
	}
	
	/**
	 * Shows an offerwall.
	 */
	public static void showOfferwall() {
		showOfferwall(null);
	}

	/**
	 * Shows an offerwall for the given placement.
	 * @param placement The name of the placement, or null for none.
	 */
	public static void showOfferwall(String placement) {
		try {
			if (m_activity == null) {
				Activity activity = getForegroundActivity();
				if (activity == null) {
					return;
				}
				initialize(activity);
			}
			m_activity.sendBroadcast(new Intent(ACTION_COMMAND).putExtra("command", "showOfferwall").putExtra("placement", placement));
			if (!isEnhanced()) {
				Log.d(TAG, "app not enhanced, simulate offerwall");
				m_activity.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
						builder.setMessage("Dummy offerwall").setTitle("Enhance").setPositiveButton("OK", new OfferwallOkListener()).setCancelable(true).setOnCancelListener(new OfferwallCancelListener());
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Logs an event to the analytics service.
	 * @param eventType The name for the type of event recording, should be all lower-case alphanumeric (including underscore).
	 */
	public static void logEvent(String eventType) {
		try {
			// Sent only when m_activity is set, since there is no lazy initialize here.
			m_activity.sendBroadcast(new Intent(ACTION_COMMAND).putExtra("command", "logEvent").putExtra("eventType", eventType));
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Logs an event to the analytics service with an extra custom parameter.
	 * @param eventType The name for the type of event recording, should be all lower-case alphanumeric (including underscore).
	 * @param param1Key The name of the first custom parameter, should be all lower-case alphanumeric (including underscore).
	 * @param param1Value The value of the first custom parameter.
	 */
	public static void logEvent(String eventType, String param1Key, String param1Value) {
		try {
			m_activity.sendBroadcast(new Intent(ACTION_COMMAND).putExtra("command", "logEvent").putExtra("eventType", eventType).putExtra("param1Key", param1Key).putExtra("param1Value", param1Value));
		}
		catch (Exception ex) {
		}
	}
	

	/** Built-in static string that refers to the default interstitial ad placement. */
	public static final String INTERSTITIAL_PLACEMENT_DEFAULT = "default";
	/** Built-in static string that refers to the level completed interstitial ad placement. */
	public static final String INTERSTITIAL_PLACEMENT_LEVEL_COMPLETED = "level_completed";
	/** Built-in static string that refers to the reward ad placement where the player successfully completes an objective. */
	public static final String REWARDED_PLACEMENT_SUCCESS = "success";
	/** Built-in static string that refers to the reward ad placement where the player receives a helper. */
	public static final String REWARDED_PLACEMENT_HELPER = "helper";
	/** Built-in static string that refers to the reward ad placement without any player action. */
	public static final String REWARDED_PLACEMENT_NEUTRAL = "neutral";
	
	/**
	 * Handles events from the other side, and also direct onReceive calls made by the dummy reward
	 * dialog buttons.
	 */
	static class EnhanceEventIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive " + intent);
			if ((intent != null) && (intent.getAction().equals("com.sysafen.ADSORB_EVENT"))) {
				try {
					String eventType = intent.getStringExtra("type");
					if (eventType != null) {
						Log.d(TAG, "received Enhance event: " + eventType);
						if (eventType.equals("onInterstitialReadyForPlacement")) {
							String placement = intent.getStringExtra("placement");
							// The placement is stored as received, while lookups lowercase their
							// argument.
							m_readyInterstitialPlacements.put(placement, true);
						}
						else if (eventType.equals("onInterstitialUnavailableForPlacement")) {
							String placement = intent.getStringExtra("placement");
							if (m_readyInterstitialPlacements.containsKey(placement)) {
								m_readyInterstitialPlacements.remove(placement);
							}
						}
						else if (eventType.equals("onRewardAdReceivedForPlacement")) {
							String placement = intent.getStringExtra("placement");
							m_readyRewardedAdPlacements.put(placement, true);
						}
						else if (eventType.equals("onRewardAdFailedForPlacement")) {
							String placement = intent.getStringExtra("placement");
							if (m_readyRewardedAdPlacements.containsKey(placement)) {
								m_readyRewardedAdPlacements.remove(placement);
							}
						}
						else if (eventType.equals("onRewardGranted")) {
							String rewardTypeString = intent.getStringExtra("rewardType");
							m_lastRewardSdkId = intent.getStringExtra("sdkId");
							RewardType rewardType;
							// Anything other than exactly "COINS", including a missing extra,
							// counts as ITEM.
							if ((rewardTypeString != null ) && rewardTypeString.equals("COINS")) {
								rewardType = RewardType.COINS;
							}
							else {
								rewardType = RewardType.ITEM;
							}
							// Take and clear under the lock, so a repeated event finds null and
							// the callback fires at most once. The callback is invoked after the
							// lock is released, so user code never runs while holding it.
							RewardCallback rewardCb = null;
							synchronized(m_syncObject) {
								rewardCb = m_rewardCallbacks;
								m_rewardCallbacks = null;
							}
							if (rewardCb != null) {
								// A missing rewardValue extra gives 0.
								rewardCb.onRewardGranted(intent.getIntExtra("rewardValue",  0), rewardType);
							}
						}
						else if (eventType.equals("onRewardDeclined")) {
							RewardCallback rewardCb = null;
							synchronized(m_syncObject) {
								rewardCb = m_rewardCallbacks;
								m_rewardCallbacks = null;
							}
							if (rewardCb != null) {
								rewardCb.onRewardDeclined();
							}
						}
						else if (eventType.equals("onRewardUnavailable")) {
							RewardCallback rewardCb = null;
							synchronized(m_syncObject) {
								rewardCb = m_rewardCallbacks;
								m_rewardCallbacks = null;
							}
							if (rewardCb != null) {
								rewardCb.onRewardUnavailable();
							}
						}
						else if (eventType.equals("onSpecialOfferReady")) {
							m_isSpecialOfferReady = true;
						}
						else if (eventType.equals("onSpecialOfferUnavailable")) {
							m_isSpecialOfferReady = false;
						}
						else if (eventType.equals("onOfferwallReady")) {
							m_isOfferwallReady = true;
						}
						else if (eventType.equals("onOfferwallUnavailable")) {
							m_isOfferwallReady = false;
						}
						else if (eventType.equals("currencyGranted")) {
							if (m_currencyCallbacks != null) {
								// A missing amount extra gives 0.
								m_currencyCallbacks.onCurrencyGranted(intent.getIntExtra("amount", 0));
							}
						}
						else if (eventType.equals("onInterstitialCompleted")) {
							if (m_interstitialCallbacks != null) {
								m_interstitialCallbacks.onInterstitialCompleted();
							}
						}
						else if (eventType.equals("onFullscreenAdShowing")) {
							m_isFullscreenAdShowing = true;
						}
						else if (eventType.equals("onFullscreenAdDismissed")) {
							m_isFullscreenAdShowing = false;
						}
						else if (eventType.equals("onAppConfigReceived")) {
							if (m_appConfigCallbacks != null) {
								m_appConfigCallbacks.onAppConfigReceived(jsonToMap(intent.getStringExtra("config")));
							}
						}
						else {
							// Purchases, consent, notifications, banners and ad lifecycle events
							// are handled by Enhance.
							Enhance.onReceiveEnhanceEvent(context, intent, eventType);
						}
					}
				}
				catch (Exception ex) {
			        Log.e(TAG, "exception while processing event: " + ex.toString());
			        ex.printStackTrace();
				}
				catch (Error er) {
			        Log.e(TAG, "error while processing event: " + er.toString());
			        er.printStackTrace();
				}
			}
		}
		
	}
	
	/** Finds the first non-paused activity through reflection on the ActivityThread internals */
	private static Activity getForegroundActivity() {
		// Relies on the hidden fields mActivities, paused and activity. Any failure, such as a
		// missing field or blocked access, is caught and gives null.
		try {
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);
			Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);

			// Returns the first unpaused record in map iteration order. Null comes back when every
			// activity is paused.
			for (final Object activityRecord : activities.values()) {
				final Class<?> activityRecordClass = activityRecord.getClass();
				final Field pausedField = activityRecordClass.getDeclaredField("paused");
				pausedField.setAccessible(true);
				if (!pausedField.getBoolean(activityRecord)) {
					final Field activityField = activityRecordClass.getDeclaredField("activity");
					activityField.setAccessible(true);
					return (Activity) activityField.get(activityRecord);
				}
			}
		}
		catch (Throwable th) {
	        Log.e(TAG, "exception getting foreground activity: " + th.toString(), th);
		}
		return null;
	}
}
