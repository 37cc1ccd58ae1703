/*
 * Builds a scrollable table with one row per displayable record of the current record set: a
 * visibility check box, a name label with a context menu, the last value and a two-line block of
 * max and min values. Each check box and name label gets the record ordinal plus a fixed offset as
 * its id, which this class and CurveSelectorActivity subtract again to find the record. The table
 * is rebuilt on each attach to a window, and every layout pass re-syncs the check boxes and
 * refreshes the values. The constructors publish the instance in a static field for the fragment,
 * and the fragment must set selectorViewContext before the table is built.
 */
package gde.ui.tab.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import gde.GDE;
import gde.config.Preferences;
import gde.data.Record;
import gde.data.RecordSet;
import gde.lib.R;
import gde.ui.tab.CurveSelectorActivity;

public class CurveSelectorView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {
	final private static String	$CLASS_NAME							= CurveSelectorView.class.getSimpleName();
	/**
	 * Example: record 3 gets check box id 4203 and name label id 5203; the two offsets are 1000
	 * apart.
	 */
	public final static int						MEASUREMENT_CHECK_BOX_ID_OFFSET	= 4200;
	public final static int						MEASUREMENT_NAME_ID_OFFSET			= 5200;

	//address only three different background colors
	final private static int[][]	COLOR_SCHEMA =
		 new int[][] {{Color.BLACK, Color.GRAY, Color.LTGRAY},
								  {Color.WHITE, Color.BLACK, Color.GRAY},};
	
	/**
	 * Static, so all instances share one table; each build replaces it.
	 */
	private static TableLayout			table;

	/**
	 * All four values are reread from the preferences on every build, so changed settings take
	 * effect on the next attach.
	 */
	private int fontSizeValue, fontSizeName, fontSizeMinMax, colorSchema = 0;
	
	public static CurveSelectorActivity selectorViewContext;
	public static CurveSelectorView		selectorView;

	public CurveSelectorView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The last constructed view wins, so colorChanged in the fragment recolors labels in this
		// instance.
		selectorView = this;
	}


	public CurveSelectorView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		setFocusable(true);
		setFocusableInTouchMode(true);
		selectorView = this;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		// Building on every attach also picks up a record set or device selected since the last
		// build.
		this.createScrollableTableLayout(this.getContext());
		super.onAttachedToWindow();
	}

	/**
	 * display the entire curve selector table.
	 * define a table of n-columns and n-rows to display a proper representation of curve selection.
	 * @param context
	 */
	private void createScrollableTableLayout(Context context) {
		// The scheme picks one of the two COLOR_SCHEMA rows, whose columns are used as value text
		// color, table background and stripe color of every other row.
		this.colorSchema = Preferences.getColorSchema(GDE.context);
		this.fontSizeValue = Preferences.getFontSizeValue(GDE.context);
		this.fontSizeName = Preferences.getFontSizeName(GDE.context);
		this.fontSizeMinMax = Preferences.getFontSizeMinMax(GDE.context);
		
		this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		ScrollView scroll = new ScrollView(context);
		// The previous table's children are detached before a new table replaces the static
		// reference.
		if (table != null) table.removeAllViews();
		table = new TableLayout(context);
		table.setOrientation(Preferences.getScreenOrientation(context));
		table.setScrollContainer(true);
		table.setStretchAllColumns(true);
		table.setBackgroundColor(COLOR_SCHEMA[this.colorSchema][1]);

		TableRow rows;
		CheckBox checkBox;
		RecordSet recordSet = RecordSet.getInstance(null);
		if (GDE.device != null && recordSet != null) {
			// i is the record ordinal used in the ids, while displayableCounter counts only shown
			// rows; with record 1 hidden, records 0 and 2 give rows 0 and 1, so only record 0's
			// row is striped.
			for (int i = 0, displayableCounter = 0; i < recordSet.getRecordNames().length; i++) {
				Record actualRecord = recordSet.get(i);
				if (actualRecord != null && actualRecord.isDisplayable()) {
					rows = new TableRow(context);
					rows.setWeightSum(1.0f);
					if (displayableCounter++%2 == 0)
						rows.setBackgroundColor(COLOR_SCHEMA[this.colorSchema][2]);
					
					// Columns 1 and 3 are skipped when their font size is 0, and column 3 also for
					// GPS data types, so the child indices of a row shift; updateMeasurementValues
					// relies on this layout.
					for (int j = 0; j < 4; j++) {
						switch (j) {
						case 0: //color select / unselect check box
							checkBox = new CheckBox(context);
							// Set before the listener is attached, so this initial state does not
							// change the record's visibility.
							checkBox.setChecked(false);
							checkBox.setId(i + MEASUREMENT_CHECK_BOX_ID_OFFSET);
							checkBox.setOnCheckedChangeListener(this);
							checkBox.setGravity(Gravity.CENTER_VERTICAL);
							// Width 0 with weights 0.08, 0.35, 0.45 and 0.12 splits the row by the
							// weight sum of 1.0.
							checkBox.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.08f));
							checkBox.setPadding(1, 1, 1, 1);
							rows.addView(checkBox);
							break;

						case 1: //color name information
							if (this.fontSizeName > 0) {
								TextView txt = new TextView(context);
								txt.setText(actualRecord.getNameAndUnit());
								txt.setId(i + MEASUREMENT_NAME_ID_OFFSET);
								txt.setTextColor(actualRecord.getColor());
								txt.setTextSize(TypedValue.COMPLEX_UNIT_PT, this.fontSizeName * 1.0f);
								txt.setGravity(Gravity.CENTER_VERTICAL);
								txt.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.35f));
								// The bottom padding is 20 scaled by the screen density
								// multiplier, giving the name label extra room below.
								txt.setPadding(1, 1, 1, (int)(GDE.densityMultiplier * 20f));
								// A long press on the label opens CurveSelectorActivity's context
								// menu, which reads the ordinal back from this id.
								selectorViewContext.registerForContextMenu(txt);
								rows.addView(txt);
							}
							break;
	
						case 2: //record lastValue
							TextView txtLastValue = new TextView(context);
							txtLastValue.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.45f));
	
							// All three branches set the same formatted last value.
							switch (actualRecord.getDataType()) {
							case GPS_LATITUDE:
							case GPS_LATITUDE_DEGREE:
								txtLastValue.setText(actualRecord.getFormatedLastValue());
								break;
								
							case GPS_LONGITUDE:
							case GPS_LONGITUDE_DEGREE:
								txtLastValue.setText(actualRecord.getFormatedLastValue());
								break;
								
							default:
								txtLastValue.setText(actualRecord.getFormatedLastValue());								
							}
							
							txtLastValue.setTextColor(COLOR_SCHEMA[this.colorSchema][0]);
							txtLastValue.setTextSize(TypedValue.COMPLEX_UNIT_PT, this.fontSizeValue * 1.0f);
							txtLastValue.setGravity(Gravity.CENTER);
							rows.addView(txtLastValue);
							break;
	
						case 3: //record min and max values
							if (this.fontSizeMinMax > 0) {
								// GPS coordinates get no max/min block, so their rows end after
								// the last value.
								switch (actualRecord.getDataType()) {
								case GPS_LATITUDE:
								case GPS_LATITUDE_DEGREE:
								case GPS_LONGITUDE:
								case GPS_LONGITUDE_DEGREE:
									break;
									
								default:
									TableLayout minMaxTable = new TableLayout(context);
									
									// Two inner rows; updateMeasurementValues writes the max value
									// into the first and the min value into the second.
									for (int k = 0; k < 2; k++) {
										TableRow minMaxRows = new TableRow(context);
	
										TextView minMaxValue = new TextView(context);
										minMaxValue.setPadding(1, 5, 5, 5);
										minMaxValue.setTextColor(COLOR_SCHEMA[this.colorSchema][0]);
												
										minMaxValue.setTextSize(TypedValue.COMPLEX_UNIT_PT, this.fontSizeMinMax*1.0f);
	
										minMaxValue.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
										minMaxValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
										minMaxRows.addView(minMaxValue);
										minMaxTable.addView(minMaxRows);
									}
	
									minMaxTable.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.12f));
									rows.addView(minMaxTable);
								}
							}
							break;
						}
					}
					table.addView(rows);
				}
			}
		}
		else {
			// Without a device or record set the table holds only this notice, as wide as the
			// screen and a third of its height.
			TextView txt = new TextView(context);
			txt.setText(R.string.select_a_device_using_menu);
			txt.setBackgroundColor(Color.rgb(255, 250, 188));
			txt.setTextColor(Color.RED);
			txt.setGravity(Gravity.CENTER);
			txt.setWidth(this.getResources().getDisplayMetrics().widthPixels);
			txt.setHeight(this.getResources().getDisplayMetrics().heightPixels/3);
			table.addView(txt);
		}
		scroll.addView(table);
		// The scroll container of an earlier attach is replaced, not kept beside the new one.
		this.removeAllViews();
		this.addView(scroll);
		// Checks the fresh boxes for records that are visible and have reasonable data.
		this.updateMeasurementSelections();
	}

	/**
	 * update all values and fields of this view.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Runs on every layout pass, so the check boxes and values follow the record set's current
		// state.
		TableRow row;
		RecordSet recordSet = RecordSet.getInstance(null);
		if (GDE.device != null && recordSet != null) {
			this.updateMeasurementSelections();
			for (short i = 0; i < table.getChildCount(); i++) {
				row = (TableRow) table.getChildAt(i);
				if (row != null) {
					CheckBox tmpCheckBox = (CheckBox) row.getChildAt(0);
					int recordOrdinal = tmpCheckBox.getId() - MEASUREMENT_CHECK_BOX_ID_OFFSET;
					// Rows whose ordinal lies beyond the record set's real size, or whose record
					// is missing, keep their old values.
					if (recordOrdinal >= recordSet.realSize() || recordSet.get(recordOrdinal) == null) continue;
					// i is both the table child index and the row passed on, so rows and table
					// children must stay in the same order.
					this.updateMeasurementValues(i, recordSet.get(recordOrdinal));
				}
			}
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * action method on change of checkbox selection
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int recordOrdinal = buttonView.getId() - MEASUREMENT_CHECK_BOX_ID_OFFSET;
		// Unchecking hides the record's curve and checking shows it, via the ordinal taken from
		// the check box id.
		if (RecordSet.getInstance(null) != null) RecordSet.getInstance(null).get(recordOrdinal).setVisible(isChecked);
	}

	/**
	 * update the selected record curves checkboxes.
	 * depends on RecordSet records with ordinal as visible and hasReasonableData
	 */
	private void updateMeasurementSelections() {
		TableRow row;
		RecordSet recordSet = RecordSet.getInstance(null);
		// Without a device the table holds only the placeholder text, no rows.
		if (GDE.device != null && recordSet != null) {
			for (int i = 0; i < table.getChildCount(); i++) {
				row = (TableRow) table.getChildAt(i);
				if (row != null) {
					CheckBox tmpCheckBox = (CheckBox) row.getChildAt(0);
					if (tmpCheckBox != null) {
						int recordOrdinal = tmpCheckBox.getId() - MEASUREMENT_CHECK_BOX_ID_OFFSET;
						if (recordOrdinal >= recordSet.realSize() || recordSet.get(recordOrdinal) == null) continue;
						// A box is checked only when the record is visible and also has reasonable
						// data.
						tmpCheckBox.setChecked(recordSet.get(recordOrdinal).isVisible() &&  recordSet.get(recordOrdinal).hasReasonableData());
					}
				}
			}
		}
	}

	/**
	 * update selector value line using offset of curve properties and last, min, max values.
	 * @param ordinal of the curve properties to display
	 */
	private void updateMeasurementValues(short ordinal, Record record)	{
		TableRow row = (TableRow) table.getChildAt(ordinal);
		if (row != null) {
			// With name labels the last value is column 2; when the name font size is 0 the label
			// is missing and it is column 1.
			TextView tmpTextView = (TextView) row.getChildAt(this.fontSizeName > 0 ? 2 : 1);
			tmpTextView.setText(record.getFormatedLastValue());
			switch (record.getDataType()) {
			case GPS_LATITUDE:
			case GPS_LATITUDE_DEGREE:
			case GPS_LONGITUDE:
			case GPS_LONGITUDE_DEGREE:
				break;
				
			default:
				// The block is missing when the min/max font size is 0, so getChildAt can return
				// null, which the next check covers.
				TableLayout minMaxTable = (TableLayout) row.getChildAt(this.fontSizeName > 0 ? 3 : 2);
				if (this.fontSizeMinMax > 0 && minMaxTable != null) {
					tmpTextView = (TextView) ((TableRow) minMaxTable.getChildAt(0)).getChildAt(0);
					tmpTextView.setText(record.getFormatedMaxValue());
	
					tmpTextView = (TextView) ((TableRow) minMaxTable.getChildAt(1)).getChildAt(0);
					tmpTextView.setText(record.getFormatedMinValue());
				}
			}
		}
	}

	/**
	 * update a specific name label color
	 * @param activeCurveRecordOrdinal
	 * @param activeCurveColor
	 */
	public void updateMeasurementNameColor(int activeCurveRecordOrdinal, int activeCurveColor) {
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			if (row != null) {
				// When name labels are hidden, child 1 is the last-value text, which has no id
				// set; the id comparison keeps it from being recolored.
				TextView nameTextView = (TextView) row.getChildAt(1);
				if (nameTextView != null && activeCurveRecordOrdinal == nameTextView.getId() - MEASUREMENT_NAME_ID_OFFSET) {
					nameTextView.setTextColor(activeCurveColor);
				}
			}
		}
	}
}
