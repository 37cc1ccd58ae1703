/*
 * Shows a small top-right dialog with two integer fields, altitude and velocity, prefilled from
 * the launching intent and returned under the same keys. OK parses each field on its own, puts the
 * values that parse and returns RESULT_OK, while the other button returns RESULT_CANCELED. Both
 * buttons close the dialog.
 */
package com.meltetor.hott.viewer2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

/**
 * display an edit field dialog for the altitude and velocity of a scan move
 *
 */
public class ScanMoveToEdit extends Activity {

  // constant declarations
  private final static String	CLASS	= "ScanMoveToEdit";

  /**
   * These keys serve both the incoming extras and the result. Their string values differ from the
   * same-named constants in ScanFlightPlanEdit, so the two dialogs' extras are not
   * interchangeable.
   */
  public static final String ALTITUDE = "Altitude";
  public static final String VELOCITY = "Velocity";

  private EditText	editAltitude, editSpeed; 
  private Button	buttonOK,	buttonCancel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if (HottDataViewer.DEBUG) Log.d(CLASS, "+ ON CREATE +");
    super.onCreate(savedInstanceState);

    // orientation
    this.setRequestedOrientation(Preferences.getScreenOrientation(this));

    this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    this.setContentView(R.layout.scan_move_to_edit);
    // Sets a default cancel result, so closing with Back reports a cancel.
    this.setResult(RESULT_CANCELED);
    this.getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);

    final Bundle extras = getIntent().getExtras();
    // init user data
    editSpeed = (EditText) findViewById(R.id.gp_velocity_edit);
    editAltitude = (EditText) findViewById(R.id.gp_altitude_edit);
    if (extras.get(VELOCITY) != null) {
      // "%3d" pads to three characters, e.g. 5 becomes "  5", and the trim on OK strips that
      // padding before parsing.
      editSpeed.setText(String.format(Locale.ENGLISH, "%3d", extras.getInt(VELOCITY)));
    }
    if (extras.get(ALTITUDE) != null) {
      editAltitude.setText(String.format(Locale.ENGLISH, "%3d", extras.getInt(ALTITUDE)));
    }
    
    buttonOK = (Button) findViewById(R.id.gp_button_ok);
    buttonOK.setOnClickListener(onButtonClick);

    buttonCancel = (Button) findViewById(R.id.gp_button_cancel);
    buttonCancel.setOnClickListener(onButtonClick);
  }

  @Override
  protected void onDestroy() {
    if (HottDataViewer.DEBUG) Log.d(CLASS, "- ON DESTROY -");
    super.onDestroy();
  }

  // handle button clicks
  private final OnClickListener onButtonClick = new OnClickListener() {		
    @Override
    public void onClick(View view) {
      Intent intent = new Intent();
      if (view.getId() == buttonOK.getId()) {
        try {
          // There is no range check here, so any integer, including zero or a negative one, is
          // returned. Text such as "abc" omits ALTITUDE and shows a toast.
          int value = Integer.valueOf(editAltitude.getText().toString().trim().replace(" ", ""));
          intent.putExtra(ALTITUDE, value);
        } catch (NumberFormatException e) {
          ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
        }
        try {
        	int value = Integer.valueOf(editSpeed.getText().toString().trim().replace(" ", ""));
          intent.putExtra(VELOCITY, value);
        } catch (NumberFormatException e) {
        	ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
        }
          
        // RESULT_OK is set even if one or both fields failed, so the result may carry one key or
        // none.
        setResult(Activity.RESULT_OK, intent);
      }
      else
        setResult(Activity.RESULT_CANCELED, intent);
      finish();
    }
  };

}
