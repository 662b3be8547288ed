/*
 * Exposes the Enhance SDK to Unity scripts as static methods, most of which forward to Enhance,
 * FglEnhance, FglEnhancePlus or the shared Enhance.purchases object. Methods that take a
 * messageTarget wrap it in an anonymous callback. When the SDK answers, that callback calls
 * UnitySendMessage on the named Unity object with a fixed method name, or logs an error under TAG
 * if the target is null. Listener setters replace the single listener Enhance keeps for each kind.
 * Permission, opt-in and dialog requests instead store a one-shot callback that Enhance takes and
 * clears when the answer arrives. While the app is not enhanced, those three requests answer
 * synchronously, before the call returns.
 */
package com.sysafen.enhance.unityconnector;

import android.annotation.SuppressLint;
import android.util.Log;

import co.dorlerio.Enhance;
import co.dorlerio.EnhanceInAppPurchases;

import com.sysafen.enhance.connector.FglEnhance;
import com.sysafen.enhance.connector.FglEnhancePlus;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static bridge between Unity scripts and the Enhance SDK. Results go back through
 * UnityPlayer.UnitySendMessage, which passes one string argument, so multi-field results are
 * packed into a single string with "{;;}" and "{##}" separators.
 */
public class FGLUnityConnector {

    /**
     * Log tag for every message this class writes, including each app config pair and each dropped
     * parameterized event.
     */
    private static final String TAG = "Enhance::UnityConnector";

    /**
     * Registers through Enhance.setReceivedCurrencyCallback, which hands the wrapper on to
     * FglEnhance.setCurrencyCallback. The granted integer reaches Unity as its decimal text, so a
     * grant of 50 arrives as the argument "50".
     */
    @SuppressWarnings("unused")
    public static void setCurrencyCallback(final String messageTarget) {
        // A null target does not stop registration. Each grant is then logged as an error and
        // never reaches Unity.
        Enhance.setReceivedCurrencyCallback(new Enhance.CurrencyCallback() {
            @Override
            public void onCurrencyGranted(int currency) {
                if (messageTarget != null) {
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnCurrencyReceived", Integer.toString(currency));
                } else {
                    Log.e(TAG, "currency granted, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /**
     * Forwards only the completion of an interstitial. The callback gives no data, so the Unity
     * message carries an empty argument.
     */
    @SuppressWarnings("unused")
    public static void requestInterstitialEvents(final String messageTarget) {
        FglEnhance.setInterstitialCallback(new FglEnhance.InterstitialCallback() {
            @Override
            public void onInterstitialCompleted() {
                if (messageTarget != null) {
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnInterstitialCompleted", "");
                } else {
                    Log.e(TAG, "interstitial completed, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public static boolean isInterstitialReady() {
        // The interstitial default placement is "DEFAULT", while the rewarded default below is
        // "PLACEMENT_NEUTRAL". Keep each pair in step with the placement names the SDK is
        // configured with.
        return isInterstitialReady("DEFAULT");
    }

    /**
     * Used by the no-argument form with "DEFAULT". Any other name is passed to Enhance as given.
     */
    @SuppressWarnings("unused")
    public static boolean isInterstitialReady(String strPlacement) {
        return Enhance.isInterstitialReady(strPlacement);
    }

    /**
     * Uses the same "DEFAULT" placement that the no-argument isInterstitialReady() checks, so a
     * check and a show without arguments refer to one placement.
     */
    @SuppressWarnings("unused")
    public static void showInterstitialAd() {
        showInterstitialAd("DEFAULT");
    }

    @SuppressWarnings("unused")
    public static void showInterstitialAd(String strPlacement) {
         Enhance.showInterstitialAd(strPlacement);
    }

    @SuppressWarnings("unused")
    public static boolean isRewardedAdReady() {

        // This default differs from the interstitial one; see isInterstitialReady().
        return isRewardedAdReady("PLACEMENT_NEUTRAL");
    }

    @SuppressWarnings("unused")
    public static boolean isRewardedAdReady(String strPlacement) {
        return Enhance.isRewardedAdReady(strPlacement);
    }

    /**
     * Each call builds a new RewardCallback bound to this call's messageTarget, so the Unity
     * object that is told can differ from one show to the next. Each of the three outcomes maps to
     * its own Unity message name.
     */
    @SuppressWarnings("unused")
    public static void showRewardedAd(String strPlacement, final String messageTarget) {
        Log.d(TAG,"showRewardedAd with placement " + strPlacement);

        Enhance.showRewardedAd(new Enhance.RewardCallback() {
            @Override
            public void onRewardGranted(int amount, Enhance.RewardType type) {
                Log.i(TAG,"onRewardGranted");
                if (messageTarget != null) {
                    Log.d(TAG,"reward granted, dispatch message to Unity object");

                    // Only COINS rewards carry the amount to Unity. Any other reward type is sent
                    // with an empty argument, and its amount is dropped.
                    if (type == Enhance.RewardType.COINS) {
                        // Example: a COINS reward of 25 sends EnhanceOnCoinsRewardGranted with the
                        // argument "25".
                        UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnCoinsRewardGranted", Integer.toString(amount));
                    } else {
                        UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnItemRewardGranted", "");
                    }
                } else {
                    Log.e(TAG, "reward granted, but no message target. Enhance script must be attached to an object in Unity");
                }
            }

            @Override
            public void onRewardDeclined() {
                Log.i(TAG,"onRewardDeclined");
                if (messageTarget != null) {
                    Log.d(TAG,"reward declined, dispatch message to Unity object");
                    // Declined and unavailable both send empty arguments, so Unity tells them
                    // apart only by method name.
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnRewardDeclined", "");
                } else {
                    Log.e(TAG, "reward declined, but no message target. Enhance script must be attached to an object in Unity");
                }
            }

            @Override
            public void onRewardUnavailable() {
                Log.i(TAG,"onRewardUnavailable");
                if (messageTarget != null) {
                    Log.d(TAG,"reward unavailable, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnRewardUnavailable", "");
                } else {
                    Log.e(TAG, "reward unavailable, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        }, strPlacement);
    }

    @SuppressWarnings("unused")
    public static boolean isFullscreenAdShowing() {
        return FglEnhance.isFullscreenAdShowing();
    }

    /**
     * Enhance.isBannerAdReady answers true at once while the app is not enhanced. Otherwise it
     * lowercases the name and looks it up among placements announced by onBannerReadyForPlacement
     * and not since removed by onBannerUnavailableForPlacement. Once the app is enhanced, the
     * placement must not be null, because it is lowercased before the lookup.
     */
    @SuppressWarnings("unused")
    @SuppressLint("DefaultLocale")
    public static boolean isBannerAdReady(String strPlacement) {
        return Enhance.isBannerAdReady(strPlacement);
    }

    /**
     * Only two positions can result. Example: ("Main", "Bottom") shows placement "Main" at BOTTOM,
     * while (null, null) shows "default" at TOP.
     */
    @SuppressWarnings("unused")
    @SuppressLint("DefaultLocale")
    public static void showBannerAd(String strPlacement, String strPosition) {

        // A null placement becomes "default" (lowercase). This is not the "DEFAULT" used by the
        // interstitial overloads.
        if (strPlacement == null) {
            strPlacement = "default";
        }

        // Matching is case-insensitive, so "bottom" and "Bottom" both select BOTTOM. Any other
        // text, including null or "center", falls back to TOP.
        Enhance.showBannerAdWithPosition(strPlacement,
                (strPosition != null && strPosition.toUpperCase().equals("BOTTOM") ? Enhance.Position.BOTTOM : Enhance.Position.TOP));
    }

    /**
     * Enhance.hideBannerAd goes through hideOverlayAd, so it takes no placement.
     */
    @SuppressWarnings("unused")
    public static void hideBannerAd() {
        Enhance.hideBannerAd();
    }

    /**
     * These placement overloads call methods that Enhance inherits from FglEnhance, and they pass
     * the placement name as given.
     */
    @SuppressWarnings("unused")
    public static boolean isSpecialOfferReady(String strPlacement) {
        return Enhance.isSpecialOfferReady(strPlacement);
    }

    @SuppressWarnings("unused")
    public static void showSpecialOffer(String strPlacement) {
        Enhance.showSpecialOffer(strPlacement);
    }

    @SuppressWarnings("unused")
    public static boolean isOfferwallReady(String strPlacement) {
        return Enhance.isOfferwallReady(strPlacement);
    }

    @SuppressWarnings("unused")
    public static void showOfferwall(String strPlacement) {
        Enhance.showOfferwall(strPlacement);
    }

    /**
     * The overloads without a placement call FglEnhance's own no-argument methods. They do not
     * fill in a default name, as the interstitial and rewarded overloads do.
     */
    public static boolean isSpecialOfferReady() {
        return FglEnhance.isSpecialOfferReady();
    }

    public static void showSpecialOffer() {
        FglEnhance.showSpecialOffer();
    }

    public static boolean isOfferwallReady() {
        return FglEnhance.isOfferwallReady();
    }

    public static void showOfferwall() {
        FglEnhance.showOfferwall();
    }

    /**
     * Goes through Enhance's inherited logEvent overloads, which take at most one parameter pair.
     * To send more pairs, use logEventWithParameters, which takes them as JSON text.
     */
    @SuppressWarnings("unused")
    public static void logEvent(String event, String param, String value) {
        // With a null param, value is ignored even when it is set, and only the bare event is
        // logged.
        if (param != null) {
            Enhance.logEvent(event, param, value);
        } else {
            Enhance.logEvent(event);
        }
    }

    /**
     * Writes straight to the device log at info level under the caller's tag, not TAG. Nothing is
     * sent to the SDK.
     */
    @SuppressWarnings("unused")
    public static void logMessage(String strTag, String strMessage) {
        FglEnhancePlus.logMessage(strTag, strMessage);
    }

    /**
     * Enhance stores this callback under its lock and clears it when the first answer arrives, so
     * each call gets at most one of the two messages. A second call made before the answer
     * replaces the first callback, and the first target then gets nothing. While the app is not
     * enhanced, the refusal message is sent synchronously inside this call.
     */
    @SuppressWarnings("unused")
    public static void requestLocalNotificationsPermission(final String messageTarget)
    {
        Enhance.requestLocalNotificationPermission(new Enhance.PermissionCallback() {

            @Override
            public void onPermissionGranted() {
                Log.i(TAG,"onPermissionGranted");
                if (messageTarget != null) {
                    Log.d(TAG,"permission granted, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnLocalNotificationPermissionGranted", "");
                } else {
                    Log.e(TAG, "permission granted, but no message target. Enhance script must be attached to an object in Unity");
                }
            }

            @Override
            public void onPermissionRefused() {
                Log.i(TAG,"onPermissionRefused");
                if (messageTarget != null) {
                    Log.d(TAG,"permission refused, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnLocalNotificationPermissionRefused", "");
                } else {
                    Log.e(TAG, "permission refused, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /**
     * Broadcasts an enableLocalNotification command with the title, message and delay as extras.
     * Nothing comes back, and if the broadcast throws, Enhance's send drops the exception without
     * a trace.
     */
    @SuppressWarnings("unused")
    public static void enableLocalNotifications(String title, String message, int delay)
    {
        Enhance.enableLocalNotification(title, message, delay);

    }

    /**
     * Sends a bare disableLocalNotification command that carries no extras.
     */
    @SuppressWarnings("unused")
    public static void disableLocalNotifications()
    {
        Enhance.disableLocalNotification();
    }

    /**
     * FglEnhancePlus broadcasts a setSdkValue command on FglEnhance.ACTION_COMMAND with sdkId, key
     * and value extras. Any exception from the broadcast is caught there, so this call does not
     * throw.
     */
    @SuppressWarnings("unused")
    public static void setSdkValue(String strId, String strKey, String strValue)
    {
        FglEnhancePlus.setSdkValue(strId, strKey, strValue);
    }

    /**
     * Also a fire-and-forget broadcast: a setCurrentScreen command whose only extra is the screen
     * name.
     */
    @SuppressWarnings("unused")
    public static void setCurrentScreen(String strScreen)
    {
        FglEnhancePlus.setCurrentScreen(strScreen);
    }

    /**
     * Replaces the app config callback with one that packs the whole config into a single string
     * for Unity. Example: the config {a=1, b=2} packs as "a{;;}1{##}b{;;}2", in the JSONObject's
     * key order. An empty config sends an empty string.
     */
    @SuppressWarnings("unused")
    public static void requestAppConfig(final String messageTarget) {
        Log.d(TAG,"requestAppConfig");

        FglEnhance.setAppConfigCallback(new FglEnhance.AppConfigCallback(){

            @Override
            public void onAppConfigReceived(Map<String, String> config) {
                // Converting to a JSONObject means keys are read back in JSONObject's iteration
                // order, which need not match the map's order.
                JSONObject obj = new JSONObject(config);

                // With no target, the config is neither packed nor sent, only logged.
                if (messageTarget != null) {
                    Iterator<String> keys = obj.keys();
                    StringBuilder sb = new StringBuilder();

                    // Pack as key{;;}value pairs separated by {##}
                    while (keys.hasNext()) {

                        try {
                        // The separator goes in before each pair except the first, so the packed
                        // string has no leading "{##}".
                        if (sb.length() != 0) {
                            sb.append("{##}");
                        }
                            String key = keys.next();
                            // If reading a pair throws, that pair is skipped and the loop goes on
                            // with the next key.
                            String value = obj.getString(key);
                            sb.append(key);
                            sb.append("{;;}");
                            sb.append(value);
                            // Each pair is logged at debug level as it is packed, value included.
                            Log.d(TAG, "onAppConfigReceived: " + key + " = " + value);
                        } catch (Exception ex) {
                            // Do nothing
                        }
                    }

                    String packedString = sb.toString();

                    // Sent once, after every key has been visited.
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnAppConfigReceived", packedString);
                } else {
                    Log.e(TAG, "app config received, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /**
     * Returns the sdkId that FglEnhance stored for the most recent onRewardGranted event, or null
     * before any reward. Reading it does not clear it.
     */
    @SuppressWarnings("unused")
    public static String getSdkIdForLastReward() {
        return FglEnhancePlus.getSdkIdForLastReward();
    }

    /**
     * Every purchase method below uses the one EnhanceInAppPurchases instance held in
     * Enhance.purchases, so they share its state.
     */
    @SuppressWarnings("unused")
    public static boolean isPurchasingSupported() {
        return Enhance.purchases.isSupported();
    }

    /**
     * Binds this call's messageTarget to the purchase outcome. All three messages carry empty
     * arguments, so Unity must keep track of which SKU it asked for.
     */
    @SuppressWarnings("unused")
    public static void attemptPurchase(String strSku, final String messageTarget) {
        Enhance.purchases.attemptPurchase(strSku, new EnhanceInAppPurchases.PurchaseCallback() {
            @Override
            public void onPurchaseSuccess() {
                if (messageTarget != null) {
                    Log.d(TAG,"purchase successful, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnPurchaseSuccess", "");
                } else {
                    Log.e(TAG, "purchase successful, but no message target. Enhance script must be attached to an object in Unity");
                }

            }

            @Override
            public void onPurchaseFailed() {
                if (messageTarget != null) {
                    Log.d(TAG,"purchase failed, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnPurchaseFailed", "");
                } else {
                    Log.e(TAG, "purchase failed, but no message target. Enhance script must be attached to an object in Unity");
                }
            }

            @Override
            public void onPurchasePending() {
                if (messageTarget != null) {
                    Log.d(TAG,"purchase pending, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnPurchasePending", "");
                } else {
                    Log.e(TAG, "purchase pending, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /**
     * Consume outcomes map to EnhanceOnConsumeSuccess or EnhanceOnConsumeFailed. Both have empty
     * arguments and do not include the SKU.
     */
    @SuppressWarnings("unused")
    public static void consumePurchase(String strSku, final String messageTarget) {
        Enhance.purchases.consume(strSku, new EnhanceInAppPurchases.ConsumeCallback() {
            @Override
            public void onConsumeSuccess() {
                if (messageTarget != null) {
                    Log.d(TAG,"consumption successful, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnConsumeSuccess", "");
                } else {
                    Log.e(TAG, "consumption successful, but no message target. Enhance script must be attached to an object in Unity");
                }
            }

            @Override
            public void onConsumeFailed() {
                if (messageTarget != null) {
                    Log.d(TAG,"consumption failed, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnConsumeFailed", "");
                } else {
                    Log.e(TAG, "consumption failed, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /**
     * The SKU and the caller's fallback text both go to the purchases object. Its result is
     * returned directly, so no message target is involved.
     */
    @SuppressWarnings("unused")
    public static String getPurchaseDisplayPrice(String strSku, String strDefault) {
        return Enhance.purchases.getDisplayPrice(strSku, strDefault);
    }

    @SuppressWarnings("unused")
    public static boolean isPurchaseItemOwned(String strSku) {
       return Enhance.purchases.isItemOwned(strSku);
    }

    /**
     * The count comes straight back from the purchases object as an int for that SKU.
     */
    @SuppressWarnings("unused")
    public static int getOwnedItemCount(String strSku) {
        return Enhance.purchases.getOwnedItemCount(strSku);
    }

    @SuppressWarnings("unused")
    public static boolean isProductStatusPending(String strSku) {
        return Enhance.purchases.isProductStatusPending(strSku);
    }

    @SuppressWarnings("unused")
    public static boolean isRestoringPurchasesNeeded()
    {
        // Always false on this platform, so callers never need restorePurchases() here.
        return false;
    }

    @SuppressWarnings("unused")
    public static void restorePurchases(String messageTarget) {
        // The SDK is not called. Success is reported at once, and the target is not null-checked
        // as it is elsewhere. Note the message name "EnhanceOnRestoreSuccess" differs from the
        // "EnhanceOnRestorePurchasesSuccess" sent by manuallyRestorePurchases().
        UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnRestoreSuccess", "");
    }

    @SuppressWarnings("unused")
    public static void manuallyRestorePurchases(final String messageTarget) {
        // This is the real restore path. The outcome arrives later through one of the two
        // callbacks.
        Enhance.purchases.manuallyRestorePurchases(new EnhanceInAppPurchases.RestoreCallback() {

            @Override
            public void onRestoreSuccess() {
                if (messageTarget != null) {
                    Log.d(TAG,"restore success, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnRestorePurchasesSuccess", "");
                } else {
                    Log.e(TAG, "restore success, but no message target.");
                }
            }

            @Override
            public void onRestoreFailed() {
                if (messageTarget != null) {
                    Log.d(TAG,"restore failed, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnRestorePurchasesFailed", "");
                } else {
                    Log.e(TAG, "restore failed, but no message target.");
                }
            }

        });
    }

    /**
     * The title and description getters work like getPurchaseDisplayPrice: the default string goes
     * with the SKU to the purchases object, and its result is returned directly.
     */
    @SuppressWarnings("unused")
    public static String getDisplayTitle(String strSku, String strDefaultTitle) {
        return Enhance.purchases.getDisplayTitle(strSku, strDefaultTitle);
    }

    @SuppressWarnings("unused")
    public static String getDisplayDescription(String strSku, String strDefaultDescription) {
        return Enhance.purchases.getDisplayDescription(strSku, strDefaultDescription);
    }

    /**
     * The callback is one-shot, like the permission request. While the app is not enhanced,
     * Enhance answers at once with an event that reads as not required, so
     * EnhanceOnUserOptInNotRequired reaches Unity before this call returns.
     */
    @SuppressWarnings("unused")
    public static void requiresDataConsentOptIn(final String messageTarget) {
        Enhance.requiresDataConsentOptIn(new Enhance.OptInRequiredCallback() {
            @Override
            public void onServiceOptInRequirement(boolean isOptInRequired) {
                // Exactly one of two messages is sent, chosen by the flag, so Unity must handle
                // both.
                if (isOptInRequired) {
                    if (messageTarget != null) {
                        Log.d(TAG,"user opt-in required, dispatch message to Unity object");
                        UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnUserOptInRequired", "");
                    } else {
                        Log.e(TAG, "user opt-in required, no message target.");
                    }
                } else {
                    if (messageTarget != null) {
                        Log.d(TAG,"user opt-in not required, dispatch message to Unity object");
                        UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnUserOptInNotRequired", "");
                    } else {
                        Log.e(TAG, "user opt-in not required, no message target.");
                    }
                }
            }
        });
    }

    /**
     * @param strServices comma-separated SDK ids, or null for all SDKs
     */
    @SuppressWarnings("unused")
    public static void serviceTermsOptIn(String strServices) {

        // Enhance.withSdkIds copies the given list into an ArrayList extra named sdkIds. A null
        // list adds no extra, which is how the all-SDKs case is sent.
        if (strServices != null) {
            // Splitting does not trim, so "a, b" yields "a" and " b". An empty string yields a
            // one-element list holding "", not the all-SDKs case; only null selects all SDKs.
            String[] sdkArray = strServices.split(",");
            Log.d(TAG,"serviceTermsOptIn, for SDKs: " + Arrays.toString(sdkArray));

            // String.split drops trailing empty strings, so "a,b," gives ["a", "b"], while ",a"
            // keeps the leading "" and gives ["", "a"].
            List<String> sdkList = Arrays.asList(sdkArray);
            Enhance.serviceTermsOptIn(sdkList);
        } else {
            Log.d(TAG,"serviceTermsOptIn, for all SDKs");
            Enhance.serviceTermsOptIn();
        }
    }

    /**
     * @param strServices comma-separated SDK ids, or null for all SDKs
     * @param messageTarget Unity object receiving the completion message
     */
    @SuppressWarnings("unused")
    public static void showServiceOptInDialogs(String strServices, final String messageTarget) {
        // The same callback serves both the listed-SDKs and the all-SDKs branches below.
        Enhance.OnDataConsentOptInComplete callback = new Enhance.OnDataConsentOptInComplete() {
            @Override
            public void onDialogComplete() {
                if (messageTarget != null) {
                    Log.d(TAG,"onDialogComplete, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnDialogComplete", "");
                } else {
                    Log.e(TAG, "onDialogComplete, no message target");
                }
            }
        };

        // While the app is not enhanced, Enhance runs the dialog-complete path at once in either
        // branch, so EnhanceOnDialogComplete reaches Unity before this call returns.
        if (strServices != null) {
            // Same split rules as serviceTermsOptIn(): no trimming, and "" is a one-element list,
            // not "all".
            String[] sdkArray = strServices.split(",");
            Log.d(TAG,"showServiceOptInDialogs, for SDKs: " + Arrays.toString(sdkArray));

            List<String> sdkList = Arrays.asList(sdkArray);
            Enhance.showServiceOptInDialogs(sdkList, callback);
        } else {
            Log.d(TAG,"showServiceOptInDialogs, for all SDKs");
            Enhance.showServiceOptInDialogs(callback);
        }
    }

    /**
     * Sends a bare serviceTermsOptOut command with no SDK list. Unlike opt-in, it has no per-SDK
     * form here.
     */
    @SuppressWarnings("unused")
    public static void serviceTermsOptOut() {
        Log.d(TAG,"serviceTermsOptOut");
        Enhance.serviceTermsOptOut();
    }

    /**
     * Example: strParams {"level":3,"mode":"hard"} becomes a map of level to "3" and mode to
     * "hard". Enhance then serializes that map back to JSON text in the params extra of a logEvent
     * command.
     */
    @SuppressWarnings("unused")
    public static void logEventWithParameters(String strEventType, String strParams) {
        // The map is filled fully before the SDK call, so a failure part-way through logs nothing
        // at all rather than a partial event.
        Map<String, String> params = new HashMap<>();
        try {
            // Malformed or null JSON throws here. The exception is logged and the event is
            // dropped.
            JSONObject obj = new JSONObject(strParams);
            // Keys are read in JSONObject order. The HashMap that receives them keeps no order, so
            // the SDK sees the parameters in the HashMap's order.
            Iterator<String> iterator = obj.keys();

            while (iterator.hasNext()) {
                String jsonKey = iterator.next();
                // Every value is passed to the SDK as a string, whatever its JSON type.
                String jsonValue = obj.getString(jsonKey);
                params.put(jsonKey, jsonValue);
            }

            // Reached only after every key has been read without an exception.
            Enhance.logEventWithParameters(strEventType, params);

        } catch (Exception ex) {
            // Logged at error level together with the event name, so the dropped event can be
            // found.
            Log.e(TAG, "logEventWithParameters, event " + strEventType + " dropped: " + ex.toString());
        }
    }

    /**
     * Forwarded to the Settings instance in Enhance.settings. It broadcasts the three strings as
     * the networkName, paramName and networkParam extras of a setSdkConfiguration command.
     */
    @SuppressWarnings("unused")
    public static void setSdkConfiguration(String networkName, String paramName, String networkParam) {
        Enhance.settings.setSdkConfiguration(networkName, paramName, networkParam);
    }

    /**
     * Stores a reference to the callback method to be executed for onReady
     */
    @SuppressWarnings("unused")
    public static void setOnReadyCallback(final String messageTarget){
        // Replaces any earlier OnReadyCallback. Enhance calls it for each onReady event, passing
        // the networkId, placementId and placementType extras read from that event's intent.
        Enhance.setOnReadyCallback(new Enhance.OnReadyCallback() {
            // Packs as networkId{;;}placementId{;;}placementType. Example:
            // "net1{;;}main{;;}interstitial". A null field is appended as the text "null", so
            // Unity always receives three fields.
            public void onReady(String networkId, String placementId, String placementType) {
                if (messageTarget != null) {

                    StringBuilder sb = new StringBuilder();
                    sb.append(networkId);
                    sb.append("{;;}");
                    sb.append(placementId);
                    sb.append("{;;}");
                    sb.append(placementType);
                    String packedString = sb.toString();
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnAdReady", packedString);
                } else {
                    Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public static void setOnCompleteCallback(final String messageTarget) {
        // Packed the same way as in setOnReadyCallback and sent as EnhanceOnAdComplete. A later
        // call with another target replaces this listener.
        Enhance.setOnCompleteCallback(new Enhance.OnCompleteCallback() {
            @Override
            public void onComplete(String networkId, String placementId, String placementType) {
                if (messageTarget != null) {

                    StringBuilder sb = new StringBuilder();
                    sb.append(networkId);
                    sb.append("{;;}");
                    sb.append(placementId);
                    sb.append("{;;}");
                    sb.append(placementType);
                    String packedString = sb.toString();
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnAdComplete", packedString);
                } else {
                    Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public static void setOnClickedCallback(final String messageTarget) {
        // Clicks use the same three-field packing and arrive in Unity as EnhanceOnAdClicked.
        Enhance.setOnClickedCallback(new Enhance.OnClickedCallback() {
            @Override
            public void onClicked(String networkId, String placementId, String placementType) {
                if (messageTarget != null) {

                    StringBuilder sb = new StringBuilder();
                    sb.append(networkId);
                    sb.append("{;;}");
                    sb.append(placementId);
                    sb.append("{;;}");
                    sb.append(placementType);
                    String packedString = sb.toString();
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnAdClicked", packedString);
                } else {
                    Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public static void setOnShowingCallback(final String messageTarget) {
        // Showing events use the same three-field packing and arrive in Unity as
        // EnhanceOnAdShowing.
        Enhance.setOnShowingCallback(new Enhance.OnShowingCallback() {
            @Override
            public void onShowing(String networkId, String placementId, String placementType) {
                if (messageTarget != null) {

                    StringBuilder sb = new StringBuilder();
                    sb.append(networkId);
                    sb.append("{;;}");
                    sb.append(placementId);
                    sb.append("{;;}");
                    sb.append(placementType);
                    String packedString = sb.toString();
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnAdShowing", packedString);
                } else {
                    Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public static void setOnUnavailableCallback(final String messageTarget) {
        // Unavailable events use the same three-field packing and arrive in Unity as
        // EnhanceOnAdUnavailable.
        Enhance.setOnUnavailableCallback(new Enhance.OnUnavailableCallback() {
            @Override
            public void onUnavailable(String networkId, String placementId, String placementType) {
                if (messageTarget != null) {

                    StringBuilder sb = new StringBuilder();
                    sb.append(networkId);
                    sb.append("{;;}");
                    sb.append(placementId);
                    sb.append("{;;}");
                    sb.append(placementType);
                    String packedString = sb.toString();
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnAdUnavailable", packedString);
                } else {
                    Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public static void setOnFailedToShowCallback(final String messageTarget) {
        // The Unity method here is EnhanceOnFailedToShow, without the "Ad" that the ready,
        // complete, clicked, showing and unavailable messages carry.
        Enhance.setOnFailedToShowCallback(new Enhance.OnFailedToShowCallback() {
            @Override
            public void onFailedToShow(String networkId, String placementId, String placementType) {
                if (messageTarget != null) {

                    StringBuilder sb = new StringBuilder();
                    sb.append(networkId);
                    sb.append("{;;}");
                    sb.append(placementId);
                    sb.append("{;;}");
                    sb.append(placementType);
                    String packedString = sb.toString();
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnFailedToShow", packedString);
                } else {
                    Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public static void setOnLoadingCallback(final String messageTarget) {
        // Loading events use the same packing under the name EnhanceOnLoading, which also has no
        // "Ad".
        Enhance.setOnLoadingCallback(new Enhance.OnLoadingCallback() {
            @Override
            public void onLoading(String networkId, String placementId, String placementType) {
                if (messageTarget != null) {

                    StringBuilder sb = new StringBuilder();
                    sb.append(networkId);
                    sb.append("{;;}");
                    sb.append(placementId);
                    sb.append("{;;}");
                    sb.append(placementType);
                    String packedString = sb.toString();
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnLoading", packedString);
                } else {
                    Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public static void setOnEnhanceDataCallback(final String messageTarget) {
        // The map comes from Enhance's conversion of the event's data extra. Example: {k=v} from
        // network "net1" named "stats" sends
        // "net1{;;}stats{;;}{"items":[{"key":"k","value":"v"}]}".
        Enhance.setOnEnhanceDataCallback(new Enhance.OnEnhanceDataCallback() {
            @Override
            public void onEnhanceData(String networkId, String dataName, Map<String,String> data) {
                // Any exception, including a null data map, is printed and nothing is sent to
                // Unity for that event.
                try {
                    if (messageTarget != null) {

                        StringBuilder sb = new StringBuilder();
                        sb.append(networkId);
                        sb.append("{;;}");
                        sb.append(dataName);
                        sb.append("{;;}");

                        // Item order follows the map's own key iteration order.
                        Iterator<String> iterator = data.keySet().iterator();
                        JSONObject obj = new JSONObject();
                        // An array keeps the items in the map's iteration order in the JSON text,
                        // which the keys of a plain JSON object need not keep.
                        JSONArray objArray = new JSONArray();

                        while (iterator.hasNext()) {
                            JSONObject jsonItem = new JSONObject();
                            String jsonKey = iterator.next();
                            jsonItem.put("key", jsonKey);
                            // JSONObject.put with a null value removes the key, so an entry with a
                            // null value arrives as an item with only "key".
                            jsonItem.put("value", data.get(jsonKey));
                            objArray.put(jsonItem);
                        }

                        // An empty map still sends {"items":[]}, so the third field is never
                        // empty.
                        obj.put("items", objArray);

                        sb.append(obj.toString());
                        String packedString = sb.toString();
                        UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnEnhanceData", packedString);
                    } else {
                        Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                    }
                } catch (Exception ex) {
                    // The stack trace goes to standard error rather than through Log under TAG.
                    ex.printStackTrace();
                }
            }
        });
    }
}
