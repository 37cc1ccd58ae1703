// Stand-in for mapbox-android-telemetry 2.2.10's LocationEngine (the phone's location source); see LostLocationEngine.
package com.mapbox.services.android.telemetry.location;

import android.location.Location;

public abstract class LocationEngine {
	protected int	interval;

	/**
	 * The stand-in always asks the GPS provider, whatever the priority.
	 */
	public void setPriority(int priority) {
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * LocationManager has a single update interval; see setInterval.
	 */
	public void setFastestInterval(int fastestInterval) {
	}

	public abstract void activate();

	public abstract void deactivate();

	public abstract void requestLocationUpdates();

	public abstract Location getLastLocation();
}
