/*
 * Edits way points, the start line and flight plans on the map page through the edit button's
 * context menu, taps on the map and the edit dialogs. It checks the resulting polylines by colour,
 * the markers by bullet drawable, the labels and the serialized plan saved in the preferences. The
 * preference given to start picks the edit mode: "0" for way points and the start line, "1" for
 * flight plans. Each tap first picks its menu item, so every tap adds exactly one point. The four
 * points lie around one centre, A north, B east, C south and D west.
 */
package com.meltetor.hott.viewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.meltetor.hott.plan.data.FlightPlan;
import com.meltetor.hott.plan.data.MoveCircleElement;
import com.meltetor.hott.plan.data.MoveToElement;
import com.meltetor.hott.plan.data.TurnByElement;
import com.meltetor.hott.plan.data.TurnToElement;
import com.meltetor.hott.plan.data.WaitElement;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Map editing on the map page: items of the edit button's context menu, taps on the map stand-in and the edit dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MapEditTest {

	/**
	 * A and C share a longitude, as do B and D, so the four points form a diamond around 48.2052,
	 * 11.5768.
	 */
	private static final LatLng	A	= new LatLng(48.2059, 11.5768), B = new LatLng(48.2052, 11.578), C = new LatLng(48.2045, 11.5768), D = new LatLng(48.2052, 11.5756);

	/**
	 * Both are set by start and used by every helper.
	 */
	private HottDataViewer	viewer;
	private MapViewFragment	map;

	@Test
	public void wayPointsMakeAClosedLoopAndAreSaved() {
		start("0");
		tap(R.id.wp_add_point, A, B, C);
		// The way point loop is closed back to A. A is drawn in black and the others in green.
		assertPoints(bluePath().getPoints(), A, B, C, A);
		assertPoints(bullets(R.drawable.green_bullet_small), B, C);
		assertPoints(bullets(R.drawable.black_bullet_small), A);
		assertEquals(1, labels().size());

		// Removing takes out the last point, C, so the loop becomes A, B, A.
		pick(R.id.wp_remove_point);
		assertPoints(bluePath().getPoints(), A, B, A);
		pick(R.id.wp_stop_edit);
		// Only the two remaining points are saved when editing stops.
		assertEquals(2, FlightPlan.deserialize(Preferences.getSerializedFlightPlan(viewer), null).size());
	}

	@Test
	public void wayPointDistanceIsShownInMiles() {
		AndroidHost.setPreferences("measurement_system", "1");
		start("0");
		tap(R.id.wp_add_point, A, B, C);
		ShadowLegacyCanvas label = Shadow.extract(ReflectionHelpers.getField(map, "canvas"));
		// The label text begins with spaces, and the comparison includes them.
		assertEquals("      0.24 mi", label.getDrawnTextEvent(0).text); // 392 m round
	}

	@Test
	public void startLineIsDrawnAndSaved() {
		start("0");
		tap(R.id.start_line_start_point, A);
		tap(R.id.start_line_end_point, B);
		// The start line is the magenta polyline, with a magenta bullet at each end.
		assertPoints(line(0xFFFF00FF).getPoints(), A, B);
		assertPoints(bullets(R.drawable.magenta_bullet_small), A, B);
		pick(R.id.wp_stop_edit);
		// Saved as "lat,lng:lat,lng".
		assertEquals("48.2059,11.5768:48.2052,11.578", Preferences.getGeoPointsLine(viewer));

		pick(R.id.start_line_remove);
		assertTrue(bullets(R.drawable.magenta_bullet_small).isEmpty());
	}

	@Test
	public void flightPlanByTapsIsDrawnEstimatedAndSaved() {
		start("1");
		tap(R.id.fp_add_move_to, A, B, C);
		tap(R.id.fp_add_turn_to, D);
		FlightPlan plan = map.getFlightPlanElements();
		assertEquals(4, plan.size());
		assertTrue(plan.lastElement() instanceof TurnToElement);
		assertPoints(bluePath().getPoints(), A, B, C);
		// The turn-to is drawn as a red line from D back to C, the position before it.
		assertPoints(line(0xFFFF0000).getPoints(), D, C);
		assertPoints(bullets(R.drawable.green_bullet_small), A, B, C);
		assertPoints(bullets(R.drawable.red_bullet_small), D);
		assertEquals(2, labels().size()); // h/v label at A, distance/time label
		// The estimated flight time of the three legs exceeds 120 s.
		assertTrue(lastTimeLabel() > 120);

		pick(R.id.fp_stop_edit);
		String saved = Preferences.getSerializedFlightPlan(viewer);
		// The saved text starts with the first move-to and contains the turn-to.
		assertTrue(saved, saved.startsWith("moveTo {\n  latitude: 48.20590,") && saved.contains("turnTo {"));
	}

	@Test
	public void lastMoveToIsEditedInItsDialog() {
		start("1");
		tap(R.id.fp_add_move_to, A);
		pick(R.id.fp_edit_move_to);
		AndroidHost.edit(viewer, MoveToPointEdit.class, dialog -> {
			// Only the degrees of the latitude are typed. The minutes are kept, so 48.2059 becomes
			// 47.2059.
			type(dialog, R.id.gp_latitude_edit_grad, "47");
			type(dialog, R.id.gp_altitude_edit, "50");
		});
		MoveToElement moveTo = (MoveToElement) map.getFlightPlanElements().lastElement();
		assertEquals(47.2059, moveTo.getLatitude(), 1e-4);
		assertEquals(11.5768, moveTo.getLongitude(), 1e-4);
		assertEquals(50, (int) moveTo.getAltitude());
		assertPoints(bullets(R.drawable.green_bullet_small), moveTo.getGeoPoint());
	}

	@Test
	public void moveToInTheSouthWestKeepsItsSignsInItsDialog() {
		start("1");
		tap(R.id.fp_add_move_to, new LatLng(-33.8679, -0.1278));
		pick(R.id.fp_edit_move_to);
		// Typing -34 keeps the minutes of -33.8679 with the minus sign, which gives -34.8679.
		AndroidHost.edit(viewer, MoveToPointEdit.class, dialog -> type(dialog, R.id.gp_latitude_edit_grad, "-34"));
		MoveToElement moveTo = (MoveToElement) map.getFlightPlanElements().lastElement();
		assertEquals(-34.8679, moveTo.getLatitude(), 1e-4);
		assertEquals(-0.1278, moveTo.getLongitude(), 1e-4);
	}

	@Test
	public void editDialogsStartedWithoutAValueTakeTheTypedOne() {
		start("1");
		tap(R.id.fp_add_move_to, A, B);
		pick(R.id.fp_edit_move_to);
		// The extra is removed before the dialog starts, so it opens without an altitude.
		shadowOf(viewer).peekNextStartedActivityForResult().intent.removeExtra(MoveToPointEdit.ALTITUDE);
		AndroidHost.edit(viewer, MoveToPointEdit.class, dialog -> type(dialog, R.id.gp_altitude_edit, "60"));
		assertEquals(60, (int) ((MoveToElement) map.getFlightPlanElements().lastElement()).getAltitude());
		pick(R.id.fp_add_move_circle);
		shadowOf(viewer).peekNextStartedActivityForResult().intent.removeExtra(MoveCircleEdit.VELOCITY);
		AndroidHost.edit(viewer, MoveCircleEdit.class, dialog -> type(dialog, R.id.move_cicle_velocity_edit, "9"));
		assertEquals(9, (int) ((MoveCircleElement) map.getFlightPlanElements().lastElement()).getVelocity());
	}

	@Test
	public void waitIsAddedAndCounted() {
		start("1");
		tap(R.id.fp_add_move_to, A, B, C, D);
		long time = lastTimeLabel();
		pick(R.id.fp_add_wait);
		AndroidHost.edit(viewer, WaitPointEdit.class, dialog -> type(dialog, R.id.wait_delay_edit, "45"));
		assertEquals(45, (int) ((WaitElement) map.getFlightPlanElements().lastElement()).getDuration());
		// A wait has no position of its own and is marked in yellow at D, the last position.
		assertPoints(bullets(R.drawable.yellow_bullet_small), D);
		// The time label grows by exactly the 45 s of the wait.
		assertEquals(time + 45, lastTimeLabel());

		// a turn to point needs a position before it, which a wait has not
		pick(R.id.fp_add_turn_to);
		assertEquals(viewer.getString(R.string.error_missing_coordinate_reference), ShadowToast.getTextOfLatestToast());
		// Still four move-tos and the wait; the turn-to was not added.
		assertEquals(5, map.getFlightPlanElements().size());
		pick(R.id.fp_stop_edit);
		assertTrue(Preferences.getSerializedFlightPlan(viewer).endsWith("wait {\n  duration: 45\n};\n"));
	}

	@Test
	public void turnByIsAddedAndSaved() {
		start("1");
		tap(R.id.fp_add_move_to, A, B);
		// a turn by 0° is refused
		pick(R.id.fp_add_turn_by);
		// An angle of 0 is refused, so the plan keeps its two move-tos.
		AndroidHost.edit(viewer, TurnByPointEdit.class, dialog -> type(dialog, R.id.turn_by_angle_edit, "0"));
		assertEquals(2, map.getFlightPlanElements().size());
		pick(R.id.fp_add_turn_by);
		AndroidHost.edit(viewer, TurnByPointEdit.class, dialog -> type(dialog, R.id.turn_by_angle_edit, "90"));
		assertEquals(90.0, ((TurnByElement) map.getFlightPlanElements().lastElement()).getAngle(), 0);
		// The turn is marked in red at B, where it happens.
		assertPoints(bullets(R.drawable.red_bullet_small), B);
		pick(R.id.fp_stop_edit);
		assertTrue(Preferences.getSerializedFlightPlan(viewer).endsWith("turnBy {\n  angle: 90.000\n};\n"));
	}

	@Test
	public void circleMoveIsAddedDrawnAndSaved() {
		start("1");
		tap(R.id.fp_add_move_to, A, B);
		pick(R.id.fp_add_move_circle);
		AndroidHost.edit(viewer, MoveCircleEdit.class, dialog -> type(dialog, R.id.move_cicle_radius_edit, "100"));
		MoveCircleElement circle = (MoveCircleElement) map.getFlightPlanElements().lastElement();
		assertEquals(100, circle.getRadius());
		// Only the radius was typed; the angle comes out as 120.
		assertEquals(120.0, circle.getAngle(), 0);
		// The circle is drawn as part of the blue path, with more points than its three ends.
		assertTrue(bluePath().getPoints().size() > 3);
		assertEquals(1, bullets(R.drawable.black_bullet_small).size()); // centre
		pick(R.id.fp_stop_edit);
		assertTrue(Preferences.getSerializedFlightPlan(viewer).contains("moveCircle {\n  radius: 100,"));
	}

	/** Starts the app with the given flight plan edit type and shows the map page. */
	private void start(String editType) {
		AndroidHost.setPreferences(HottDataViewer.FLIGHT_PLAN_EDIT_TYPE, editType);
		this.viewer = AndroidHost.startViewer().get();
		AndroidHost.swipeTo(this.viewer, 3);
		this.map = this.viewer.getMapFragment();
	}

	/** Opens the edit button's context menu and clicks the item, which must be shown. */
	private void pick(int itemId) {
		// The context menu shows as a dialog whose list items are the menu items; the item is
		// found by its id.
		this.viewer.openContextMenu(this.map.getEditflightPlanButton());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int i = 0;
		while (((MenuItem) items.getItem(i)).getItemId() != itemId)
			i++;
		shadowOf(menu).clickOnItem(i);
		// Lets the click's handling finish before the caller taps or checks.
		ShadowLooper.idleMainLooper();
	}

	/** Picks the item before each tap, so every tap adds a point. */
	private void tap(int itemId, LatLng... points) {
		for (LatLng point : points) {
			pick(itemId);
			this.map.mapboxMap.click(point);
		}
	}

	private static void type(Activity dialog, int fieldId, String value) {
		((EditText) dialog.findViewById(fieldId)).setText(value);
	}

	/** LatLng has no equals: the points are compared by their text */
	private static void assertPoints(List<LatLng> actual, LatLng... expected) {
		assertEquals(Arrays.asList(expected).toString(), actual.toString());
	}

	private Polyline bluePath() {
		return line(0xFF0000FF);
	}

	private Polyline line(int color) {
		// If several polylines have the colour, the last one wins; with none the result is null.
		Polyline found = null;
		for (Polyline polyline : this.map.mapboxMap.getPolylines())
			if (polyline.getColor() == color) found = polyline;
		return found;
	}

	private List<LatLng> bullets(int drawable) {
		List<LatLng> positions = new ArrayList<>();
		for (Marker marker : this.map.mapboxMap.getMarkers())
			if (marker.getIcon().getResourceId() == drawable) positions.add(marker.getPosition());
		return positions;
	}

	private List<Marker> labels() {
		List<Marker> labels = new ArrayList<>();
		for (Marker marker : this.map.mapboxMap.getMarkers())
			if (marker.getIcon().getBitmap() != null) labels.add(marker);
		return labels;
	}

	/** @return the seconds of the last distance/time label as logged with it */
	private static long lastTimeLabel() {
		// Takes "time = m:ss " from the last logged estimate; for example "time = 2:05 " gives 2 ×
		// 60 + 5 = 125.
		String[] minSec = AndroidHost.lastEstimate().replaceAll(".*time = (\\d+):(\\d+) .*", "$1:$2").split(":");
		return Long.parseLong(minSec[0]) * 60 + Long.parseLong(minSec[1]);
	}
}
