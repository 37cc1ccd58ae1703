// Stand-in for the Mapbox Android SDK 5.x Polygon: points and colours as added (alpha only matters to a renderer).
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polygon extends Annotation {
	final List<LatLng>	points			= new ArrayList<>();
	int									fillColor		= 0xFF000000;
	int									strokeColor	= 0xFF000000;

	public List<LatLng> getPoints() {
		return this.points;
	}

	public int getFillColor() {
		return this.fillColor;
	}

	public int getStrokeColor() {
		return this.strokeColor;
	}
}
