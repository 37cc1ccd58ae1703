/*
 * Checks three input rules. The search needs a GPS fix and keeps the signs of the last one. A
 * transmitter switch preference learns only while its row is ticked, and only from the first
 * switch moved. The measurement list import reports a missing file and keeps the lists read before
 * a broken line. Preferences are read and written through the app's default shared preferences,
 * and the activities are built from the intents the viewer started.
 */
package com.meltetor.hott.viewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules for what the app takes in: the last GPS fix for the search, a switch flipped for a preference row, a
 * measurement list file.
 */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {

	/**
	 * The default preferences of the Robolectric application; the asserts read what the app stored
	 * there.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void searchWaitsForAFixAndKeepsTheHemispheresOfTheLastOne() throws Exception {
		this.prefs.edit().putBoolean("info_red", true).commit();
		// Fine location is granted and GPS is enabled, so the search reaches the check for a fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		HottDataViewer viewer = AndroidHost.startViewer().get();
		shadowOf((LocationManager) viewer.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(viewer).clickMenuItem(R.id.search);
		// Without a fix the search starts no activity and shows only the toast.
		assertNull(shadowOf(viewer).getNextStartedActivity());
		assertEquals(viewer.getString(R.string.gps_no_coordinates), ShadowToast.getTextOfLatestToast());

		// the sample flight moved to the south west
		List<String> lines = Files.readAllLines(Paths.get("stubs", HottDataViewer.HOTT_SIMULATION_CSV), StandardCharsets.ISO_8859_1).subList(0, 21);
		File csv = new File(Environment.getExternalStoragePublicDirectory(""), "south.csv");
		Files.write(csv.toPath(), lines.stream().map(line -> line.replaceAll(";\\d+ [\\d.]+;\\d+ [\\d.]+;", ";-33 52.0000;-151 12.6000;")).collect(Collectors.toList()));
		DataGatheringService service = viewer.getDataGatheringService();
		service.simulate(csv.getPath(), null);
		try {
			// Waits until the gatherer holds a first GPS point other than zero.
			AndroidHost.waitFor(() -> service.connectedThread != null && service.connectedThread.getGPSPoints()[0] != 0);
			shadowOf(viewer).clickMenuItem(R.id.search);
			// The last fix is stored as its text, with the minus signs.
			assertEquals("-33 52.0000", this.prefs.getString("gps_latitude", null));
			assertEquals("-151 12.6000", this.prefs.getString("gps_longitude", null));
			SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
			// Shown with S and W in place of the minus signs.
			assertEquals("Model: 33° 52.0000' S, 151° 12.6000' W", ((TextView) search.findViewById(R.id.search_model_position)).getText().toString());
		}
		finally {
			// Gathering is stopped even when an assert fails.
			AndroidHost.stopGathering(service);
		}
	}

	@Test
	public void onlyATickedRowLearnsAndOnlyTheFirstSwitchWithTheSideItWasMovedTo() {
		Preferences vario = Robolectric.buildActivity(Preferences.class, new Intent().putExtra("preference_type", Preferences.Type.VARIO.ordinal())).setup().get();
		View row = vario.findPreference("is_switch_vario").getView(null, vario.getListView());
		View checkBox = row.findViewById(R.id.xmitSwitchPrefCheckBox);
		checkBox.performClick();
		// Ticked and unticked again, so the move of G01 below must not be learned.
		checkBox.performClick(); // unticked again
		switchMoved("G01   changed", true);
		assertNull(this.prefs.getString("name_switch_vario", null));

		checkBox.performClick();
		// With the row ticked the first switch moved, L02 to off, is learned; the later S05 is
		// ignored.
		switchMoved("L02   changed", false);
		switchMoved("S05   changed", true);
		assertEquals("L02", this.prefs.getString("name_switch_vario", null));
		// The off side is stored and shown as three U+00AF characters.
		assertEquals("\u00AF\u00AF\u00AF", this.prefs.getString("state_switch_vario", null));
		assertEquals("\u00AF\u00AF\u00AF", ((TextView) row.findViewById(R.id.xmitSwitchPrefState)).getText().toString());
	}

	/** as HoTTAdapter reports a switch moved on the transmitter */
	private static void switchMoved(String text, boolean isOn) {
		// Posted to the preference's shared handler. The idle below lets it be handled before the
		// next step reads the preferences.
		Message msg = XmitterSwitchPreference.switchChangeHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putBoolean(HottDataViewer.MESSAGE_SWITCH_STATE, isOn);
		data.putString(HottDataViewer.MESSAGE_SWITCH, text);
		msg.setData(data);
		msg.sendToTarget();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listImportToldOfAMissingFileAndKeepsTheListsBeforeABrokenLine() throws Exception {
		this.prefs.edit().putBoolean("info_red", true).commit();
		HottDataViewer viewer = AndroidHost.startViewer().get();
		shadowOf(viewer).clickMenuItem(R.id.manage_measurement_list);
		MaintainMeasurementLists lists = Robolectric.buildActivity(MaintainMeasurementLists.class, shadowOf(viewer).getNextStartedActivityForResult().intent).setup().get();
		ListView listView = lists.findViewById(R.id.listView);
		int count = listView.getCount();
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "MeltetorHoTTViewer2.cfg");
		// Deleted so the import finds no file.
		file.delete();
		// Item id 4 starts the import; with no file the toast names the missing path and the list
		// count stays the same.
		shadowOf(lists).clickMenuItem(4);
		assertEquals("No /Documents/MeltetorHoTTViewer2.cfg", ShadowToast.getTextOfLatestToast());
		assertEquals(count, listView.getCount());

		file.getParentFile().mkdirs();
		// The first line is a list and the second is not. One list more afterwards shows the line
		// before the broken one is kept.
		Files.write(file.toPath(), "7@Glider@06;Altitude [m]#03;Climb [m/s]@lap_count_max;7\nno list here\n".getBytes(StandardCharsets.ISO_8859_1));
		shadowOf(lists).clickMenuItem(4);
		assertEquals(count + 1, listView.getCount());
	}
}
