/*
 * Starts the whole viewer through AndroidHost under Robolectric and checks how it uses AirMap. The
 * tests cover login according to the airmap_usage_kind preference, the advisory list and the
 * coloured airspace polygon, and a spoken alert for approaching traffic. Before each test the
 * AirMap token and traffic alerts are cleared. After each test, data gathering that is still
 * running is ended. simulateWithAirMap waits until telemetry has been sent before the map and
 * traffic checks go on.
 */
package com.meltetor.hott.viewer2;

import static com.meltetor.hott.viewer2.AndroidHost.setPreferences;
import static com.meltetor.hott.viewer2.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.airmap.airmapsdk.models.Coordinate;
import com.airmap.airmapsdk.models.status.AirMapAdvisory;
import com.airmap.airmapsdk.models.status.AirMapAirspaceStatus;
import com.airmap.airmapsdk.models.traffic.AirMapTraffic;
import com.airmap.airmapsdk.networking.services.AirMap;
import com.airmap.airmapsdk.networking.services.MappingService.AirMapAirspaceType;
import com.airmap.airmapsdk.ui.views.AirMapMapView;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AirMapTest {
	private HottDataViewer	viewer;

	@Before
	public void endSession() {
		// The token is cleared so that a login from an earlier test cannot satisfy the user id
		// checks.
		AirMap.clearAuthToken();
		AirMap.disableTrafficAlerts();
	}

	@After
	public void stop() {
		// Clicking the menu item that started gathering again ends it, so the next test starts
		// disconnected.
		if (viewer != null && viewer.getDataGatheringService().getState() != DataGatheringService.STATE_DISCONNECTED)
			shadowOf(viewer).clickMenuItem(R.id.bt_request_connect_start_data_gathering);
	}

	@Test
	public void loginFollowsTheUsagePreference() throws Exception {
		// Usage kind 1 is expected to give an anonymous login whose user id starts with "anon|".
		setPreferences("airmap_usage_kind", "1");
		viewer = AndroidHost.startViewer().get();
		waitFor(() -> AirMap.getUserId() != null);
		assertTrue(AirMap.getUserId().startsWith("anon|"));

		// With usage kind 3 the app logs "not available" as an error and keeps the anonymous
		// login.
		changePreferences("airmap_usage_kind", "3");
		waitFor(() -> ShadowLog.getLogsForTag("AirMapLog").stream().anyMatch(log -> log.type == Log.ERROR && "not available".equals(log.msg)));
		assertTrue(AirMap.getUserId().startsWith("anon|"));

		changePreferences("airmap_usage_kind", "0");
		// Usage kind 0 logs out and leaves no user id.
		assertNull(AirMap.getUserId());
	}

	@Test
	public void airspaceStatusShowsAdvisoriesAndTheColouredAirspace() throws Exception {
		simulateWithAirMap();
		// Page 3 of the pager holds the map view.
		AndroidHost.swipeTo(viewer, 3);
		AirMapMapView mapView = viewer.findViewById(R.id.map);
		mapView.deliverAdvisoryStatus(new AirMapAirspaceStatus(AirMapAirspaceStatus.StatusColor.Red, Arrays.asList(new AirMapAdvisory("1", "Alpha", AirMapAirspaceType.Airport, 1),
				new AirMapAdvisory("2", "Bravo", AirMapAirspaceType.ControlledAirspace, 3), new AirMapAdvisory("3", "Charlie", AirMapAirspaceType.Airport, 2))));

		RecyclerView.Adapter<?> adapter = ((RecyclerView) viewer.findViewById(R.id.advisories_recycler_view)).getAdapter();
		// Each type gets a heading row, the controlled airspace group comes first, and Charlie
		// comes before Alpha. This follows the last constructor values 3, 2, 1.
		assertEquals(Arrays.asList("controlled_airspace", "Bravo", "airport", "Charlie", "Alpha"), rowTexts(adapter));
		List<LatLng> airspace = SerialDataGatherer.getAirSpacePolygon();
		MapViewFragment map = viewer.getMapFragment();
		// The map draws its polygons later, so the test waits until one has exactly the airspace
		// points.
		waitFor(() -> map.mapboxMap.getPolygons().stream().anyMatch(polygon -> polygon.getPoints().equals(airspace)));
		Polygon polygon = map.mapboxMap.getPolygons().stream().filter(p -> p.getPoints().equals(airspace)).findFirst().get();
		// The fill is the stroke colour with the alpha byte lowered from FF to 0F.
		assertEquals(0x0FFF5555, polygon.getFillColor());
		assertEquals(0xFFFF5555, polygon.getStrokeColor());
	}

	@Test
	public void approachingTrafficIsSpoken() throws Exception {
		setPreferences("airmap_traffic_alert_interval", "0");
		simulateWithAirMap();
		// Text to speech is reported as started by hand, otherwise the app could not speak.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// take-off point: the middle of the airspace circle's east and west points
		List<LatLng> airspace = SerialDataGatherer.getAirSpacePolygon();
		double latitude = (airspace.get(0).getLatitude() + airspace.get(180).getLatitude()) / 2, longitude = (airspace.get(0).getLongitude() + airspace.get(180).getLongitude()) / 2;
		String id = UUID.randomUUID().toString();

		// 2.2 km north, heading south at 30 kt, 100 m high; then 1.1 km north
		AirMap.deliverTraffic(Collections.singletonList(new AirMapTraffic(id, new Coordinate(latitude + 0.02, longitude), 328.084, 30, 0, 180)));
		ShadowLooper.idleMainLooper();
		// At 2.2 km no alert is spoken yet.
		assertNull(speech.getLastSpokenText());
		AirMap.deliverTraffic(Collections.singletonList(new AirMapTraffic(id, new Coordinate(latitude + 0.01, longitude), 328.084, 30, 0, 180)));
		ShadowLooper.idleMainLooper();
		// 1.1 km at 30 kt (about 15.4 m/s) takes about 72 s, spoken as 1 min 12 s; 328.084 ft is
		// 100 m.
		assertEquals("Traffic direction north\n1 min 12 s\n100 m", speech.getLastSpokenText());
	}

	/** starts the app with AirMap in use and the sample simulation, until the flight of its first fix sends telemetry */
	private void simulateWithAirMap() throws Exception {
		AndroidHost.placeSimulationFile();
		setPreferences("airmap_usage_kind", "1");
		viewer = AndroidHost.startViewer().get();
		// The count is taken before starting, so the wait sees only telemetry from this flight.
		int telemetry = AirMap.getTelemetryService().getCount();
		shadowOf(viewer).clickMenuItem(R.id.bt_request_connect_start_data_gathering);
		waitFor(() -> AirMap.getTelemetryService().getCount() > telemetry);
	}

	/** the user changes a preference on the preference screens and returns */
	private void changePreferences(String key, String value) {
		shadowOf(viewer).clickMenuItem(R.id.preferences);
		setPreferences(key, value);
		// The preference screen is answered with RESULT_OK, and the looper runs so the viewer
		// applies the change before the test goes on.
		shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static List<String> rowTexts(RecyclerView.Adapter adapter) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Each row is bound in a new holder the adapter creates, and its item view is read as
			// a TextView.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			texts.add(((TextView) holder.itemView).getText().toString());
		}
		return texts;
	}
}
