package co.dorlerio;

import android.util.Log;

/**
 * Stand-in for the JNI bridge that a native game supplies with its native library. Not part of the
 * library: each event is logged under the tag "fglenhancejni".
 */
public class fglenhancejni {

	public static void onEnhanceEvent(int eventType, String data, int value1, int value2, int value3) {
		Log.i("fglenhancejni", "onEnhanceEvent(" + eventType + ", " + data + ", " + value1 + ", " + value2 + ", " + value3 + ")");
	}
}
