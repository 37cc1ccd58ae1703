// Stand-in for the Mapbox Android SDK 5.x CameraPosition: where the map looks.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {
	public final LatLng	target;
	public final double	zoom;
	/** degrees clockwise from north */
	public final double	bearing;

	public CameraPosition(LatLng target, double zoom, double bearing) {
		this.target = target;
		this.zoom = zoom;
		this.bearing = bearing;
	}
}
