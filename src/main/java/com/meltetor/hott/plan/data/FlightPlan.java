/*
 * Holds a flight plan as an ordered list of command elements and converts it between three forms:
 * semicolon-separated command text, the element list, and a list of map points for drawing the
 * route. Parsing slices the text one command at a time and hands each slice, keyword included, to
 * the matching element constructor. When a map fragment is given, missing altitude and velocity
 * values are then filled from that fragment's last-used values, and explicit values are written
 * back to it. Point building walks the elements in order with three cursor Locations, which each
 * call resets before use.
 */
package com.meltetor.hott.plan.data;

import android.location.Location;
import android.support.annotation.Nullable;
import android.util.Log;

import com.meltetor.hott.viewer2.HottDataViewer;
import com.meltetor.hott.viewer2.MapViewFragment;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * A plan is an ordered list of commands. The three Location fields below are a position cursor
 * used by getGeoPoints. They are reset at the start of every call, so each call gives the same
 * points. Throughout, a latitude of exactly 0 means "not set".
 */
public class FlightPlan extends Vector<FlightPlanElement> {

    static final String CLASS = "FlighPlan";
    private static final long serialVersionUID = 8050251481462050652L;

    /**
     * Location before the last "moveTo" command, used to derive the heading
     * for circle elements.
     */
    private final Location lastLocation = new Location("gps");
    /**
     * Position reached by the latest moveTo or expanded circle. It is the start point and bearing
     * origin for the next circle, and a turnTo is only accepted as a target once it is set.
     */
    private final Location currentLocation = new Location("gps");
    /**
     * Target of a turnTo seen since the latest moveTo or circle. When set, the next circle takes
     * its heading and radius from it. Wait and turnBy elements leave it untouched.
     */
    private final Location poiLocation = new Location("gps");

    public FlightPlan() {
    }

    public FlightPlan(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Starts with the elements of the given collection, in its iteration order.
     */
    public FlightPlan(final Collection<? extends FlightPlanElement> collection) {
        super(collection);
    }

    /**
     * Serializes the flight plan elements into a single string.
     *
     * @return the serialized flight plan
     */
    public String serialize() {

        // Only these five element types are written; any other element adds nothing to the text.
        final StringBuilder flightPlanText = new StringBuilder();
        // Nothing is added between elements, so the separators in the text come only from each
        // element's own serialize output.
        for (final FlightPlanElement flightPlanElement : this) {
            if (HottDataViewer.INFO)
                Log.i("FlightPlan", flightPlanElement.toString());

            if (flightPlanElement instanceof MoveToElement) {
                flightPlanText.append(flightPlanElement.serialize());
            } else if (flightPlanElement instanceof TurnToElement) {
                flightPlanText.append(flightPlanElement.serialize());
            } else if (flightPlanElement instanceof TurnByElement) {
                flightPlanText.append(flightPlanElement.serialize());
            } else if (flightPlanElement instanceof WaitElement) {
                flightPlanText.append(flightPlanElement.serialize());
            } else if (flightPlanElement instanceof MoveCircleElement) {
                flightPlanText.append(flightPlanElement.serialize());
            }
        }
        return flightPlanText.toString();
    }

    /**
     * Parses a serialized flight plan string back into its elements.
     *
     * @return the parsed flight plan elements
     */
    public static Collection<FlightPlanElement> deserialize(String serializedFlightPlanElements, final MapViewFragment mapViewFragment) {

        // The loop below consumes the input string from the front, one ';'-terminated command per
        // pass, and collects the parsed elements here.
        final FlightPlan flightPlan = new FlightPlan();

        // flight plan serialized could look like this:
        // turnTo(47.000000,8.000000); wait(20); moveTo(47.000100,8.000100); wait(20); turnBy(180);
        while (serializedFlightPlanElements.contains("turnBy") || serializedFlightPlanElements.contains("turnTo") || serializedFlightPlanElements.contains("moveTo")
                || serializedFlightPlanElements.contains("moveCircle") || serializedFlightPlanElements.contains("wait")) {
            // The loop runs as long as a keyword appears anywhere in the remaining text, so
            // trailing text with no keyword is dropped. Trimming first lets startsWith match a
            // command that follows a space, such as the space after each ';' in the sample.
            serializedFlightPlanElements = serializedFlightPlanElements.trim();
            if (serializedFlightPlanElements.trim().startsWith("turnBy")) {
                // The element receives the command up to but not including its ';'. For example,
                // 'turnBy(180); wait(20);' passes 'turnBy(180)'.
                flightPlan.add(new TurnByElement(serializedFlightPlanElements.trim().substring(0, serializedFlightPlanElements.indexOf(";"))));
            } else if (serializedFlightPlanElements.trim().startsWith("turnTo")) {
                flightPlan.add(new TurnToElement(serializedFlightPlanElements.trim().substring(0, serializedFlightPlanElements.indexOf(";"))));
            } else if (serializedFlightPlanElements.trim().startsWith("moveTo")) {

                flightPlan.add(new MoveToElement(serializedFlightPlanElements.trim().substring(0, serializedFlightPlanElements.indexOf(";"))));
            } else if (serializedFlightPlanElements.trim().startsWith("moveCircle")) {
                flightPlan.add(new MoveCircleElement(serializedFlightPlanElements.trim().substring(0, serializedFlightPlanElements.indexOf(";"))));
            } else if (serializedFlightPlanElements.trim().startsWith("wait")) {
                flightPlan.add(new WaitElement(serializedFlightPlanElements.trim().substring(0, serializedFlightPlanElements.indexOf(";"))));
            }
            // Every command must end with ';'. If a keyword remains with no ';' after it, the text
            // is refused.
            if (serializedFlightPlanElements.indexOf(";") < 0) throw new IllegalArgumentException("missing ';'");
            // Drops the consumed command and its ';'. Text that starts with no known keyword is
            // also skipped up to its next ';', so an unknown command is discarded and does not
            // stop the loop.
            serializedFlightPlanElements = serializedFlightPlanElements.substring(serializedFlightPlanElements.indexOf(";") + 1);
            // Only one leading newline is removed here; any other whitespace is handled by the
            // trim at the top of the next pass.
            if (serializedFlightPlanElements.startsWith("\n")) serializedFlightPlanElements = serializedFlightPlanElements.substring(1);

            if (HottDataViewer.INFO) Log.i("FlightPlan", "serializedFlightPlanElements = " + serializedFlightPlanElements);
            if (HottDataViewer.INFO && !flightPlan.isEmpty()) Log.i("FlightPlan", flightPlan.get(flightPlan.size() - 1).toString());
        }
        // Runs after parsing, in plan order, so values carry forward. An element with its own
        // altitude or velocity becomes the fragment's last-used value, and a later element without
        // one inherits it. Example: a moveTo at 50 m followed by a moveTo with no altitude gives
        // the second one 50 m.
        if (mapViewFragment != null) {
            for (final FlightPlanElement flightPlanElement : flightPlan) {
                if (flightPlanElement instanceof MoveToElement) {
                    final MoveToElement moveToElement = (MoveToElement) flightPlanElement;
                    if (moveToElement.getAltitude() != null)
                        mapViewFragment.setLastUsedAltitude_m(moveToElement.getAltitude());
                    else
                        moveToElement.setAltitude(mapViewFragment.getLastUsedAltitude_m());
                    if (moveToElement.getVelocity() != null)
                        mapViewFragment.setLastUsedVelocity_kmh(moveToElement.getVelocity());
                    else
                        moveToElement.setVelocity(mapViewFragment.getLastUsedVelocity_kmh());

                } else if (flightPlanElement instanceof MoveCircleElement) {
                    // Circles only take part in the velocity chain, which they share with moveTo
                    // elements.
                    final MoveCircleElement moveCircleElement = (MoveCircleElement) flightPlanElement;
                    if (moveCircleElement.getVelocity() != null)
                        mapViewFragment.setLastUsedVelocity_kmh(moveCircleElement.getVelocity());
                    else
                        moveCircleElement.setVelocity(mapViewFragment.getLastUsedVelocity_kmh());
                }
            }
        }
        return flightPlan;
    }

    /**
     * Parses a serialized flight plan string back into its elements. This is
     * the simplified version to read out a scanned map plan, only "moveTo" and
     * "wait" commands are taken over.
     *
     * @return the parsed flight plan elements
     */
    public static Collection<FlightPlanElement> deserializeScan(String serializedFlightPlanElements, final MapViewFragment mapViewFragment) {

        // Uses the same slicing loop as deserialize, but only moveTo and wait become elements.
        // TurnTo, turnBy and moveCircle text is consumed up to its ';' and discarded.
        final FlightPlan flightPlan = new FlightPlan();

        // flight plan serialized could look like this:
        // turnTo(47.000000,8.000000); wait(20); moveTo(47.000100,8.000100); wait(20); turnBy(180);
        while (serializedFlightPlanElements.contains("turnBy") || serializedFlightPlanElements.contains("turnTo") || serializedFlightPlanElements.contains("moveTo")
                || serializedFlightPlanElements.contains("moveCircle") || serializedFlightPlanElements.contains("wait")) {
            serializedFlightPlanElements = serializedFlightPlanElements.trim();
            if (serializedFlightPlanElements.trim().startsWith("moveTo")) {
                flightPlan.add(new MoveToElement(serializedFlightPlanElements.trim().substring(0, serializedFlightPlanElements.indexOf(";"))));
            } else if (serializedFlightPlanElements.trim().startsWith("wait")) {
                flightPlan.add(new WaitElement(serializedFlightPlanElements.trim().substring(0, serializedFlightPlanElements.indexOf(";"))));
            }
            if (serializedFlightPlanElements.indexOf(";") < 0) throw new IllegalArgumentException("missing ';'");
            serializedFlightPlanElements = serializedFlightPlanElements.substring(serializedFlightPlanElements.indexOf(";") + 1);
            if (serializedFlightPlanElements.startsWith("\n")) serializedFlightPlanElements = serializedFlightPlanElements.substring(1);

            if (HottDataViewer.INFO) Log.i("FlightPlan", "serializedFlightPlanElements = " + serializedFlightPlanElements);
            if (HottDataViewer.INFO && !flightPlan.isEmpty()) Log.i("FlightPlan", flightPlan.get(flightPlan.size() - 1).toString());
        }
        // Same altitude and velocity carry-forward as in deserialize, limited to moveTo because it
        // is the only kind with these values that is kept.
        if (mapViewFragment != null) {
            for (final FlightPlanElement flightPlanElement : flightPlan) {
                if (flightPlanElement instanceof MoveToElement) {
                    final MoveToElement moveToElement = (MoveToElement) flightPlanElement;
                    if (moveToElement.getAltitude() != null)
                        mapViewFragment.setLastUsedAltitude_m(moveToElement.getAltitude());
                    else
                        moveToElement.setAltitude(mapViewFragment.getLastUsedAltitude_m());
                    if (moveToElement.getVelocity() != null)
                        mapViewFragment.setLastUsedVelocity_kmh(moveToElement.getVelocity());
                    else
                        moveToElement.setVelocity(mapViewFragment.getLastUsedVelocity_kmh());

                }
            }
        }
        return flightPlan;
    }

    /**
     * Expands the given elements into route points: each moveTo adds its own point, each circle
     * adds the points its element generates, and wait and turnBy add none. The argument is walked
     * instead of this plan, but this instance's cursor fields are still used and overwritten.
     */
    @Nullable
    public List<LatLng> getGeoPoints(Collection<FlightPlanElement> flightPlan) {
        final List<LatLng> geoPointList = new ArrayList<>();
        // Resetting zeroes all three cursors, which marks them unset, so leftovers from an earlier
        // call cannot shape this route.
        lastLocation.reset();
        currentLocation.reset();
        poiLocation.reset();
        for (final FlightPlanElement flightPlanElement : flightPlan) {

            if (flightPlanElement instanceof MoveToElement) {
                final MoveToElement moveToElement = (MoveToElement) flightPlanElement;
                geoPointList.add(new LatLng(moveToElement.getLatitude(), moveToElement.getLongitude()));
                // The previous position becomes lastLocation so that a later circle can follow the
                // heading of this leg. After the first moveTo, lastLocation is still unset.
                lastLocation.setLatitude(currentLocation.getLatitude());
                lastLocation.setLongitude(currentLocation.getLongitude());
                currentLocation.setLatitude(moveToElement.getGeoPoint().getLatitude());
                currentLocation.setLongitude(moveToElement.getGeoPoint().getLongitude());
                // A move cancels any pending turnTo target, so a circle only uses a target chosen
                // after the latest move.
                poiLocation.setLatitude(0);
                poiLocation.setLongitude(0);
            } else if (flightPlanElement instanceof MoveCircleElement) {
                // Target case: the circle starts at the current position, heading 90 degrees
                // clockwise from the bearing to the target when angle is non-negative and
                // counterclockwise when it is negative. Example: a bearing of 30 with angle -90
                // gives azimuth -60.
                if (poiLocation.getLatitude() != 0) {
                    final MoveCircleElement moveCircleElement = (MoveCircleElement) flightPlanElement;
                    final double azimuth = moveCircleElement.getAngle() < 0 ? currentLocation.bearingTo(poiLocation) - 90 : currentLocation.bearingTo(poiLocation) + 90;
                    // Overwrites the element's radius with the distance to the target, rounded to
                    // whole meters by adding 0.5 before truncation: 12.4 m gives 12 and 12.6 m
                    // gives 13. The element itself is changed, so the new radius remains after the
                    // call.
                    moveCircleElement.setRadius((int) (currentLocation.distanceTo(poiLocation) + 0.5));
                    List<LatLng> geoPoints = moveCircleElement.getGeoPoints(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), azimuth);
                    geoPointList.addAll(geoPoints);
                    // The circle's last point becomes the new position while lastLocation keeps
                    // its value. Reading the last entry requires the element to return at least
                    // one point.
                    currentLocation.setLatitude(geoPoints.get(geoPoints.size() - 1).getLatitude());
                    currentLocation.setLongitude(geoPoints.get(geoPoints.size() - 1).getLongitude());
                    poiLocation.setLatitude(0);
                    poiLocation.setLongitude(0);
                } else if (currentLocation.getLatitude() != 0 && lastLocation.getLatitude() != 0) {
                    final double azimuth = lastLocation.bearingTo(currentLocation);
                    List<LatLng> geoPoints = ((MoveCircleElement) flightPlanElement).getGeoPoints(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), azimuth);
                    geoPointList.addAll(geoPoints);
                    currentLocation.setLatitude(geoPoints.get(geoPoints.size() - 1).getLatitude());
                    currentLocation.setLongitude(geoPoints.get(geoPoints.size() - 1).getLongitude());
                    poiLocation.setLatitude(0);
                    poiLocation.setLongitude(0);
                }
            } else if (flightPlanElement instanceof TurnToElement) {
                // if current location is set
                if (currentLocation.getLatitude() != 0) {
                    final TurnToElement turnToElement = (TurnToElement) flightPlanElement;
                    poiLocation.setLatitude(turnToElement.getGeoPoint().getLatitude());
                    poiLocation.setLongitude(turnToElement.getGeoPoint().getLongitude());
                }
            }
        }
        return geoPointList;
    }

    /**
     * Same walk as the overload, over this plan itself; it shares the same cursor fields.
     */
    @Nullable
    public List<LatLng> getGeoPoints() {
        final List<LatLng> geoPointList = new ArrayList<>();
        lastLocation.reset();
        currentLocation.reset();
        poiLocation.reset();
        for (final FlightPlanElement flightPlanElement : this) {

            if (flightPlanElement instanceof MoveToElement) {
                final MoveToElement moveToElement = (MoveToElement) flightPlanElement;
                geoPointList.add(new LatLng(moveToElement.getLatitude(), moveToElement.getLongitude()));
                lastLocation.setLatitude(currentLocation.getLatitude());
                lastLocation.setLongitude(currentLocation.getLongitude());
                currentLocation.setLatitude(moveToElement.getGeoPoint().getLatitude());
                currentLocation.setLongitude(moveToElement.getGeoPoint().getLongitude());
                poiLocation.setLatitude(0);
                poiLocation.setLongitude(0);
            } else if (flightPlanElement instanceof MoveCircleElement) {
                if (poiLocation.getLatitude() != 0) {
                    final MoveCircleElement moveCircleElement = (MoveCircleElement) flightPlanElement;
                    final double azimuth = moveCircleElement.getAngle() < 0 ? currentLocation.bearingTo(poiLocation) - 90 : currentLocation.bearingTo(poiLocation) + 90;
                    moveCircleElement.setRadius((int) (currentLocation.distanceTo(poiLocation) + 0.5));
                    List<LatLng> geoPoints = moveCircleElement.getGeoPoints(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), azimuth);
                    geoPointList.addAll(geoPoints);
                    currentLocation.setLatitude(geoPoints.get(geoPoints.size() - 1).getLatitude());
                    currentLocation.setLongitude(geoPoints.get(geoPoints.size() - 1).getLongitude());
                    poiLocation.setLatitude(0);
                    poiLocation.setLongitude(0);
                } else if (currentLocation.getLatitude() != 0 && lastLocation.getLatitude() != 0) {
                    final double azimuth = lastLocation.bearingTo(currentLocation);
                    List<LatLng> geoPoints = ((MoveCircleElement) flightPlanElement).getGeoPoints(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), azimuth);
                    geoPointList.addAll(geoPoints);
                    currentLocation.setLatitude(geoPoints.get(geoPoints.size() - 1).getLatitude());
                    currentLocation.setLongitude(geoPoints.get(geoPoints.size() - 1).getLongitude());
                    poiLocation.setLatitude(0);
                    poiLocation.setLongitude(0);
                }
            } else if (flightPlanElement instanceof TurnToElement) {
                // if current location is set
                if (currentLocation.getLatitude() != 0) {
                    final TurnToElement turnToElement = (TurnToElement) flightPlanElement;
                    poiLocation.setLatitude(turnToElement.getGeoPoint().getLatitude());
                    poiLocation.setLongitude(turnToElement.getGeoPoint().getLongitude());
                }
            }
        }
        return geoPointList;
    }


    /**
     * Builds the full point list on every call.
     */
    public int getGeoPointSize() {
        // The count includes every point a circle expands to, so it can exceed the number of
        // elements. Like any getGeoPoints call, it also rewrites circle radii and the cursor
        // fields.
        return getGeoPoints().size();
    }

    /**
     * Gives true only when the plan is non-empty and its last element is a moveTo or a circle, the
     * two kinds that add map points. An empty plan or any other last element gives false.
     */
    public boolean lastElementHasLatLng() {
        if (this.size() > 0) {
            FlightPlanElement fpe = get(this.size() - 1);
            if (fpe instanceof MoveToElement) {
                return true;
            } else if (fpe instanceof MoveCircleElement) {
                return true;
            } else
                return false;
        } else
            return false;
    }

}
