// Stand-in for the Mapbox Android SDK 5.x Marker (also for its MarkerView): position, icon and rotation as added.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker extends Annotation {
	LatLng	position;
	Icon		icon;
	float		rotation;

	public LatLng getPosition() {
		return this.position;
	}

	public Icon getIcon() {
		return this.icon;
	}

	public float getRotation() {
		return this.rotation;
	}
}
