/*
 * Edits the radius, angle and velocity of a circular move, prefilled from intent extras under the
 * RADIUS, ANGLE and VELOCITY keys. On OK, each field is parsed and checked on its own, and a valid
 * value goes into the result under the same key. An invalid field shows a toast and is left out,
 * but the result is still RESULT_OK. Cancel, or leaving by back, gives RESULT_CANCELED.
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
import android.widget.Toast;

import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

public class MoveCircleEdit extends Activity {
	private static final String				CLASS					= "MoveCircleEdit";
	public static final String RADIUS	= "Radius";
	public static final String ANGLE		= "Angle";
	public static final String VELOCITY	= "Velocity";

	private EditText					editRadius, editAngle, editSpeed;
	private Button						buttonOK, buttonCancel;

	/**
	 * One listener serves both buttons and tells them apart by view id; anything other than OK
	 * counts as cancel.
	 */
	private final View.OnClickListener	onButtonClick	= new View.OnClickListener() {
															@Override
															public void onClick(View view) {
																int radius;
																double angle;
																int velocity;
																Intent intent = new Intent();

																if (view.getId() == buttonOK.getId()) {
																	try {
																		// Spaces are removed before parsing, so the padded "
																		// 25" written in onCreate reads back as 25. A radius
																		// of 0, a negative radius or a non-numeric one shows
																		// a toast and adds no RADIUS extra.
																		radius = Integer.valueOf(editRadius.getText().toString().trim().replace(" ", ""));
																		if (radius > 0)
																			intent.putExtra(RADIUS, radius);
																		else {
																			// The toast uses HottDataViewer.context and is shown
																			// only while that activity exists and is not
																			// finishing.
																			if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
																				ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
																		}
																	} catch (NumberFormatException e) {
																		if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
																			ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
																	}
																	try {
																		angle = Double.valueOf(editAngle.getText().toString().trim().replace(" ", ""));
																		// Any non-zero angle of either sign is accepted. 0
																		// is rejected, and so is "NaN", since both
																		// comparisons are false for it.
																		if (angle > 0 || angle < 0) {
																			intent.putExtra(ANGLE, angle);
																		} else {
																			if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
																				ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
																		}
																	} catch (NumberFormatException e) {
																		if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
																			ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
																	}
																	try {
																		velocity = Integer.valueOf(editSpeed.getText().toString().trim().replace(" ", ""));
																		// Velocity 0 is accepted; only negative or
																		// non-numeric input is rejected.
																		if (velocity >= 0) {
																			intent.putExtra(VELOCITY, velocity);
																		} else {
																			if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
																				ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
																		}
																	} catch (NumberFormatException e) {
																		if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
																			ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
																	}
																	// OK is reported even when some extras were left
																	// out, so callers must check each key.
																	setResult(Activity.RESULT_OK, intent);
																} else
																	setResult(Activity.RESULT_CANCELED, intent);
																finish();
															}
														};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "+ ON CREATE +");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.move_circle_edit);
		// Default result, kept if the activity is left without pressing a button.
		setResult(Activity.RESULT_CANCELED); // result if user cancels activity
		this.getWindow().setGravity(Gravity.RIGHT | Gravity.TOP); // move menu to upper right corner

		// and now check the provided data
		Bundle extras = this.getIntent().getExtras();
		this.editRadius = (EditText) this.findViewById(R.id.move_cicle_radius_edit);
		this.editAngle = (EditText) this.findViewById(R.id.move_cicle_angle_edit);
		this.editSpeed = (EditText) this.findViewById(R.id.move_cicle_velocity_edit);
		// Presence is tested with get() because getInt would return 0 for a missing key. "%4d"
		// pads to width 4, so 25 becomes "  25". Locale.ENGLISH keeps a dot decimal separator for
		// the angle, so the text parses back with Double.valueOf.
		if (extras != null && extras.get(RADIUS) != null) {
			this.editRadius.setText(String.format(Locale.ENGLISH, "%4d", extras.getInt(RADIUS))); //$NON-NLS-1$
		}
		if (extras != null && extras.get(ANGLE) != null) {
			this.editAngle.setText(String.format(Locale.ENGLISH, "%4.1f", extras.getDouble(ANGLE))); //$NON-NLS-1$
		}
		if (extras != null && extras.get(VELOCITY) != null) {
			this.editSpeed.setText(String.format(Locale.ENGLISH, "%4d", extras.getInt(VELOCITY))); //$NON-NLS-1$
		}

		// and provide the needed buttons
		this.buttonOK = (Button) this.findViewById(R.id.gp_button_ok);
		// OK and Cancel share one listener.
		this.buttonOK.setOnClickListener(this.onButtonClick);
		this.buttonCancel = (Button) this.findViewById(R.id.gp_button_cancel);
		this.buttonCancel.setOnClickListener(this.onButtonClick);
	}

	@Override
	protected void onDestroy() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "- ON DESTROY -");
		super.onDestroy();
	}

}
