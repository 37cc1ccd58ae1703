// Stand-in for the Mapbox Android SDK 5.x OnMapReadyCallback.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
	void onMapReady(MapboxMap mapboxMap);
}
