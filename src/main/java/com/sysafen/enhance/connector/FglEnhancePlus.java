package com.sysafen.enhance.connector;

import android.content.Intent;
import android.util.Log;

/** Calls beside FglEnhance: the device log, SDK values, the current screen and the last reward's SDK */
public class FglEnhancePlus {

	/**
	 * Writes a message to the device log.
	 * @param tag The log tag
	 * @param message The message
	 */
	public static void logMessage(String tag, String message) {
		Log.i(tag, message);
	}

	/**
	 * Sets a value of an SDK.
	 * @param sdkId The SDK's id
	 * @param key The value's name
	 * @param value The value
	 */
	public static void setSdkValue(String sdkId, String key, String value) {
		try {
			FglEnhance.getActivity().sendBroadcast(new Intent(FglEnhance.ACTION_COMMAND).putExtra("command", "setSdkValue").putExtra("sdkId", sdkId).putExtra("key", key).putExtra("value", value));
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Tells the analytics service which screen the user is on.
	 * @param screenName The screen's name
	 */
	public static void setCurrentScreen(String screenName) {
		try {
			FglEnhance.getActivity().sendBroadcast(new Intent(FglEnhance.ACTION_COMMAND).putExtra("command", "setCurrentScreen").putExtra("screenName", screenName));
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Gives the id of the SDK that granted the last reward.
	 * @return The sdkId of the last onRewardGranted event, or null before one.
	 */
	public static String getSdkIdForLastReward() {
		return FglEnhance.m_lastRewardSdkId;
	}
}
