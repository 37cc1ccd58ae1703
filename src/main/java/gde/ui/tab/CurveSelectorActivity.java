/*
 * Hosts the curve selector table and the long-press menu of each measurement name in it. onCreate
 * stores this fragment in a static field of CurveSelectorView, which registers each name label for
 * this fragment's context menu when it builds its table. Menu items use the name-id offset as
 * group, the measurement ordinal as item id and the action as order, so onContextItemSelected can
 * dispatch on the order alone. The actions change the curve color through ColorPickerDialog, which
 * reports back to colorChanged, or change the scale side, zero start or fixed end values of the
 * record.
 */
package gde.ui.tab;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import gde.GDE;
import gde.data.Record;
import gde.data.RecordSet;
import gde.lib.R;
import gde.ui.dialog.ColorPickerDialog;
import gde.ui.tab.view.CurveSelectorView;

import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

/**
 * Application UI for high level activity.
 */
public class CurveSelectorActivity extends Fragment implements ColorPickerDialog.OnColorChangedListener {
	final private static String				$CLASS_NAME					= CurveSelectorActivity.class.getSimpleName();

	private static Dialog							scaleEndValuesDialog;
	/**
	 * 21 slots each, so generateAndSetSelectionValues fills them with the whole numbers from the
	 * scale end minus 10 to the scale end plus 10.
	 */
	private static final String[]			newMinValues		= new String[21];
	private static final String[]			newMaxValues		= new String[21];
	/**
	 * Static, so the seek bar and button listeners can reach them; each opening of the dialog
	 * replaces them.
	 */
	private static EditText						minValueText, maxValueText;

	public CurveSelectorActivity() {
		// Required empty constructor.
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.content.Context)
	 */
	@Override
	public void onAttach(Context act) {
		super.onAttach(act);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Set here because the view uses this reference to register its name labels for the
		// context menu when it builds its table.
		CurveSelectorView.selectorViewContext = this;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.curve_selector_view, container, false);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Name label ids are the record ordinal plus the offset, so id 5203 gives measurement 3.
		int measurementId = v.getId()-CurveSelectorView.MEASUREMENT_NAME_ID_OFFSET;
		// For that example the header reads "03" followed by the label's text.
		menu.setHeaderTitle(String.format(Locale.getDefault(), "%02d %s", measurementId, ((TextView) v).getText().toString()));
		RecordSet recordSet = RecordSet.getInstance(null);
		if (recordSet != null) {
			// The offset as group lets onContextItemSelected reject items from other menus, and
			// the order values 0 to 3 tell it which action was picked; the checkable items show
			// the record's current setting.
			menu.add(CurveSelectorView.MEASUREMENT_NAME_ID_OFFSET, measurementId, 0, this.getResources().getString(R.string.curve_color));
			menu.add(CurveSelectorView.MEASUREMENT_NAME_ID_OFFSET, measurementId, 1, this.getResources().getString(R.string.scale_position_left)).setCheckable(true).setChecked(recordSet.get(measurementId).isPositionLeft());
			menu.add(CurveSelectorView.MEASUREMENT_NAME_ID_OFFSET, measurementId, 2, this.getResources().getString(R.string.scale_starts_zero)).setCheckable(true).setChecked(recordSet.get(measurementId).isStartpointZero());
			menu.add(CurveSelectorView.MEASUREMENT_NAME_ID_OFFSET, measurementId, 3, this.getResources().getString(R.string.scale_defined_end_values)).setCheckable(true).setChecked(recordSet.get(measurementId).isStartEndDefined());
		}
	}

	/**
	 * generates array with available values which will be eased at scale end value
	 * @param scaleEndValue
	 * @param newValues
	 */
	public static void generateAndSetSelectionValues(double scaleEndValue, String[] newValues) {
		// intValue truncates toward zero, so 57.8 gives 57 and -3.7 gives -3.
		int count = newValues.length, range;
		int maxScaleValue = Double.valueOf(scaleEndValue).intValue();
		// With 21 slots range is 10; for 57 the loop writes "47" at index 0 through "67" at index
		// 20, with the current value at the middle index 10.
		range = count / 2;
		for (int i = 0, j = maxScaleValue - range; j <= maxScaleValue + range; i++, j++) {
			newValues[i] = Integer.valueOf(j).toString();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int curveId = item.getItemId();
				
		// Only items from the group built in onCreateContextMenu are handled here, and only while
		// a device is selected.
		if (GDE.device != null && item.getGroupId() == CurveSelectorView.MEASUREMENT_NAME_ID_OFFSET) {
			// Any zoom or measurement is cleared before the curve's color or scale changes.
			if (RecordSet.getInstance(null) != null) RecordSet.getInstance(null).resetZoomAndMeasurement();
			RecordSet recordSet = RecordSet.getInstance(null);
			final Record actualRecord = recordSet.get(curveId);
			
			switch (item.getOrder()) {
			case 0://change curve color
				new ColorPickerDialog(this.getActivity(), this, item.getItemId(), actualRecord.getColor()).show();
				return true;	
				
			case 1: //change curve scale left/right
				// The checked state was set from the record when the menu was built, so negating
				// it toggles the setting.
				actualRecord.setPositionLeft(!item.isChecked());
				return true;
			
			case 2: //scale from zero (scale smallest equals zero)
				actualRecord.setRoundOut(true);
				actualRecord.setStartpointZero(!item.isChecked());
				return true;
				
			case 3: //scale defined start/end values
				// An unchecked item opens the dialog to define end values; a checked one clears
				// them in the else branch.
				if (!item.isChecked()) {

					scaleEndValuesDialog = new Dialog(this.getActivity());
					scaleEndValuesDialog.setContentView(R.layout.edit_end_values);
					scaleEndValuesDialog.setTitle(actualRecord.getNameAndUnit());

					generateAndSetSelectionValues(actualRecord.getMaxScaleValue(), newMaxValues);

					maxValueText = ((EditText) scaleEndValuesDialog.findViewById(R.id.maxScaleValue));
					// Locale.ENGLISH keeps the dot as decimal separator, so 12.5 shows as "12.500"
					// in every locale.
					maxValueText.setText(String.format(Locale.ENGLISH, "%.3f", actualRecord.getMaxScaleValue()));
					SeekBar seekBarMax = ((SeekBar) scaleEndValuesDialog.findViewById(R.id.seekBarMax));
					seekBarMax.setMax(newMaxValues.length - 1);
					// The bar starts at the middle index, i.e. the truncated current value; each
					// step moves the value by one.
					seekBarMax.setProgress(newMaxValues.length / 2);

					seekBarMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Progress runs from 0 to the array length minus 1, so it is always a
							// valid index into the values array.
							Log.i($CLASS_NAME, progress + " new max scale value = " + newMaxValues[progress]);
							maxValueText.setText(newMaxValues[progress]);
						}
					});

					generateAndSetSelectionValues(actualRecord.getMinScaleValue(), newMinValues);

					minValueText = ((EditText) scaleEndValuesDialog.findViewById(R.id.minScaleValue));
					minValueText.setText(String.format(Locale.ENGLISH, "%.3f", actualRecord.getMinScaleValue()));
					SeekBar seekBarMin = ((SeekBar) scaleEndValuesDialog.findViewById(R.id.seekBarMin));
					seekBarMin.setMax(newMinValues.length - 1);
					seekBarMin.setProgress(newMinValues.length / 2);

					seekBarMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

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

					final Button dialogdismiss = (Button) scaleEndValuesDialog.findViewById(R.id.dialogdismiss);
					dialogdismiss.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							actualRecord.setRoundOut(false);
							// A comma is turned into a dot so decimal-comma input parses. Both
							// ends are then truncated to whole numbers. An empty or non-numeric
							// field keeps the dialog open.
							try {
								actualRecord.setStartEndDefined(true, Double.valueOf(minValueText.getText().toString().replace(",", ".")).intValue(),
										Double.valueOf(maxValueText.getText().toString().replace(",", ".")).intValue());
								scaleEndValuesDialog.dismiss();
							}
							catch (NumberFormatException e) {
								ToastCompat.makeText(v.getContext(), R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
							}
						}
					});
					// The method returns right after showing the dialog; the new end values are
					// applied only when its button is pressed.
					scaleEndValuesDialog.show();
				}
				else {
					actualRecord.setRoundOut(true);
					// Turning the option off clears the defined ends; the two zeros are passed
					// only along with the false flag.
					actualRecord.setStartEndDefined(false, 0.0, 0.0);
				}					
				return true;
			}
		}
		// Items from other groups, or any item while no device is selected, go to the default
		// handling.
		return super.onContextItemSelected(item);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * change the the record (curve) color
	 * selected curve id and new color is directed to application
	 * @param selection
	 * @param color
	 */
	@Override
	public void colorChanged(int selection, int color) {
		// The color is stored only while a record set exists, but the label below is recolored
		// either way.
		if (RecordSet.getInstance(null) != null) {
			final Record record = RecordSet.getInstance(null).get(selection);
			record.setColor(color);
		}
		// selectorView is the most recently constructed CurveSelectorView, which holds the visible
		// name labels.
		CurveSelectorView.selectorView.updateMeasurementNameColor(selection, color);
	}

}
