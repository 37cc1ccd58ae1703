// Stand-in for the Mapbox Android SDK 5.x entry point; no tile server is reached, so the token is not used.
package com.mapbox.mapboxsdk;

import android.content.Context;

public class Mapbox {
	private static Mapbox instance;

	public static synchronized Mapbox getInstance(Context context, String accessToken) {
		if (instance == null) instance = new Mapbox();
		return instance;
	}
}
