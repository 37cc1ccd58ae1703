/*
 * Tests measurement lists kept in ConfigurationSetDataBase through the activities that choose,
 * delete, configure, export and import them. Before each test the viewer starts with the info
 * screen marked as read. A test then stops the viewer and builds the next activity by hand from
 * the intent the viewer started. Where a result flows back, the test restarts the viewer, hands it
 * the result and checks its title, data table rows and preferences. The static helpers walk view
 * trees recursively to find a button by its text, the tagged (selected) buttons and the
 * measurement labels of the data table.
 */
package com.meltetor.hott.viewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 25, 26 and 27: choose and delete, configure, export and import measurement lists.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementListsTest {

	/**
	 * These fields are set anew by startViewer before each test.
	 */
	private ActivityController<HottDataViewer>	main;
	private HottDataViewer											viewer;
	private ConfigurationSetDataBase						configDb;

	@Before
	public void startViewer() {
		// the info screen was read before
		AndroidHost.setPreferences("info_red", true);
		this.main = AndroidHost.startViewer();
		this.viewer = this.main.get();
		// This is the same database instance the app uses, so lists inserted here show up in its
		// screens.
		this.configDb = ConfigurationSetDataBase.getInstance(this.viewer);
	}

	@Test
	public void choosingAListRestoresItsRowsTitleAndSettingsAndDeleteRemovesOne() {
		// Measurements are "id;name" lines and announcements are "key;value" lines. The id of 0
		// lets the database assign one, which setMeasurementList returns.
		long glider = this.configDb.setMeasurementList(new ConfigurationSetDataBase.MeasurementList(0, "Glider", "06;Altitude [m]\n03;Climb [m/s]", "lap_count_max;7\nis_count_down_timer;true"));
		long scratch = this.configDb.setMeasurementList(new ConfigurationSetDataBase.MeasurementList(0, "Scratch", "07;Speed [km/h]", ""));
		shadowOf(this.viewer).clickMenuItem(R.id.manage_measurement_list);
		ShadowActivity.IntentForResult request = shadowOf(this.viewer).getNextStartedActivityForResult();
		// The viewer is paused and stopped as it would be while another activity covers it.
		this.main.pause().stop();
		MaintainMeasurementLists lists = Robolectric.buildActivity(MaintainMeasurementLists.class, request.intent).setup().get();
		ListView listView = lists.findViewById(R.id.listView);

		// long press "Scratch", then "Delete" in its context menu
		listView.getChildAt(shadowOf(listView).findIndexOfItemContainingText("Scratch")).performLongClick();
		// Running the looper shows the context menu that the long press posted.
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertNull(this.configDb.getMeasurementList(scratch));
		// Repopulating the list view re-renders its rows, so the deleted list disappears from the
		// views as well.
		shadowOf(listView).populateItems();
		assertEquals(-1, shadowOf(listView).findIndexOfItemContainingText("Scratch"));

		shadowOf(listView).performItemClick(shadowOf(listView).findIndexOfItemContainingText("Glider"));
		// Clicking a list finishes the activity and sets the chosen list as its result.
		assertTrue(lists.isFinishing());
		// Restarting, delivering the result and resuming follow the same order as when the user
		// returns to the viewer.
		this.main.restart();
		shadowOf(this.viewer).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(lists).getResultIntent());
		this.main.resume();
		ShadowLooper.idleMainLooper();

		// The chosen list becomes the current id, and the title is "HoTT - " followed by the
		// list's title.
		assertEquals(glider, Preferences.getID(this.viewer));
		assertEquals("HoTT - Glider", this.viewer.getSupportActionBar().getTitle());
		// The data table rows follow the order of the measurement lines.
		assertEquals("[Altitude [m], Climb [m/s]]", rowNames().toString());
		// Each announcement pair is written to the default preferences, and "true" is stored as a
		// boolean.
		assertEquals("7", PreferenceManager.getDefaultSharedPreferences(this.viewer).getString("lap_count_max", null));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(this.viewer).getBoolean("is_count_down_timer", false));
	}

	@Test
	public void configuringTheCurrentListChangesItsRowsAndTitle() {
		shadowOf(this.viewer).clickMenuItem(R.id.config_measurement_list);
		Intent intent = shadowOf(this.viewer).getNextStartedActivity();
		this.main.pause().stop();
		ActivityController<ConfigureMeasurementList> config = Robolectric.buildActivity(ConfigureMeasurementList.class, intent).setup();
		// screen off and on again: the selection stays
		config.pause().resume();
		ConfigureMeasurementList configure = config.get();
		ViewGroup buttons = configure.findViewById(android.R.id.content);
		List<Button> selected = new ArrayList<>();
		collectSelected(buttons, selected);
		// Tagged buttons count as selected, and the current list starts with 10 of them.
		assertEquals(10, selected.size());

		// select Voltage and Current, then unselect Voltage again
		Button voltage = button(buttons, "Voltage [V]");
		// Voltage is clicked twice, which leaves it unselected, while Current stays selected.
		voltage.performClick();
		button(buttons, "Current [A]").performClick();
		voltage.performClick();
		((EditText) configure.findViewById(R.id.EditTitle)).setText("Electric");
		// Destroying the configure activity stores the edited list, and the viewer rebuilds its
		// table when it resumes.
		config.pause().stop().destroy();
		this.main.restart().resume();
		ShadowLooper.idleMainLooper();

		String measurements = this.configDb.getMeasurementList(Preferences.getID(this.viewer)).measurements;
		// The stored measurements end with a "-1" line followed by "10;Current [A]".
		assertTrue(measurements, measurements.endsWith("-1\n10;Current [A]"));
		assertEquals("HoTT - Electric", this.viewer.getSupportActionBar().getTitle());
		// The new measurement becomes the eleventh row, at index 10.
		assertEquals("Current [A]", rowNames().get(10));
		assertFalse(rowNames().contains("Voltage [V]"));
	}

	@Test
	public void clickInAListOpenedWithoutAnnouncementsKeepsItsStoredOnes() {
		long glider = this.configDb.setMeasurementList(new ConfigurationSetDataBase.MeasurementList(0, "Glider", "06;Altitude [m]", "lap_count_max;7"));
		this.main.pause().stop();
		// The activity gets only the list ID, with no announcement extras.
		ConfigureMeasurementList configure = Robolectric.buildActivity(ConfigureMeasurementList.class, new Intent().putExtra(ConfigureMeasurementList.ID, glider)).setup().get();
		button(configure.findViewById(android.R.id.content), "Speed [km/h]").performClick();
		// A click in this activity must not overwrite the list's stored announcement
		// configuration.
		assertEquals("lap_count_max;7", this.configDb.getMeasurementList(glider).announcementConfiguration);
	}

	@Test
	public void exportWritesEveryListAndImportBringsThemBack() throws Exception {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "MeltetorHoTTViewer2.cfg");
		// The folder is created because export fails without it, as the next test shows.
		file.getParentFile().mkdirs();
		shadowOf(this.viewer).clickMenuItem(R.id.manage_measurement_list);
		ShadowActivity.IntentForResult request = shadowOf(this.viewer).getNextStartedActivityForResult();
		this.main.pause().stop();
		MaintainMeasurementLists lists = Robolectric.buildActivity(MaintainMeasurementLists.class, request.intent).setup().get();
		ListView listView = lists.findViewById(R.id.listView);
		int count = listView.getCount();

		// The menu item with id 3 exports the lists, and the toast reports the path relative to
		// the storage root followed by " - OK".
		shadowOf(lists).clickMenuItem(3);
		assertEquals("/Documents/MeltetorHoTTViewer2.cfg - OK", ShadowToast.getTextOfLatestToast());
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		// Export writes one line per list.
		assertEquals(count, lines.size());
		long id = Preferences.getID(this.viewer);
		String line = null;
		for (String exported : lines)
			if (exported.startsWith(id + "@")) line = exported;
		// Each line is id@title@measurements@announcements, with rows joined by '#' and fields
		// within a row joined by ';'.
		assertTrue(line, line.startsWith(id + "@Default@24;Total time [min];true;1.0;0.0;0.0;-1#25;Run time [min];"));
		assertTrue(line, line.contains("@total_time_trigger;0#") && line.contains("#lap_count_max;10#") && line.contains("#rx_absorption_level;4#"));

		ConfigurationSetDataBase.MeasurementList removed = this.configDb.getMeasurementList(id);
		this.configDb.removeMeasurementList(id);
		shadowOf(lists).clickMenuItem(4);
		// Import adds every exported line as a new list. For example, 3 lists with one removed
		// leave 2, and importing 3 lines gives 5, which is 2 * 3 - 1.
		assertEquals(2 * count - 1, listView.getCount());
		boolean isBack = false;
		try (Cursor cursor = this.configDb.getMeasurementListsCursor()) {
			while (cursor.moveToNext())
				isBack |= cursor.getLong(0) > id && cursor.getString(1).equals(removed.title) && cursor.getString(2).equals(removed.measurements)
						&& cursor.getString(3).equals(removed.announcementConfiguration);
		}
		assertTrue(isBack);
	}

	@Test
	public void failedExportIsToldAndAListWithoutAnnouncementsIsImported() {
		long scratch = this.configDb.setMeasurementList(new ConfigurationSetDataBase.MeasurementList(0, "Scratch", "07;Speed [km/h]", ""));
		shadowOf(this.viewer).clickMenuItem(R.id.manage_measurement_list);
		Intent intent = shadowOf(this.viewer).getNextStartedActivityForResult().intent;
		this.main.pause().stop();
		MaintainMeasurementLists lists = Robolectric.buildActivity(MaintainMeasurementLists.class, intent).setup().get();
		ListView listView = lists.findViewById(R.id.listView);

		// no Documents folder yet
		shadowOf(lists).clickMenuItem(3);
		// When export fails, the toast names the exception class instead of OK.
		assertEquals("/Documents/MeltetorHoTTViewer2.cfg - FileNotFoundException", ShadowToast.getTextOfLatestToast());
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).mkdirs();
		// After the folder exists this export succeeds, so it writes Scratch with its empty
		// announcement string.
		shadowOf(lists).clickMenuItem(3);
		this.configDb.removeMeasurementList(scratch);
		shadowOf(lists).clickMenuItem(4);
		shadowOf(listView).populateItems();
		// The imported file brings Scratch back even though its announcement field is empty.
		assertTrue(shadowOf(listView).findIndexOfItemContainingText("Scratch") >= 0);
	}

	/**
	 * A button with any non-null tag counts as selected. Nested groups are searched depth first.
	 */
	private static void collectSelected(ViewGroup group, List<Button> selected) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) collectSelected((ViewGroup) child, selected);
			else if (child instanceof Button && child.getTag() != null) selected.add((Button) child);
		}
	}

	private static Button button(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// The first button whose text matches exactly wins, in depth-first order, and the
			// method returns null if none matches.
			Button button = child instanceof ViewGroup ? button((ViewGroup) child, text) : child instanceof Button && ((Button) child).getText().toString().equals(text) ? (Button) child : null;
			if (button != null) return button;
		}
		return null;
	}

	/** @return the measurement names the data table page shows, row by row */
	private static List<String> rowNames() {
		List<String> names = new ArrayList<>();
		// DataTableView.dataTable is a static view, so this reads the table as the last built
		// viewer left it.
		collectNames(DataTableView.dataTable, names);
		return names;
	}

	private static void collectNames(View view, List<String> names) {
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			collectNames(((ViewGroup) view).getChildAt(i), names);
		else if (view instanceof TextView && ((TextView) view).getText().toString().contains("[")) names.add(((TextView) view).getText().toString());
	}
}
