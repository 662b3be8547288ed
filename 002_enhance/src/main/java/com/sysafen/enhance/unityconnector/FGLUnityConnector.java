package com.sysafen.enhance.unityconnector;

import android.util.Log;

import com.sysafen.enhance.connector.FglEnhance;
import com.unity3d.player.UnityPlayer;

/**
 * Static entry points called from Unity scripts, each passing straight through to FglEnhance.
 */
public class FGLUnityConnector {

    private static final String TAG = "FGLSDK::FGLUnityConnector";

    public static boolean isInterstitialReady() {
        return isInterstitialReady("DEFAULT");
    }

    public static boolean isInterstitialReady(String placement) {
        return FglEnhance.isInterstitialReady(placement);
    }

    public static void showInterstitialAd() {
        showInterstitialAd("DEFAULT");
    }

    public static void showInterstitialAd(String placement) {
        FglEnhance.showInterstitialAd(placement);
    }

    public static boolean isRewardedAdReady() {
        // The rewarded default placement differs from the interstitial default "DEFAULT".
        return isRewardedAdReady("PLACEMENT_NEUTRAL");
    }

    public static boolean isRewardedAdReady(String placement) {
        return FglEnhance.isRewardedAdReady(placement);
    }

    public static void showRewardedAd(String placement, final String messageTarget) {
        Log.d(TAG, "showRewardedAd with placement " + placement);
        // Results come back through this callback, so the Unity object name is captured here; with
        // a null target nothing reaches Unity and only an error is logged.
        FglEnhance.showRewardedAd(new FglEnhance.RewardCallback() {
            @Override
            public void onRewardGranted(int value, FglEnhance.RewardType rewardType) {
                Log.i(TAG, "onRewardGranted");
                if (messageTarget != null) {
                    Log.d(TAG, "reward granted, dispatch message to Unity object");
                    if (rewardType == FglEnhance.RewardType.COINS) {
                        // UnitySendMessage carries only a string, so the coin amount goes as text;
                        // a value of 50 arrives in Unity as "50".
                        UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnCoinsRewardGranted", Integer.toString(value));
                    }
                    else {
                        // Every reward type other than COINS is sent as an item reward, and the
                        // value is dropped.
                        UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnItemRewardGranted", "");
                    }
                }
                else {
                    Log.e(TAG, "reward granted, but no message target. Enhance script must be attached to an object in Unity");
                }
            }

            @Override
            public void onRewardDeclined() {
                Log.i(TAG, "onRewardDeclined");
                if (messageTarget != null) {
                    Log.d(TAG, "reward declined, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnRewardDeclined", "");
                }
                else {
                    Log.e(TAG, "reward declined, but no message target. Enhance script must be attached to an object in Unity");
                }
            }

            @Override
            public void onRewardUnavailable() {
                Log.i(TAG, "onRewardUnavailable");
                if (messageTarget != null) {
                    Log.d(TAG, "reward unavailable, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnRewardUnavailable", "");
                }
                else {
                    Log.e(TAG, "reward unavailable, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        }, placement);
    }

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

    public static void logEvent(String eventName, String key, String value) {
        // A null key logs the event by name alone, and the value is ignored even when set.
        if (key != null) {
            FglEnhance.logEvent(eventName, key, value);
        }
        else {
            FglEnhance.logEvent(eventName);
        }
    }
}
