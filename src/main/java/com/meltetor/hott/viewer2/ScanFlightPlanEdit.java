/*
 * Shows a small top-right dialog for editing one scan flight plan: a distance chosen from a
 * supplied list, overrun, altitude, velocity, two start-flip flags, a delay-step flag, the step
 * and the delay. onCreate looks up and fills each widget only when its key is present in the
 * launching intent, and the result intent reuses the same key constants. Pressing OK validates
 * each field separately: a value that fails is left out, or, for step and delay, delay stepping is
 * switched off, and a toast is shown. RESULT_OK is still returned, while the other button returns
 * RESULT_CANCELED, and both close the dialog.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

/**
 * display an edit field dialog for a scan flight plan
 */
public class ScanFlightPlanEdit extends Activity {

    // constant declarations
    private final static String CLASS = "ScanFlightPlanEdit";

    /**
     * Keys shared by the launching and result intents. DISTANCE appears only in the result, while
     * DISTARRAY carries the choices in and DISTARRAYINDEX carries the position in both directions.
     */
    public static final String DISTANCE = "distance";
    public static final String DISTARRAY = "distance_array";
    public static final String DISTARRAYINDEX = "distance_array_index";
    public static final String OVERRUN = "overrun";
    public static final String ALTITUDE = "altitude";
    public static final String VELOCITY = "velocity";
    public static final String ISFLIPHOR = "is_flip_hor";
    public static final String ISFLIPVER = "is_flip_ver";
    public static final String ISDELAYSTEP = "is_step";
    public static final String DELAYSTEP = "step";
    public static final String DELAY = "delay";

    /**
     * Widget references are assigned in onCreate only for keys found in the extras, then read back
     * in onButtonClick.
     */
    private Spinner editDistance;
    private EditText editOverrun, editAltitude, editSpeed;
    private EditText editStep, editDelay;
    private CheckBox isStepDelay, isFlipHorizontal, isFlipVertical;
    private Button buttonOK, buttonCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (HottDataViewer.DEBUG)
            Log.d(CLASS, "+ ON CREATE +");
        super.onCreate(savedInstanceState);

        // orientation
        this.setRequestedOrientation(Preferences.getScreenOrientation(this));

        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setContentView(R.layout.scan_flight_plan_edit);
        // Sets a default cancel result, so leaving with Back instead of a button reports a cancel.
        this.setResult(RESULT_CANCELED);
        // Anchors the dialog window at the top-right corner of the screen.
        this.getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);

        final Bundle extras = getIntent().getExtras();
        // init user data
        if (extras != null) {
            // Both the list and the index are needed. The spinner shows the string list and
            // preselects the index, e.g. ["50","100"] with index 1 shows "100".
            if (extras.get(DISTARRAY) != null && extras.get(DISTARRAYINDEX) != null) {
                editDistance = findViewById(R.id.scan_edit_distance);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, extras.getStringArrayList(DISTARRAY));
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                editDistance.setAdapter(spinnerArrayAdapter);
                editDistance.setSelection(extras.getInt(DISTARRAYINDEX));
            }
            if (extras.get(OVERRUN) != null) {
                editOverrun = findViewById(R.id.scan_edit_overrun);
                // Locale.ENGLISH keeps the digits ASCII, so Integer.valueOf can parse the text
                // back when OK is pressed.
                editOverrun.setText(String.format(Locale.ENGLISH, "%d", extras.getInt(OVERRUN)));
            }
            if (extras.get(ALTITUDE) != null) {
                editAltitude = findViewById(R.id.scan_edit_altitude);
                editAltitude.setText(String.format(Locale.ENGLISH, "%d", extras.getInt(ALTITUDE)));
            }
            if (extras.get(VELOCITY) != null) {
                editSpeed = findViewById(R.id.scan_edit_velocity);
                editSpeed.setText(String.format(Locale.ENGLISH, "%d", extras.getInt(VELOCITY)));
            }
            if (extras.get(ISFLIPHOR) != null) {
                isFlipHorizontal = findViewById(R.id.scan_title_isflip_start_horizontal);
                isFlipHorizontal.setChecked(extras.getBoolean(ISFLIPHOR));
            }
            if (extras.get(ISFLIPVER) != null) {
                isFlipVertical = findViewById(R.id.scan_title_isflip_start_vertical);
                isFlipVertical.setChecked(extras.getBoolean(ISFLIPVER));
            }
            if (extras.get(ISDELAYSTEP) != null) {
                isStepDelay = findViewById(R.id.scan_title_isdelaystep);
                isStepDelay.setChecked(extras.getBoolean(ISDELAYSTEP));
            }
            if (extras.get(DELAYSTEP) != null) {
                editStep = findViewById(R.id.scan_edit_delaystep);
                editStep.setText(String.format(Locale.ENGLISH, "%d", extras.getInt(DELAYSTEP)));
            }
            if (extras.get(DELAY) != null) {
                editDelay = findViewById(R.id.scan_edit_delay);
                editDelay.setText(String.format(Locale.ENGLISH, "%d", extras.getInt(DELAY)));
            }
        }

        // Both buttons share one listener, which tells them apart by view id.
        buttonOK = findViewById(R.id.gp_button_ok);
        buttonOK.setOnClickListener(onButtonClick);

        buttonCancel = findViewById(R.id.gp_button_cancel);
        buttonCancel.setOnClickListener(onButtonClick);
    }

    @Override
    protected void onDestroy() {
        if (HottDataViewer.DEBUG)
            Log.d(CLASS, "- ON DESTROY -");
        super.onDestroy();
    }

    // handle button clicks
    private final OnClickListener onButtonClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            if (view.getId() == buttonOK.getId()) {
                try {
                    // The distance is parsed as a double from the selected item's text, e.g.
                    // "12.5" gives 12.5. Because the index is put after the parse, an unparseable
                    // entry omits both DISTANCE and DISTARRAYINDEX.
                    intent.putExtra(DISTANCE, Double.valueOf(editDistance.getSelectedItem().toString().trim()).doubleValue());
                    intent.putExtra(DISTARRAYINDEX, editDistance.getSelectedItemPosition());
                } catch (NumberFormatException e) {
                    // The toast is shown only on the main context, and only while it is non-null
                    // and not finishing.
                    if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
                        ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
                }
                try {
                    // Spaces are removed after trimming, so " 1 200 " becomes "1200". A parse
                    // failure omits OVERRUN but still ends with RESULT_OK.
                    intent.putExtra(OVERRUN, Integer.valueOf(editOverrun.getText().toString().trim().replace(" ", "")).intValue());
                } catch (NumberFormatException e) {
                    if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
                        ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
                }
                try {
                    int value = Integer.valueOf(editAltitude.getText().toString().trim().replace(" ", ""));
                    // Altitude accepts zero. A negative value parses but is rejected, e.g. "-5"
                    // puts no ALTITUDE and shows a toast.
                    if (value >= 0)
                        intent.putExtra(ALTITUDE, value);
                    else if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
                        ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
                } catch (NumberFormatException e) {
                    if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
                        ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
                }
                try {
                    int value = Integer.valueOf(editSpeed.getText().toString().trim().replace(" ", ""));
                    // Velocity must be strictly positive, so "0" is rejected just like a negative
                    // value.
                    if (value > 0)
                        intent.putExtra(VELOCITY, value);
                    else if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
                        ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
                } catch (NumberFormatException e) {
                    if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
                        ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
                }
                intent.putExtra(ISFLIPHOR, isFlipHorizontal.isChecked());
                intent.putExtra(ISFLIPVER, isFlipVertical.isChecked());
                // The checkbox state is put before the step and delay checks, so those checks can
                // overwrite ISDELAYSTEP with false.
                intent.putExtra(ISDELAYSTEP, isStepDelay.isChecked());
                try {
                    int value = Integer.valueOf(editStep.getText().toString().trim().replace(" ", ""));
                    // A step of zero, a negative step or non-numeric text switches delay stepping
                    // off rather than only omitting the value. For example, a checked box with
                    // step "0" returns ISDELAYSTEP false and no DELAYSTEP.
                    if (value > 0)
                        intent.putExtra(DELAYSTEP, value);
                    else {
                        intent.putExtra(ISDELAYSTEP, false);
                        if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
                            ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException e) {
                    intent.putExtra(ISDELAYSTEP, false);
                    if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
                        ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
                }
                try {
                    int value = Integer.valueOf(editDelay.getText().toString().trim().replace(" ", ""));
                    // The delay follows the same rule, so an invalid step or an invalid delay
                    // turns delay stepping off, even when the other value is valid.
                    if (value > 0)
                        intent.putExtra(DELAY, value);
                    else {
                        intent.putExtra(ISDELAYSTEP, false);
                        if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
                            ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException e) {
                    intent.putExtra(ISDELAYSTEP, false);
                    if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
                        ToastCompat.makeText(HottDataViewer.context, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
                }

                // RESULT_OK is returned even when fields were rejected. The receiver gets only the
                // keys that passed, and an absent key means that value was not accepted.
                setResult(Activity.RESULT_OK, intent);
            } else
                setResult(Activity.RESULT_CANCELED, intent);
            // Both branches close the dialog after setting their result.
            finish();
        }
    };

    /**
     * Only logs the view's selected state. The flip flags are read from the checkboxes when OK is
     * pressed.
     */
    public void onFlipStartHorizontalClicked(View view) {
        Log.i(CLASS, "isDelaySteps " + view.isSelected());
    }

    public void onFlipStartVerticalClicked(View view) {
        Log.i(CLASS, "isDelaySteps " + view.isSelected());
    }

    /**
     * Also only logs, and the delay-step flag is taken from isStepDelay on OK.
     */
    public void onCheckboxClicked(View view) {
        Log.i(CLASS, "isDelaySteps " + view.isSelected());
    }
}
