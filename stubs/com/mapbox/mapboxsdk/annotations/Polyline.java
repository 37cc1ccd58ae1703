// Stand-in for the Mapbox Android SDK 5.x Polyline: points and colour as added (width and alpha only matter to a renderer).
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Annotation {
	final List<LatLng>	points	= new ArrayList<>();
	int									color		= 0xFF000000;

	public List<LatLng> getPoints() {
		return this.points;
	}

	public int getColor() {
		return this.color;
	}
}
