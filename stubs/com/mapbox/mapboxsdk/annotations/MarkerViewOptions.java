// Stand-in for the Mapbox Android SDK 5.x MarkerViewOptions: fills the Marker that MapboxMap.addMarker adds.
// Rotation, alpha and anchor only matter to a renderer, which the stand-in has not.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerViewOptions {
	private final Marker	marker	= new Marker();

	public MarkerViewOptions position(LatLng position) {
		this.marker.position = position;
		return this;
	}

	public MarkerViewOptions icon(Icon icon) {
		this.marker.icon = icon;
		return this;
	}

	public MarkerViewOptions rotation(float rotation) {
		return this;
	}

	public MarkerViewOptions alpha(float alpha) {
		return this;
	}

	public MarkerViewOptions anchor(float u, float v) {
		return this;
	}

	public Marker getMarker() {
		return this.marker;
	}
}
