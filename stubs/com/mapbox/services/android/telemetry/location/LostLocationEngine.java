// Stand-in for mapbox-android-telemetry 2.2.10's LostLocationEngine, the phone's GPS. The served one gets locations
// from the LOST library's service in another process, which gives no binder under Robolectric; this one reads
// Android's LocationManager (under Robolectric: ShadowLocationManager).
package com.mapbox.services.android.telemetry.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class LostLocationEngine extends LocationEngine implements LocationListener {
	private final LocationManager	locationManager;
	private Location							lastLocation;

	private LostLocationEngine(Context context) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationEngine getLocationEngine(Context context) {
		return new LostLocationEngine(context.getApplicationContext());
	}

	/**
	 * LocationManager needs no connection; updates start with requestLocationUpdates.
	 */
	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
		this.locationManager.removeUpdates(this);
	}

	@SuppressLint("MissingPermission")
	@Override
	public void requestLocationUpdates() {
		this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.interval, 0, this);
	}

	/**
	 * @return the latest update, else the last known GPS or network location, else null
	 */
	@SuppressLint("MissingPermission")
	@Override
	public Location getLastLocation() {
		if (this.lastLocation != null) return this.lastLocation;
		Location location = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	public void onLocationChanged(Location location) {
		this.lastLocation = location;
	}
}
