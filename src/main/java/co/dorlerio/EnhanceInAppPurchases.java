/*
 * Static facade for in-app purchases. attemptPurchase, consume and manuallyRestorePurchases first
 * store a single pending callback under syncObject. When the app is enhanced they broadcast an
 * "INVOKE" intent carrying a command. When it is not, purchase and consume show a dummy dialog
 * that feeds a simulated event into Enhance's receiver. Results come back as event type strings to
 * onReceiveEnhanceEvent, which takes and clears the matching callback, calls it, and also forwards
 * the event to native code when Enhance.isJNIEnabled. Product details come from per-SDK cache JSON
 * delivered by "onIAPAllProductsCache" events, and the getters search it by clientSku.
 */
package co.dorlerio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnhanceInAppPurchases {

	static final String TAG = "EnhanceInAppPurchases";
	/**
	 * Guards the three callback fields and the cache map put; reads of allProductsCacheMap in
	 * getProductJsonFromCache do not take it.
	 */
	static Object syncObject = new Object();
	
	/**
	 * Set true only by the "onIAPAvailable" event and never reset here, so it stays false until
	 * that event arrives.
	 */
	private static boolean iapIsSupported;
	/**
	 * Only one callback per operation kind is held: a new request replaces the previous one, and
	 * delivering a result clears it, so each callback fires at most once.
	 */
	private static PurchaseCallback purchaseCallbacks;
	private static ConsumeCallback consumeCallbacks;
	private static RestoreCallback restoreCallbacks;
	/**
	 * Keyed by the event's sdkId; each value is expected to hold a "productList" array of objects
	 * with "clientSku" plus optional price, title, description, itemCount and purchaseState
	 * fields.
	 */
	private static Map<String, JSONObject> allProductsCacheMap = new HashMap<String, JSONObject>();
	
	// Typedefs
	static public class PurchaseState {
		/**
		 * These match the integer stored in a product's "purchaseState" field, compared in
		 * isProductStatusPurchased and isProductStatusPending.
		 */
		public static final int UNSPECIFIED	= 0;
		public static final int PURCHASED	= 1;	// Item is purchased
		public static final int PENDING		= 2;	// Purchase is pending
	}
	
	/*
	 * 
	 * Is Supported
	 * 
	 */
	
	public static boolean isSupported() {
		
		// If the app isn't enhanced at this point, always return true so the
		//  in-app purchase callbacks are still fired later on.
		if (!Enhance.isEnhanced())
			return true;
		
		// While enhanced but before "onIAPAvailable", this is false, so actions fail right away
		// through the dispatchers.
		return iapIsSupported;
	}

	/*
	 * 
	 * Actions
	 * 
	 */
	
	public static void attemptPurchase(String sku, PurchaseCallback callbacks) {
		// Stored before any dispatch so that the synchronous failure path below still finds this
		// callback.
		synchronized (syncObject) {
			purchaseCallbacks = callbacks;
		}
		final Activity activity = Enhance.getActivity();
		
		if (Enhance.isEnhanced()) {
			
			if (EnhanceInAppPurchases.isSupported()) {
				// Fire-and-forget; the outcome arrives later as an onIAPPurchaseSuccess, Failed or
				// Pending event.
				activity.sendBroadcast(new Intent("com.sysafen.INVOKE")
					.putExtra("command", "IAPAttemptPurchase")
					.putExtra("sku", sku)
				);
			}
			else {
				onPurchaseFailed();
			}
		}
		else {
			// The dialog buttons inject intents straight into Enhance's receiver, using the same
			// event type names that onReceiveEnhanceEvent handles, so simulated results take the
			// same callback and JNI path as real ones.
			final BroadcastReceiver receiver = Enhance.getReceiver();
			Log.d(TAG, "app not enhanced, simulate in-app purchase");
			// Dialog creation is posted to the UI thread because callers may run on any thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
					alertbox.setTitle("Enhance - In-app purchase");
					alertbox.setMessage("Well done! This is a dummy in-app purchase. A real one will appear when the app is enhanced.");
					alertbox.setPositiveButton("Accept purchase", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							receiver.onReceive(activity, new Intent("com.sysafen.ADSORB_EVENT")
								.putExtra("type", "onIAPPurchaseSuccess"));
						}
					});
					alertbox.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							receiver.onReceive(activity, new Intent("com.sysafen.ADSORB_EVENT")
								.putExtra("type", "onIAPPurchaseFailed"));
						}
					});
					AlertDialog alertDialog = alertbox.create();
					alertDialog.setCanceledOnTouchOutside(false);	// Make sure the dialog cannot be dismissed by touching outside
					alertDialog.show();
				}
			});
		}
	}
	
	/**
	 * Same flow as attemptPurchase, with the "IAPConsume" command and the consume events.
	 */
	public static void consume(String sku, ConsumeCallback callbacks) {
		synchronized (syncObject) {
			consumeCallbacks = callbacks;
		}
		final Activity activity = Enhance.getActivity();
		
		if(Enhance.isEnhanced()) {
			if(EnhanceInAppPurchases.isSupported()) {
				activity.sendBroadcast(new Intent("com.sysafen.INVOKE")
					.putExtra("command", "IAPConsume")
					.putExtra("sku", sku)
				);
			} else {
				onConsumeFailed();
			}
		} else {
			final BroadcastReceiver receiver = Enhance.getReceiver();
			Log.d(TAG, "app not enhanced, simulate in-app consumption");
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
					alertbox.setTitle("Enhance - In-app consumption");
					alertbox.setMessage("Well done! This is a dummy in-app consumption. A real one will appear when the app is enhanced.");
					alertbox.setPositiveButton("Consume purchase", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							receiver.onReceive(activity, new Intent("com.sysafen.ADSORB_EVENT")
								.putExtra("type", "onIAPConsumeSuccess"));
						}
					});
					alertbox.setNegativeButton("Fail", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							receiver.onReceive(activity, new Intent("com.sysafen.ADSORB_EVENT")
								.putExtra("type", "onIAPConsumeFailed"));
						}
					});
					AlertDialog alertDialog = alertbox.create();
					alertDialog.setCanceledOnTouchOutside(false);	// Make sure the dialog cannot be dismissed by touching outside
					alertDialog.show();
				}
			});
		}
	}
	
	/*
	 * 
	 * Getters
	 * 
	 */

	public static String getDisplayPrice(String sku, String defaultPrice) {
		
		String displayPrice = defaultPrice;
		
		try {
			// An unknown sku yields null, so the has call throws and the catch leaves displayPrice
			// at the default; the default is also kept when the field is absent.
			JSONObject productJson = getProductJsonFromCache(sku);
			if (!productJson.has("localisedPrice"))
				return displayPrice;
			displayPrice = productJson.getString("localisedPrice");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return displayPrice;
	}
	
	//
	// Returns true if 'sku' is tied to a product which is owned
	//
	public static boolean isItemOwned(String sku) {
		// Both checks are required: purchaseState 1 with itemCount 0 gives false.
		return isProductStatusPurchased(sku) && getOwnedItemCount(sku) > 0;
	}
	
	//
	// Returns the number of items owned
	//
	public static int getOwnedItemCount(String sku) {
		try {
			JSONObject productJson = getProductJsonFromCache(sku);
			
			// A pending product (purchaseState 2) with itemCount 3 still reports 0, because only
			// the purchased state counts.
			if (productJson == null || !productJson.has("itemCount") || !isProductStatusPurchased(sku))
				return 0;
			
			return productJson.getInt("itemCount");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return 0;
	}
	
	private static boolean isProductStatusPurchased(String sku) {
		
		try {
			JSONObject productJson = getProductJsonFromCache(sku);

			if (productJson == null || !productJson.has("purchaseState"))
				return false;

			return productJson.getInt("purchaseState") == PurchaseState.PURCHASED;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean isProductStatusPending(String sku) {
		
		try {
			JSONObject productJson = getProductJsonFromCache(sku);

			if (productJson == null || !productJson.has("purchaseState"))
				return false;

			return productJson.getInt("purchaseState") == PurchaseState.PENDING;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}

	public interface PurchaseCallback {
		void onPurchaseSuccess();
		void onPurchaseFailed();
		void onPurchasePending();
	}
	
	public interface ConsumeCallback {
		void onConsumeSuccess();
		void onConsumeFailed();
	}
	
	public interface RestoreCallback {
		void onRestoreSuccess();
		void onRestoreFailed();
	}

	/**
	 * Restore has no simulated dialog: when the app is not enhanced or IAP is unsupported, the
	 * callback just stored receives onRestoreFailed at once.
	 */
	public static void manuallyRestorePurchases(RestoreCallback callbacks) {
		synchronized (syncObject) {
			restoreCallbacks= callbacks;
		}
		
		if(!Enhance.isEnhanced() || !EnhanceInAppPurchases.isSupported()) {
			onRestoreFailed();
			return;
		}
		
		Activity activity = Enhance.getActivity();
		
		activity.sendBroadcast(new Intent("com.sysafen.INVOKE")
			.putExtra("command", "IAPRestorePurchases")
		);
	}
	
	/*
	 * 
	 * Getters
	 * 
	 */
	
	public static String getDisplayTitle(String sku, String defaultTitle) {
		String displayTitle = defaultTitle;
		
		try {
			JSONObject productJson = getProductJsonFromCache(sku);
			if (!productJson.has("title"))
				return displayTitle;
			displayTitle = productJson.getString("title");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return displayTitle;
	}
	
	public static String getDisplayDescription(String sku, String defaultDescription) {
		String displayDesc = defaultDescription;
		
		try {
			JSONObject productJson = getProductJsonFromCache(sku);
			if (!productJson.has("description"))
				return displayDesc;
			displayDesc = productJson.getString("description");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return displayDesc;
	}
	
	/*
	 * 
	 * Receive
	 * 
	 */
	
	protected static void onReceiveEnhanceEvent(Context context, Intent intent, String eventType) {
		
		// Each branch matches an exact event type string; unknown types are ignored.
		if (eventType.equals("onIAPAvailable")) {
			iapIsSupported = true;
		}
		else if (eventType.equals("onIAPPurchaseSuccess")) {
			// The callback is swapped out under the lock and invoked after it is released, so user
			// callback code never runs while holding syncObject.
			PurchaseCallback callbacks = null;
			synchronized (syncObject) {
				callbacks = purchaseCallbacks;
				purchaseCallbacks = null;
			}
			if (callbacks != null)
				callbacks.onPurchaseSuccess();
			// The native event is sent whether or not a Java callback was registered.
			if (Enhance.isJNIEnabled)
				fglenhancejni.onEnhanceEvent(Enhance.JNIEventType.ENHANCE_EVENT_PURCHASE_SUCCEEDED.value, null, 0, 0, 0);
		}
		else if (eventType.equals("onIAPPurchaseFailed")) {
			onPurchaseFailed();
		}
		else if (eventType.equals("onIAPPurchasePending")) {
			onPurchasePending();
		}
		else if (eventType.equals("onIAPConsumeSuccess")) {
			ConsumeCallback callbacks = null;
			synchronized (syncObject) {
				callbacks = consumeCallbacks;
				consumeCallbacks = null;
			}
			if (callbacks != null)
				callbacks.onConsumeSuccess();
			if (Enhance.isJNIEnabled)
				fglenhancejni.onEnhanceEvent(Enhance.JNIEventType.ENHANCE_EVENT_CONSUME_SUCCEEDED.value, null, 0, 0, 0);
		}
		else if (eventType.equals("onIAPConsumeFailed")) {
			onConsumeFailed();
		}
		else if (eventType.equals("onIAPAllProductsCache")) {
			
			synchronized (syncObject) {
				
				// A later cache event for the same sdkId replaces the earlier entry; if parsing
				// throws, put is skipped and any earlier entry remains.
				String allProductsValue = intent.getStringExtra("allProductsCache");
				String sdkId = intent.getStringExtra("sdkId");
										
				try {
					allProductsCacheMap.put(sdkId, new JSONObject(allProductsValue));
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		else if(eventType.equals("onIAPRestorePurchasesSuccess")) {
			RestoreCallback callbacks = null;
			synchronized (syncObject) {
				callbacks = restoreCallbacks;
				restoreCallbacks = null;
			}
			if (callbacks != null)
				callbacks.onRestoreSuccess();
			if (Enhance.isJNIEnabled)
				fglenhancejni.onEnhanceEvent(Enhance.JNIEventType.ENHANCE_EVENT_RESTORE_SUCCESS.value, null, 0, 0, 0);
		}
		else if(eventType.equals("onIAPRestorePurchasesFailed")) {
			onRestoreFailed();
		}
	}
	
	/*
	 * 
	 * Internal - Helpers
	 * 
	 */
	
	private static JSONObject getProductJsonFromCache(String sku) {
		
		// The sdkId iteration order is whatever the HashMap yields, so when several caches share a
		// clientSku the first one reached wins.
		Set<String> keyset = allProductsCacheMap.keySet();

		try {
			for (String sdkId : keyset) {
				JSONObject jsonSdkCache = allProductsCacheMap.get(sdkId);
				// The catch sits outside both loops: a cache lacking "productList", or a product
				// lacking "clientSku", ends the whole search with null, even if a later cache
				// would match.
				JSONArray jsonPruductList = jsonSdkCache.getJSONArray("productList");
				int len = jsonPruductList.length();
				for (int i = 0; i < len; i++) {
					JSONObject jsonProductCur = jsonPruductList.getJSONObject(i);
					// This comparison uses Object.equals, so a clientSku stored as a JSON number
					// never matches the String sku.
					if (jsonProductCur.get("clientSku").equals(sku)) {
						return jsonProductCur;
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}

	/*
	 * 
	 * Internal - Dispatchers
	 * 
	 */
	private static void onPurchaseFailed() {
		// The dispatchers share one pattern: take and clear the stored callback under the lock,
		// call it outside the lock, then notify native code. Because of this, failures raised
		// synchronously by the action methods and failures arriving as events behave the same way.
		PurchaseCallback callbacks = null;
		synchronized (syncObject) {
			callbacks = purchaseCallbacks;
			purchaseCallbacks = null;
		}
		if (callbacks != null)
			callbacks.onPurchaseFailed();
		if (Enhance.isJNIEnabled)
			fglenhancejni.onEnhanceEvent(Enhance.JNIEventType.ENHANCE_EVENT_PURCHASE_FAILED.value, null, 0, 0, 0);
	}
	
	private static void onPurchasePending() {
		PurchaseCallback callbacks = null;
		synchronized (syncObject) {
			callbacks = purchaseCallbacks;
			purchaseCallbacks = null;
		}
		if (callbacks != null)
			callbacks.onPurchasePending();
		if (Enhance.isJNIEnabled)
			fglenhancejni.onEnhanceEvent(Enhance.JNIEventType.ENHANCE_EVENT_PURCHASE_PENDING.value, null, 0, 0, 0);
	}
	
	private static void onConsumeFailed() {
		ConsumeCallback callbacks = null;
		synchronized (syncObject) {
			callbacks = consumeCallbacks;
			consumeCallbacks = null;
		}
		if (callbacks != null)
			callbacks.onConsumeFailed();
		if (Enhance.isJNIEnabled)
			fglenhancejni.onEnhanceEvent(Enhance.JNIEventType.ENHANCE_EVENT_CONSUME_FAILED.value, null, 0, 0, 0);
	}
	
	private static void onRestoreFailed() {
		RestoreCallback callbacks = null;
		synchronized (syncObject) {
			callbacks = restoreCallbacks;
			restoreCallbacks = null;
		}
		if (callbacks != null)
			callbacks.onRestoreFailed();
		if (Enhance.isJNIEnabled)
			fglenhancejni.onEnhanceEvent(Enhance.JNIEventType.ENHANCE_EVENT_RESTORE_FAILED.value, null, 0, 0, 0);
	}
}
