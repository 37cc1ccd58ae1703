// Stand-in for the AirMap SDK's telemetry service; the server is gone, so it keeps the last position sent.
package com.airmap.airmapsdk.networking.services;

import com.airmap.airmapsdk.models.flight.AirMapFlight;

public class TelemetryService {
	private volatile double[]	lastPosition;
	private volatile int			count;

	public void sendPositionMessage(AirMapFlight flight, double latitude, double longitude, float altitude, float groundSpeed, float heading) {
		this.lastPosition = new double[] { latitude, longitude, altitude, groundSpeed, heading };
		++this.count;
	}

	/** @return latitude, longitude, altitude, ground speed and heading of the last message, null before the first */
	public double[] getLastPosition() {
		return this.lastPosition;
	}

	public int getCount() {
		return this.count;
	}
}
