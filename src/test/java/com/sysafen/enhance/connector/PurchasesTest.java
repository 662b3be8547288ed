/*
 * Tests the in-app purchase side of the connector. With start(true), the returned
 * EnhanceRuntimeStandIn answers purchase commands and refuses payment until setPaid(true). With
 * start(false), press() answers dummy purchase and consume dialogs. Ownership, pending status and
 * display strings are read from the product cache, which cache() replaces by sending an
 * all-products event. The JNI test checks that results are logged as native events only while
 * Enhance.isJNIEnabled is set.
 */
package com.sysafen.enhance.connector;

import static com.sysafen.enhance.connector.Rig.*;
import static org.junit.Assert.*;

import co.dorlerio.Enhance;
import co.dorlerio.EnhanceInAppPurchases;

import com.sysafen.enhance.standin.EnhanceRuntimeStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
	final List<String> got = new ArrayList<String>();

	final FglEnhanceInAppPurchases.PurchaseCallback purchase = new FglEnhanceInAppPurchases.PurchaseCallback() {
		public void onPurchaseSuccess() {
			got.add("bought");
		}

		public void onPurchaseFailed() {
			got.add("purchase failed");
		}

		public void onPurchasePending() {
			got.add("pending");
		}
	};

	final FglEnhanceInAppPurchases.ConsumeCallback consume = new FglEnhanceInAppPurchases.ConsumeCallback() {
		public void onConsumeSuccess() {
			got.add("consumed");
		}

		public void onConsumeFailed() {
			got.add("consume failed");
		}
	};

	final EnhanceInAppPurchases.RestoreCallback restore = new EnhanceInAppPurchases.RestoreCallback() {
		public void onRestoreSuccess() {
			got.add("restored");
		}

		public void onRestoreFailed() {
			got.add("restore failed");
		}
	};

	@Test
	public void runtimeRefusesUnpaidAndSellsPaidPurchasesThenConsumesAndRestores() throws Exception {
		EnhanceRuntimeStandIn runtime = start(true);
		assertTrue(FglEnhanceInAppPurchases.isSupported());
		// Made before setPaid(true), so this attempt is expected to be refused with "purchase
		// failed".
		FglEnhanceInAppPurchases.attemptPurchase("gold", purchase);
		assertEquals("IAPAttemptPurchase gold", command().getStringExtra("command") + " " + command().getStringExtra("sku"));
		idle();
		runtime.setPaid(true);
		FglEnhanceInAppPurchases.attemptPurchase("gold", purchase);
		idle();
		// The paid purchase leaves one owned item of "gold".
		assertEquals(1, FglEnhanceInAppPurchases.getOwnedItemCount("gold"));
		FglEnhanceInAppPurchases.consume("gold", consume);
		idle();
		// With the single item already consumed, this second consume is expected to fail.
		FglEnhanceInAppPurchases.consume("gold", consume);
		idle();
		Enhance.purchases.manuallyRestorePurchases(restore);
		idle();
		assertEquals(Arrays.asList("purchase failed", "bought", "consumed", "consume failed", "restored"), got);
	}

	@Test
	public void dummyDialogsStandForPurchaseAndConsumeWhileNotEnhanced() throws Exception {
		start(false);
		FglEnhanceInAppPurchases.attemptPurchase("gold", purchase);
		press(OK);
		FglEnhanceInAppPurchases.attemptPurchase("gold", purchase);
		press(NO);
		FglEnhanceInAppPurchases.consume("gold", consume);
		press(OK);
		FglEnhanceInAppPurchases.consume("gold", consume);
		press(NO);
		// No dialog is pressed, so the later pending event can reach this attempt's callback. The
		// event is sent twice but records "pending" only once.
		FglEnhanceInAppPurchases.attemptPurchase("gold", purchase);
		send(event("onIAPPurchasePending"));
		send(event("onIAPPurchasePending"));
		// Restoring while not enhanced fails at once, without a dialog.
		Enhance.purchases.manuallyRestorePurchases(restore);
		assertEquals(Arrays.asList("bought", "purchase failed", "consumed", "consume failed", "pending", "restore failed"), got);
	}

	@Test
	public void productInfoComesFromTheProductCache() throws Exception {
		start(true);
		// Expected values come from the product cache present after start(true). An unknown sku
		// falls back to the given default "?" and an owned count of 0.
		assertEquals("$0.99", FglEnhanceInAppPurchases.getDisplayPrice("gold", "?"));
		assertEquals("Gold", Enhance.purchases.getDisplayTitle("gold", "?"));
		assertEquals("A bag of gold", Enhance.purchases.getDisplayDescription("gold", "?"));
		assertFalse(FglEnhanceInAppPurchases.isItemOwned("gold"));
		assertEquals("?", Enhance.purchases.getDisplayTitle("silver", "?"));
		assertEquals(0, FglEnhanceInAppPurchases.getOwnedItemCount("silver"));
	}

	@Test
	public void ownedNeedsStatePurchasedAndACountAboveZero() throws Exception {
		start(true);
		// Owned needs purchaseState 1 and itemCount above 0. So a (state 1, count 2) is owned, b
		// (count 0) is not, and c (state 2) is pending with an owned count of 0.
		cache("{\"clientSku\":\"a\",\"purchaseState\":1,\"itemCount\":2}", "{\"clientSku\":\"b\",\"purchaseState\":1,\"itemCount\":0}",
				"{\"clientSku\":\"c\",\"purchaseState\":2,\"itemCount\":3}");
		assertTrue(FglEnhanceInAppPurchases.isItemOwned("a"));
		assertEquals(2, FglEnhanceInAppPurchases.getOwnedItemCount("a"));
		assertFalse(FglEnhanceInAppPurchases.isItemOwned("b"));
		assertFalse(FglEnhanceInAppPurchases.isItemOwned("c"));
		assertEquals(0, FglEnhanceInAppPurchases.getOwnedItemCount("c"));
		assertTrue(FglEnhanceInAppPurchases.isProductStatusPending("c"));
		assertFalse(FglEnhanceInAppPurchases.isProductStatusPending("a"));
	}

	@Test
	public void nativeGamesGetEachResultThroughTheJniBridge() throws Exception {
		start(false);
		// The JNI flag is static, so it is reset in finally to keep it from leaking into other
		// tests.
		Enhance.isJNIEnabled = true;
		try {
			Enhance.purchases.manuallyRestorePurchases(null);
			send(event("onIAPPurchaseSuccess"));
			send(event("onIAPConsumeFailed"));
			// Each native event logs its type value followed by null and three zeros. The failed
			// restore from the null-callback call comes first.
			assertEquals(Arrays.asList("onEnhanceEvent(" + Enhance.JNIEventType.ENHANCE_EVENT_RESTORE_FAILED.value + ", null, 0, 0, 0)",
					"onEnhanceEvent(" + Enhance.JNIEventType.ENHANCE_EVENT_PURCHASE_SUCCEEDED.value + ", null, 0, 0, 0)",
					"onEnhanceEvent(" + Enhance.JNIEventType.ENHANCE_EVENT_CONSUME_FAILED.value + ", null, 0, 0, 0)"), log("fglenhancejni"));
		}
		finally {
			Enhance.isJNIEnabled = false;
		}
		send(event("onIAPPurchaseFailed"));
		// With the flag off, further events add nothing to the native log.
		assertEquals(3, log("fglenhancejni").size());
	}

	/**
	 * Wraps the given product JSON objects in a productList and sends them as the all-products
	 * cache from sdk id "other".
	 */
	static void cache(String... products) {
		send(event("onIAPAllProductsCache").putExtra("sdkId", "other").putExtra("allProductsCache", "{\"productList\":[" + String.join(",", products) + "]}"));
	}
}
