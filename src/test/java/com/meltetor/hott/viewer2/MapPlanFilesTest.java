/*
 * Drives the map page of the viewer under Robolectric through the edit button's context menu, map
 * clicks and the activities and dialogs they start, then checks polygons, polylines, flight plan
 * elements, stored preferences and the bytes written to a file or sent over USB. Each test first
 * calls start, which stores an edit type and a plan in the preferences before the activity is
 * created and then swipes to the map page. The pick and tap helpers act the way a user would and
 * idle the main looper afterwards, so posted updates land before the assertions. Tests that run
 * background work (simulation, file import, USB) poll with waitFor, and the simulation and USB
 * tests undo their setup in finally blocks.
 */
package com.meltetor.hott.viewer2;

import static com.meltetor.hott.viewer2.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.meltetor.hott.plan.data.FlightPlanElement;
import com.meltetor.hott.plan.data.MoveToElement;
import com.meltetor.hott.receiver.FlightControllerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Map editing jobs 41-48: scan area, scan plan, start correction, HFP export/import, KML import, USB transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPlanFilesTest {
	/**
	 * M1 is a complete move block with every value written out.
	 */
	private static final String	M1		= "moveTo {\n  latitude: 48.10000,\n  longitude: 11.50000,\n  altitude: 30,\n  velocity: 12\n};\n";
	/**
	 * M2 stops after its longitude, so a caller can append either the missing altitude and
	 * velocity (as PLAN does) or only a closing brace (as the HFP import test does).
	 */
	private static final String	M2		= "moveTo {\n  latitude: 48.10100,\n  longitude: 11.50100";
	/**
	 * PLAN is the fully written plan the app is expected both to produce and to accept: two moves
	 * 0.001 degrees apart with a wait of 5 between them.
	 */
	private static final String	PLAN	= M1 + "wait {\n  duration: 5\n};\n" + M2 + ",\n  altitude: 30,\n  velocity: 12\n};\n";

	/**
	 * These fields are set by start, and every helper below reads them, so each test calls start
	 * before any helper.
	 */
	private ActivityController<HottDataViewer>	controller;
	private HottDataViewer											viewer;
	private MapViewFragment											map;

	/** starts the app on the map page with the given edit type and stored plan */
	private void start(String editType, String plan) {
		// Newlines are stored as '#', giving the one-line form of the plan preference. The flight
		// plan tests use edit type "1" and the scan tests use "2"; each type shows its own menu
		// items.
		AndroidHost.setPreferences("flight_plan_edit_type", editType, "flight_plan_elements", plan.replace("\n", "#"));
		this.controller = AndroidHost.startViewer();
		this.viewer = this.controller.get();
		// The map fragment is read right after swiping to page 3, so that page has to be showing
		// first.
		AndroidHost.swipeTo(this.viewer, 3);
		this.map = this.viewer.getMapFragment();
	}

	/** the edit button's context menu as the app builds it */
	private Menu menu() {
		// A fresh menu is built from the edit button on each call, so item visibility reflects the
		// app's state at that moment.
		ContextMenuBuilder menu = new ContextMenuBuilder(this.viewer);
		this.map.getEditflightPlanButton().createContextMenu(menu);
		return menu;
	}

	private void pick(int itemId) {
		MenuItem item = menu().findItem(itemId);
		// The test fails with the item's title if the app hides the item, so a test cannot select
		// an action a user could not reach.
		assertTrue(item.getTitle() + " shown", item.isVisible());
		this.viewer.onContextItemSelected(item);
		// Running the looper lets any work the selection posted, such as starting a dialog or
		// redrawing the map, finish before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	private void tap(double lat, double lng) {
		this.map.mapboxMap.click(new LatLng(lat, lng));
		ShadowLooper.idleMainLooper();
	}

	/** @return the number of points of the map's polyline that starts at the point, 0 if there is none */
	private int polylineFrom(double lat, double lng) {
		// Polylines are matched by their first point only, within 1e-7 degrees. Empty polylines
		// are skipped so that get(0) cannot throw.
		for (Polyline polyline : this.map.mapboxMap.getPolylines())
			if (!polyline.getPoints().isEmpty() && Math.abs(polyline.getPoints().get(0).getLatitude() - lat) < 1e-7 && Math.abs(polyline.getPoints().get(0).getLongitude() - lng) < 1e-7)
				return polyline.getPoints().size();
		return 0;
	}

	/** adds the edge points of a diamond, each by the menu item and a tap */
	private void scanArea() {
		// This diamond spans latitudes 48.1 to 48.101 and longitudes 11.5 to 11.5016, which are
		// the bounds the snake test checks each move against.
		double[][] edges = { { 48.1005, 11.5 }, { 48.101, 11.5008 }, { 48.1005, 11.5016 }, { 48.1, 11.5008 } };
		for (double[] edge : edges) {
			// Each new edge point needs its own menu pick, because a tap without one moves the
			// last point instead.
			pick(R.id.scan_add_edge_point);
			tap(edge[0], edge[1]);
		}
	}

	/** generates the scan plan with 10 m lanes at 40 m */
	private void scanPlan() {
		scanArea();
		pick(R.id.scan_edit_parameter);
		// Spinner index 1 is the 10 m lane spacing. The reopen check in the snake test reads this
		// index and the altitude of 40 back from the intent extras.
		AndroidHost.edit(this.viewer, ScanFlightPlanEdit.class, dialog -> {
			((Spinner) dialog.findViewById(R.id.scan_edit_distance)).setSelection(1);
			((EditText) dialog.findViewById(R.id.scan_edit_altitude)).setText("40");
		});
	}

	@Test
	public void scanAreaFollowsTheTappedEdgePoints() {
		start("2", "");
		pick(R.id.scan_add_edge_point);
		tap(48.1, 11.5);
		pick(R.id.scan_add_edge_point);
		tap(48.101, 11.5);
		pick(R.id.scan_add_edge_point);
		tap(48.101, 11.501);
		tap(48.1005, 11.502); // a further tap moves the last edge point
		// Three picks with four taps leave three edge points, yet the polygon holds four points.
		// After one removal it holds three points while only two are stored, so the polygon always
		// carries one point more than the edge points.
		assertEquals(1, this.map.mapboxMap.getPolygons().size());
		assertEquals(4, this.map.mapboxMap.getPolygons().get(0).getPoints().size());
		assertEquals(11.502, this.map.mapboxMap.getPolygons().get(0).getPoints().get(2).getLongitude(), 1e-9);

		pick(R.id.scan_remove_edge_point);
		assertEquals(3, this.map.mapboxMap.getPolygons().get(0).getPoints().size());
		// Pausing and stopping the activity makes it persist the edge points, so they can be read
		// back from the preferences.
		this.controller.pause().stop();
		// Points are stored as "lat,lng" pairs joined by ':'. The removal dropped the moved third
		// point and kept the first two.
		assertEquals("48.1,11.5:48.101,11.5", Preferences.getGeoPoints(this.viewer));
	}

	@Test
	public void scanParametersGenerateASnakeInsideTheArea() {
		start("2", "");
		scanPlan();
		int size = this.map.getFlightPlanElements().size();
		// There are two moves per lane, so 22 elements means 11 lanes.
		assertEquals(22, size); // 11 lanes of 10.76 m across the 119 m wide area
		for (int i = 0; i < size; i++) {
			MoveToElement move = (MoveToElement) this.map.getFlightPlanElements().get(i);
			// The latitude tolerance lets lane ends sit exactly on the area's south and north
			// edges, while longitudes must lie strictly inside the area.
			assertTrue(move.getLatitude() >= 48.1 - 1e-6 && move.getLatitude() <= 48.101 + 1e-6);
			assertTrue(move.getLongitude() > 11.5 && move.getLongitude() < 11.5016);
			assertEquals(40, (int) move.getAltitude());
			// each lane is a pair of moves on one longitude
			if (i % 2 == 1) assertEquals(move.getLongitude(), ((MoveToElement) this.map.getFlightPlanElements().get(i - 1)).getLongitude(), 1e-9);
		}
		MoveToElement first = (MoveToElement) this.map.getFlightPlanElements().get(0);
		// The snake starts by flying north, so the first move lies south of the second.
		assertTrue(first.getLatitude() < ((MoveToElement) this.map.getFlightPlanElements().get(1)).getLatitude());
		// The whole plan is drawn as a single polyline that starts at the first move and has one
		// point per move.
		assertEquals(size, polylineFrom(first.getLatitude(), first.getLongitude()));

		pick(R.id.scan_edit_parameter); // reopens with the used values
		// The dialog intent carries the last used spinner index and altitude as extras, so the
		// dialog reopens with them.
		Intent reopened = shadowOf(this.viewer).getNextStartedActivityForResult().intent;
		assertEquals(1, reopened.getIntExtra(ScanFlightPlanEdit.DISTARRAYINDEX, 0));
		assertEquals(40, reopened.getIntExtra(ScanFlightPlanEdit.ALTITUDE, 0));
	}

	@Test
	public void scanAltitudeAndVelocityApplyToEveryMove() {
		start("2", "");
		scanPlan();
		pick(R.id.scan_edit_altitude_velocity);
		AndroidHost.edit(this.viewer, ScanMoveToEdit.class, dialog -> {
			((EditText) dialog.findViewById(R.id.gp_altitude_edit)).setText("55");
			((EditText) dialog.findViewById(R.id.gp_velocity_edit)).setText("7");
		});
		// The altitude and velocity typed in the dialog replace the values on every move, not only
		// the first.
		for (FlightPlanElement element : this.map.getFlightPlanElements()) {
			assertEquals(55, (int) ((MoveToElement) element).getAltitude());
			assertEquals(7, (int) ((MoveToElement) element).getVelocity());
		}
		// Stopping the edit writes the serialized plan to the preferences, where the new values
		// appear in every move block.
		pick(R.id.fp_stop_edit);
		assertTrue(Preferences.getSerializedFlightPlan(this.viewer).contains("  altitude: 55,\n  velocity: 7\n"));
	}

	@Test
	public void scanAltitudeDialogStartedWithoutItTakesTheTypedOne() {
		start("2", "");
		scanPlan();
		pick(R.id.scan_edit_altitude_velocity);
		// peek leaves the intent queued for AndroidHost.edit but strips its ALTITUDE extra first,
		// so the dialog has to work without a starting altitude and still return the typed value.
		shadowOf(this.viewer).peekNextStartedActivityForResult().intent.removeExtra(ScanMoveToEdit.ALTITUDE);
		AndroidHost.edit(this.viewer, ScanMoveToEdit.class, dialog -> ((EditText) dialog.findViewById(R.id.gp_altitude_edit)).setText("55"));
		assertEquals(55, (int) ((MoveToElement) this.map.getFlightPlanElements().get(0)).getAltitude());
	}

	@Test
	public void startPositionCorrectionMovesTheTrack() throws Exception {
		File simulation = AndroidHost.placeSimulationFile();
		start("1", M1);
		// Simulated flight data arrives on a background thread, so the correction items only
		// become visible later, which is why the next line polls for them.
		this.viewer.getDataGatheringService().simulate(simulation.getPath(), null);
		try {
			waitFor(() -> menu().findItem(R.id.fp_select_real_point).isVisible());
			// Executing the correction stays hidden until a real point has been picked.
			assertFalse(menu().findItem(R.id.fp_exec_correction).isVisible());
			pick(R.id.fp_select_real_point);
			this.map.mapboxMap.click(new LatLng(48.2, 11.57)); // the next map update removes the marker again
			// The marker is read straight after the click, before the looper runs the map update
			// that would remove it.
			Marker picked = this.map.mapboxMap.getMarkers().get(this.map.mapboxMap.getMarkers().size() - 1);
			assertEquals(R.drawable.yellow_marker, picked.getIcon().getResourceId());

			pick(R.id.fp_exec_correction);
			// the track, from the stable start on, now starts at the picked point
			assertTrue(polylineFrom(48.2, 11.57) > 1);
			// After the correction, selecting a real point is no longer offered.
			assertFalse(menu().findItem(R.id.fp_select_real_point).isVisible());
		}
		finally {
			// Stopping the gathering in finally keeps the simulation from running on after a
			// failed assertion.
			AndroidHost.stopGathering(this.viewer.getDataGatheringService());
		}
	}

	@Test
	public void hfpExportWritesThePlan() throws Exception {
		start("1", PLAN);
		pick(R.id.fp_hfp_export);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.save_hfp_file_name)).setText("plan.txt");
		// Dismissing the dialog writes the file.
		dialog.findViewById(R.id.dialogdismiss).performClick();
		// The typed name "plan.txt" ends up as plan.hfp, so the app replaces the extension and
		// writes to Documents/HoTTViewer in public external storage.
		File file = new File(Environment.getExternalStoragePublicDirectory(""), "Documents/HoTTViewer/plan.hfp");
		// The bytes are read as ISO-8859-1 and compared with the plan exactly, including newlines
		// and indentation.
		assertEquals(PLAN, new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
		assertEquals("writing file: " + file.getPath(), ShadowToast.getTextOfLatestToast());
	}

	/** picks the import item, answers the file picker with the given text and waits for the import */
	private void importFile(int itemId, String type, String text) {
		pick(itemId);
		// The import first shows a toast asking for a file, then starts a GET_CONTENT picker for
		// the given MIME type.
		assertEquals(this.viewer.getString(R.string.select_import_file), ShadowToast.getTextOfLatestToast());
		Intent picker = shadowOf(this.viewer).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals(type, picker.getType());
		Uri uri = Uri.parse("content://documents/plan");
		// Registering a stream under the uri lets the content resolver serve the text when the app
		// opens the file the picker returned.
		shadowOf(this.viewer.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
		shadowOf(this.viewer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		// The import runs behind a progress dialog, so waiting until it closes means the
		// background import has finished.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	@Test
	public void hfpImportReadsThePlanAndFillsMissingValues() throws Exception {
		start("1", "");
		// The second move has no altitude or velocity in the imported text.
		importFile(R.id.fp_hfp_import, "application/octet-stream", M1 + "wait {\n  duration: 5\n};\n" + M2 + "\n};\n");
		// Serializing the imported plan gives PLAN, so the missing altitude and velocity were
		// filled with 30 and 12, the values the first move carries.
		assertEquals(PLAN, this.map.serializeFlightPlan());
		// Only the two moves become polyline points; the wait adds none.
		assertEquals(2, polylineFrom(48.1, 11.5));
	}

	@Test
	public void kmlImportMakesAMovePerCoordinateLine() throws Exception {
		start("1", "");
		// Each KML coordinate line is longitude, latitude, altitude, and each line becomes one
		// move.
		importFile(R.id.fp_kml_import, "application/vnd.google-earth.kml+xml", "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\">"
				+ "<Placemark><LineString><coordinates>\n11.5,48.1,20\n11.501,48.1,25\n11.501,48.101,30\n11.5,48.101,35\n</coordinates></LineString></Placemark></kml>");
		assertEquals(4, this.map.getFlightPlanElements().size());
		MoveToElement last = (MoveToElement) this.map.getFlightPlanElements().get(3);
		assertEquals(48.101, last.getLatitude(), 1e-9);
		assertEquals(11.5, last.getLongitude(), 1e-9);
		// The altitude comes from the line's third value.
		assertEquals(35, (int) last.getAltitude());
		// The file has no speed, so the velocity of 5 is set by the app.
		assertEquals(5, (int) last.getVelocity());
		assertEquals(4, polylineFrom(48.1, 11.5));
	}

	@Test
	public void transferSendsThePlanToTheFlightController() throws Exception {
		// The flight controller is listening on USB and the device is plugged in before the viewer
		// starts, so the app can find it.
		FlightControllerStandIn flightController = FlightControllerStandIn.startOnUsb();
		AndroidHost.plugInUsbDevice();
		try {
			start("1", PLAN);
			// This broadcast reports that the user granted USB permission. The test then polls
			// until the service has opened the serial port.
			this.viewer.sendBroadcast(new Intent(UsbService.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
			waitFor(() -> AndroidHost.usbService.getSerialPort() != null);
			pick(R.id.fp_hfp_transfer);
			waitFor(() -> ShadowToast.showedToast(this.viewer.getString(R.string.transfer_flightplan_succeed)));
			assertTrue(ShadowToast.showedToast(this.viewer.getString(R.string.transfer_flightplan_initiated)));
			// The controller receives the plan with all spaces and newlines removed, followed by a
			// single NUL byte.
			assertEquals(PLAN.replace(" ", "").replace("\n", "") + "\0", new String(flightController.getReceived(), StandardCharsets.US_ASCII));
		}
		finally {
			// Clearing the device end in finally keeps this USB connection from leaking into later
			// tests.
			com.felhr.usbserial.UsbSerialDevice.setDeviceEnd(null);
		}
	}
}
