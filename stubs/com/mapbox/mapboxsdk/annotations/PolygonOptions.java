// Stand-in for the Mapbox Android SDK 5.x PolygonOptions: builds the Polygon that MapboxMap.addPolygon adds and returns.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class PolygonOptions {
	private final Polygon	polygon	= new Polygon();

	public PolygonOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) this.polygon.points.add(point);
		return this;
	}

	public PolygonOptions fillColor(int color) {
		this.polygon.fillColor = color;
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		this.polygon.strokeColor = color;
		return this;
	}

	public PolygonOptions alpha(float alpha) {
		return this;
	}

	public Polygon getPolygon() {
		return this.polygon;
	}
}
