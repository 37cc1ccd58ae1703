// Stand-in for the AirMap SDK's AirMapTraffic: another aircraft as the traffic service reports it.
package com.airmap.airmapsdk.models.traffic;

import com.airmap.airmapsdk.models.Coordinate;

public class AirMapTraffic {
	public static class Properties {
		private final String	aircraftId;

		Properties(String aircraftId) {
			this.aircraftId = aircraftId;
		}

		public String getAircraftId() {
			return this.aircraftId;
		}
	}

	private final Properties	properties;
	private final Coordinate	coordinate;
	private final double			altitude;
	private final double			groundSpeedKt;
	private final double			direction;
	private final double			trueHeading;

	/**
	 * @param altitude in feet
	 * @param direction bearing from the own flight to the traffic in degrees (-180..180 or 0..360)
	 * @param trueHeading course of the traffic in degrees
	 */
	public AirMapTraffic(String aircraftId, Coordinate coordinate, double altitude, double groundSpeedKt, double direction, double trueHeading) {
		this.properties = new Properties(aircraftId);
		this.coordinate = coordinate;
		this.altitude = altitude;
		this.groundSpeedKt = groundSpeedKt;
		this.direction = direction;
		this.trueHeading = trueHeading;
	}

	public Properties getProperties() {
		return this.properties;
	}

	public Coordinate getCoordinate() {
		return this.coordinate;
	}

	public double getAltitude() {
		return this.altitude;
	}

	public double getGroundSpeedKt() {
		return this.groundSpeedKt;
	}

	public double getDirection() {
		return this.direction;
	}

	public double getTrueHeading() {
		return this.trueHeading;
	}
}
