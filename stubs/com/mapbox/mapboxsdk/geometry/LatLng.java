// Stand-in for the Mapbox Android SDK 5.x LatLng: a checked geographic position.
package com.mapbox.mapboxsdk.geometry;

public class LatLng {
	private static final double	EARTH_RADIUS_M	= 6371000d;
	private final double				latitude;
	private final double				longitude;

	/**
	 * @throws IllegalArgumentException for a latitude that is NaN or beyond ±90, or a longitude that is NaN or infinite
	 */
	public LatLng(double latitude, double longitude) {
		if (Double.isNaN(latitude) || Math.abs(latitude) > 90) throw new IllegalArgumentException("latitude must be between -90 and 90: " + latitude);
		if (Double.isNaN(longitude) || Double.isInfinite(longitude)) throw new IllegalArgumentException("longitude must be a finite number: " + longitude);
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	/**
	 * Great-circle (haversine) distance in metres.
	 */
	public double distanceTo(LatLng other) {
		double dLat = Math.toRadians(other.latitude - this.latitude);
		double dLon = Math.toRadians(other.longitude - this.longitude);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(this.latitude)) * Math.cos(Math.toRadians(other.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	@Override
	public String toString() {
		return "LatLng [latitude=" + this.latitude + ", longitude=" + this.longitude + "]";
	}
}
