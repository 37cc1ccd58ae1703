// Stand-in for the Mapbox Android SDK 5.x CameraUpdateFactory.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
