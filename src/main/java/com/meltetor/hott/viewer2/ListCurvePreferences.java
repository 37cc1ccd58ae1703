/*
 * Builds a preference view that lists the record set's curves as check box and name pairs.
 * Toggling a box sets the matching record's visibility, and touching a name opens a multi-choice
 * dialog for curve colour, left scale position, zero start point and defined scale end values.
 * Both routes first turn the view id into a record index with getRecordOrdinalFromId, which also
 * stores it in the shared recordOrdinal field. The dialog listeners read that field later, when
 * they run. The menu and end-value dialogs and their text views are static, so every instance
 * shares them. Colour choices come back through colorChanged, carrying the index that was handed
 * to the picker.
 */
package com.meltetor.hott.viewer2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import gde.data.Record;
import gde.data.RecordSet;
import gde.ui.dialog.ColorPickerDialog;
import gde.ui.tab.CurveSelectorActivity;

import java.util.Locale;

/**
 * Implement preference as list of curve selections
 */
public class ListCurvePreferences extends  Preference implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener, ColorPickerDialog.OnColorChangedListener {

	private final static String						$CLASS_NAME		= "ListCurvePreferences";

	private final Context									mContext;
	/**
	 * Record set returned by RecordSet.getInstance(null); every visibility, colour and scale
	 * change made here is written to its records.
	 */
	private final RecordSet								recordSet;

	private String												actualList		= "";
	/**
	 * Index most recently resolved by getRecordOrdinalFromId, or -1 for an unknown id. The dialog
	 * listeners read it when they fire, not when they are created.
	 */
	private int recordOrdinal		= 0;
	/**
	 * Kept static so onTouch can check whether a menu is already on screen before opening another.
	 */
	private static Dialog									menuDialog;
	private static Dialog									scaleEndValuesDialog;
	private static TextView								maxValueText;
	private static TextView								minValueText;
	/**
	 * Filled by CurveSelectorActivity.generateAndSetSelectionValues from the current end value.
	 * The seek bars index it from 0 to 20.
	 */
	private static final String[]					newMaxValues	= new String[21];		// values are calculated at runtime
	private static final String[]					newMinValues	= new String[21];		// values are calculated at runtime
	
	public ListCurvePreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.recordSet = RecordSet.getInstance(null);
	}

	public ListCurvePreferences(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		this.recordSet = RecordSet.getInstance(null);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);
		RelativeLayout listCurves = null;
		try {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without attaching to parent; the inflated layout itself is the returned
			// preference view.
			listCurves = (RelativeLayout) inflater.inflate(R.layout.curve_list_preference, parent, false);
			RelativeLayout list = (RelativeLayout) listCurves.findViewById(R.id.curvePreferenceList);
			String[] recordNames = this.recordSet.getRecordNames();

			// Children are read in pairs: the check box sits at even index i and the name text at
			// odd index k, both for record j. For example, i=4 and k=5 belong to record 2. The
			// bound is the child count, so the record set and recordNames need an entry for each
			// pair. Any exception is logged by the catch below, and the partly wired layout is
			// still returned.
			for (int i = 0, j = 0, k = 1; i < list.getChildCount(); i = i + 2, j++, k = k + 2) {
				CheckBox recordBox = ((CheckBox) list.getChildAt(i));
				if (null != recordBox) {
					// The box is checked before its listener is attached, so setting the initial
					// state does not call onCheckedChanged.
					if (this.recordSet.get(j).isVisible()) recordBox.setChecked(true);
					recordBox.setOnCheckedChangeListener(this);			
				}
				
				TextView recordNameText = ((TextView) list.getChildAt(k));
				// Only a name text containing the record's name is rewritten and made touchable.
				// Its text must hold a ';', and the part after the first ';' is shown, so
				// "Alt;Height" becomes "Height".
				if (null != recordNameText && recordNameText.getText().toString().contains(recordNames[j])) {
					recordNameText.setText(((String) recordNameText.getText()).split(";")[1]);
					recordNameText.setOnTouchListener(this);
				}

			}
		}	catch (Exception e) {
			Log.e($CLASS_NAME, e.getMessage(), e);			
		}
		return listCurves;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonId, boolean isChecked) {
		// The lookup also sets recordOrdinal, which the next line then uses as the record index.
		if(getRecordOrdinalFromId(buttonId.getId()) > -1)
			this.recordSet.get(recordOrdinal).setVisible(isChecked);
	}

	/**
	 * maps the id of a record check box or record name text to the record ordinal
	 * @param buttonId
	 * @return the record ordinal, -1 if the id is unknown
	 */
	private int getRecordOrdinalFromId(int buttonId) {
		// Box and text ids with the same number map to the same index, 0 to 26; any other id gives
		// -1.
		switch (buttonId) {
		case R.id.recordBox00:
		case R.id.recordText00:
			recordOrdinal = 0;
			break;
		case R.id.recordBox01:
		case R.id.recordText01:
			recordOrdinal = 1;
			break;
		case R.id.recordBox02:
		case R.id.recordText02:
			recordOrdinal = 2;
			break;
		case R.id.recordBox03:
		case R.id.recordText03:
			recordOrdinal = 3;
			break;
		case R.id.recordBox04:
		case R.id.recordText04:
			recordOrdinal = 4;
			break;
		case R.id.recordBox05:
		case R.id.recordText05:
			recordOrdinal = 5;
			break;
		case R.id.recordBox06:
		case R.id.recordText06:
			recordOrdinal = 6;
			break;
		case R.id.recordBox07:
		case R.id.recordText07:
			recordOrdinal = 7;
			break;
		case R.id.recordBox08:
		case R.id.recordText08:
			recordOrdinal = 8;
			break;
		case R.id.recordBox09:
		case R.id.recordText09:
			recordOrdinal = 9;
			break;
		case R.id.recordBox10:
		case R.id.recordText10:
			recordOrdinal = 10;
			break;
		case R.id.recordBox11:
		case R.id.recordText11:
			recordOrdinal = 11;
			break;
		case R.id.recordBox12:
		case R.id.recordText12:
			recordOrdinal = 12;
			break;
		case R.id.recordBox13:
		case R.id.recordText13:
			recordOrdinal = 13;
			break;
		case R.id.recordBox14:
		case R.id.recordText14:
			recordOrdinal = 14;
			break;
		case R.id.recordBox15:
		case R.id.recordText15:
			recordOrdinal = 15;
			break;
		case R.id.recordBox16:
		case R.id.recordText16:
			recordOrdinal = 16;
			break;
		case R.id.recordBox17:
		case R.id.recordText17:
			recordOrdinal = 17;
			break;
		case R.id.recordBox18:
		case R.id.recordText18:
			recordOrdinal = 18;
			break;
		case R.id.recordBox19:
		case R.id.recordText19:
			recordOrdinal = 19;
			break;
		case R.id.recordBox20:
		case R.id.recordText20:
			recordOrdinal = 20;
			break;
		case R.id.recordBox21:
		case R.id.recordText21:
			recordOrdinal = 21;
			break;		
		case R.id.recordBox22:
		case R.id.recordText22:
			recordOrdinal = 22;
			break;		
		case R.id.recordBox23:
		case R.id.recordText23:
			recordOrdinal = 23;
			break;		
		case R.id.recordBox24:
		case R.id.recordText24:
			recordOrdinal = 24;
			break;		
		case R.id.recordBox25:
		case R.id.recordText25:
			recordOrdinal = 25;
			break;		
		case R.id.recordBox26:
		case R.id.recordText26:
			recordOrdinal = 26;
			break;		
		default:
			recordOrdinal = -1;
			break;
		}
		return recordOrdinal;
	}

	/**
	 * Nothing is restored or persisted here; the check and dialog states live in the record set's
	 * records.
	 */
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
	}
	
	/**
	 * handle touch on curve name
	 */
	@Override
	public boolean onTouch(View curveNameText, MotionEvent m) {
		// Returning false for an unknown id leaves the touch unconsumed.
		if(getRecordOrdinalFromId(curveNameText.getId()) == -1) 
			return false;
		
		// onTouch is called for each motion event of a touch, so the isShowing test keeps one
		// gesture from stacking several menus.
		if (menuDialog == null || !menuDialog.isShowing())
			menuDialog = onCreateDialog();
		
		return true;
	}

	/**
	 * @return the dialog for selecting context menu 
	 */
	private Dialog onCreateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// Title is the two-digit index plus name and unit, for example index 3 gives "03 "
		// followed by the name.
		builder.setTitle(String.format(Locale.getDefault(), "%02d %s", recordOrdinal, this.recordSet.get(recordOrdinal).getNameAndUnit()));

		// The item order fixes the `which` values handled in onClick: 0 colour, 1 left position, 2
		// zero start, 3 defined end values. Only the colour item always starts unchecked; the
		// others mirror the record.
		builder.setMultiChoiceItems(new String[] { getContext().getResources().getString(R.string.curve_color), getContext().getResources().getString(R.string.scale_position_left), getContext().getResources().getString(R.string.scale_starts_zero), getContext().getResources().getString(R.string.scale_defined_end_values) },
				new boolean[] { false, this.recordSet.get(recordOrdinal).isPositionLeft(), this.recordSet.get(recordOrdinal).isStartpointZero(), this.recordSet.get(recordOrdinal).isStartEndDefined() }, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// Resolved from recordOrdinal at click time, so it refers to the
							// record last mapped by getRecordOrdinalFromId.
							Record record = recordSet.get(recordOrdinal);
						switch (which) {
						case 0:
							// The index passed to the picker is handed back to colorChanged
							// together with the chosen colour.
							new ColorPickerDialog(getContext(), ListCurvePreferences.this, recordOrdinal, record.getColor()).show();
							break;
						case 1:
							record.setPositionLeft(isChecked);
							break;
						case 2:
							record.setStartpointZero(isChecked);							
							break;
						case 3:
							// Checking opens the end-value editor. Unchecking turns round-out back
							// on and clears the defined end values to 0.0.
							if (isChecked) {
								scaleEndValuesDialog = new Dialog(getContext());
								scaleEndValuesDialog.setContentView(R.layout.edit_end_values);
								scaleEndValuesDialog.setTitle(record.getNameAndUnit());

								CurveSelectorActivity.generateAndSetSelectionValues(record.getMaxDisplayValue(), newMaxValues);
								maxValueText = (TextView) scaleEndValuesDialog.findViewById(R.id.maxScaleValue);
								maxValueText.setText(record.getFormatedMaxDisplayValue());
								SeekBar seekbarrecordMax = ((SeekBar) scaleEndValuesDialog.findViewById(R.id.seekBarMax));
								// The 21 entries give a range of 0 to 20, and progress 21/2 = 10
								// is the middle.
								seekbarrecordMax.setMax(newMaxValues.length - 1);
								// Progress is set before the listener is attached, so the text
								// keeps the formatted current maximum until the user moves the
								// bar.
								seekbarrecordMax.setProgress(newMaxValues.length / 2); // try to maintain middle
								seekbarrecordMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

									@Override
									public void onStopTrackingTouch(SeekBar seekBar) {
									}

									@Override
									public void onStartTrackingTouch(SeekBar seekBar) {
									}

									@Override
									public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
										Log.i($CLASS_NAME, progress + " new max scale value = " + newMaxValues[progress]);
										maxValueText.setText(newMaxValues[progress]);
									}
								});

								CurveSelectorActivity.generateAndSetSelectionValues(record.getMinDisplayValue(), newMinValues);
								minValueText = (TextView) scaleEndValuesDialog.findViewById(R.id.minScaleValue);
								minValueText.setText(record.getFormatedMinDisplayValue());
								SeekBar seekbarrecordMin = ((SeekBar) scaleEndValuesDialog.findViewById(R.id.seekBarMin));
								seekbarrecordMin.setMax(newMinValues.length - 1);
								// As for the maximum, the progress is set before the listener, so
								// the formatted current minimum stays shown.
								seekbarrecordMin.setProgress(newMinValues.length / 2); // try to maintain middle
								seekbarrecordMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

									@Override
									public void onStopTrackingTouch(SeekBar seekBar) {
									}

									@Override
									public void onStartTrackingTouch(SeekBar seekBar) {
									}

									@Override
									public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
										Log.i($CLASS_NAME, progress + " new min scale value = " + newMinValues[progress]);
										minValueText.setText(newMinValues[progress]);
									}
								});
								Button button = ((Button) scaleEndValuesDialog.findViewById(R.id.dialogdismiss));
								button.setOnClickListener(new View.OnClickListener() {			
									@Override
									public void onClick(View v) {
											// Commas are replaced with dots so text formatted with
											// a decimal comma parses. The values are then
											// truncated by intValue, so "12,7" becomes 12. If a
											// bar was never moved, the formatted current value is
											// used.
											Record record = recordSet.get(recordOrdinal);
											record.setRoundOut(false);
											record.setStartEndDefined(true, Double.valueOf(minValueText.getText().toString().replace(",", ".")).intValue(),
											Double.valueOf(maxValueText.getText().toString().replace(",", ".")).intValue());
										scaleEndValuesDialog.dismiss();
									}
								});
								scaleEndValuesDialog.show();
							}
							else {
								record.setRoundOut(true);
								record.setStartEndDefined(false, 0.0, 0.0);
							}
							break;
						default:
							break;
						}
						// The menu closes after any single item click. The colour picker and
						// end-value dialog are separate dialogs and stay open.
						menuDialog.dismiss();
					}
				});
		// show() creates and displays the dialog; onTouch stores it in menuDialog for the
		// isShowing check.
		return builder.show();
	}

	/* 
	 * implements interface {@link ColorPickerDialog.OnColorChangedListener}
	 */
	@Override
	public void colorChanged(int ordinal, int color) {
		// Uses the index sent back by the picker, not recordOrdinal.
		this.recordSet.get(ordinal).setColor(color);
	}
}
