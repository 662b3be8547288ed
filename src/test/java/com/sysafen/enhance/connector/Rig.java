package com.sysafen.enhance.connector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sysafen.enhance.standin.EnhanceRuntimeStandIn;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the connector on a new activity under Robolectric, and reads what reaches the user. */
final class Rig {
	static final String PRODUCTS = "[{\"clientSku\":\"gold\",\"title\":\"Gold\",\"description\":\"A bag of gold\",\"localisedPrice\":\"$0.99\"}]";

	/** Starts the connector; an enhanced app is marked injected and gets the runtime stand-in first. */
	static EnhanceRuntimeStandIn start(boolean enhanced) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		EnhanceRuntimeStandIn runtime = null;
		Bundle metaData = new Bundle();
		metaData.putBoolean("fgl.is_injected", enhanced);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		if (enhanced) {
			runtime = new EnhanceRuntimeStandIn(app, "COINS", 50, "{\"level\":\"3\",\"mode\":\"hard\"}", PRODUCTS);
		}
		FglEnhance.initialize(Robolectric.buildActivity(Activity.class).setup().get());
		idle();
		return runtime;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button of the dialog on screen. */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The last command the connector broadcast. */
	static Intent command() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	static Intent event(String type) {
		return new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", type);
	}

	/** Delivers an event as the runtime would. */
	static void send(Intent event) {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(event);
		idle();
	}

	/** The lines logged under a tag: for "UnityPlayer", the messages that reached Unity. */
	static List<String> log(String tag) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	static final int OK = AlertDialog.BUTTON_POSITIVE;
	static final int NEUTRAL = AlertDialog.BUTTON_NEUTRAL;
	static final int NO = AlertDialog.BUTTON_NEGATIVE;
}
