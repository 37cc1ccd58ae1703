package com.meltetor.hott.viewer2;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Data table page: one row per measurement of the current measurement list with its name, last
 * value and max/min. Row i shows ordinal i of HottDataViewer.getTableRowMeasurementOrdinals().
 */
public class DataTableView extends RelativeLayout {

	//value text, table background and shaded rows, indexed by the color schema preference (0 or 1)
	final private static int[][]	COLOR_SCHEMA	= new int[][] { { Color.BLACK, Color.GRAY, Color.LTGRAY }, { Color.WHITE, Color.BLACK, Color.DKGRAY }, };

	/**
	 * Holds the most recently constructed instance; every constructor overwrites it.
	 */
	public static DataTableView		dataTable;

	private TableLayout						table;
	private Vector<Short>					rowOrdinals		= new Vector<Short>();
	private int										fontSizeValue, fontSizeName, fontSizeMinMax, colorSchema;

	public DataTableView(Context context) {
		super(context);
		setFocusable(true);
		DataTableView.dataTable = this;
	}

	public DataTableView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		setFocusable(true);
		DataTableView.dataTable = this;
	}

	@Override
	protected void onAttachedToWindow() {
		this.createScrollableTableLayout(this.getContext());
		super.onAttachedToWindow();
	}

	/**
	 * (re)builds the table from the current measurement list and the font and color preferences.
	 * Each row is tagged with its ordinal; ordinals 22 to 25 have no max/min cell.
	 * @param context
	 */
	public void createScrollableTableLayout(Context context) {
		this.colorSchema = Preferences.getColorSchema(context);
		this.fontSizeValue = Preferences.getFontSizeValue(context);
		this.fontSizeName = Preferences.getFontSizeName(context);
		this.fontSizeMinMax = Preferences.getFontSizeMinMax(context);
		this.rowOrdinals = HottDataViewer.context.getTableRowMeasurementOrdinals();

		// names in the order of the row ordinals, the same two character first field filter
		List<String> names = new ArrayList<String>();
		for (String line : HottDataViewer.context.getCurrentMeasurementList()) {
			if (line != null && line.contains(";") && line.split(";")[0].length() == 2) names.add(line.split(";")[1]);
		}

		this.removeAllViews();
		ScrollView scroll = new ScrollView(context);
		scroll.setFillViewport(true);
		this.table = new TableLayout(context);
		this.table.setBackgroundColor(COLOR_SCHEMA[this.colorSchema][1]);
		// A long press anywhere on the table builds the context menu registered on this view.
		this.table.setLongClickable(true);

		for (int i = 0; i < this.rowOrdinals.size(); i++) {
			short ordinal = this.rowOrdinals.get(i);
			TableRow row = new TableRow(context);
			row.setTag(ordinal);
			if (i % 2 == 0) row.setBackgroundColor(COLOR_SCHEMA[this.colorSchema][2]);
			if (this.fontSizeName > 0) row.addView(createTextView(context, names.get(i), this.fontSizeName, 0.4f, Gravity.LEFT | Gravity.CENTER_VERTICAL));
			row.addView(createTextView(context, "", this.fontSizeValue, 0.45f, Gravity.CENTER));
			if (this.fontSizeMinMax > 0 && (ordinal < 22 || ordinal > 25)) {
				// inner row 0 holds the max value, row 1 the min value
				TableLayout minMaxTable = new TableLayout(context);
				for (int k = 0; k < 2; k++) {
					TableRow minMaxRow = new TableRow(context);
					minMaxRow.addView(createTextView(context, "", this.fontSizeMinMax, 1.0f, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
					minMaxTable.addView(minMaxRow);
				}
				minMaxTable.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.15f));
				row.addView(minMaxTable);
			}
			this.table.addView(row);
		}
		scroll.addView(this.table);
		this.addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private TextView createTextView(Context context, String text, int fontSize, float weight, int gravity) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(COLOR_SCHEMA[this.colorSchema][0]);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSize * 1.0f);
		textView.setGravity(gravity);
		textView.setPadding(5, 1, 5, 1);
		textView.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
		return textView;
	}

	/**
	 * rebuilds the table when the measurements selected in the current list or the font and color
	 * preferences differ from those it was built with
	 */
	public void updateMeasurementSelections() {
		Context context = this.getContext();
		if (!this.rowOrdinals.equals(HottDataViewer.context.getTableRowMeasurementOrdinals()) || this.colorSchema != Preferences.getColorSchema(context)
				|| this.fontSizeValue != Preferences.getFontSizeValue(context) || this.fontSizeName != Preferences.getFontSizeName(context)
				|| this.fontSizeMinMax != Preferences.getFontSizeMinMax(context))
			this.createScrollableTableLayout(context);
	}

	/**
	 * update the value and max/min texts of a row; a row not showing the given ordinal is left as is
	 * @param row index in the table
	 * @param ordinal measurement ordinal of the values
	 */
	public void updateMeasurementValues(int row, int ordinal, String value, String min, String max) {
		TableRow tableRow = this.table != null ? (TableRow) this.table.getChildAt(row) : null;
		if (tableRow == null || (Short) tableRow.getTag() != ordinal) return;

		int valueIndex = this.fontSizeName > 0 ? 1 : 0;
		((TextView) tableRow.getChildAt(valueIndex)).setText(value);
		// the max/min cell is missing for ordinals 22 to 25 and with font size 0
		if (tableRow.getChildCount() > valueIndex + 1) {
			TableLayout minMaxTable = (TableLayout) tableRow.getChildAt(valueIndex + 1);
			((TextView) ((TableRow) minMaxTable.getChildAt(0)).getChildAt(0)).setText(max);
			((TextView) ((TableRow) minMaxTable.getChildAt(1)).getChildAt(0)).setText(min);
		}
	}
}
