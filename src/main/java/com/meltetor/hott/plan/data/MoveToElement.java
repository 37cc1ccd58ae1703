/*
 * Describes a flight-plan step that flies to a latitude and longitude, optionally with an altitude
 * and a velocity, and converts it to and from a small text block. serialize writes only the
 * optional lines whose values are set, and the string constructor reads them back, leaving any
 * that are missing or unreadable as null.
 */
package com.meltetor.hott.plan.data;

import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Locale;

public class MoveToElement extends FlightPlanElement {

    private double      latitude;
    private double      longitude;
    /**
     * Null means not set; serialize omits the matching line, and callers of getAltitude or
     * getVelocity must expect null.
     */
    private Integer     altitude = null;
    private Integer     velocity = null;


    public MoveToElement(double latitude, double longitude, int altitude, int velocity) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.velocity = velocity;
    }
    
    /**
     * @param moveTo text in the form written by {@link #serialize()}
     */
    public MoveToElement(String moveTo) {
        // After spaces and newlines are stripped, latitude ends at the first comma in the text, so
        // it must be the first key.
        moveTo = moveTo.replace("\n", "");
        moveTo = moveTo.replace(" ", "");
        this.latitude = Double.valueOf(moveTo.substring(moveTo.indexOf("latitude:") + 9, moveTo.indexOf(",")).trim());
        // Without altitude or velocity, longitude is the last value and ends at the brace after
        // it, with any stray comma dropped; otherwise it ends at the next comma. For the text
        // moveTo{latitude:48.1,longitude:11.5} it reads 11.5.
        this.longitude = !(moveTo.contains("altitude:") || moveTo.contains("velocity:")) ? Double.valueOf(moveTo.substring(moveTo.indexOf("longitude:") + 10, moveTo.substring(moveTo.indexOf("longitude:")).indexOf("}") + moveTo.indexOf("longitude:")).trim().replace(",", ""))
                                                                                        : Double.valueOf(moveTo.substring(moveTo.indexOf("longitude:") + 10, moveTo.substring(moveTo.indexOf("longitude:")).indexOf(",") + moveTo.indexOf("longitude:")).trim());
        if (moveTo.contains("altitude:")) {
            // An unreadable altitude is logged and left null instead of failing the whole element;
            // the value ends at the next comma if one follows, else at the closing brace.
            try {
                if (moveTo.substring(moveTo.indexOf("altitude:")).contains(",")) {
                    this.altitude = Integer.valueOf(moveTo.substring(moveTo.indexOf("altitude:") + 9, moveTo.substring(moveTo.indexOf("altitude:")).indexOf(",") + moveTo.indexOf("altitude:")).trim());
                }
                else {
                    this.altitude = Integer.valueOf(moveTo.substring(moveTo.indexOf("altitude:") + 9, moveTo.indexOf("}")).trim());
                }
            }
            catch (NumberFormatException e) {
                Log.w("MoveToElement", "failed valueOf " + moveTo.substring(moveTo.indexOf("altitude:") + 9, moveTo.indexOf("}")).trim());
            }
        }
        // Velocity follows the same rules as altitude.
        if (moveTo.contains("velocity:")) {
            try {
                if (moveTo.substring(moveTo.indexOf("velocity:")).contains(",")) {
                    this.velocity = Integer.valueOf(moveTo.substring(moveTo.indexOf("velocity:") + 9, moveTo.substring(moveTo.indexOf("velocity:")).indexOf(",") + moveTo.indexOf("velocity:")).trim());
                }
                else {
                    this.velocity = Integer.valueOf(moveTo.substring(moveTo.indexOf("velocity:") + 9, moveTo.indexOf("}")).trim());
                }
            }
            catch (NumberFormatException e) {
                Log.w("MoveToElement", "failed valueOf " + moveTo.substring(moveTo.indexOf("velocity:") + 9, moveTo.indexOf("}")).trim());
            }
        }
    }
    
    
    @Override
    public String serialize() {
        if (altitude == null && velocity == null) {
            // Five decimal places and Locale.ENGLISH give a dot-separated value that the string
            // constructor can read back.
            return String.format(Locale.ENGLISH, "moveTo {\n  latitude: %8.5f,\n  longitude: %8.5f\n};\n", latitude, longitude);
        }
        else if (altitude == null && velocity != null) {
            return String.format(Locale.ENGLISH, "moveTo {\n  latitude: %8.5f,\n  longitude: %8.5f,\n  velocity: %d\n};\n", latitude, longitude, velocity);
        }
        else if (velocity == null && altitude != null) {
            return String.format(Locale.ENGLISH, "moveTo {\n  latitude: %8.5f,\n  longitude: %8.5f,\n  altitude: %d\n};\n", latitude, longitude, altitude);
        }
        else if (altitude != null && velocity != null) {
            return String.format(Locale.ENGLISH, "moveTo {\n  latitude: %8.5f,\n  longitude: %8.5f,\n  altitude: %d,\n  velocity: %d\n};\n", latitude, longitude, altitude, velocity);
        }
        else {
            return "";
        }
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
        // A new LatLng is built on each call from the current fields.
        return new LatLng(latitude, longitude);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Integer getAltitude() {
        return altitude;
    }

    public Integer getVelocity() {
        return velocity;
    }

    public void setAltitude(Integer altitude) {
        this.altitude = altitude;
    }

    public void setVelocity(Integer velocity) {
        this.velocity = velocity;
    }
}
