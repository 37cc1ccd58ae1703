// Stand-in for the Mapbox Android SDK 5.x PolylineOptions: builds the Polyline that MapboxMap.addPolyline adds and returns.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class PolylineOptions {
	private final Polyline	polyline	= new Polyline();

	public PolylineOptions add(LatLng point) {
		this.polyline.points.add(point);
		return this;
	}

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) this.polyline.points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		this.polyline.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions alpha(float alpha) {
		return this;
	}

	public Polyline getPolyline() {
		return this.polyline;
	}
}
