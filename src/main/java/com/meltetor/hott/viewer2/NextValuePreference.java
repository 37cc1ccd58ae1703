/*
 * Shows a titled row of measurement check boxes taken from the measurements_list_preference
 * layout. The checked measurement ids are persisted as one colon-separated string such as "2:5".
 * onSetInitialValue loads that string into actualList. onCreateView turns each label's "id;text"
 * into its visible text and checks the boxes whose ids the string lists. onClick rebuilds and
 * persists the string from the boxes in layout order.
 */
package com.meltetor.hott.viewer2;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gde.device.meltetor.HoTTAdapter;
import gde.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * implement a preference screen line where a measurement value can be selected to be shown within the quick check box
 */
public class NextValuePreference extends Preference implements View.OnClickListener {
	final private static String	$CLASS_NAME		= "NextValuePreference";

	/**
	 * Raw "id;text" label strings in layout order, appended on each view creation.
	 */
	private final Vector<String>			measurements	= new Vector<String>();
	/**
	 * Check boxes of the current view; box i is paired with the i-th entry of measurements.
	 */
	private final Vector<CheckBox>		checkBoxes		= new Vector<CheckBox>();
	/**
	 * Persisted colon-separated id list such as "2:5", empty when nothing is checked.
	 */
	private String										actualList		= "";

	public NextValuePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NextValuePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);
		RelativeLayout layout = null;
		try {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) inflater.inflate(R.layout.measurements_list_preference, parent, false);

			TextView title = (TextView) layout.findViewById(R.id.nextValuePrefTitle);
			title.setText(this.getTitle());

			TextView summary = (TextView) layout.findViewById(R.id.nextValuePrefSummary);
			summary.setText(this.getSummary());

			RelativeLayout checkBoxLayout = (RelativeLayout) layout.findViewById(R.id.nextValueList);
			// A stored value shorter than two characters yields an empty list, so no box is
			// checked.
			List<String> list = this.actualList.length() >= 2 ? StringHelper.stringToList(this.actualList, ':') : new ArrayList<String>();
			int index = 0, listIndex = 0;
			this.checkBoxes.clear();
			// Children alternate between label and check box, with labels at 0, 2, 4 and boxes at
			// 1, 3, 5; a trailing label without a box is skipped.
			for (int i = 1; i < checkBoxLayout.getChildCount(); i = i + 2) {
				TextView valueTextView = (TextView) checkBoxLayout.getChildAt(index);
				this.measurements.add((String) valueTextView.getText());
				valueTextView.setText(((String) valueTextView.getText()).split(";")[1]);

				CheckBox valueCheckBox = (CheckBox) checkBoxLayout.getChildAt(i);
				valueCheckBox.setOnClickListener(this);
				this.checkBoxes.add(valueCheckBox);
				try {
					// Stored ids are matched in a single pass, so they must follow layout order,
					// as onClick writes them. With labels 1, 2, 5 and "2:5", id 1 misses, 2
					// matches and advances to 5, and 5 matches. A non-numeric id throws and is
					// ignored, leaving that box unchecked.
					if (list.size() > listIndex && Objects.equals(Integer.valueOf(this.measurements.lastElement().split(";")[0]), Integer.valueOf(list.get(listIndex)))) {
						valueCheckBox.setChecked(true);
						listIndex++;
					}
				}
				catch (Exception e) {
					// ignore
				}
				index = index + 2;
			}
		}
		catch (Exception e) {
			Log.e(NextValuePreference.$CLASS_NAME, e.getMessage(), e);
		}
		return layout;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		try {
			if (restoreValue) {
				// The current value serves as the default when nothing has been persisted yet.
				this.actualList = this.getPersistedString(this.actualList);
				if (HottDataViewer.DEBUG) Log.d(NextValuePreference.$CLASS_NAME, "retrieved list = " + this.actualList);
			}
			else {
				this.actualList = (String) defaultValue;
			}
		}
		catch (Exception e) {
			Log.e(NextValuePreference.$CLASS_NAME, e.getMessage(), e);
		}
	}

	@Override
	public void onClick(View v) {
		if (HottDataViewer.DEBUG) Log.d(NextValuePreference.$CLASS_NAME, v.toString());

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < this.checkBoxes.size(); i++) {
			if (this.checkBoxes.get(i).isChecked()) {
				sb.append(this.measurements.get(i).split(";")[0]).append(':');
			}
		}
		// Drops the trailing colon, so boxes 2 and 5 give "2:5"; with none checked, the string
		// stays empty.
		if (sb.length() > 1) sb.deleteCharAt(sb.length() - 1);
		if (HottDataViewer.DEBUG) Log.d(NextValuePreference.$CLASS_NAME, "update list = " + sb.toString());
		// kept for the check states of a view created anew
		this.actualList = sb.toString();
		this.persistString(this.actualList);
		// Flags the running data gatherer to reread the preferences; when gathering is off,
		// nothing is flagged.
		if (HoTTAdapter.isDataGatheringActive()) SerialDataGatherer.setPreferencesUpdateRequired(true);
	}

}
