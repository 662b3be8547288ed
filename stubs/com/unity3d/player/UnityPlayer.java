package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's side of the bridge, which Unity supplies when it loads the
 * library. Not part of the library: each message that would reach a Unity object is logged under
 * the tag "UnityPlayer" as "target.method(message)".
 */
public class UnityPlayer {

	public static void UnitySendMessage(String target, String method, String message) {
		Log.i("UnityPlayer", target + "." + method + "(" + message + ")");
	}
}
