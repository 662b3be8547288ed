package com.sysafen.enhance.connector;

import static com.sysafen.enhance.connector.Rig.*;
import static org.junit.Assert.*;

import com.sysafen.enhance.unityconnector.FGLUnityConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class UnityConnectorTest {

	/** The messages that reached one Unity object. */
	static List<String> unity(String target) {
		List<String> messages = new ArrayList<String>();
		for (String line : log("UnityPlayer")) {
			// Keeps the lines whose target is exactly this name and strips the prefix, so
			// "Flow.EnhanceOnCurrencyReceived(7)" becomes "EnhanceOnCurrencyReceived(7)".
			if (line.startsWith(target + ".")) {
				messages.add(line.substring(target.length() + 1));
			}
		}
		return messages;
	}

	@Test
	public void unityScriptCallsReachUnityAsNamedMessages() throws Exception {
		start(true);
		FGLUnityConnector.setCurrencyCallback("Flow");
		FGLUnityConnector.requestInterstitialEvents("Flow");
		FGLUnityConnector.setOnShowingCallback("Flow");
		assertTrue(FGLUnityConnector.isInterstitialReady() && FGLUnityConnector.isPurchasingSupported());
		FGLUnityConnector.showInterstitialAd();
		FGLUnityConnector.showRewardedAd("neutral", "Flow");
		FGLUnityConnector.requestLocalNotificationsPermission("Flow");
		FGLUnityConnector.requiresDataConsentOptIn("Flow");
		FGLUnityConnector.showServiceOptInDialogs(null, "Flow");
		FGLUnityConnector.requestAppConfig("Flow");
		FGLUnityConnector.attemptPurchase("gold", "Flow");
		FGLUnityConnector.manuallyRestorePurchases("Flow");
		idle();
		send(event("currencyGranted").putExtra("amount", 7));
		assertEquals("standin", FGLUnityConnector.getSdkIdForLastReward());
		assertEquals("$0.99", FGLUnityConnector.getPurchaseDisplayPrice("gold", "?"));
		assertEquals(Arrays.asList("EnhanceOnAdShowing(standin{;;}default{;;}interstitial)", "EnhanceOnInterstitialCompleted()",
				"EnhanceOnCoinsRewardGranted(50)", "EnhanceOnLocalNotificationPermissionGranted()", "EnhanceOnUserOptInRequired()",
				"EnhanceOnDialogComplete()", "EnhanceOnAppConfigReceived(mode{;;}hard{##}level{;;}3)", "EnhanceOnPurchaseFailed()",
				"EnhanceOnRestorePurchasesSuccess()", "EnhanceOnCurrencyReceived(7)"), unity("Flow"));
	}

	@Test
	public void dummyModeAnswersAtOnceOrThroughDialogs() throws Exception {
		// Without the runtime, some calls answer at once and others wait for a dialog button: OK
		// on the rewarded ad grants an item, and NO on the consume makes it fail.
		start(false);
		FGLUnityConnector.restorePurchases("Dummy");
		FGLUnityConnector.manuallyRestorePurchases("Dummy");
		FGLUnityConnector.requiresDataConsentOptIn("Dummy");
		FGLUnityConnector.requestAppConfig("Dummy");
		FGLUnityConnector.showRewardedAd("neutral", "Dummy");
		press(OK);
		FGLUnityConnector.consumePurchase("gold", "Dummy");
		press(NO);
		// Automatic and manual restore answer differently here: the first succeeds and the second
		// fails. The app config comes back empty.
		assertEquals(Arrays.asList("EnhanceOnRestoreSuccess()", "EnhanceOnRestorePurchasesFailed()", "EnhanceOnUserOptInNotRequired()",
				"EnhanceOnAppConfigReceived()", "EnhanceOnItemRewardGranted()", "EnhanceOnConsumeFailed()"), unity("Dummy"));
	}

	@Test
	public void lifecycleEventsArePackedAsThreeFieldsAndDataAsItems() throws Exception {
		start(true);
		FGLUnityConnector.setOnReadyCallback("Pack");
		FGLUnityConnector.setOnCompleteCallback("Pack");
		FGLUnityConnector.setOnClickedCallback("Pack");
		FGLUnityConnector.setOnUnavailableCallback("Pack");
		FGLUnityConnector.setOnFailedToShowCallback("Pack");
		FGLUnityConnector.setOnLoadingCallback("Pack");
		FGLUnityConnector.setOnEnhanceDataCallback("Pack");
		// These events carry networkId and placementId but no placementType, so the third packed
		// field is the literal "null".
		for (String type : new String[] {"onReady", "onComplete", "onClicked", "onUnavailable", "onFailedToShow", "onLoading"}) {
			send(event(type).putExtra("networkId", "net").putExtra("placementId", "main"));
		}
		send(event("onEnhanceData").putExtra("networkId", "net").putExtra("dataName", "user").putExtra("data", "{\"age\":\"12\"}"));
		// Data that is not valid JSON reaches Unity as nothing; the list below holds only one
		// EnhanceData message.
		send(event("onEnhanceData").putExtra("networkId", "net").putExtra("dataName", "user").putExtra("data", "{broken"));
		String fields = "(net{;;}main{;;}null)";
		assertEquals(Arrays.asList("EnhanceOnAdReady" + fields, "EnhanceOnAdComplete" + fields, "EnhanceOnAdClicked" + fields, "EnhanceOnAdUnavailable" + fields,
				"EnhanceOnFailedToShow" + fields, "EnhanceOnLoading" + fields, "EnhanceOnEnhanceData(net{;;}user{;;}{\"items\":[{\"key\":\"age\",\"value\":\"12\"}]})"), unity("Pack"));
	}

	@Test
	public void argumentsFromUnityAreParsedAsTheBridgeSays() throws Exception {
		start(false);
		// A null placement becomes "default", and the position is upper-cased.
		FGLUnityConnector.showBannerAd(null, "bottom");
		assertEquals("default BOTTOM", command().getStringExtra("placement") + " " + command().getStringExtra("position"));
		FGLUnityConnector.showBannerAd("top", "center");
		assertEquals("TOP", command().getStringExtra("position"));
		// The ids are split on commas without trimming, so "a, b" gives "a" and " b", and an empty
		// string gives one empty id.
		FGLUnityConnector.serviceTermsOptIn("a, b");
		assertEquals(Arrays.asList("a", " b"), command().getStringArrayListExtra("sdkIds"));
		FGLUnityConnector.serviceTermsOptIn("");
		assertEquals(Arrays.asList(""), command().getStringArrayListExtra("sdkIds"));
		// Parameter values are sent as strings, so the number 10 becomes "10".
		FGLUnityConnector.logEventWithParameters("win", "{\"score\":10}");
		assertEquals("{\"score\":\"10\"}", command().getStringExtra("params"));
		// Counts the broadcasts so far, to show that malformed parameters send no command at all.
		int sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		FGLUnityConnector.logEventWithParameters("win", "{broken");
		assertEquals(sent, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		// A null parameter value leaves the param1Value extra out of the command.
		FGLUnityConnector.logEvent("quit", null, "ignored");
		assertFalse(command().hasExtra("param1Value"));
	}
}
