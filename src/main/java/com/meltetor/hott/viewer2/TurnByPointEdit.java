/*
 * A small dialog activity that lets the user enter a turn angle and returns it to its caller.
 * onCreate prefills the field from the ANGLE extra and wires both buttons to one listener, which
 * sets the result and finishes. The result defaults to RESULT_CANCELED. OK yields RESULT_OK, and
 * the returned intent carries ANGLE only when the text parses to a nonzero number.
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

public class TurnByPointEdit extends Activity {
	private static final String	CLASS	= "TurnByEdit";
	public static final String	ANGLE	= "Angle";

	private EditText						editAngle;
	private Button							buttonOK;
	private Button							buttonCancel;

	/**
	 * One listener serves both buttons, which are told apart by comparing the clicked view's id
	 * with the OK button's.
	 */
	private final android.view.View.OnClickListener	onButtonClick	= new android.view.View.OnClickListener() {
																			@Override
																			public void onClick(View v) {
																				final Intent intent = new Intent();
																				if (v.getId() == buttonOK.getId()) {
																					try {
																						// Spaces are removed everywhere, not just at the
																						// ends, so "1 5.5" parses as 15.5. Double.valueOf
																						// also accepts forms such as "NaN", "Infinity" and
																						// "1e2".
																						double angle = Double.valueOf(editAngle.getText().toString().trim().replace(" ", ""));
																						// Every value except 0 is returned. NaN fails
																						// both comparisons and is rejected like 0.
																						// Infinities pass.
																						if (angle > 0 || angle < 0) {
																							intent.putExtra(TurnByPointEdit.ANGLE, angle);
																						} else {
																							ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT) .show();
																						}
																					} catch (NumberFormatException nfe) {
																						ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT) .show();
																					}
						
																					// This is reached for valid and invalid input alike,
																					// so callers must check for the ANGLE extra rather
																					// than rely on RESULT_OK.
																					setResult(RESULT_OK, intent);
																				} else {
																					setResult(RESULT_CANCELED, intent);
																				}

																				finish();

																				return;
																			}
																		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (HottDataViewer.DEBUG) Log.d(TurnByPointEdit.CLASS, "+ ON CREATE +");

		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(Preferences.getScreenOrientation(this));
		// requestWindowFeature has to be called before setContentView, otherwise the platform
		// throws.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setContentView(R.layout.turn_by_edit);
		// Sets a default result so that leaving with the back key reports RESULT_CANCELED.
		this.setResult(RESULT_CANCELED);
		this.getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);

		final Bundle extras = this.getIntent().getExtras();

		this.editAngle = (EditText) this.findViewById(R.id.turn_by_angle_edit);
		// The null check tells an absent extra apart from 0, because getDouble returns 0.0 for a
		// missing key.
		if (extras != null && extras.get(TurnByPointEdit.ANGLE) != null) {
			// The English locale keeps the decimal separator as '.', which Double.valueOf can
			// parse back. For example, 5.0 becomes " 5.0", and the padding is trimmed on read.
			this.editAngle.setText(String.format(Locale.ENGLISH, "%4.1f", extras.getDouble(TurnByPointEdit.ANGLE)));
		}

		this.buttonOK = (Button) this.findViewById(R.id.gp_button_ok);
		this.buttonOK.setOnClickListener(this.onButtonClick);

		this.buttonCancel = (Button) this.findViewById(R.id.gp_button_cancel);
		this.buttonCancel.setOnClickListener(this.onButtonClick);

		return;
	}

	@Override
	protected void onDestroy() {
		if (HottDataViewer.DEBUG) Log.d(TurnByPointEdit.CLASS, "- ON DESTROY -");

		super.onDestroy();
	}
}
