/*
 * Holds static state shared across the application and asks the user for the storage and location
 * runtime permissions. checkPermissions tests both permissions and makes one request covering
 * whatever is missing. requestPermissions shows a dialog with the reason, and its OK button
 * triggers the system request. The activity's permission-result callback receives the chosen
 * request code. The public fields are plain statics with no synchronization.
 */
package gde;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import gde.device.IDevice;

/**
 * Static references shared by the whole application: context, display density and the active device.
 */
public final class GDE {
	public static final String	LINE_SEPARATOR			= System.getProperty("line.separator");

	public static Context				context;
	/**
	 * Stays 1.0 until assigned.
	 */
	public static float					densityMultiplier	= 1.0f;
	public static IDevice				device;

	/**
	 * ask for the storage and location permissions not granted yet, after showing the reason;
	 * request code 99 asks for both, 100 for storage and 101 for location only
	 */
	public static void checkPermissions(Activity activity, int titleAllResId, int reasonAllResId, int titleStorageResId, int reasonStorageResId, int titleLocationResId, int reasonLocationResId) {
		boolean isStorageMissing = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
		boolean isLocationMissing = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
		// With both permissions missing, one dialog asks for both; with both granted, nothing is
		// shown.
		if (isStorageMissing && isLocationMissing)
			requestPermissions(activity, titleAllResId, reasonAllResId, 99, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		else if (isStorageMissing)
			requestPermissions(activity, titleStorageResId, reasonStorageResId, 100, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		else if (isLocationMissing)
			requestPermissions(activity, titleLocationResId, reasonLocationResId, 101, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private static void requestPermissions(final Activity activity, int titleResId, int reasonResId, final int requestCode, final String... permissions) {
		// The dialog has only an OK button; cancelling it with back leaves the permissions
		// unrequested.
		new AlertDialog.Builder(activity).setTitle(titleResId).setMessage(reasonResId).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The request code lets the activity's result callback tell codes 99, 100 and 101
				// apart.
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
			}
		}).show();
	}
}
