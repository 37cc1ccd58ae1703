// Stand-in for the Mapbox Android SDK 5.x CameraUpdate: a new target and zoom that keeps the bearing.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class CameraUpdate {
	private final LatLng	target;
	private final double	zoom;

	CameraUpdate(LatLng target, double zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public CameraPosition getCameraPosition(CameraPosition current) {
		return new CameraPosition(this.target, this.zoom, current.bearing);
	}
}
