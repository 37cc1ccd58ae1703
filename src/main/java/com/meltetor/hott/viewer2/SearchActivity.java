package com.meltetor.hott.viewer2;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

/**
 * Helps to find the model: shows its last saved GPS position and the distance and direction from
 * the phone's GPS position to it.
 */
public class SearchActivity extends Activity implements LocationListener {

	private double						modelLatitude, modelLongitude;
	private TextView					phonePositionText, distanceText, directionText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		setContentView(R.layout.search_view);

		this.modelLatitude = toDecimalDegrees(Preferences.getGpsLatitudeValue(this));
		this.modelLongitude = toDecimalDegrees(Preferences.getGpsLongitudeValue(this));
		((TextView) findViewById(R.id.search_model_position)).setText(getString(R.string.search_model_position, formatPosition(this.modelLatitude, 'N', 'S'), formatPosition(this.modelLongitude, 'E', 'W')));
		this.phonePositionText = (TextView) findViewById(R.id.search_phone_position);
		this.distanceText = (TextView) findViewById(R.id.search_distance);
		this.directionText = (TextView) findViewById(R.id.search_direction);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
			Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastLocation != null) onLocationChanged(lastLocation);
		}
		catch (SecurityException e) {
			ToastCompat.makeText(this, R.string.location_not_found_permission_not_granted, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// results[0] is the distance in m, results[1] the initial bearing -180..180° from the phone to the model
		float[] results = new float[2];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), this.modelLatitude, this.modelLongitude, results);
		// whole degrees 0..359, so a bearing just below 0° shows as 0° rather than 360°
		double bearing = (Math.round(results[1]) + 360) % 360;
		this.phonePositionText.setText(getString(R.string.search_phone_position, formatPosition(location.getLatitude(), 'N', 'S'), formatPosition(location.getLongitude(), 'E', 'W')));
		this.distanceText.setText(getString(R.string.search_distance, results[0]));
		this.directionText.setText(getString(R.string.search_direction, bearing, AirMapUtils.directionFromBearing(this, bearing)));
	}

	// required below API 30, where these methods have no default implementation
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * @param position as saved by DataGatheringService.saveGpsCoordinates, degrees and minutes with
	 *          negative degrees for S and W, e.g. "-48 12.3000"
	 * @return the decimal degrees, e.g. -48.205
	 */
	private static double toDecimalDegrees(String position) {
		String[] parts = position.trim().split("\\s+");
		double value = Math.abs(Integer.parseInt(parts[0])) + Double.parseDouble(parts[1]) / 60;
		return parts[0].startsWith("-") ? -value : value;
	}

	/**
	 * @return degrees, minutes and hemisphere, e.g. "48° 12.3000' N"
	 */
	private static String formatPosition(double value, char positive, char negative) {
		double abs = Math.abs(value);
		return String.format(Locale.getDefault(), "%d° %.4f' %c", (int) abs, (abs - (int) abs) * 60, value < 0 ? negative : positive);
	}
}
