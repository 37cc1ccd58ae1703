// Stand-in for the Mapbox Android SDK 5.x MapboxMap (its renderer needs native code): keeps the annotations, click
// listeners and camera that the code sets, so a run sees what the map page drew; click(LatLng) stands for a tap.
// Use it on the main thread.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final List<Annotation>					annotations			= new ArrayList<>();
	private final List<OnMapClickListener>	clickListeners	= new ArrayList<>();
	private CameraPosition									cameraPosition	= new CameraPosition(new LatLng(0, 0), 0, 0);

	public Marker addMarker(MarkerOptions options) {
		return add(options.getMarker());
	}

	public Marker addMarker(MarkerViewOptions options) {
		return add(options.getMarker());
	}

	public Polyline addPolyline(PolylineOptions options) {
		return add(options.getPolyline());
	}

	public Polygon addPolygon(PolygonOptions options) {
		return add(options.getPolygon());
	}

	private <T extends Annotation> T add(T annotation) {
		annotation.setMapboxMap(this);
		this.annotations.add(annotation);
		return annotation;
	}

	/**
	 * Harmless for an annotation that is no longer on the map.
	 */
	public void removeAnnotation(Annotation annotation) {
		this.annotations.remove(annotation);
	}

	public void removeMarker(Marker marker) {
		removeAnnotation(marker);
	}

	public void removePolygon(Polygon polygon) {
		removeAnnotation(polygon);
	}

	public void clear() {
		this.annotations.clear();
	}

	/** @return a copy, so markers can be removed while iterating it */
	public List<Marker> getMarkers() {
		return get(Marker.class);
	}

	public List<Polyline> getPolylines() {
		return get(Polyline.class);
	}

	public List<Polygon> getPolygons() {
		return get(Polygon.class);
	}

	private <T> List<T> get(Class<T> type) {
		List<T> list = new ArrayList<>();
		for (Annotation annotation : this.annotations)
			if (type.isInstance(annotation)) list.add(type.cast(annotation));
		return list;
	}

	public void addOnMapClickListener(OnMapClickListener listener) {
		this.clickListeners.add(listener);
	}

	public void removeOnMapClickListener(OnMapClickListener listener) {
		this.clickListeners.remove(listener);
	}

	/**
	 * A tap on the map: every listener registered at that moment gets the point.
	 */
	public void click(LatLng point) {
		for (OnMapClickListener listener : new ArrayList<>(this.clickListeners))
			listener.onMapClick(point);
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void moveCamera(CameraUpdate update) {
		this.cameraPosition = update.getCameraPosition(this.cameraPosition);
	}

	public CameraPosition getCameraPosition() {
		return this.cameraPosition;
	}
}
