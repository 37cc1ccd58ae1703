/*
 * Describes a flight-plan step that flies a circular arc of a given radius and turn angle in
 * degrees, with an optional velocity, and converts it to and from a small text block. To draw the
 * arc, getCenterPoint places the circle centre one radius to the side chosen by the angle's sign,
 * and getGeoPoints asks AirMapUtils for the arc points around that centre. Those points live in
 * one list that each getGeoPoints call clears, refills and returns, so getLastGeoPoint reflects
 * only the latest call.
 */
package com.meltetor.hott.plan.data;

import android.util.Log;

import com.meltetor.hott.viewer2.AirMapUtils;
import com.meltetor.hott.viewer2.HottDataViewer;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MoveCircleElement extends FlightPlanElement {

    private int                 radius;
    private double              angle;                                                                  // in [deg]
    /**
     * Null means no velocity; serialize then leaves the velocity line out.
     */
    private Integer             velocity   = null;
    private final List<LatLng>  geoPoints  = new ArrayList<LatLng>();


    public MoveCircleElement(int radius, double angle, int velocity) {
        super();
        this.radius = radius;
        this.angle = angle;
        this.velocity = velocity;
    }
    
    /**
     * @param moveCircle text in the form written by {@link #serialize()}
     */
    public MoveCircleElement(String moveCircle) {
        // Newlines and spaces are stripped first, so each value runs from just after its key to
        // the next comma or closing brace; malformed numbers throw NumberFormatException to the
        // caller.
        moveCircle = moveCircle.replace("\n", "");
        moveCircle = moveCircle.replace(" ", "");
        this.radius = Integer.valueOf(moveCircle.substring(moveCircle.indexOf("radius:") + 7, moveCircle.indexOf(",", moveCircle.indexOf("radius:"))).trim());
        // The angle is followed by a comma only when a velocity line follows it; otherwise it ends
        // at the closing brace.
        if (moveCircle.substring(moveCircle.indexOf("angle:") + 6).contains(",")) {
            this.angle = Double.valueOf(moveCircle.substring(moveCircle.indexOf("angle:") + 6, moveCircle.indexOf(",", moveCircle.indexOf("angle:"))).trim());
        }
        else {
            this.angle = Double.valueOf(moveCircle.substring(moveCircle.indexOf("angle:") + 6, moveCircle.indexOf("}")).trim());
        }
        if (moveCircle.contains("velocity:")) this.velocity = Integer.valueOf(moveCircle.substring(moveCircle.indexOf("velocity:") + 9, moveCircle.indexOf("}")).trim());
    }
    
    
    @Override
    public String serialize() {
        if (velocity == null) {
            // Locale.ENGLISH keeps the decimal point that the string constructor's Double.valueOf
            // expects.
            return String.format(Locale.ENGLISH, "moveCircle {\n  radius: %d,\n  angle: %8.4f\n};\n", radius, angle);
        }
        else {
            return String.format(Locale.ENGLISH, "moveCircle {\n  radius: %d,\n  angle: %8.4f,\n  velocity: %d\n};\n", radius, angle, velocity);
        }
    }
    
    public Integer getVelocity() {
        return velocity;
    }

    public void setVelocity(Integer velocity) {
        this.velocity = velocity;
    }

    public int getRadius() {
        return radius;
    }

    public double getAngle() {
        return angle;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * @param angle in [°]
     */
    public void setAngle(double angle) {
        this.angle = angle;
    }

    /**
     * @param startPoint
     * @param bearing
     * @return the geo points along the circle arc
     */
    public List<LatLng> getGeoPoints(LatLng startPoint, double bearing) {
        LatLng centerPoint = getCenterPoint(startPoint, bearing);

        geoPoints.clear();
        
        // Negative bearings are moved into 0 to 360 and rounded, e.g. -10.3 becomes 349.7 and then
        // 350.
        int nauticalDirection = (int) (0.5 + (bearing < 0.0 ? bearing + 360.0 : bearing));
        if (HottDataViewer.INFO) Log.i("AirMapUtils", String.format("getGeoPoints:     nautical direction from bearing = %d", nauticalDirection));
        // Turns the clockwise-from-north bearing into 90 minus the bearing, plus 360 to stay
        // positive; bearing 0 gives 450.
        int direction = 360 - nauticalDirection + 90;
        if (HottDataViewer.INFO) Log.i("AirMapUtils", String.format("getGeoPoints: mathematical direction from bearing = %d", direction));
        // Uses the same side turn as getCenterPoint, then adds 180 so the direction points from
        // the centre back to the start point; bearing 0 with a positive angle gives 540, 720, then
        // 360.
        direction = angle < 0.0 ? direction - 90 : direction + 90;
        direction += 180;
        if (direction > 360) {
            direction -= 360;
        }
        else if (direction < 0) {
            direction += 360;
        }
        if (HottDataViewer.INFO) Log.i("AirMapUtils", String.format("getGeoPoints: mathematical direction from center = %d angle = %3.0f", direction, angle));
        
        // Positive angles sweep from the start direction by the angle rounded to whole degrees,
        // e.g. 45.6 gives 46.
        if (this.angle > 0.0) {
            geoPoints.addAll(AirMapUtils.getRadiusPoints(centerPoint, radius, direction,  (int) (this.angle + 0.5)));
        }
        else {
            // For negative angles the sweep starts that many degrees earlier, rounded away from
            // zero: angle -90 at direction 90 gives start 0 and a sweep of 90.
            int startAngle = direction + (int) (this.angle - 0.5);
            startAngle = startAngle > 360 ? 360 - startAngle : startAngle;
            List<LatLng> tmpList =  AirMapUtils.getRadiusPoints(centerPoint, radius, startAngle,  Math.abs((int) (this.angle - 0.5)));
            // negative angles run the other way round, so the points are added in reverse order
            for (int i = tmpList.size(); i > 0; i--) {
                geoPoints.add(tmpList.get(i-1));
            }
        }

        return geoPoints;
    }
    
    /**
     * @param p1
     * @param direction
     * @return the center point for the circle depending on the positive or negative angle
     */
    public LatLng getCenterPoint(LatLng p1, double direction) {
        int nauticalDirection = (int) (0.5 + (direction < 0. ? direction + 360.0 : direction));
        if (HottDataViewer.INFO) Log.i("AirMapUtils", String.format("getCenterPoint:     nautical direction from bearing = %d", nauticalDirection));
        int angleOffset = 360 - nauticalDirection + 90;
        if (HottDataViewer.INFO) Log.i("AirMapUtils", String.format("getCenterPoint: mathematical direction from bearing = %d", angleOffset));
        // The sign of the angle picks which side of the heading the centre lies on; bearing 0 with
        // a positive angle gives 450, 540, then 180.
        angleOffset = angle < 0. ?  angleOffset - 90 : angleOffset + 90;
        if (angleOffset > 360) {
            angleOffset -= 360;
        }
        else if (angleOffset < 0) {
            angleOffset += 360;
        }
        if (HottDataViewer.INFO) Log.i("AirMapUtils", String.format("getCenterPoint: mathematical direction for radius = %d angle = %3.0f", angleOffset, angle));
        return AirMapUtils.getLatLng(p1, radius, angleOffset);
    }
    
    /**
     * @return the last moved flight phase end point
     */
    public LatLng getLastGeoPoint() {
        // Before any getGeoPoints call, or after an empty arc, this falls back to latitude and
        // longitude 0.
        if (geoPoints.size() > 0) {
            return geoPoints.get(geoPoints.size() - 1);
        }
        return new LatLng(0.0, 0.0);
    }
}
