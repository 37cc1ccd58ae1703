/*
 * Starts the app's simulation through AndroidHost, swipes to a page, and checks what the
 * tachometer view draws and what the map fragment shows against the latest values of the shared
 * RecordSet. Each test keeps its viewer in the viewer field so that the @After method can stop the
 * data gathering service still running. The tachometer tests also stop gathering themselves before
 * drawing, so the drawn values and the values read afterwards are the same.
 */
package com.meltetor.hott.viewer2;

import static com.meltetor.hott.viewer2.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import gde.data.RecordSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 4 and 9: the tachometer and the map page while the simulation of stubs/HottSimulation.csv runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulatedPagesTest {

	private HottDataViewer viewer;

	@After
	public void stopGathering() {
		if (this.viewer != null) this.viewer.getDataGatheringService().stop();
	}

	@Test
	public void tachometerPageShowsTheLatestValues() throws Exception {
		startSimulation(0);
		TachometerView tacho = TachometerView.tachoView;
		// Clearing the flag first makes the wait below pass only on an invalidation that happens
		// after the page is shown.
		shadowOf(tacho).clearWasInvalidated();
		waitFor(() -> shadowOf(tacho).wasInvalidated());
		// Gathering stops here so that the draw below and the record set reads in the assertions
		// see the same latest values.
		AndroidHost.stopGathering(this.viewer.getDataGatheringService());

		// The texts are then read from the view's private portrait buffer canvas, not from the
		// canvas passed here.
		tacho.draw(new android.graphics.Canvas());
		Field buffer = TachometerView.class.getDeclaredField("bufferedCanvas_portrait");
		buffer.setAccessible(true);
		ShadowLegacyCanvas canvas = Shadow.extract(buffer.get(tacho));
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			texts.add(canvas.getDrawnTextEvent(i).text);
		RecordSet recordSet = RecordSet.getInstance(null);
		assertTrue(texts.toString(), texts.contains(recordSet.get(0).getLast() / 1000 + " %"));
		// Raw values are in thousandths; for example, a raw 4900 in record 1 becomes 4900 / 1000.0
		// = 4.9 and is expected as "4.9 V".
		assertTrue(texts.toString(), texts.contains(String.format("%.1f V", recordSet.get(1).getLast() / 1000.0)));
		assertTrue(texts.toString(), texts.contains(String.valueOf(recordSet.get(6).getLast() / 1000)));
	}

	@Test
	public void tachometerTurnedToLandscapeShowsTheClimbOnTheSameScale() throws Exception {
		startSimulation(0);
		RecordSet recordSet = RecordSet.getInstance(null);
		// Waiting for a positive latest value in record 3 keeps the needle off its zero position,
		// so the angle check below tests a real turn.
		waitFor(() -> recordSet.get(3).realSize() > 0 && recordSet.get(3).getLast() > 0);
		AndroidHost.stopGathering(this.viewer.getDataGatheringService());

		// With the landscape qualifier, the view's landscape buffer canvas is the one read after
		// the draw.
		RuntimeEnvironment.setQualifiers("+land");
		TachometerView tacho = TachometerView.tachoView;
		tacho.draw(new android.graphics.Canvas());
		ShadowLegacyCanvas canvas = Shadow.extract(ReflectionHelpers.getField(tacho, "bufferedCanvas_landscape"));
		// the 1 s climb needle, drawn before the 3 s one, turns 180° over -40 .. 40 m/s, 0 m/s pointing left
		ShadowPath.Point tip = ((ShadowLegacyPath) Shadow.extract(canvas.getDrawnPath(canvas.getPathPaintHistoryCount() - 2))).getPoints().get(1);
		float scale = ReflectionHelpers.getField(tacho, "xScale");
		// The angle is taken from the tip to the fixed point (1050, 241) scaled by xScale, so a
		// tip to the left of that point gives 0°. For example, a latest raw value of 20000 expects
		// 180 / 80 * 20 = 45°, within 2°.
		double angle = Math.toDegrees(Math.atan2(241 * scale - tip.getY(), 1050 * scale - tip.getX()));
		assertEquals(180.0 / 80 * recordSet.get(3).getLast() / 1000, angle, 2);
	}

	@Test
	public void mapPageShowsTrackPlaneValuesAndPhonePosition() throws Exception {
		// Permissions are granted and a phone fix at 48.1, 11.5 is simulated before the simulation
		// starts, so the red marker can later be checked at that position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location phone = new Location(LocationManager.GPS_PROVIDER);
		phone.setLatitude(48.1);
		phone.setLongitude(11.5);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
		startSimulation(3);
		MapboxMap map = this.viewer.getMapFragment().mapboxMap;
		// The plane marker appearing shows that simulated positions have reached the map.
		waitFor(() -> marker(map, R.drawable.plane) != null);

		// 48° 12.3456' and 11° 34.5678' as decimal degrees; distanceTo compares positions in
		// metres, here within 1 m.
		LatLng start = new LatLng(48 + 12.3456 / 60, 11 + 34.5678 / 60);
		assertEquals(0, start.distanceTo(marker(map, R.drawable.green_marker).getPosition()), 1);
		List<LatLng> track = null;
		for (Polyline line : map.getPolylines())
			if (line.getColor() == gde.config.Preferences.getMapsTrackColor(this.viewer)) track = line.getPoints();
		assertEquals(0, start.distanceTo(track.get(0)), 1);
		assertEquals(0, track.get(track.size() - 1).distanceTo(marker(map, R.drawable.plane).getPosition()), 1);
		// Both texts must hold whole numbers, such as "123 m" and "km/h 36".
		assertTrue(((TextView) this.viewer.findViewById(R.id.mapsText1)).getText().toString().matches("\\d+ m"));
		assertTrue(((TextView) this.viewer.findViewById(R.id.mapsText2)).getText().toString().matches("km/h \\d+"));

		// A click, here at the track start, is expected to put the red marker and the camera on
		// the phone's position, not on the clicked point.
		map.click(start);
		LatLng position = new LatLng(48.1, 11.5);
		assertEquals(0, position.distanceTo(marker(map, R.drawable.red_marker).getPosition()), 1);
		assertEquals(0, position.distanceTo(map.getCameraPosition().target), 1);
	}

	/** What a user does: the simulation started with the start item, then a swipe to the page. */
	private void startSimulation(int page) throws Exception {
		this.viewer = AndroidHost.startSimulation().get();
		// As the tests use it, page 0 is the tachometer and page 3 the map.
		AndroidHost.swipeTo(this.viewer, page);
	}

	/**
	 * Returns the first marker whose icon resource is the given drawable, or null if there is
	 * none; the map test polls it until the plane appears.
	 */
	private static Marker marker(MapboxMap map, int icon) {
		for (Marker marker : map.getMarkers())
			if (marker.getIcon().getResourceId() == icon) return marker;
		return null;
	}
}
