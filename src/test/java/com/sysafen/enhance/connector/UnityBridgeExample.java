package com.sysafen.enhance.connector;

import static com.sysafen.enhance.connector.Rig.*;

import com.sysafen.enhance.unityconnector.FGLUnityConnector;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: a plain Activity stands for Unity's player activity, and the bridge is called
 * as a Unity script calls it, with the message target "Game". Prints what reaches Unity.
 * Run with: mvn -B test -Dtest=UnityBridgeExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeExample {
	int seen = 0;

	void step(String what) {
		List<String> messages = log("UnityPlayer");
		System.out.println(what);
		for (String message : messages.subList(seen, messages.size())) {
			System.out.println("    reached Unity: " + message);
		}
		if (seen == messages.size()) {
			System.out.println("    nothing reached Unity");
		}
		seen = messages.size();
	}

	@Test
	public void run() throws Exception {
		start(false);
		FGLUnityConnector.requestInterstitialEvents("Game");
		FGLUnityConnector.showInterstitialAd();
		System.out.println("Not enhanced, dialog shows: " + dialogMessage());
		press(OK);
		step("  interstitial, OK pressed:");
		FGLUnityConnector.showRewardedAd("neutral", "Game");
		System.out.println("Not enhanced, dialog shows: " + dialogMessage());
		press(OK);
		step("  rewarded ad, Success pressed:");
		FGLUnityConnector.attemptPurchase("gold", "Game");
		System.out.println("Not enhanced, dialog shows: " + dialogMessage());
		press(OK);
		step("  purchase, Accept purchase pressed:");

		start(true);
		System.out.println("Enhanced, with the runtime stand-in (its reward: 50 coins; its billing: unpaid)");
		FGLUnityConnector.showRewardedAd("neutral", "Game");
		idle();
		step("  rewarded ad:");
		FGLUnityConnector.attemptPurchase("gold", "Game");
		idle();
		step("  purchase:");
	}
}
