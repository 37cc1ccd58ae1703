/*
 * A dialog activity for entering a wait delay as a whole number and returning it to the caller.
 * onCreate prefills the field from the DELAY extra, and the shared button listener sets the result
 * and finishes. OK returns RESULT_OK, with DELAY included only for a positive integer. Unparsable
 * text is dropped silently, and zero or negative values raise a toast.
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

public class WaitPointEdit extends Activity {
	private static final String	CLASS	= "WaitPointEdit";
	public static final String	DELAY	= "Delay";

	private EditText			editDelay;
	private Button				buttonOK;
	private Button				buttonCancel;

	private final android.view.View.OnClickListener	onButtonClick	= new android.view.View.OnClickListener() {
																			@Override
																			public void onClick(View v) {
																				final Intent intent = new Intent();
																				// OK and Cancel share this listener and are told
																				// apart by their view ids.
																				if (v.getId() == WaitPointEdit.this.buttonOK.getId()) {
																					try {
																						// Spaces anywhere are removed first. Integer.valueOf
																						// rejects decimals, so "2.5" throws
																						// NumberFormatException, and values beyond int range
																						// throw as well.
																						int delay = Integer.valueOf(WaitPointEdit.this.editDelay.getText().toString().trim().replace(" ", ""));
																						// Zero and negative values are rejected. The toast
																						// is shown only while the main context exists and is
																						// not finishing.
																						if (delay > 0) {
																							intent.putExtra(WaitPointEdit.DELAY, delay);
																						} else if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
																					} catch (NumberFormatException e) {
																						//ignore
																					}
	
																					// As with parse failures, RESULT_OK is set even when
																					// DELAY was not added, so the caller must check for
																					// the extra.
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
		if (HottDataViewer.DEBUG) Log.d(WaitPointEdit.CLASS, "+ ON CREATE +");

		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(Preferences.getScreenOrientation(this));
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setContentView(R.layout.wait_point_edit);
		// Sets a default result so that leaving with the back key reports RESULT_CANCELED.
		this.setResult(RESULT_CANCELED);
		this.getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);

		final Bundle extras = this.getIntent().getExtras();

		this.editDelay = (EditText) this.findViewById(R.id.wait_delay_edit);
		// The null check tells an absent extra apart from 0, because getInt returns 0 for a
		// missing key.
		if (extras != null && extras.get(WaitPointEdit.DELAY) != null) {
			// "%3d" pads to a width of three, so 5 becomes "  5"; the leading spaces are stripped
			// when the value is read back.
			this.editDelay.setText(String.format(Locale.ENGLISH, "%3d", extras.getInt(WaitPointEdit.DELAY)));
		}

		this.buttonOK = (Button) this.findViewById(R.id.gp_button_ok);
		this.buttonOK.setOnClickListener(this.onButtonClick);

		this.buttonCancel = (Button) this.findViewById(R.id.gp_button_cancel);
		this.buttonCancel.setOnClickListener(this.onButtonClick);

		return;
	}

	@Override
	protected void onDestroy() {
		if (HottDataViewer.DEBUG) Log.d(WaitPointEdit.CLASS, "- ON DESTROY -");

		super.onDestroy();
	}
}
