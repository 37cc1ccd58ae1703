/*
 * Describes a flight-plan step that turns toward a latitude and longitude, stored as two doubles
 * and converted to and from a small text block.
 */
package com.meltetor.hott.plan.data;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Locale;

public class TurnToElement extends FlightPlanElement {
    
    private double              latitude   = 0.0;
    private double              longitude  = 0.0;

    /**
     * Leaves both coordinates at 0.0.
     */
    protected TurnToElement() {
    }
    
    public TurnToElement(double latitude, double longitude) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public TurnToElement(LatLng latLng) {
        super();
        this.latitude = latLng.getLatitude();
        this.longitude = latLng.getLongitude();
    }

    /**
     * @param turnTo text in the form written by {@link #serialize()}
     */
    public TurnToElement(String turnTo) {
        turnTo = turnTo.replace("\n", "");
        turnTo = turnTo.replace(" ", "");
        // With spaces and newlines stripped, latitude ends at the first comma and longitude at the
        // first closing brace, so latitude must come first and longitude last.
        this.latitude = Double.valueOf(turnTo.substring(turnTo.indexOf("latitude:") + 9, turnTo.indexOf(",")).trim());
        this.longitude = Double.valueOf(turnTo.substring(turnTo.indexOf("longitude:") + 10, turnTo.indexOf("}")).trim());
    }

    @Override
    public String serialize() {
        // Locale.ENGLISH and five decimals give a dot-separated value that the string constructor
        // reads back.
        return String.format(Locale.ENGLISH, "turnTo {\n  latitude: %8.5f,\n  longitude: %8.5f\n};\n", latitude, longitude);
    }


    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * @return the lat lon as geo point
     */
    public LatLng getGeoPoint() {
        return new LatLng(latitude, longitude);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
