/*
 * Checks under Robolectric that flight plan text written by serialize reads back unchanged through
 * deserialize and deserializeScan, and that parsing drops unknown commands and unreadable values
 * but throws when a closing semicolon is missing. It also checks that circle elements put their
 * centre and arc beside the track at the expected radius, and that the KML handler turns
 * coordinate tuples into moves. The helpers meters, bearing and compass measure the results with
 * Location.distanceBetween, so the geometry checks allow a few metres or about a degree of slack.
 */
package com.meltetor.hott.plan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The rules of the flight plan text, the circle geometry the map and the estimate draw from, and the KML import.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightPlanTest {

	/**
	 * B lies 0.0018° of latitude north of A, about 200 m, so a track from A to B heads north.
	 */
	private static final LatLng A = new LatLng(48.0, 11.0), B = new LatLng(48.0018, 11.0);

	@Test
	public void textReadsBackIntoEveryElementTypeWithItsOptionalValues() {
		FlightPlan plan = new FlightPlan();
		plan.add(new MoveToElement(48.1, 11.5, 30, 12));
		// The first of these sits at southern and western coordinates, so negative values must
		// also survive the round trip; together with the others the plan holds 9 elements.
		MoveToElement velocityOnly = new MoveToElement(-33.86785, -151.20732, 0, 7), altitudeOnly = new MoveToElement(48.2, 11.6, 40, 0), bare = new MoveToElement(48.3, 11.7, 0, 0);
		velocityOnly.setAltitude(null);
		altitudeOnly.setVelocity(null);
		bare.setAltitude(null);
		bare.setVelocity(null);
		plan.add(velocityOnly);
		plan.add(altitudeOnly);
		plan.add(bare);
		plan.add(new TurnToElement(48.25, 11.65));
		plan.add(new TurnByElement(-45.5));
		plan.add(new WaitElement(20));
		plan.add(new MoveCircleElement(150, -120.5, 9));
		MoveCircleElement noVelocity = new MoveCircleElement(80, 90, 0);
		noVelocity.setVelocity(null);
		plan.add(noVelocity);
		// The text before the first moveCircle holds four moves, the turnTo, the turnBy and the
		// wait, yet the scan below expects only 5 elements.
		String text = plan.serialize();
		// as stored in the preferences, as read from a .hfp file, whose line breaks are dropped, and with Windows line breaks
		for (String read : new String[] { text, text.replace("\n", ""), text.replace("\n", "\r\n") }) {
			FlightPlan back = new FlightPlan(FlightPlan.deserialize(read, null));
			assertEquals(9, back.size());
			// Serializing the read plan gives back the first text, so missing or Windows line
			// breaks change nothing.
			assertEquals(text, back.serialize());
		}
		// a scan takes the moves and the wait
		assertEquals(5, FlightPlan.deserializeScan(text.substring(0, text.indexOf("moveCircle")).replace("\n", "\r\n"), null).size());
	}

	@Test
	public void unknownCommandsAndUnreadableValuesAreLeftOutButAMissingSemicolonIsRefused() {
		// loiter is an unknown command and altitude "high" cannot be read, so only the wait and
		// the moveTo remain, and the moveTo keeps its other values.
		FlightPlan plan = new FlightPlan(FlightPlan.deserialize("wait {\n  duration: 5\n};\nloiter {\n  time: 3\n};\nmoveTo {\n  latitude: 48.1,\n  longitude: 11.5,\n  altitude: high,\n  velocity: 7\n};\n", null));
		assertEquals(2, plan.size());
		MoveToElement moveTo = (MoveToElement) plan.get(1);
		assertNull(moveTo.getAltitude());
		assertEquals(7, (int) moveTo.getVelocity());
		assertEquals(11.5, moveTo.getLongitude(), 0);

		// The same wait without its closing semicolon fails as a whole rather than being skipped.
		assertThrows(RuntimeException.class, () -> FlightPlan.deserialize("wait {\n  duration: 5\n}", null));
	}

	@Test
	public void circleLiesBesideTheTrackOnTheSideOfItsTurnAndRunsTheWholeAngle() {
		for (double angle : new double[] { 90, -90 }) {
			MoveCircleElement circle = new MoveCircleElement(200, angle, 5);
			// The centre is expected 200 m from B, at 30 - 90 = 300° for +90 and at 30 + 90 = 120°
			// for -90.
			LatLng center = circle.getCenterPoint(B, 30);
			assertEquals(200, meters(B, center), 2);
			// left of a heading of 30° for a positive angle, right for a negative one
			assertEquals(angle > 0 ? 300 : 120, bearing(B, center), 1);
			List<LatLng> arc = circle.getGeoPoints(B, 30);
			for (LatLng point : arc)
				assertEquals(200, meters(center, point), 2);
			// The arc starts at B itself, so it continues the track without a gap.
			assertTrue(meters(B, arc.get(0)) < 1);
			// a left turn runs anticlockwise round the centre
			assertEquals(compass(bearing(center, B) - angle), bearing(center, arc.get(arc.size() - 1)), 1);
		}
	}

	@Test
	public void circleAfterATurnToRunsAroundItsTarget() {
		LatLng target = new LatLng(48.0, 11.0027);
		for (double angle : new double[] { 180, -180 }) {
			FlightPlan plan = new FlightPlan();
			plan.add(new MoveToElement(A.getLatitude(), A.getLongitude(), 50, 10));
			plan.add(new TurnToElement(target));
			MoveCircleElement circle = new MoveCircleElement(20, angle, 5);
			plan.add(circle);
			List<LatLng> points = plan.getGeoPoints();
			// After getGeoPoints the radius is the rounded distance from A to the target, about
			// 200 m, and no longer the 20 the circle was built with.
			assertEquals(Math.round(meters(A, target)), circle.getRadius());
			// The first point is A; every later arc point lies on the circle around the target.
			for (LatLng point : points.subList(1, points.size()))
				assertEquals(circle.getRadius(), meters(target, point), 2);
			// a positive angle turns left: from west of the target round its south side
			LatLng half = points.get(points.size() / 2);
			assertTrue(angle > 0 ? half.getLatitude() < 48.0 : half.getLatitude() > 48.0);
		}
		// a turnTo before any position is passed over, so the circle then has no reference
		FlightPlan plan = new FlightPlan();
		plan.add(new TurnToElement(target));
		plan.add(new MoveCircleElement(20, 180, 5));
		assertTrue(plan.getGeoPoints().isEmpty());
	}

	@Test
	public void everyCallGivesTheSamePoints() {
		FlightPlan plan = new FlightPlan();
		plan.add(new MoveToElement(A.getLatitude(), A.getLongitude(), 50, 10));
		plan.add(new MoveCircleElement(20, 90, 5)); // no heading yet, so no arc
		plan.add(new MoveToElement(B.getLatitude(), B.getLongitude(), 50, 10));
		// Only the two moves give points, and both ways of counting agree on 2.
		assertEquals(2, plan.getGeoPointSize());
		assertEquals(2, plan.getGeoPoints().size());
	}

	@Test
	public void kmlGivesAMovePerValidTupleOfTheLastCoordinates() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		KmlSaxHandler handler = new KmlSaxHandler();
		reader.setContentHandler(handler);
		// The Point coordinates come first and are expected to be dropped. Of the LineString
		// tuples, the space-separated one and the one starting with x are left out, which leaves
		// two moves.
		reader.parse(new InputSource(new StringReader("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<Placemark><Point><coordinates>11.4,48.0,0</coordinates></Point></Placemark>"
				+ "<Placemark><LineString><coordinates>\n11.5,48.1,20.9\n11.501 48.1 25\nx,48.1,25\n  11.501,48.101,-3.7\n</coordinates></LineString></Placemark>"
				+ "</Document></kml>")));
		FlightPlan plan = handler.getParsedFlightPlan();
		assertEquals(2, plan.size());
		MoveToElement first = (MoveToElement) plan.get(0), last = (MoveToElement) plan.get(1);
		assertEquals(48.1, first.getLatitude(), 0);
		assertEquals(11.5, first.getLongitude(), 0);
		assertEquals(20, (int) first.getAltitude());
		assertEquals(48.101, last.getLatitude(), 0);
		// The altitudes 20.9 and -3.7 become 20 and -3, cut toward zero.
		assertEquals(-3, (int) last.getAltitude());
		// The KML holds no speed, yet each move gets velocity 5.
		assertEquals(5, (int) last.getVelocity());
	}

	private static float meters(LatLng from, LatLng to) {
		float[] results = new float[2];
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), results);
		// results[0] holds the distance in metres.
		return results[0];
	}

	/** @return the compass bearing 0..360 */
	private static double bearing(LatLng from, LatLng to) {
		float[] results = new float[2];
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), results);
		// results[1] holds the initial bearing in degrees, which may be negative.
		return compass(results[1]);
	}

	private static double compass(double bearing) {
		// Java's % keeps the sign, so 360 is added before a second %; for example -60 becomes 300.
		return (bearing % 360 + 360) % 360;
	}
}
