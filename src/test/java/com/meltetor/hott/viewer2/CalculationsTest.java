package com.meltetor.hott.viewer2;

import static com.meltetor.hott.viewer2.AndroidHost.lastEstimate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.airmap.airmapsdk.models.Coordinate;
import com.meltetor.hott.plan.data.FlightPlan;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The calculations the map, the airspace and the GPS values rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculationsTest {

	private static final String MOVE_A = "moveTo {\n  latitude: 48.00000,\n  longitude: 11.00000,\n  altitude: 50,\n  velocity: 36\n};\n";

	@Test
	public void airspaceAroundTheTakeOffIsAClosedRingOfTheStatusRadius() {
		List<Coordinate> ring = AirMapUtils.calculateCirclePolyline(new Coordinate(48.2, 11.57), 500, 1, 360);
		assertEquals(361, ring.size());
		assertEquals(ring.get(0).getLatitude(), ring.get(360).getLatitude(), 1e-12);
		assertEquals(ring.get(0).getLongitude(), ring.get(360).getLongitude(), 1e-12);
		float[] results = new float[1];
		for (Coordinate point : ring) {
			Location.distanceBetween(48.2, 11.57, point.getLatitude(), point.getLongitude(), results);
			assertEquals(500, results[0], 5);
		}
		assertEquals(11.57, ring.get(90).getLongitude(), 1e-9); // a quarter turn from east is north
		assertTrue(ring.get(90).getLatitude() > 48.2);
	}

	@Test
	public void rawGpsValuesOfBothHemispheresBecomeDegrees() {
		assertEquals(48.20576, AirMapUtils.translate2degree(48123456), 1e-9);
		assertEquals(-11.75, AirMapUtils.translate2degree(-11450000), 1e-9);
	}

	@Test
	public void planEstimateCountsLegsTurnsAndWaitsInAnyTimeZone() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			// a 1 km leg at 36 km/h: 33 s speeding up and slowing down, 67 s at speed; a turn by -90° 6.3 s; 120 s for start and landing
			AndroidHost.setPreferences(HottDataViewer.FLIGHT_PLAN_EDIT_TYPE, "1",
					"flight_plan_elements", (MOVE_A + MOVE_A.replace("48.00000", "48.00899") + "turnBy {\n  angle: -90.000\n};\nwait {\n  duration: 3600\n};\n").replace("\n", "#"));
			HottDataViewer viewer = AndroidHost.startViewer().get();
			AndroidHost.swipeTo(viewer, 3);
			assertEquals("distance =  1.00 km, time = 1:03:46 h:mm:ss", lastEstimate());

			// a 200 m leg is too short to reach 36 km/h: 25 s
			MapViewFragment map = viewer.getMapFragment();
			map.setFlightPlanElements(new FlightPlan(FlightPlan.deserialize(MOVE_A + MOVE_A.replace("48.00000", "48.00180") + "wait {\n  duration: 10\n};\nturnBy {\n  angle: 90.000\n};\n", map)));
			map.setRedrawOnce(true);
			map.update();
			assertEquals("distance =  0.20 km, time = 02:41 m:ss", lastEstimate());
		}
		finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void planEstimateAddsTheLegsFromAndBackToTheTakeOff() throws Exception {
		// the plan, its first move removed, runs 1 km north from 100 m north of the sample flight's take-off at 48°12.3456', 11°34.5678'
		String first = MOVE_A.replace("48.00000", "48.20666").replace("11.00000", "11.57613"), wait = "wait {\n  duration: 5\n};\n";
		AndroidHost.setPreferences(HottDataViewer.FLIGHT_PLAN_EDIT_TYPE, "1", "flight_plan_elements", (wait + first + first.replace("48.20666", "48.21565") + wait).replace("\n", "#"));
		File simulation = AndroidHost.placeSimulationFile();
		HottDataViewer viewer = AndroidHost.startViewer().get();
		AndroidHost.swipeTo(viewer, 3);
		MapViewFragment map = viewer.getMapFragment();
		viewer.getDataGatheringService().simulate(simulation.getPath(), null);
		try {
			AndroidHost.waitFor(() -> map.getStartPointLatLng() != null);
		}
		finally {
			AndroidHost.stopGathering(viewer.getDataGatheringService());
		}
		map.setRedrawOnce(true);
		map.update();
		// 0.1 km out, 1 km along the plan and 1.1 km back
		assertTrue(lastEstimate(), lastEstimate().startsWith("distance =  2.20 km"));

		// a single point has no legs to turn from, so start and landing take the flat 120 s
		map.setFlightPlanElements(new FlightPlan(FlightPlan.deserialize(first + wait + "turnBy {\n  angle: 90.000\n};\n" + wait, map)));
		map.setRedrawOnce(true);
		map.update();
		assertEquals("distance =  0.00 km, time = 02:16 m:ss", lastEstimate());
	}
}
