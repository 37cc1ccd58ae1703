// Stand-in for the AirMap SDK's AirMapLog: writes to Android's log.
package com.airmap.airmapsdk;

import android.util.Log;

public class AirMapLog {
	public static void v(String tag, String message) {
		Log.v(tag, message);
	}

	public static void e(String tag, String message, Throwable t) {
		Log.e(tag, message, t);
	}
}
