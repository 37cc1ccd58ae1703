/*
 * Shows a 2-column by 15-row grid of buttons, one per supported measurement, so the user can
 * choose which measurements a stored measurement list holds and give it a title. onCreate labels
 * the buttons and attaches one shared click listener. onResume loads the record named by the
 * intent's "id" extra and marks its buttons as selected. Each click rewrites the newline-separated
 * "NN;name" entries and saves the record right away. onPause saves the title. Whether a button is
 * selected is kept only in its view tag.
 */
package com.meltetor.hott.viewer2;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import gde.utils.StringHelper;

/**
 * Class for configuring which measurements to supervise
 * 
 */
public class ConfigureMeasurementList extends Activity {
	private final static String	CLASS		= "ConfigureMeasList";
	/**
	 * Intent extra key whose long value picks the database record to edit.
	 */
	public static final String	ID			= "id";
	/**
	 * Stored and shown in place of an empty or blank title.
	 */
	private final static String	NO_NAME	= "???";
	private final static int		WIDTH		= 2;	// number of columns which form up the grid
	private final static int		HEIGHT	= 15;	// number of rows

	private EditText							editTitle;
	private ConfigurationSetDataBase	configDb;
	/**
	 * Database key of the edited record; 0 makes the click handler create a new record, and every
	 * save replaces it with the key returned by the database.
	 */
	private long										id;

	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "+ ON CREATE +");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		// The layout must be set before the findViewById calls below, which look up views in it.
		setContentView(R.layout.configure_measurement_list);

		editTitle = (EditText) findViewById(R.id.EditTitle);

		configDb = ConfigurationSetDataBase.getInstance(this);
		setButtonText();
		addButtonOnClickHandler();
	};

	/**
	 * adds the ClickListener
	 */
	private void addButtonOnClickHandler() {
		for (int i = 0; i < WIDTH; ++i) {
			for (int n = 0; n < HEIGHT; ++n) {
				// getButtonID takes the column first and the row second, so this loop order only
				// changes the visiting order.
				final Button button = (Button) findViewById(getButtonID(i, n));
				button.setOnClickListener(onButtonClick);
			}
		}
	}

	@Override
	protected void onResume() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "+ ON RESUME +");
		super.onResume();
		Bundle data = getIntent().getExtras();
		if (data != null && data.containsKey(ConfigureMeasurementList.ID)) {
			id = data.getLong(ConfigureMeasurementList.ID);
			ConfigurationSetDataBase.MeasurementList measurementList = configDb.getMeasurementList(id);
			editTitle.setText(measurementList.title.length() == 0 ? NO_NAME : measurementList.title);

			if (measurementList.measurements != null && measurementList.measurements.length() > 0) {
				for (final String measurement : StringHelper.stringToList(measurementList.measurements, '\n')) {
					// A stored entry such as "05;Name" splits into ordinal "05" and button label
					// "Name".
					String measurementName = measurement.split(";")[1];
					for (int i = 0; i < WIDTH; ++i) {
						for (int n = 0; n < HEIGHT; ++n) {
							final Button button = (Button) findViewById(getButtonID(i, n));
							if (measurementName.contentEquals(button.getText())) {
								// A resume after a pause finds the button already selected.
								if (!isButtonSet(button)) toggleButtonState(button);
								if (HottDataViewer.DEBUG) Log.d(CLASS, "selected measurement = " + measurement);
								// Leaves only the row loop; the column loop goes on to the next
								// column.
								break;
							}
						}
					}
				}
			}

			// extract the announcement configuration from intent
			if (data.containsKey("announcement_configuration")) {
				measurementList.announcementConfiguration = data.getString("announcement_configuration");
			}
		}
	}

	@Override
	protected void onPause() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "-- ON PAUSE --");
		// The record is fetched again, so if it does not exist yet (id still 0 and nothing
		// clicked) nothing is saved.
		ConfigurationSetDataBase.MeasurementList measurementList = configDb.getMeasurementList(id);
		if (measurementList != null) {
			measurementList.title = editTitle.getText().toString().trim();
			measurementList.title = measurementList.title.length() == 0 ? NO_NAME : measurementList.title;
			// Saving may assign a new key, which is kept and also written to the preferences.
			id = configDb.setMeasurementList(measurementList);
			Preferences.setID(this, id);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "-- ON STOP --");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "- ON DESTROY -");
		super.onDestroy();
	}

	/**
	 * Click listener for a button
	 */
	private final View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button button = (Button) v;
			// Toggling comes first so that isButtonSet below reports the state after the click.
			toggleButtonState(button);
			ConfigurationSetDataBase.MeasurementList measurementList = configDb.getMeasurementList(id);
			if (id == 0) { // must be a new record
				measurementList = new ConfigurationSetDataBase.MeasurementList();
				measurementList.title = editTitle.getText().toString().trim();
				if (measurementList.title.length() == 0) {
					editTitle.setText(NO_NAME);
					measurementList.title = editTitle.getText().toString().trim();
				}
			}

			StringBuffer sb = new StringBuffer();
			// New selections are added to the stored text, so the list order follows the order of
			// the clicks.
			if (measurementList.measurements != null) sb.append(measurementList.measurements);

			if (button.getText().length() > 0) {
				if (isButtonSet(button)) {
					// Adds "\nNN;name". For example, "01;A" plus B with ordinal "02;" gives
					// "01;A\n02;B".
					if (sb.length() != 0) sb.append("\n");
					sb.append(findMeasurementOrdinal(button.getText()));
					sb.append(button.getText());
				} else {
					if(sb.indexOf("" + button.getText()) >= 0) {
						// remove the measurement together with its leading "00;" ordinal
						int start = sb.indexOf("" + button.getText()) - 3;
						String beforeDeletion = sb.substring(0, start);
						if(beforeDeletion.startsWith("\n")) beforeDeletion = beforeDeletion.substring(1);
						String afterDeletion = sb.substring(start + button.getText().length() + 3);
						if(afterDeletion.endsWith("\n")) afterDeletion = afterDeletion.substring(0, afterDeletion.length()-1);						
						else if(afterDeletion.startsWith("\n")) afterDeletion = afterDeletion.substring(1);
						
						// Removing the last entry, as B from "01;A\n02;B", leaves a trailing
						// newline in before, which is dropped here to give "01;A".
						if(afterDeletion.length() == 0 && beforeDeletion.endsWith("\n"))  beforeDeletion = beforeDeletion.substring(0, beforeDeletion.length()-1);						
						else if(afterDeletion.length() != 0 && beforeDeletion.length() != 0 && !beforeDeletion.endsWith("\n")) beforeDeletion = beforeDeletion + "\n";						

						sb = new StringBuffer();
						sb.append(beforeDeletion);
						sb.append(afterDeletion);
					}
				}
			} else {
				// The record is still written below even though the selection does not change.
				toggleButtonState(button); 		// undo because of missing translation to measurement ordinal
			}

			measurementList.measurements = sb.toString();	
			// The announcement configuration is overwritten from the intent on every click; without
			// the extra the stored one stays.
			String announcementConfiguration = getIntent().getStringExtra("announcement_configuration");
			if (announcementConfiguration != null) measurementList.announcementConfiguration = announcementConfiguration;
			if (measurementList.title.length() == 0) {
				editTitle.setText(NO_NAME);
				measurementList.title = editTitle.getText().toString().trim();
			}
			// Once the key is stored, later clicks update this same record instead of creating new
			// ones.
			id = configDb.setMeasurementList(measurementList);
			Preferences.setID(ConfigureMeasurementList.this, id);
		}

	};

	/**
	 * @param button
	 * @return true if the button is currently selected
	 */
	private boolean isButtonSet(Button button) {
		// The tag is the only selection flag: a non-null tag means selected.
		return button.getTag() != null;
	}

	/**
	 * toggle a button state on or off if the button has text
	 * @param button
	 */
	private void toggleButtonState(Button button) {
		if (isButtonSet(button)) {
			button.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
			button.setTextColor(Color.GRAY);
			button.setTag(null);
		}
		else {
			button.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
			button.setTextColor(Color.WHITE);
			// Any non-null tag would do; only its presence is tested.
			button.setTag("selected");
		}
	}

	/**
	 * @param text
	 * @return the ordinal number of the measurement if found or '00;' if not found.
	 */
	private String findMeasurementOrdinal(CharSequence text) {
		String ordinal = "00;"; // default uninitialized value
		for (String measurement : configDb.SUPPORTED_MEASUREMENTS) {
			// Matches the first supported entry whose text contains the label. Its first three
			// characters, for example "05;" from "05;Name", become the prefix.
			if (measurement.contains(text)) {
				ordinal = measurement.substring(0, 3);
				break; // SHORTCIRCUIT: exit loop
			}
		}
		return ordinal;
	}

	/**
	 * 
	 * @param x column number
	 * @param y row number
	 * @return the id of the button object
	 */
	private int getButtonID(int x, int y) {
		try {
			// Column x is shifted to be 1-based, so x=1, y=4 gives "Button42".
			final String buttonId = "Button" + y + (x + 1);
			if (HottDataViewer.VERBOSE) Log.v(CLASS, "buttonid = " + buttonId);
			// Reads the static field of the generated R.id class by name, so no instance is
			// passed.
			return R.id.class.getField(buttonId).getInt(null);
		} catch (Exception e) {
			// A name with no matching layout id ends up here as an unchecked exception.
			throw new RuntimeException("Internal error", e);
		}
	}

	/**
	 * writes the text values of the measurement array into the respective buttons
	 */
	private void setButtonText() {
		int lastIndex = configDb.SUPPORTED_MEASUREMENTS.size()-1;
		int index = 0;
		// Fills the grid row by row, left to right. Index 3 lands on row 1, column 1, that is
		// "Button12".
		for (int i = 0; i < HEIGHT; ++i) {
			for (int n = 0; n < WIDTH; ++n) {
				if (HottDataViewer.VERBOSE) Log.v(CLASS, "index = " + index);
				// Buttons past the end of the measurement list are not labelled. Clicks on
				// label-less buttons are undone by the click handler.
				if (lastIndex >= index) {
					if (HottDataViewer.VERBOSE) Log.v(CLASS, lastIndex + " >= " + index);
					Button button = (Button) findViewById(getButtonID(n, i));
					button.setSingleLine();
					button.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
					button.setTextColor(Color.GRAY);
					button.setText(configDb.SUPPORTED_MEASUREMENTS.get(index).split(";")[1]);
					if (HottDataViewer.VERBOSE) Log.v(CLASS, "button = " + button.getText());
				}
				// Counts every grid cell, labelled or not, so the index always equals row * WIDTH
				// + column.
				++index;
			}
		}
	}
}
