/*
 * Drives the preference tab activity, single Preferences screens opened by Type ordinal, and the
 * search activity. Tests take custom preference rows (transmitter switch, music choice, next
 * values, curve list) through getView, feed them the clicks, handler messages, media entries and
 * dialog choices they respond to, and then read back the default shared preferences, the row's
 * text or RecordSet state. The first and last tests start the viewer and pass results or location
 * updates between activities. The curve test also starts the viewer so that RecordSet has records
 * to change.
 */
package com.meltetor.hott.viewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltetor.hott.viewer2.Preferences.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

import gde.data.RecordSet;

/**
 * The preference screens and their own rows (switch, music, next values, curves) and the search for the model.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndSearchTest {

	/**
	 * These are the application's default preferences, the same store the screens write to.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void editTypeChosenInThePreferencesRenamesTheMapEditButtonOnReturn() {
		HottDataViewer viewer = AndroidHost.startViewer().get();
		shadowOf(viewer).clickMenuItem(R.id.preferences);
		ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
		PreferencesTabActivity tabs = Robolectric.buildActivity(PreferencesTabActivity.class, request.intent).setup().get();
		// The tab activity's title shows the current measurement list's title.
		assertEquals("HoTT - Default", tabs.getTitle().toString());
		ShadowTabHost tabHost = shadowOf(tabs.getTabHost());
		assertEquals(R.drawable.music, shadowOf(shadowOf(tabHost.getSpecByTag("MUSIC")).getIndicatorIcon()).getCreatedFromResId());

		// Each tab's content is an intent for a Preferences screen. Row 0 of the MAPSVIEW screen
		// opens the edit type list.
		Preferences maps = Robolectric.buildActivity(Preferences.class, shadowOf(tabHost.getSpecByTag("MAPSVIEW")).getContentAsIntent()).setup().get();
		maps.getListView().performItemClick(maps.getListView().getAdapter().getView(0, null, maps.getListView()), 0, 0);
		AlertDialog editTypes = ShadowAlertDialog.getLatestAlertDialog();
		// The final assertion ties the third entry to the scan menu title on the edit button.
		shadowOf(editTypes).clickOnItem(2);
		// ListPreference posts the dismiss to its dialog's decor view, which Robolectric leaves unattached
		editTypes.dismiss();
		ShadowLooper.idleMainLooper();
		// The tab activity's result code and intent are passed back to the viewer, as the system
		// would do on return.
		shadowOf(viewer).receiveResult(request.intent, shadowOf(tabs).getResultCode(), shadowOf(tabs).getResultIntent());
		ShadowLooper.idleMainLooper();

		assertEquals(viewer.getString(R.string.scan_edit_menu), viewer.getMapFragment().getEditflightPlanButton().getText().toString());
	}

	@Test
	public void switchMovedOnTheTransmitterIsAssignedToTheTickedRow() {
		Preferences vario = open(Type.VARIO);
		View row = vario.findPreference("is_switch_vario").getView(null, vario.getListView());
		// Ticking the checkbox makes this row the one that takes the next switch change.
		row.findViewById(R.id.xmitSwitchPrefCheckBox).performClick();
		// as HoTTAdapter reports switch S03 moved to on
		Message msg = XmitterSwitchPreference.switchChangeHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putBoolean("switch_state", true);
		data.putString("switch_changed", "S03   changed");
		msg.setData(data);
		// The message goes through the static handler and takes effect only once the looper is
		// idled.
		XmitterSwitchPreference.switchChangeHandler.sendMessage(msg);
		ShadowLooper.idleMainLooper();

		assertTrue(this.prefs.getBoolean("is_switch_vario", false));
		// Only the switch name, without the text that follows it, is stored and shown.
		assertEquals("S03", this.prefs.getString("name_switch_vario", ""));
		assertEquals("___", this.prefs.getString("state_switch_vario", ""));
		assertEquals("S03", ((TextView) row.findViewById(R.id.xmitSwitchPrefValue)).getText().toString());
	}

	@Test
	public void musicTitlePickedForASwitchIsStoredAsItsFile() {
		Preferences music = open(Type.MUSIC);
		ContentValues title = new ContentValues();
		title.put(MediaStore.Audio.Media.DISPLAY_NAME, "Thunderstruck.mp3");
		title.put(MediaStore.Audio.Media.TITLE, "Thunderstruck");
		title.put(MediaStore.Audio.Media.IS_MUSIC, 1);
		// The music entry is inserted into the media store and queried back, so the test can read
		// its DATA column, which is what the app stores.
		Cursor file = music.getContentResolver().query(music.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, title), null, null, null, null);
		file.moveToFirst();
		View row = music.findPreference("is_switch_2_music").getView(null, music.getListView());
		row.findViewById(R.id.musicSelectCheckBox).performClick();
		// Item 0 is the only music title in the media store here.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();

		// The preference holds the file path from DATA, while the row shows the title.
		assertEquals(file.getString(file.getColumnIndex(MediaStore.Audio.Media.DATA)), this.prefs.getString("music_switch_2", ""));
		assertEquals("Thunderstruck", ((TextView) row.findViewById(R.id.musicSelectedTitle)).getText().toString());
	}

	@Test
	public void nextValuesTickedAreStoredForTheSwitch() {
		Preferences next = open(Type.NEXT_SWITCH_1);
		ViewGroup values = next.findPreference("measurement_list_switch_1").getView(null, next.getListView()).findViewById(R.id.nextValueList);
		values.getChildAt(3).performClick();
		values.getChildAt(15).performClick();

		// Ticking two entries stores both codes in one value, joined by ':'.
		assertEquals("01:07", this.prefs.getString("measurement_list_switch_1", ""));
	}

	@Test
	public void nextValueTickedStaysTickedWhenItsRowIsShownAnew() {
		Preferences next = open(Type.NEXT_SWITCH_1);
		Preference preference = next.findPreference("measurement_list_switch_1");
		((ViewGroup) preference.getView(null, next.getListView()).findViewById(R.id.nextValueList)).getChildAt(3).performClick();
		// the row scrolled out and back in
		((ViewGroup) preference.getView(null, next.getListView()).findViewById(R.id.nextValueList)).getChildAt(15).performClick();

		assertEquals("01:07", this.prefs.getString("measurement_list_switch_1", ""));
	}

	@Test
	public void curveHiddenAndScaleFromZeroSetInTheCurveList() {
		// Starting the viewer fills RecordSet, whose record 1 this test changes.
		AndroidHost.startViewer();
		Preferences curves = open(Type.CURVES);
		View list = curves.getPreferenceScreen().getPreference(0).getView(null, curves.getListView());
		assertTrue(RecordSet.getInstance(null).get(1).isVisible());
		// Clicking the box hides record 1. The touch on its label opens a dialog in which item 2
		// makes its scale start at zero.
		list.findViewById(R.id.recordBox01).performClick();
		list.findViewById(R.id.recordText01).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		assertFalse(RecordSet.getInstance(null).get(1).isVisible());
		assertTrue(RecordSet.getInstance(null).get(1).isStartpointZero());
	}

	@Test
	public void searchShowsDistanceAndDirectionFromThePhoneToTheLastFix() {
		// The last fix is stored as degrees and decimal minutes: 12.3456' is 0.20576 degrees, and
		// 34.6066' is 0.5767767 degrees.
		this.prefs.edit().putString("gps_latitude", "48 12.3456").putString("gps_longitude", "11 34.6066").commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		HottDataViewer viewer = AndroidHost.startViewer().get();
		LocationManager locationManager = (LocationManager) viewer.getSystemService(Activity.LOCATION_SERVICE);
		// Location permission and an enabled GPS provider let the search activity receive the
		// simulated fix.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(viewer).clickMenuItem(R.id.search);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
		Location phone = new Location(LocationManager.GPS_PROVIDER);
		phone.setLatitude(48.2);
		// The phone shares the fix's longitude and lies 0.00576 degrees south of it. That is about
		// 640 m, so the fix is due north.
		phone.setLongitude(11.5767767);
		phone.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(phone);
		ShadowLooper.idleMainLooper();

		assertEquals("Distance: 640 m", ((TextView) search.findViewById(R.id.search_distance)).getText().toString());
		assertEquals("Direction: 0° N", ((TextView) search.findViewById(R.id.search_direction)).getText().toString());
	}

	private static Preferences open(Type type) {
		// The screen type is passed as its ordinal under the "preference_type" extra.
		return Robolectric.buildActivity(Preferences.class, new Intent().putExtra("preference_type", type.ordinal())).setup().get();
	}
}
