/*
 * Tests the FglEnhance and Enhance connector under Robolectric. Each test calls start(true) or
 * start(false) to set whether the app counts as enhanced, drives the public API, and checks the
 * command intent it broadcasts, read back through command(). Results come back either after idle()
 * or from events pushed with send(event(...)), and every callback writes a string into the shared
 * got list. Assertions therefore check both which callbacks fired and their order. When not
 * enhanced, press() answers the dummy dialogs that take the place of real ads.
 */
package com.sysafen.enhance.connector;

import static com.sysafen.enhance.connector.Rig.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import co.dorlerio.Enhance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {
	/**
	 * Strings written by callbacks, in firing order. JUnit builds a new test instance per method,
	 * so each test starts with an empty list.
	 */
	final List<String> got = new ArrayList<String>();

	/**
	 * Records a grant as type then value, so a grant of 50 COINS becomes "COINS 50". Declined and
	 * unavailable outcomes are recorded as fixed words.
	 */
	final FglEnhance.RewardCallback reward = new FglEnhance.RewardCallback() {
		public void onRewardGranted(int value, FglEnhance.RewardType type) {
			got.add(type + " " + value);
		}

		public void onRewardDeclined() {
			got.add("declined");
		}

		public void onRewardUnavailable() {
			got.add("unavailable");
		}
	};

	@Test
	public void initializeReadsTheInjectionFlagAndAsksForState() throws Exception {
		// Initializing while enhanced is expected to broadcast a refreshState command and leave
		// the helper rewarded placement ready.
		start(true);
		assertTrue(FglEnhance.isEnhanced());
		assertEquals("refreshState", command().getStringExtra("command"));
		assertTrue(FglEnhance.isRewardedAdReady(FglEnhance.REWARDED_PLACEMENT_HELPER));
		start(false);
		assertFalse(FglEnhance.isEnhanced());
		// A null activity must not throw. The next call shows that a real activity is kept and
		// returned by getActivity().
		FglEnhance.initialize(null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FglEnhance.initialize(activity);
		assertSame(activity, FglEnhance.getActivity());
	}

	@Test
	public void aShowCallStartsTheConnectorFromTheForegroundActivity() {
		// Unregisters and clears the static receiver and activity so the connector looks
		// uninitialized and an earlier test's receiver stops answering broadcasts.
		if (FglEnhance.m_receiver != null) {
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(FglEnhance.m_receiver);
		}
		FglEnhance.m_receiver = null;
		FglEnhance.m_activity = null;
		// Built and set up without initialize(), so the show call must find this foreground
		// activity by itself.
		Activity foreground = Robolectric.buildActivity(Activity.class).setup().get();
		FglEnhance.showInterstitialAd();
		idle();
		assertSame(foreground, FglEnhance.getActivity());
		// The no-argument show uses the "default" placement, and the dummy dialog message shows it
		// took the not-enhanced path.
		assertEquals("default", command().getStringExtra("placement"));
		assertEquals("Dummy interstitial ad", dialogMessage());
	}

	@Test
	public void interstitialShowsAndReportsCompletion() throws Exception {
		start(true);
		FglEnhance.setInterstitialCallback(() -> got.add("completed"));
		assertTrue(FglEnhance.isInterstitialReady(FglEnhance.INTERSTITIAL_PLACEMENT_LEVEL_COMPLETED));
		// The mixed-case placement "Level_Completed" is expected on the wire lowercased as
		// "level_completed".
		FglEnhance.showInterstitialAd("Level_Completed");
		assertEquals("level_completed", command().getStringExtra("placement"));
		// Completion is only reported after idle(), so the check comes after it.
		idle();
		assertEquals(Arrays.asList("completed"), got);
	}

	@Test
	public void readinessIsLookedUpLowercasedAndDroppedWhenUnavailable() throws Exception {
		start(true);
		// A ready event for "bonus" makes the lookup for "BONUS" succeed, because both are
		// lowercased.
		send(event("onInterstitialReadyForPlacement").putExtra("placement", "bonus"));
		assertTrue(FglEnhance.isInterstitialReady("BONUS"));
		send(event("onInterstitialUnavailableForPlacement").putExtra("placement", "bonus"));
		assertFalse(FglEnhance.isInterstitialReady("bonus"));
		// A failed rewarded event removes the placement, just as an unavailable event does for
		// interstitials and banners.
		send(event("onRewardAdFailedForPlacement").putExtra("placement", "helper"));
		assertFalse(FglEnhance.isRewardedAdReady("helper"));
		assertTrue(Enhance.isBannerAdReady("Default"));
		send(event("onBannerUnavailableForPlacement").putExtra("placement", "default"));
		assertFalse(Enhance.isBannerAdReady("default"));

		// While not enhanced, every readiness check answers true for any placement.
		start(false);
		assertTrue(FglEnhance.isInterstitialReady("bonus") && FglEnhance.isRewardedAdReady("helper") && Enhance.isBannerAdReady("x"));
		assertTrue(FglEnhance.isSpecialOfferReady("any"));
		// Offerwall readiness still follows the unavailable and ready events, even while not
		// enhanced.
		send(event("onOfferwallUnavailable"));
		assertFalse(FglEnhance.isOfferwallReady("any"));
		send(event("onOfferwallReady"));
		assertTrue(FglEnhance.isOfferwallReady());
	}

	@Test
	public void rewardedAdGrantsTheRuntimesRewardAndRemembersItsSdk() throws Exception {
		start(true);
		// The rewarded placement is sent as "SUCCESS" unchanged, unlike interstitial placements,
		// which are lowercased.
		Enhance.showRewardedAd(reward, FglEnhance.REWARDED_PLACEMENT_SUCCESS);
		assertEquals("SUCCESS", command().getStringExtra("placement"));
		idle();
		assertEquals(Arrays.asList("COINS 50"), got);
		// The grant also remembers the sdk id "standin" of the network that paid it.
		assertEquals("standin", FglEnhancePlus.getSdkIdForLastReward());
	}

	@Test
	public void dummyRewardDialogReportsEachButtonOnce() throws Exception {
		start(false);
		// OK, NO and NEUTRAL map to a grant of ITEM 0, a decline and unavailable, one dialog per
		// show call.
		for (int button : new int[] {OK, NO, NEUTRAL}) {
			FglEnhance.showRewardedAd(reward);
			press(button);
		}
		assertEquals(Arrays.asList("ITEM 0", "declined", "unavailable"), got);
		// A late grant event after all dialogs are answered must not reach the callback, so the
		// size stays 3.
		send(event("onRewardGranted"));
		assertEquals(3, got.size());
		// Dummy grants record no sdk id.
		assertNull(FglEnhancePlus.getSdkIdForLastReward());
	}

	@Test
	public void bannersSendTheirCommands() throws Exception {
		start(false);
		Enhance.showBannerAdWithPosition("menu", FglEnhance.Position.BOTTOM);
		// command() is read twice here and both reads return the same last intent.
		assertEquals("menu BOTTOM", command().getStringExtra("placement") + " " + command().getStringExtra("position"));
		FglEnhance.showOverlayAdWithPosition(FglEnhance.Position.TOP);
		assertEquals("showOverlayAd TOP", command().getStringExtra("command") + " " + command().getStringExtra("position"));
		FglEnhance.showOverlayAdWithRect(1, 2, 30, 40);
		// Rect values travel as string extras, not ints.
		assertEquals("1 2 30 40", command().getStringExtra("x") + " " + command().getStringExtra("y") + " " + command().getStringExtra("width") + " " + command().getStringExtra("height"));
		// Hiding a banner sends the overlay hide command, so banners and overlays share one
		// command.
		Enhance.hideBannerAd();
		assertEquals("hideOverlayAd", command().getStringExtra("command"));
		FglEnhance.refreshOverlayAd();
		assertEquals("refreshOverlayAd", command().getStringExtra("command"));
	}

	@Test
	public void specialOfferAndOfferwallShowWithTheirOwnDummyDialogs() throws Exception {
		start(false);
		Enhance.showSpecialOffer("shop");
		assertEquals("showSpecialOffer shop", command().getStringExtra("command") + " " + command().getStringExtra("placement"));
		assertEquals("Dummy special offer", dialogMessage());
		FglEnhance.showOfferwall();
		assertEquals("showOfferwall", command().getStringExtra("command"));
		assertEquals("Dummy offerwall", dialogMessage());
		// Switching to enhanced makes both readiness checks true straight away.
		start(true);
		assertTrue(Enhance.isSpecialOfferReady() && Enhance.isOfferwallReady());
	}

	@Test
	public void currencyCallbackStaysForEveryGrant() throws Exception {
		start(true);
		// The callback stays registered, so both grants, 25 then 5, are recorded in order.
		FglEnhance.setCurrencyCallback(amount -> got.add("currency " + amount));
		send(event("currencyGranted").putExtra("amount", 25));
		send(event("currencyGranted").putExtra("amount", 5));
		assertEquals(Arrays.asList("currency 25", "currency 5"), got);
	}

	@Test
	public void analyticsAndSettingsSendTheirCommands() throws Exception {
		start(true);
		FglEnhance.logEvent("level_up");
		assertEquals("logEvent level_up", command().getStringExtra("command") + " " + command().getStringExtra("eventType"));
		FglEnhance.logEvent("buy", "item", "sword");
		assertEquals("item sword", command().getStringExtra("param1Key") + " " + command().getStringExtra("param1Value"));
		// The parameter map is sent as one JSON string in the "params" extra.
		Enhance.logEventWithParameters("win", Map.of("score", "10"));
		assertEquals("{\"score\":\"10\"}", command().getStringExtra("params"));
		FglEnhancePlus.setSdkValue("net", "age", "12");
		assertEquals("setSdkValue net age 12", command().getStringExtra("command") + " " + command().getStringExtra("sdkId") + " " + command().getStringExtra("key") + " " + command().getStringExtra("value"));
		FglEnhancePlus.setCurrentScreen("menu");
		assertEquals("setCurrentScreen menu", command().getStringExtra("command") + " " + command().getStringExtra("screenName"));
		Enhance.settings.setSdkConfiguration("net", "id", "42");
		assertEquals("setSdkConfiguration net id 42", command().getStringExtra("command") + " " + command().getStringExtra("networkName") + " " + command().getStringExtra("paramName") + " " + command().getStringExtra("networkParam"));
		FglEnhancePlus.logMessage("Game", "hello");
		// logMessage writes under the given tag, so log("Game") returns just "hello".
		assertEquals(Arrays.asList("hello"), log("Game"));
	}

	@Test
	public void adLifecycleCallbacksFullscreenStateAndAppConfig() throws Exception {
		start(true);
		Enhance.setOnShowingCallback((network, placement, type) -> got.add("showing " + network + " " + placement + " " + type));
		Enhance.setOnCompleteCallback((network, placement, type) -> got.add("complete " + placement));
		Enhance.setOnLoadingCallback((network, placement, type) -> got.add("loading " + placement));
		FglEnhance.setAppConfigCallback(config -> got.add("config " + config.get("level") + " " + config.get("mode")));
		FglEnhance.showInterstitialAd();
		idle();
		send(event("onLoading").putExtra("placementId", "next"));
		// The app config callback fires first, as soon as it is set, with level 3 and mode hard.
		// The showing and complete callbacks come from the interstitial, and loading comes from
		// the sent event.
		assertEquals(Arrays.asList("config 3 hard", "showing standin default interstitial", "complete default", "loading next"), got);
		send(event("onFullscreenAdShowing"));
		assertTrue(FglEnhance.isFullscreenAdShowing());
		send(event("onFullscreenAdDismissed"));
		assertFalse(FglEnhance.isFullscreenAdShowing());
	}

	@Test
	public void localNotificationsAskPermissionAndSchedule() throws Exception {
		start(true);
		Enhance.requestLocalNotificationPermission(permission("granted", "refused"));
		idle();
		Enhance.enableLocalNotification("Come back", "Gold awaits", 60);
		Intent enable = command();
		// The delay is read with getIntExtra, so it is sent as an int, unlike the rect values.
		assertEquals("enableLocalNotification Come back Gold awaits 60", enable.getStringExtra("command") + " " + enable.getStringExtra("title") + " " + enable.getStringExtra("message") + " " + enable.getIntExtra("delay", 0));
		Enhance.disableLocalNotification();
		assertEquals("disableLocalNotification", command().getStringExtra("command"));
		send(event("onPermissionGranted"));
		// Exactly one "granted" is expected across the idle and the sent event, so the permission
		// callback answers only once.
		assertEquals(Arrays.asList("granted"), got);
	}

	@Test
	public void dataConsentAsksOptsInAndOut() throws Exception {
		start(true);
		Enhance.requiresDataConsentOptIn(required -> got.add("required " + required));
		Enhance.showServiceOptInDialogs(Arrays.asList("a", "b"), () -> got.add("dialogs"));
		// The opt-in dialog list travels as a string ArrayList extra named sdkIds.
		assertEquals(Arrays.asList("a", "b"), command().getStringArrayListExtra("sdkIds"));
		idle();
		Enhance.serviceTermsOptIn(Arrays.asList("c"));
		assertEquals(Arrays.asList("c"), command().getStringArrayListExtra("sdkIds"));
		Enhance.serviceTermsOptIn();
		assertEquals("serviceTermsOptIn", command().getStringExtra("command"));
		// The no-argument opt-in sends no sdkIds extra at all, rather than an empty list.
		assertFalse(command().hasExtra("sdkIds"));
		Enhance.serviceTermsOptOut();
		assertEquals("serviceTermsOptOut", command().getStringExtra("command"));
		assertEquals(Arrays.asList("required true", "dialogs"), got);
	}

	@Test
	public void requestsAreAnsweredAtOnceWhileNotEnhanced() throws Exception {
		start(false);
		// The broadcast count is noted here so the test can prove that no requests below broadcast
		// anything.
		int sent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		Enhance.requestLocalNotificationPermission(permission("granted", "refused"));
		Enhance.requiresDataConsentOptIn(required -> got.add("required " + required));
		Enhance.showServiceOptInDialogs(() -> got.add("dialogs"));
		FglEnhance.setAppConfigCallback(config -> got.add("config " + config));
		// While not enhanced, each request is answered synchronously with a negative or empty
		// result: refused, false, dialogs done, and an empty config map.
		assertEquals(Arrays.asList("refused", "required false", "dialogs", "config {}"), got);
		assertEquals(sent, org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		send(event("onPermissionGranted"));
		send(event("onDialogComplete"));
		// Later events find no pending callbacks, so nothing more is added.
		assertEquals(4, got.size());
	}

	/**
	 * Builds a permission callback that records the given word for each outcome, so a test can
	 * tell which one fired.
	 */
	Enhance.PermissionCallback permission(final String granted, final String refused) {
		return new Enhance.PermissionCallback() {
			public void onPermissionGranted() {
				got.add(granted);
			}

			public void onPermissionRefused() {
				got.add(refused);
			}
		};
	}
}
