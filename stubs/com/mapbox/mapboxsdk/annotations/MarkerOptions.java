// Stand-in for the Mapbox Android SDK 5.x MarkerOptions: fills the Marker that MapboxMap.addMarker adds.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerOptions {
	private final Marker	marker	= new Marker();

	public MarkerOptions position(LatLng position) {
		this.marker.position = position;
		return this;
	}

	public MarkerOptions icon(Icon icon) {
		this.marker.icon = icon;
		return this;
	}

	public Marker getMarker() {
		return this.marker;
	}
}
