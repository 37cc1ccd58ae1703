// Stand-in for the Mapbox Android SDK 5.x Marker (also for its MarkerView): position and icon as added.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker extends Annotation {
	LatLng	position;
	Icon		icon;

	public LatLng getPosition() {
		return this.position;
	}

	public Icon getIcon() {
		return this.icon;
	}
}
