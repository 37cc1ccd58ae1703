/*
 * Shows a coordinate pair in a small window at the top right and returns the edited values to the
 * calling activity. Each coordinate is split into signed degrees, whole minutes and four minute
 * decimals; altitude and velocity are shown alongside. onCreate reads the Latitude, Longitude,
 * Altitude and Velocity extras and fills the fields. The click listener shared by both buttons
 * applies the inverse formula and finishes with the result. Both directions carry coordinates as
 * doubles, and altitude and velocity as ints.
 */
package com.meltetor.hott.viewer2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

public class MoveToPointEdit extends Activity {
	private static final String			CLASS								= "MoveToPointEdit";
	/**
	 * The same four keys name the extras read in onCreate and the extras put into the result
	 * intent, so a caller uses one set of keys for both directions.
	 */
	public static final String			LATITUDE						= "Latitude";
	public static final String			LONGITUDE						= "Longitude";
	public static final String			ALTITUDE						= "Altitude";
	public static final String			VELOCITY						= "Velocity";

	/**
	 * Each coordinate is edited in three fields: the signed degrees, the whole part of the derived
	 * minute value, and its fraction as four digits.
	 */
	private EditText							editLatitudeGrad, editLatitudeMinutes, editLatitudeDecimal;
	private EditText							editLongitudeGrad, editLongitudeMinutes, editLongitudeDecimal;
	private EditText							editAltitude;
	private EditText							editSpeed;
	private Button								buttonOK, buttonCancel;

	/**
	 * Serves both buttons and tells them apart by view id; either way exactly one result is set
	 * and the activity finishes.
	 */
	private final View.OnClickListener	onButtonClick								= new View.OnClickListener() {
																														@Override
																														public void onClick(View v) {
																															Intent intent = new Intent();
																															if (v.getId() == MoveToPointEdit.this.buttonOK.getId()) {
																																// Each value has its own try block, so a field that
																																// fails to parse only shows a toast and leaves its
																																// extra out, while the other values are still
																																// returned.
																																try {
																																	// Joins the two minute fields as "MM.dddd" and
																																	// scales by 0.6, e.g. 48, "00", "5000" gives 48 +
																																	// 0.5 * 0.6 = 48.3. The rest takes the sign of the
																																	// degrees, so -48 (or -0) gives -48.3 (or -0.3).
																																	intent.putExtra(MoveToPointEdit.LATITUDE, Double.valueOf(MoveToPointEdit.this.editLatitudeGrad.getText().toString().trim().replace(" ", "")) + Math.copySign(Double.parseDouble(MoveToPointEdit.this.editLatitudeMinutes.getText().toString().trim().replace(" ", "") + "." + MoveToPointEdit.this.editLatitudeDecimal.getText().toString().trim().replace(" ", "")) * 0.6, Double.valueOf(MoveToPointEdit.this.editLatitudeGrad.getText().toString().trim().replace(" ", ""))));
																																}
																																catch (NumberFormatException e) {
																																	ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
																																}
																																try {
																																	// Same conversion as for the latitude: degrees 10,
																																	// minutes "01" and decimals "5000" give 10 + 1.5 *
																																	// 0.6 = 10.9.
																																	intent.putExtra(MoveToPointEdit.LONGITUDE, Double.valueOf(MoveToPointEdit.this.editLongitudeGrad.getText().toString().trim().replace(" ", "")) + Math.copySign(Double.parseDouble(MoveToPointEdit.this.editLongitudeMinutes.getText().toString().trim().replace(" ", "") + "." + MoveToPointEdit.this.editLongitudeDecimal.getText().toString().trim().replace(" ", "")) * 0.6, Double.valueOf(MoveToPointEdit.this.editLongitudeGrad.getText().toString().trim().replace(" ", ""))));
																																}
																																catch (NumberFormatException e) {
																																	ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
																																}
																																try {
																																	// Altitude and velocity must be whole numbers; a
																																	// value such as "12.5" fails Integer.valueOf and is
																																	// reported like any other bad field.
																																	intent.putExtra(MoveToPointEdit.ALTITUDE, Integer.valueOf(MoveToPointEdit.this.editAltitude.getText().toString().trim().replace(" ", "")).intValue());
																																}
																																catch (NumberFormatException e) {
																																	ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
																																}
																																try {
																																	intent.putExtra(MoveToPointEdit.VELOCITY, Integer.valueOf(MoveToPointEdit.this.editSpeed.getText().toString().trim().replace(" ", "")).intValue());
																																}
																																catch (NumberFormatException e) {
																																	ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
																																}
																																// RESULT_OK is set even after a toast reported a bad
																																// field, so the caller has to check which extras are
																																// actually present.
																																MoveToPointEdit.this.setResult(Activity.RESULT_OK, intent);
																															}
																															else
																																MoveToPointEdit.this.setResult(Activity.RESULT_CANCELED, intent);
																															MoveToPointEdit.this.finish();
																														}
																													};

	/**
	 * called when the activity is first created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (HottDataViewer.DEBUG) Log.d(MoveToPointEdit.CLASS, "+ ON CREATE +");
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(Preferences.getScreenOrientation(this));
		// Window features must be requested before setContentView, which is why this call comes
		// first.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setContentView(R.layout.move_to_edit);
		// Default result, so leaving with the back key reports a cancel with no data.
		this.setResult(Activity.RESULT_CANCELED);
		// Places the window at the top right of the screen instead of centring it.
		this.getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);

		final Bundle extras = this.getIntent().getExtras();
		this.editLatitudeGrad = (EditText) this.findViewById(R.id.gp_latitude_edit_grad);
		this.editLatitudeMinutes = (EditText) this.findViewById(R.id.gp_latitude_edit_minutes);
		this.editLatitudeDecimal = (EditText) this.findViewById(R.id.gp_latitude_edit_decimal);
		this.editLongitudeGrad = (EditText) this.findViewById(R.id.gp_longitude_edit_grad);
		this.editLongitudeMinutes = (EditText) this.findViewById(R.id.gp_longitude_edit_minutes);
		this.editLongitudeDecimal = (EditText) this.findViewById(R.id.gp_longitude_edit_decimal);
		this.editAltitude = (EditText) this.findViewById(R.id.gp_altitude_edit);
		this.editSpeed = (EditText) this.findViewById(R.id.gp_velocity_edit);
		// Without both coordinates only a message is shown, and the edit fields stay empty.
		if (extras == null || extras.get(MoveToPointEdit.LATITUDE) == null || extras.get(MoveToPointEdit.LONGITUDE) == null) {
			((TextView) this.findViewById(R.id.gp_list_title)).setText(this.getResources().getText(R.string.gp_msg_none_coordinates).toString());
		}
		else {
			// intValue truncates toward zero. The degrees carry the sign of the coordinate, also
			// as -0 for one between -1 and 0, and the minute fields hold the unsigned rest.
			int intLatitudeGrad = Double.valueOf(extras.getDouble(MoveToPointEdit.LATITUDE)).intValue();
			this.editLatitudeGrad.setText(String.format(Locale.ENGLISH, "%3.0f", Math.copySign(intLatitudeGrad, extras.getDouble(MoveToPointEdit.LATITUDE))));
			// The fraction of the degrees is divided by 0.6, so 10.9 gives 0.9 / 0.6 = 1.5, shown
			// as minutes "01" and decimals "5000". The added 0.000005 lifts a value that
			// floating-point error puts just below a whole number, so the truncation in the next
			// line does not drop a minute while the decimals round up to 10000.
			Double latitudeMinutes = Math.abs(extras.getDouble(MoveToPointEdit.LATITUDE) - intLatitudeGrad) / 0.6 + 0.000005; // rounding
			// Subtracting the remainder keeps only the whole part, and "%02.0f" pads it to two
			// digits.
			this.editLatitudeMinutes.setText(String.format(Locale.ENGLISH, "%02.0f", (latitudeMinutes - (latitudeMinutes % 1.0))));
			// The remainder is scaled to four digits; "%04.0f" rounds and zero-pads, so a
			// remainder of 0.05 becomes "0500".
			this.editLatitudeDecimal.setText(String.format(Locale.ENGLISH, "%04.0f", ((latitudeMinutes % 1.0) * 10000.0)));

			// The longitude is split exactly like the latitude above.
			int intLongitudeGrad = Double.valueOf(extras.getDouble(MoveToPointEdit.LONGITUDE)).intValue();
			this.editLongitudeGrad.setText(String.format(Locale.ENGLISH, "%3.0f", Math.copySign(intLongitudeGrad, extras.getDouble(MoveToPointEdit.LONGITUDE))));
			Double longitudeMinutes = Math.abs(extras.getDouble(MoveToPointEdit.LONGITUDE) - intLongitudeGrad) / 0.6 + 0.000005; // rounding
			this.editLongitudeMinutes.setText(String.format(Locale.ENGLISH, "%02.0f", (longitudeMinutes - (longitudeMinutes % 1.0))));
			this.editLongitudeDecimal.setText(String.format(Locale.ENGLISH, "%04.0f", ((longitudeMinutes % 1.0) * 10000.0)));

			// Altitude and velocity fields are filled only when their extra is present.
			if (extras.get(MoveToPointEdit.ALTITUDE) != null) {
				// "%3d" pads with leading spaces; the OK handler trims and removes spaces before
				// parsing, so the padding survives the round trip.
				this.editAltitude.setText(String.format(Locale.ENGLISH, "%3d", extras.getInt(MoveToPointEdit.ALTITUDE)));
			}

			if (extras.get(MoveToPointEdit.VELOCITY) != null) {
				this.editSpeed.setText(String.format(Locale.ENGLISH, "%3d", extras.getInt(MoveToPointEdit.VELOCITY)));
			}
		}

		// Both buttons share one listener, which tells them apart by id.
		this.buttonOK = (Button) this.findViewById(R.id.gp_button_ok);
		this.buttonOK.setOnClickListener(this.onButtonClick);
		this.buttonCancel = (Button) this.findViewById(R.id.gp_button_cancel);
		this.buttonCancel.setOnClickListener(this.onButtonClick);
	}

	@Override
	protected void onDestroy() {
		if (HottDataViewer.DEBUG) Log.d(MoveToPointEdit.CLASS, "- ON DESTROY -");
		super.onDestroy();
	}

}
