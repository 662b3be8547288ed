package co.dorlerio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sysafen.enhance.connector.FglEnhance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class for handling interactions with Enhance, under its newer name. It has all of FglEnhance,
 * plus in-app purchases, settings, banners with placements, local notifications, data consent and
 * ad lifecycle callbacks.
 */
public class Enhance extends FglEnhance {
	/** Set by a native game, so purchase, consume and restore results also reach fglenhancejni. */
	public static boolean isJNIEnabled = false;
	/** In-app purchases */
	public static final EnhanceInAppPurchases purchases = new EnhanceInAppPurchases();
	/** SDK settings */
	public static final Settings settings = new Settings();

	/**
	 * Lock for the callbacks that answer one request, which callers write and the event handling
	 * takes and clears, so each fires at most once.
	 */
	static Object m_syncObject = new Object();
	static PermissionCallback m_permissionCallbacks = null;
	static OptInRequiredCallback m_optInRequiredCallbacks = null;
	static OnDataConsentOptInComplete m_dialogCompleteCallbacks = null;
	/** Listening callbacks: each stays until replaced. */
	static OnReadyCallback m_onReadyCallbacks = null;
	static OnCompleteCallback m_onCompleteCallbacks = null;
	static OnClickedCallback m_onClickedCallbacks = null;
	static OnShowingCallback m_onShowingCallbacks = null;
	static OnUnavailableCallback m_onUnavailableCallbacks = null;
	static OnFailedToShowCallback m_onFailedToShowCallbacks = null;
	static OnLoadingCallback m_onLoadingCallbacks = null;
	static OnEnhanceDataCallback m_onEnhanceDataCallbacks = null;
	/** Banner placements announced ready; keys are stored exactly as received. */
	static Map<String, Boolean> m_readyBannerPlacements = new HashMap<String, Boolean>();

	/** Event types passed to fglenhancejni.onEnhanceEvent */
	public static enum JNIEventType {
		ENHANCE_EVENT_PURCHASE_SUCCEEDED(0),
		ENHANCE_EVENT_PURCHASE_FAILED(1),
		ENHANCE_EVENT_PURCHASE_PENDING(2),
		ENHANCE_EVENT_CONSUME_SUCCEEDED(3),
		ENHANCE_EVENT_CONSUME_FAILED(4),
		ENHANCE_EVENT_RESTORE_SUCCESS(5),
		ENHANCE_EVENT_RESTORE_FAILED(6);

		public final int value;

		JNIEventType(int value) {
			this.value = value;
		}
	}

	/** Local notification permission callbacks */
	public interface PermissionCallback {
		void onPermissionGranted();
		void onPermissionRefused();
	}

	/** Data consent opt-in requirement callback */
	public interface OptInRequiredCallback {
		void onServiceOptInRequirement(boolean isOptInRequired);
	}

	/** Data consent dialogs callback */
	public interface OnDataConsentOptInComplete {
		void onDialogComplete();
	}

	public interface OnReadyCallback {
		void onReady(String networkId, String placementId, String placementType);
	}

	public interface OnCompleteCallback {
		void onComplete(String networkId, String placementId, String placementType);
	}

	public interface OnClickedCallback {
		void onClicked(String networkId, String placementId, String placementType);
	}

	public interface OnShowingCallback {
		void onShowing(String networkId, String placementId, String placementType);
	}

	public interface OnUnavailableCallback {
		void onUnavailable(String networkId, String placementId, String placementType);
	}

	public interface OnFailedToShowCallback {
		void onFailedToShow(String networkId, String placementId, String placementType);
	}

	public interface OnLoadingCallback {
		void onLoading(String networkId, String placementId, String placementType);
	}

	public interface OnEnhanceDataCallback {
		void onEnhanceData(String networkId, String dataName, Map<String, String> data);
	}

	/** SDK settings */
	public static class Settings {
		/**
		 * Sets a configuration parameter of an SDK.
		 * @param networkName The SDK's name
		 * @param paramName The parameter's name
		 * @param networkParam The parameter's value
		 */
		public void setSdkConfiguration(String networkName, String paramName, String networkParam) {
			send(command("setSdkConfiguration").putExtra("networkName", networkName).putExtra("paramName", paramName).putExtra("networkParam", networkParam));
		}
	}

	/**
	 * Sets the callback interface to be notified when the user receives a server side reward.
	 * @param currencyCb A <code>CurrencyCallback</code>, or null for none.
	 */
	public static void setReceivedCurrencyCallback(CurrencyCallback currencyCb) {
		setCurrencyCallback(currencyCb);
	}

	/**
	 * Checks whether a banner ad is ready to show for the given ad placement.
	 * @param placement The name of the ad placement; it is lowercased before the lookup.
	 * @return <b>true</b> if a banner is ready, always <b>true</b> while the app is not enhanced.
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isBannerAdReady(String placement) {
		if (!isEnhanced()) {
			return true;
		}
		return m_readyBannerPlacements.containsKey(placement.toLowerCase());
	}

	/**
	 * Hides the banner ad.
	 */
	public static void hideBannerAd() {
		hideOverlayAd();
	}

	/**
	 * Logs an event to the analytics service with custom parameters.
	 * @param eventType The name for the type of event recording.
	 * @param params The parameters' names and values
	 */
	public static void logEventWithParameters(String eventType, Map<String, String> params) {
		send(command("logEvent").putExtra("eventType", eventType).putExtra("params", new JSONObject(params).toString()));
	}

	/**
	 * Asks the user for permission to show local notifications. While the app is not enhanced,
	 * the permission is refused at once.
	 * @param permissionCb Gets the answer once.
	 */
	public static void requestLocalNotificationPermission(PermissionCallback permissionCb) {
		synchronized (m_syncObject) {
			m_permissionCallbacks = permissionCb;
		}
		request(command("requestLocalNotificationPermission"), "onPermissionRefused");
	}

	/**
	 * Schedules a local notification.
	 * @param title The notification's title
	 * @param message The notification's text
	 * @param delay The delay before it shows
	 */
	public static void enableLocalNotification(String title, String message, int delay) {
		send(command("enableLocalNotification").putExtra("title", title).putExtra("message", message).putExtra("delay", delay));
	}

	/**
	 * Cancels the local notification.
	 */
	public static void disableLocalNotification() {
		send(command("disableLocalNotification"));
	}

	/**
	 * Asks whether the user must opt in to data collection. While the app is not enhanced, the
	 * answer is at once that no opt-in is required.
	 * @param optInRequiredCb Gets the answer once.
	 */
	public static void requiresDataConsentOptIn(OptInRequiredCallback optInRequiredCb) {
		synchronized (m_syncObject) {
			m_optInRequiredCallbacks = optInRequiredCb;
		}
		// The answer event carries no isOptInRequired extra, which reads as false.
		request(command("requiresDataConsentOptIn"), "onServiceOptInRequirement");
	}

	/**
	 * Opts the user in to the given SDKs' terms.
	 * @param sdkIds The SDKs' ids, or null for all SDKs.
	 */
	public static void serviceTermsOptIn(List<String> sdkIds) {
		send(withSdkIds(command("serviceTermsOptIn"), sdkIds));
	}

	/**
	 * Opts the user in to all SDKs' terms.
	 */
	public static void serviceTermsOptIn() {
		serviceTermsOptIn(null);
	}

	/**
	 * Opts the user out of all SDKs' terms.
	 */
	public static void serviceTermsOptOut() {
		send(command("serviceTermsOptOut"));
	}

	/**
	 * Shows the given SDKs' opt-in dialogs. While the app is not enhanced, they complete at once.
	 * @param sdkIds The SDKs' ids, or null for all SDKs.
	 * @param dialogCompleteCb Called once when the dialogs are done.
	 */
	public static void showServiceOptInDialogs(List<String> sdkIds, OnDataConsentOptInComplete dialogCompleteCb) {
		synchronized (m_syncObject) {
			m_dialogCompleteCallbacks = dialogCompleteCb;
		}
		request(withSdkIds(command("showServiceOptInDialogs"), sdkIds), "onDialogComplete");
	}

	/**
	 * Shows all SDKs' opt-in dialogs.
	 * @param dialogCompleteCb Called once when the dialogs are done.
	 */
	public static void showServiceOptInDialogs(OnDataConsentOptInComplete dialogCompleteCb) {
		showServiceOptInDialogs(null, dialogCompleteCb);
	}

	public static void setOnReadyCallback(OnReadyCallback callback) {
		m_onReadyCallbacks = callback;
	}

	public static void setOnCompleteCallback(OnCompleteCallback callback) {
		m_onCompleteCallbacks = callback;
	}

	public static void setOnClickedCallback(OnClickedCallback callback) {
		m_onClickedCallbacks = callback;
	}

	public static void setOnShowingCallback(OnShowingCallback callback) {
		m_onShowingCallbacks = callback;
	}

	public static void setOnUnavailableCallback(OnUnavailableCallback callback) {
		m_onUnavailableCallbacks = callback;
	}

	public static void setOnFailedToShowCallback(OnFailedToShowCallback callback) {
		m_onFailedToShowCallbacks = callback;
	}

	public static void setOnLoadingCallback(OnLoadingCallback callback) {
		m_onLoadingCallbacks = callback;
	}

	public static void setOnEnhanceDataCallback(OnEnhanceDataCallback callback) {
		m_onEnhanceDataCallbacks = callback;
	}

	/**
	 * Handles the events that FglEnhance's receiver hands on: in-app purchases first, then this
	 * class's own callbacks.
	 */
	public static void onReceiveEnhanceEvent(Context context, Intent intent, String eventType) throws JSONException {
		EnhanceInAppPurchases.onReceiveEnhanceEvent(context, intent, eventType);

		String placement = intent.getStringExtra("placement");
		String networkId = intent.getStringExtra("networkId");
		String placementId = intent.getStringExtra("placementId");
		String placementType = intent.getStringExtra("placementType");
		if (eventType.equals("onBannerReadyForPlacement")) {
			m_readyBannerPlacements.put(placement, true);
		}
		else if (eventType.equals("onBannerUnavailableForPlacement")) {
			m_readyBannerPlacements.remove(placement);
		}
		else if (eventType.equals("onPermissionGranted") || eventType.equals("onPermissionRefused")) {
			PermissionCallback permissionCb = null;
			synchronized (m_syncObject) {
				permissionCb = m_permissionCallbacks;
				m_permissionCallbacks = null;
			}
			if (permissionCb != null) {
				if (eventType.equals("onPermissionGranted")) {
					permissionCb.onPermissionGranted();
				}
				else {
					permissionCb.onPermissionRefused();
				}
			}
		}
		else if (eventType.equals("onServiceOptInRequirement")) {
			OptInRequiredCallback optInRequiredCb = null;
			synchronized (m_syncObject) {
				optInRequiredCb = m_optInRequiredCallbacks;
				m_optInRequiredCallbacks = null;
			}
			if (optInRequiredCb != null) {
				optInRequiredCb.onServiceOptInRequirement(intent.getBooleanExtra("isOptInRequired", false));
			}
		}
		else if (eventType.equals("onDialogComplete")) {
			OnDataConsentOptInComplete dialogCompleteCb = null;
			synchronized (m_syncObject) {
				dialogCompleteCb = m_dialogCompleteCallbacks;
				m_dialogCompleteCallbacks = null;
			}
			if (dialogCompleteCb != null) {
				dialogCompleteCb.onDialogComplete();
			}
		}
		else if (eventType.equals("onReady")) {
			if (m_onReadyCallbacks != null) {
				m_onReadyCallbacks.onReady(networkId, placementId, placementType);
			}
		}
		else if (eventType.equals("onComplete")) {
			if (m_onCompleteCallbacks != null) {
				m_onCompleteCallbacks.onComplete(networkId, placementId, placementType);
			}
		}
		else if (eventType.equals("onClicked")) {
			if (m_onClickedCallbacks != null) {
				m_onClickedCallbacks.onClicked(networkId, placementId, placementType);
			}
		}
		else if (eventType.equals("onShowing")) {
			if (m_onShowingCallbacks != null) {
				m_onShowingCallbacks.onShowing(networkId, placementId, placementType);
			}
		}
		else if (eventType.equals("onUnavailable")) {
			if (m_onUnavailableCallbacks != null) {
				m_onUnavailableCallbacks.onUnavailable(networkId, placementId, placementType);
			}
		}
		else if (eventType.equals("onFailedToShow")) {
			if (m_onFailedToShowCallbacks != null) {
				m_onFailedToShowCallbacks.onFailedToShow(networkId, placementId, placementType);
			}
		}
		else if (eventType.equals("onLoading")) {
			if (m_onLoadingCallbacks != null) {
				m_onLoadingCallbacks.onLoading(networkId, placementId, placementType);
			}
		}
		else if (eventType.equals("onEnhanceData")) {
			if (m_onEnhanceDataCallbacks != null) {
				m_onEnhanceDataCallbacks.onEnhanceData(networkId, intent.getStringExtra("dataName"), jsonToMap(intent.getStringExtra("data")));
			}
		}
	}

	/** A command to the other side */
	private static Intent command(String name) {
		return new Intent("com.sysafen.INVOKE").putExtra("command", name);
	}

	/** Adds the SDK ids to a command; none means all SDKs. */
	private static Intent withSdkIds(Intent command, List<String> sdkIds) {
		if (sdkIds != null) {
			command.putStringArrayListExtra("sdkIds", new ArrayList<String>(sdkIds));
		}
		return command;
	}

	private static void send(Intent command) {
		try {
			getActivity().sendBroadcast(command);
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Sends a command that only the other side can answer. While the app is not enhanced, the
	 * given event answers it at once.
	 */
	private static void request(Intent command, String notEnhancedEventType) {
		Activity activity = getActivity();
		if (isEnhanced()) {
			send(command);
			return;
		}
		try {
			onReceiveEnhanceEvent(activity, new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", notEnhancedEventType), notEnhancedEventType);
		}
		catch (Exception ex) {
		}
	}
}
