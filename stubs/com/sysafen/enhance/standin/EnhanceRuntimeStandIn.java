package com.sysafen.enhance.standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sysafen.enhance.connector.FglEnhance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Enhance runtime (the ad and billing service) that the Enhance service injects
 * into a finished app. Not part of the library: it receives the connector's commands
 * ("com.sysafen.INVOKE") and answers those that await an answer with events, by local broadcast
 * ("com.sysafen.ADSORB_EVENT"). Billing answers unpaid until setPaid(true) is called.
 */
public class EnhanceRuntimeStandIn extends BroadcastReceiver {
	/** The sdkId this runtime gives its rewards and product cache. */
	public static final String SDK_ID = "standin";

	private final Context context;
	private final String rewardType;
	private final int rewardValue;
	private final String appConfig;
	private final JSONArray products;
	private boolean paid = false;

	/**
	 * Starts the runtime: it listens for commands from now on.
	 * @param rewardType The reward it grants, "COINS" or "ITEM"
	 * @param rewardValue The reward's value
	 * @param appConfig The app config, a JSON object of strings
	 * @param products The products, a JSON array of objects with clientSku, title, description
	 *            and localisedPrice
	 */
	public EnhanceRuntimeStandIn(Context context, String rewardType, int rewardValue, String appConfig, String products) throws JSONException {
		this.context = context;
		this.rewardType = rewardType;
		this.rewardValue = rewardValue;
		this.appConfig = appConfig;
		this.products = new JSONArray(products);
		context.registerReceiver(this, new IntentFilter("com.sysafen.INVOKE"), Context.RECEIVER_NOT_EXPORTED);
	}

	/** Makes billing take payment (true) or refuse it (false). */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public void onReceive(Context ctx, Intent command) {
		String name = command.getStringExtra("command");
		String placement = command.getStringExtra("placement");
		try {
			if ("refreshState".equals(name)) {
				answer(event("onIAPAvailable"));
				sendProductCache();
				for (String ready : new String[] {FglEnhance.INTERSTITIAL_PLACEMENT_DEFAULT, FglEnhance.INTERSTITIAL_PLACEMENT_LEVEL_COMPLETED}) {
					answer(event("onInterstitialReadyForPlacement").putExtra("placement", ready));
				}
				for (String ready : new String[] {FglEnhance.REWARDED_PLACEMENT_SUCCESS, FglEnhance.REWARDED_PLACEMENT_HELPER, FglEnhance.REWARDED_PLACEMENT_NEUTRAL}) {
					answer(event("onRewardAdReceivedForPlacement").putExtra("placement", ready));
				}
				// "default" is the banner placement the Unity bridge uses when it is given none.
				answer(event("onBannerReadyForPlacement").putExtra("placement", "default"));
				answer(event("onSpecialOfferReady"));
				answer(event("onOfferwallReady"));
			}
			else if ("showAd".equals(name)) {
				answer(event("onFullscreenAdShowing"));
				answer(adEvent("onShowing", placement));
				answer(adEvent("onComplete", placement));
				answer(event("onInterstitialCompleted"));
				answer(event("onFullscreenAdDismissed"));
			}
			else if ("showRewardedAd".equals(name)) {
				answer(event("onRewardGranted").putExtra("rewardType", rewardType).putExtra("rewardValue", rewardValue).putExtra("sdkId", SDK_ID));
			}
			else if ("requestLocalNotificationPermission".equals(name)) {
				answer(event("onPermissionGranted"));
			}
			else if ("requiresDataConsentOptIn".equals(name)) {
				answer(event("onServiceOptInRequirement").putExtra("isOptInRequired", true));
			}
			else if ("showServiceOptInDialogs".equals(name)) {
				answer(event("onDialogComplete"));
			}
			else if ("requestAppConfig".equals(name)) {
				answer(event("onAppConfigReceived").putExtra("config", appConfig));
			}
			else if ("IAPAttemptPurchase".equals(name)) {
				JSONObject product = product(command.getStringExtra("sku"));
				if (paid && product != null) {
					product.put("purchaseState", 1);
					product.put("itemCount", product.optInt("itemCount") + 1);
					sendProductCache();
					answer(event("onIAPPurchaseSuccess"));
				}
				else {
					answer(event("onIAPPurchaseFailed"));
				}
			}
			else if ("IAPConsume".equals(name)) {
				JSONObject product = product(command.getStringExtra("sku"));
				if (product != null && product.optInt("purchaseState") == 1 && product.optInt("itemCount") > 0) {
					product.put("itemCount", product.getInt("itemCount") - 1);
					sendProductCache();
					answer(event("onIAPConsumeSuccess"));
				}
				else {
					answer(event("onIAPConsumeFailed"));
				}
			}
			else if ("IAPRestorePurchases".equals(name)) {
				answer(event("onIAPRestorePurchasesSuccess"));
			}
		}
		catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static Intent event(String type) {
		return new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", type);
	}

	private Intent adEvent(String type, String placement) {
		return event(type).putExtra("networkId", SDK_ID).putExtra("placementId", placement).putExtra("placementType", "interstitial");
	}

	private void answer(Intent event) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(event);
	}

	private void sendProductCache() throws JSONException {
		String cache = new JSONObject().put("productList", products).toString();
		answer(event("onIAPAllProductsCache").putExtra("allProductsCache", cache).putExtra("sdkId", SDK_ID));
	}

	private JSONObject product(String sku) throws JSONException {
		for (int i = 0; i < products.length(); i++) {
			if (products.getJSONObject(i).getString("clientSku").equals(sku)) {
				return products.getJSONObject(i);
			}
		}
		return null;
	}
}
