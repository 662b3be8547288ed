/*
 * Exposes the Enhance in-app purchase service as static methods that each delegate to
 * Enhance.purchases; purchase and consume calls wrap the caller's callback in the library's own
 * callback type and relay each outcome one-to-one, while the query methods return the library's
 * answers unchanged.
 */
package com.sysafen.enhance.connector;

import co.dorlerio.Enhance;
import co.dorlerio.EnhanceInAppPurchases;

public class FglEnhanceInAppPurchases {

    /**
     * Each method is called only from the matching method of the library callback built in
     * attemptPurchase.
     */
    public interface PurchaseCallback {
        void onPurchaseSuccess();
        void onPurchaseFailed();
        void onPurchasePending();
    }

    public interface ConsumeCallback {
        void onConsumeSuccess();
        void onConsumeFailed();
    }

    public static boolean isSupported() {
        return Enhance.purchases.isSupported();
    }

    /**
     * No value is returned, so the outcome reaches the caller only through callbacks, which is
     * captured by the anonymous wrapper.
     */
    public static void attemptPurchase(String productID, final PurchaseCallback callbacks) {
        EnhanceInAppPurchases.PurchaseCallback enhanceCallbacks = new EnhanceInAppPurchases.PurchaseCallback() {
            @Override
            public void onPurchaseSuccess() {
                callbacks.onPurchaseSuccess();
            }

            @Override
            public void onPurchaseFailed() {
                callbacks.onPurchaseFailed();
            }

            @Override
            public void onPurchasePending() {
                callbacks.onPurchasePending();
            }
        };

        Enhance.purchases.attemptPurchase(productID, enhanceCallbacks);
    }

    /**
     * Consumption follows the same relay pattern as attemptPurchase, with two outcomes instead of
     * three.
     */
    public static void consume(String productID, final ConsumeCallback callbacks) {
        EnhanceInAppPurchases.ConsumeCallback enhanceCallbacks = new EnhanceInAppPurchases.ConsumeCallback() {
            @Override
            public void onConsumeSuccess() {
                callbacks.onConsumeSuccess();
            }

            @Override
            public void onConsumeFailed() {
                callbacks.onConsumeFailed();
            }
        };

        Enhance.purchases.consume(productID, enhanceCallbacks);
    }

    /**
     * defaultValue goes to the library unchanged, and its result is returned as given.
     */
    public static String getDisplayPrice(String productID, String defaultValue) {
        return Enhance.purchases.getDisplayPrice(productID, defaultValue);
    }

    public static boolean isItemOwned(String productID) {
        return Enhance.purchases.isItemOwned(productID);
    }

    public static int getOwnedItemCount(String productID) {
        return Enhance.purchases.getOwnedItemCount(productID);
    }

    public static boolean isProductStatusPending(String productID) {
        return Enhance.purchases.isProductStatusPending(productID);
    }
}
