// Stand-in for the Mapbox Android SDK 5.x annotation base: knows the map it was added to, so remove() takes it off.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public abstract class Annotation {
	private MapboxMap	mapboxMap;

	public void setMapboxMap(MapboxMap mapboxMap) {
		this.mapboxMap = mapboxMap;
	}

	/**
	 * Harmless when repeated or after the map was cleared.
	 */
	public void remove() {
		if (this.mapboxMap != null) this.mapboxMap.removeAnnotation(this);
	}
}
