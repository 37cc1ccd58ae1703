package com.meltetor.hott.viewer2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import gde.device.meltetor.HoTTAdapter;

/**
 * Settings screen host and the app's single access point to the default shared preferences. The
 * activity inflates one preference screen, chosen by the launching intent. The static accessors
 * read and write individual keys. Most numeric and many boolean settings are stored as strings and
 * parsed on every read. A stored value that does not parse throws from the getter, except in
 * isShowWayPoint and useStartLineAndGPS.
 */
public class Preferences extends PreferenceActivity {
	/**
	 * The launching intent passes an index into values(), so the declaration order is part of that
	 * contract. Reordering or inserting constants changes which screen an existing caller opens.
	 */
	public enum Type{BASICS, VIEW, CURVES, MAPS, TIME, VARIO, WARNINGS, ANNOUNCEMENTS, NEXT_SWITCH_1, NEXT_SWITCH_2, NEXT_SWITCH_3, MUSIC, CONTEST};
	private static boolean additionalExpense = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tells the gatherer that the settings UI is in front. onStop clears the flag under the
		// same condition.
		if (HoTTAdapter.isDataGatheringActive())
			SerialDataGatherer.setPreferencesOpen(true);

		// The intent must carry extras with "preference_type" as an Integer. Missing extras or a
		// missing key end in a NullPointerException. A boxed type other than Integer fails the
		// cast. An index outside 0..values().length-1 throws ArrayIndexOutOfBoundsException.
		Bundle extras = getIntent().getExtras();
		switch (Type.values()[(int)extras.get("preference_type")]) {
		case VIEW:
			addPreferencesFromResource(R.xml.preferences_view); //General visualization preferences
			break;
		case CURVES:
			addPreferencesFromResource(R.xml.preferences_curves);
			break;
		case MAPS:
			addPreferencesFromResource(R.xml.preferences_maps);
			break;
		case TIME:
			addPreferencesFromResource(R.xml.preferences_time);
			break;
		case VARIO:
			addPreferencesFromResource(R.xml.preferences_vario);
			break;
		case NEXT_SWITCH_1:
			addPreferencesFromResource(R.xml.preferences_switch_1_announcements); //Switch position 1 announcements
			break;
		case NEXT_SWITCH_2:
			addPreferencesFromResource(R.xml.preferences_switch_2_announcements); //Switch position 2 announcements
			break;
		case NEXT_SWITCH_3:
			addPreferencesFromResource(R.xml.preferences_switch_3_announcements); //Switch position 3 announcements
			break;
		case ANNOUNCEMENTS:
			addPreferencesFromResource(R.xml.preferences_announcement); //General announcement preferences
			break;
		case WARNINGS:
			addPreferencesFromResource(R.xml.preferences_warn);
			break;
		case MUSIC:
			addPreferencesFromResource(R.xml.preferences_switch_music);
			break;
		case CONTEST:
			addPreferencesFromResource(R.xml.preferences_contest);
			break;
		// BASICS and any constant without its own case, such as MUSIC's neighbours added later,
		// fall through to the main screen.
		case BASICS:
		default:
			addPreferencesFromResource(R.xml.preferences_main); 	//General preferences
		}

		// The result is set as soon as the screen is created, so the caller receives RESULT_OK
		// with "connectivity" = "true" however the screen is left and whatever was changed.
		Intent intent = new Intent();
		intent.putExtra("connectivity", "true");
		setResult(RESULT_OK, intent);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cleared only while gathering is active, matching the condition used when the flag was
		// set.
		if (HoTTAdapter.isDataGatheringActive())
			SerialDataGatherer.setPreferencesOpen(false);
	}

	/**
	 * "info_red" is a real boolean preference, unlike the string-backed flags further down.
	 * Returns false until setInfoTextRed has run.
	 */
	public static boolean isInfoTextRed(Context context) {
		SharedPreferences infoTextColor = PreferenceManager.getDefaultSharedPreferences(context);
		return infoTextColor.getBoolean("info_red", false);
	}

	/**
	 * Stores that the info view text should be shown in red color
	 *
	 * @param context
	 */
	public static void setInfoTextRed(Context context) {
		// No method here resets the flag; this only ever stores true.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("info_red", true);
		// apply() updates the in-memory value at once and writes to disk in the background.
		editor.apply();
	}

	/**
	 * The level is held as a string, with "6" when unset. Any non-numeric stored text throws
	 * NumberFormatException.
	 */
	public static int getLoggingLevel(Context context) {
		SharedPreferences log = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(log.getString("logging_level", "6"));
	}

	/**
	 * Stored as a long; getID returns 0 when nothing was stored.
	 */
	public static void setID(Context c, long id) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putLong("_id", id);
		editor.apply();
	}

	public static long getID(Context c) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
		return sharedPreferences.getLong("_id", 0);
	}

	/**
	 * Font sizes are string-backed integers. The defaults are 14 for values, 6 for names and
	 * min/max, and 12 in text mode.
	 */
	public static int getFontSizeValue(Context context) {
		SharedPreferences fontSize = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(fontSize.getString("font_size_value", "14"));

	}

	public static int getFontSizeName(Context context) {
		SharedPreferences fontSize = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(fontSize.getString("font_size_name", "6"));
	}

	public static int getFontSizeMinMax(Context context) {
		SharedPreferences fontSize = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(fontSize.getString("font_size_minmax", "6"));
	}

	public static int getColorSchema(Context context) {
		SharedPreferences colorSchema = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(colorSchema.getString("color_schema", "0"));
	}

	public static int getFontSizeValueTextMode(Context context) {
		SharedPreferences fontSizeValueTextMode = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(fontSizeValueTextMode.getString("font_size_value_text_mode", "12"));
	}

	/**
	 * Returns -1 when the key was never set.
	 */
	public static int getScreenOrientation(Context context) {
		SharedPreferences screenOrientation = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(screenOrientation.getString("screen_orientation", "-1"));
	}

	public static int getBtSocketCreationType(Context context) {
		SharedPreferences btSocketCreationType = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(btSocketCreationType.getString("spp_socket_type", "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The stored string is an ordinal of HoTTAdapter.Protocol, as written by setProtocolType, so
	 * "2" is the third constant. Reordering that enum changes the meaning of saved values.
	 */
	public static int getProtocolType(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("protocol_type", "2")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void setProtocolType(Context context, final HoTTAdapter.Protocol protocol) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Written as a string so the string-reading getter above can parse it back. protocol must
		// be non-null.
		editor.putString("protocol_type", ""+protocol.ordinal());
		// commit() writes synchronously, so the new protocol is on disk before this returns.
		editor.commit();
	}

	/**
	 * String-backed flag: Boolean.parseBoolean yields true only for "true" in any letter case, and
	 * false for anything else. If the key were ever stored as a real boolean, getString would
	 * throw ClassCastException.
	 */
	public static boolean isQueryOptimizationEnabled(Context c) {
		SharedPreferences useBtQueryOptimization = PreferenceManager.getDefaultSharedPreferences(c);
		return Boolean.parseBoolean(useBtQueryOptimization.getString("query_optimization", "false"));
	}

	public static int getMeasurementSystem(Context context) {
		SharedPreferences metric = PreferenceManager.getDefaultSharedPreferences(context);
		// Integer.valueOf is auto-unboxed here; it behaves like parseInt, including the
		// NumberFormatException on bad text.
		return Integer.valueOf(metric.getString("measurement_system", "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static boolean isMeasurementNameAnnouncement(Context context) {
		SharedPreferences metric_name = PreferenceManager.getDefaultSharedPreferences(context);
		// String-backed flag that defaults to "true" when unset.
		return Boolean.parseBoolean(metric_name.getString("is_measurement_name_announcement", "true")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * checks if OSD files writing is enabled, default value is false
	 *
	 * @param context
	 * @return true/false
	 */
	public static boolean isOsdFilesWriteEnabled(Context context) {
		SharedPreferences osd = PreferenceManager.getDefaultSharedPreferences(context);
		// String-backed, so only the text "true" enables it.
		return Boolean.parseBoolean(osd.getString("osd_files", "false")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * checks if IGC files write is enabled, default value is false
	 *
	 * @param context
	 * @return true/false
	 */
	public static boolean isIgcFilesWriteEnabled(Context context) {
		SharedPreferences igc = PreferenceManager.getDefaultSharedPreferences(context);
		return Boolean.parseBoolean(igc.getString("igc_files", "false")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return total time trigger setting
	 */
	public static int getTotalTimeTrigger(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A string-backed integer; 0 when unset.
		return Integer.parseInt(sharedPreferences.getString("total_time_trigger", "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return preferred count down timer start value
	 */
	public static int getCountDownTimerStartSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to "300" when the user has never chosen a start value.
		return Integer.parseInt(sharedPreferences.getString("count_down_start_value", "300")); //$NON-NLS-1$
	}

	/**
	 * @param context
	 * @return true if timer has count down mode
	 */
	public static boolean isCountDownTimer(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as a real boolean, unlike most flags in this class.
		return sharedPreferences.getBoolean("is_count_down_timer", false);
	}

	/**
	 * @param context
	 * @return run time trigger setting
	 */
	public static int getRunTimeTrigger(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("run_time_trigger", "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getAnnouncementHeightLevelMax(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("announcement_height_max", "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getVarioIntegrationTime(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 1 when unset.
		return Integer.parseInt(sharedPreferences.getString("vario_integration_time", "1")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getClimbThreshold(Context context) {
		SharedPreferences climbThreshold = PreferenceManager.getDefaultSharedPreferences(context);
		// Climb and sink thresholds default to 5 and 8 respectively when unset.
		return Integer.parseInt(climbThreshold.getString("announcement_climb_threshold", "5"));  //$NON-NLS-1$//$NON-NLS-2$
	}

	public static int getSinkThreshold(Context context) {
		SharedPreferences sinkThreshold = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sinkThreshold.getString("announcement_sink_threshold", "8"));  //$NON-NLS-1$//$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if climb vario announcement enabled
	 */
	public static boolean isAnnouncementClimbVario(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The key text comes from HottDataViewer.SwitchableAnnouncements, so the switch-position
		// screens and this getter share one name. Renaming the enum value detaches saved settings.
		return sharedPreferences.getBoolean(HottDataViewer.SwitchableAnnouncements.IS_ANNOUNCEMENT_CLIMB.value(), false);
	}

	/**
	 * @param context
	 * @return true if sink vario announcement enabled
	 */
	public static boolean isAnnouncementSinkVario(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(HottDataViewer.SwitchableAnnouncements.IS_ANNOUNCEMENT_SINK.value(), false);
	}

	/**
	 * @param context
	 * @return value of delta height announcement cycle time
	 */
	public static int getAnnouncementDeltaHeightCycleTime(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Cycle time value is string-backed with default 10; the matching on/off flag is a
		// separate boolean key.
		return Integer.parseInt(sharedPreferences.getString("announcement_delta_height", "10")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if delta height announcement cycle time enabled
	 */
	public static boolean isAnnouncementDeltaHeightCycleTime(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Boolean key shared with SwitchableAnnouncements, same as the climb and sink flags.
		return sharedPreferences.getBoolean(HottDataViewer.SwitchableAnnouncements.IS_ANNOUNCEMENT_DELTA_HEIGHT.value(), false);
	}

	/**
	 * @param context
	 * @return value of maximum speed announcement
	 */
	public static int getAnnouncementSpeedMaxSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Each warning below is a pair: a string-backed integer limit and a real boolean "is_..."
		// switch. The limit is read even while its switch is off.
		return Integer.parseInt(sharedPreferences.getString("announcement_speed_max", "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if maximum speed announcement enabled
	 */
	public static boolean isAnnouncementSpeedMaxSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_speed_max", false);
	}

	/**
	 * @param context
	 * @return value of stall announcement
	 */
	public static int getAnnouncementStallSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("announcement_stall", "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if stall announcement enabled
	 */
	public static boolean isAnnouncementStallSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_stall", false);
	}

	/**
	 * @param context
	 * @return value of receiver voltage low
	 */
	public static int getAnnouncementVoltageRxLowSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Default 48 when unset.
		return Integer.parseInt(sharedPreferences.getString("announcement_voltage_rx_low", "48")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if receiver voltage low enabled
	 */
	public static boolean isAnnouncementVoltageRxLow(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Receiver and transmitter low-voltage warnings are the only warnings here enabled by
		// default. Every other "is_announcement_..." switch defaults to false.
		return sharedPreferences.getBoolean("is_announcement_voltage_rx_low", true);
	}

	/**
	 * @param context
	 * @return value of transmitter voltage low
	 */
	public static int getAnnouncementVoltageTxLowSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Default 36 when unset.
		return Integer.parseInt(sharedPreferences.getString("announcement_voltage_tx_low", "36")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if transmitter voltage low enabled
	 */
	public static boolean isAnnouncementVoltageTxLow(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_voltage_tx_low", true);
	}

	/**
	 * @param context
	 * @return value of voltage low
	 */
	public static int getAnnouncementVoltageLowSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Default 120 when unset.
		return Integer.parseInt(sharedPreferences.getString("announcement_voltage_low", "120")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if voltage low enabled
	 */
	public static boolean isAnnouncementVoltageLow(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_voltage_low", false);
	}

	/**
	 * @param context
	 * @return value of cell balance high
	 */
	public static int getAnnouncementCellBalanceSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("announcement_cell_balance_high", "100")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if cell balance high enabled
	 */
	public static boolean isAnnouncementCellBalance(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_cell_balance_high", false);
	}

	/**
	 * @param context
	 * @return value of cell average low
	 */
	public static int getAnnouncementCellAverageSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("announcement_cell_average_low", "30")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if cell average low enabled
	 */
	public static boolean isAnnouncementCellAverage(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_cell_average_low", false);
	}

	/**
	 * @param context
	 * @return value of current high
	 */
	public static int getAnnouncementCurrentHighSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("announcement_current_high", "60")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if current high enabled
	 */
	public static boolean isAnnouncementCurrentHighSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_current_high", false);
	}

	/**
	 * @param context
	 * @return value of capacity high
	 */
	public static int getAnnouncementCapacityHighSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Default 2000 when unset.
		return Integer.parseInt(sharedPreferences.getString("announcement_capacity_high", "2000")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if capacity high enabled
	 */
	public static boolean isAnnouncementCapacityHighSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_capacity_high", false);
	}

	/**
	 * @param context
	 * @return value of receiver temperature high
	 */
	public static int getAnnouncementTempratureRxSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("announcement_temperature_high_rx", "70")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if receiver temperature high enabled
	 */
	public static boolean isAnnouncementTempratureRxSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_temperature_high_rx", false);
	}

	/**
	 * @param context
	 * @return value of temperature S1 high
	 */
	public static int getAnnouncementTempratureS1Setting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("announcement_temperature_high_s1", "50")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if temperature S1 high enabled
	 */
	public static boolean isAnnouncementTempratureS1Setting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_temperature_high_s1", false);
	}

	/**
	 * @param context
	 * @return value of temperature S2 high
	 */
	public static int getAnnouncementTempratureS2Setting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("announcement_temperature_high_s2", "50")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if temperature S2 high enabled
	 */
	public static boolean isAnnouncementTempratureS2Setting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_temperature_high_s2", false);
	}

	/**
	 * @param context
	 * @return value of voltage V1 low
	 */
	public static int getAnnouncementVoltageV1Setting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("announcement_voltage_low_v1", "50")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if voltage V1 low enabled
	 */
	public static boolean isAnnouncementVoltageV1Setting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_voltage_low_v1", false);
	}

	/**
	 * @param context
	 * @return value of voltage V2 low
	 */
	public static int getAnnouncementVoltageV2Setting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("announcement_voltage_low_v2", "50")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if voltage V2 low enabled
	 */
	public static boolean isAnnouncementVoltageV2Setting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_voltage_low_v2", false);
	}

	/**
	 * @param context
	 * @return value of revolution high
	 */
	public static int getAnnouncementRevolutionSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("announcement_revolution_high", "50")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if revolution high enabled
	 */
	public static boolean isAnnouncementRevolutionSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_revolution_high", false);
	}

	/**
	 * @param context
	 * @return value of distance high
	 */
	public static int getAnnouncementDistanceSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Default 500 when unset.
		return Integer.parseInt(sharedPreferences.getString("announcement_distance_high", "500")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if distance high enabled
	 */
	public static boolean isAnnouncementDistanceSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_distance_high", false);
	}

	/**
	 * @param context
	 * @return value of fuel low
	 */
	public static int getAnnouncementFuelSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("announcement_fuel_low", "50")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true if fuel low enabled
	 */
	public static boolean isAnnouncementFuelSetting(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_announcement_fuel_low", false);
	}

	/**
	 * @param context
	 * @return height announcement time positive phase
	 */
	public static int getAnnouncementHeightTimePos(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Key from SwitchableAnnouncements. The "0" default applies to the height, speed, voltage,
		// current, capacity, rpm and distance timings that follow, so an unset switch position
		// yields 0.
		return Integer.parseInt(sharedPreferences.getString(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_POS.value(), "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return height announcement time negative phase
	 */
	public static int getAnnouncementHeightTimeNeg(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_NEG.value(), "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return height announcement level
	 */
	public static int getAnnouncementHeightLevel(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_LEVEL.value(), "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return speed announcement time interval value
	 */
	public static int getAnnouncementSpeedCycleTime(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_SPEED.value(), "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return receiver voltage announcement cycle time value
	 */
	public static int getAnnouncementVoltageRxCycleTime(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE_RX.value(), "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return transmitter voltage announcement cycle time value
	 */
	public static int getAnnouncementVoltageTxCycleTime(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE_TX.value(), "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return voltage announcement cycle time value
	 */
	public static int getAnnouncementVoltageCycleTime(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE.value(), "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return current announcement cycle time value
	 */
	public static int getAnnouncementCurrentCycleTime(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_CURRENT.value(), "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return capacity announcement cycle time value
	 */
	public static int getAnnouncementCapacityCycleTime(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_CAPACITY.value(), "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return revolution announcement cycle time value
	 */
	public static int getAnnouncementRpmCycleTime(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_RPM.value(), "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return distance announcement cycle time value
	 */
	public static int getAnnouncementDistanceCycleTime(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_DISTANCE.value(), "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return saved GPS latitude value
	 */
	public static String getGpsLatitudeValue(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returned as stored text, not parsed. The default "00 00.0000" has the same shape for
		// latitude and longitude.
		return sharedPreferences.getString("gps_latitude", "00 00.0000"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return saved GPS longitude value
	 */
	public static String getGpsLongitudeValue(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString("gps_longitude", "00 00.0000"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * find out which setting for cycle time of warning announcements
	 *
	 * @param context
	 * @return cycle time
	 */
	public static int getWarningAnnouncementCycleTime(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Default 60 when unset.
		return Integer.parseInt(sharedPreferences.getString("warning_announcement_cycle_time", "60")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true for single value announcement of the first value
	 */
	public static boolean isAnnounceSingleValue_1(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The three single-value flags are string-backed and each default to "true".
		return Boolean.parseBoolean(sharedPreferences.getString("announce_single_value_1", "true")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true for single value announcement of the second value
	 */
	public static boolean isAnnounceSingleValue_2(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Boolean.parseBoolean(sharedPreferences.getString("announce_single_value_2", "true")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return true for single value announcement of the third value
	 */
	public static boolean isAnnounceSingleValue_3(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Boolean.parseBoolean(sharedPreferences.getString("announce_single_value_3", "true")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return name of pilot as stored in preferences or default value
	 */
	public static String getIgcPilotName(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Pilot and co-pilot fall back to fixed placeholder text rather than an empty string.
		return sharedPreferences.getString("igc_pilot", "no name"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return name of co-pilot as stored in preferences or default value
	 */
	public static String getIgcCoPilotName(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString("igc_co_pilot", "n/a"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return glider class as stored in preferences or default value
	 */
	public static int getIgcGliderClass(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The glider class is the only numeric IGC setting; it defaults to 4.
		return Integer.parseInt(sharedPreferences.getString("igc_glider_class", "4")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return glider identifier as stored in preferences or default value
	 */
	public static String getIgcGliderIdentifier(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The empty string means "not set"; callers cannot tell an unset identifier from one
		// cleared by the user.
		return sharedPreferences.getString("igc_glider_identifier", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return competition identifier as stored in preferences or default value
	 */
	public static String getIgcCompetitionIdentifier(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString("igc_competition_identifier", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return competition class as stored in preferences or default value
	 */
	public static String getIgcCompetitionClass(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString("igc_competition_class", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return UTC time offset as stored in preferences or default value
	 */
	public static String getIgcUtcTimeOffset(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Left as text; callers parse the offset themselves.
		return sharedPreferences.getString("igc_utc_offset", "0"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return preferences of saving / restoring geo points
	 * True when saving / restoring of geo points is enabled
	 */
	public static boolean isGeoPointsSaveRestoreEnabled(Context context) {
		SharedPreferences gsr = PreferenceManager.getDefaultSharedPreferences(context);
		// String-backed flag, enabled by default.
		return Boolean.parseBoolean(gsr.getString("geo_points_save_restore", "true")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Overwrites the whole stored list; the string format is decided by the caller. commit()
	 * writes synchronously.
	 */
	public static void setGeoPoints(Context c, String s) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putString("geo_points_list", s);
		editor.commit();
	}

	public static String getGeoPoints(Context c) {
		SharedPreferences gsr = PreferenceManager.getDefaultSharedPreferences(c);
		// Empty when nothing was saved.
		return gsr.getString("geo_points_list", "");
	}

	/**
	 * @param context
	 * @return preferences of saving / restoring the geo points line
	 * True when saving / restoring of the geo points line is enabled
	 */
	public static boolean isGeoPointsLineSaveRestoreEnabled(Context context) {
		SharedPreferences gsr = PreferenceManager.getDefaultSharedPreferences(context);
		// String-backed flag, enabled by default.
		return Boolean.parseBoolean(gsr.getString("geo_points_line_save_restore", "true")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Same storage pattern as setGeoPoints, under a separate key.
	 */
	public static void setGeoPointsLine(Context c, String s) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putString("geo_points_line_list", s);
		editor.commit();
	}

	public static String getGeoPointsLine(Context c) {
		SharedPreferences gsr = PreferenceManager.getDefaultSharedPreferences(c);
		return gsr.getString("geo_points_line_list", "");
	}

	/**
	 * Generic string read; unset keys give "". A key holding a non-string value makes getString
	 * throw ClassCastException.
	 */
	public static String getString(Context c, String s) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
		return sharedPreferences.getString(s, "");
	}

	/**
	 * Only for keys stored as real booleans. Keys written as "true"/"false" strings, such as
	 * "is_simulation", throw ClassCastException here.
	 */
	public static Boolean getBoolean(Context c, String s) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
		return sharedPreferences.getBoolean(s, false);
	}

	/**
	 * Reads a string-backed integer: unset gives 0, and non-numeric text throws
	 * NumberFormatException.
	 */
	public static Integer getInteger(Context c, String s) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
		return Integer.valueOf(sharedPreferences.getString(s, "0"));
	}

	/**
	 * Always stores a string, so the value is readable via getString and, if numeric, getInteger.
	 * It is not readable via getBoolean.
	 */
	public static void setString(Context c, String k, String v) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putString(k, v);
		editor.commit();
	}

	public static int getMapsLeftHandValueOrdinal(Context context) {
		SharedPreferences maps_left_value_ordinal = PreferenceManager.getDefaultSharedPreferences(context);
		// Left and right map value ordinals default to 6 and 7, so the two sides start on
		// different values.
		return Integer.parseInt(maps_left_value_ordinal.getString("maps_left_value_ordinal", "6")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getMapsRightHandValueOrdinal(Context context) {
		SharedPreferences maps_right_value_ordinal = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(maps_right_value_ordinal.getString("maps_right_value_ordinal", "7")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * "is_show_way_points" may be held either as text or as a real boolean. getString throws
	 * ClassCastException on a boolean, and the catch then reads it as a boolean. Either way the
	 * default is true.
	 */
	public static boolean isShowWayPoint(Context context) {
		boolean isShowWayPoint = true;
		try {
			isShowWayPoint = Boolean.parseBoolean(PreferenceManager.getDefaultSharedPreferences(context).getString("is_show_way_points", "true")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (Exception e) {
			isShowWayPoint = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_show_way_points", true); //$NON-NLS-1$
		}
		return isShowWayPoint;
	}

	/**
	 * Any failure, whether non-numeric text or a non-string stored value, falls back to mechanism
	 * 1, the same as the unset default.
	 */
	public static int useStartLineAndGPS(Context context) {
		int lapCountingMechanism = 1;
		try {
			lapCountingMechanism = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("lap_counting_mechanism", "1")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (Exception e) {
			lapCountingMechanism = 1;
		}
		return lapCountingMechanism;
	}

	public static int getLapCountingTime(Context context) {
		SharedPreferences lapCountingTime = PreferenceManager.getDefaultSharedPreferences(context);
		// Lap settings: counting time 360, maximum laps 10, minimum lap time 15 when unset.
		return Integer.parseInt(lapCountingTime.getString("lap_counting_time", "360")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getLapCountMaximum(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("lap_count_max", "10")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getLapMinTime(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("lap_min_time", "15")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getRxAbsorptionLevel(Context context) {
		SharedPreferences rxAbsorptionLevel = PreferenceManager.getDefaultSharedPreferences(context);
		// Default 4 when unset.
		return Integer.parseInt(rxAbsorptionLevel.getString("rx_absorption_level", "4")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getPrioSensor(Context context) {
		SharedPreferences priSensor = PreferenceManager.getDefaultSharedPreferences(context);
		// Sensor selections are string-backed integers. The defaults are 1 for priority, 5 for
		// power, rpm and extra voltage/temperature, 2 for speed, and 3 for battery.
		return Integer.parseInt(priSensor.getString("prio_sensor", "1")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getSensor4PowerValues(Context context) {
		SharedPreferences queryPowerValues = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(queryPowerValues.getString("query_power_values", "5")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getSensor4RpmValues(Context context) {
		SharedPreferences queryRpmValues = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(queryRpmValues.getString("query_rpm_values", "5")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getSensor4SpeedValues(Context context) {
		SharedPreferences querySpeedValues = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(querySpeedValues.getString("query_speed_values", "2")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getSensor4BatteryValues(Context context) {
		SharedPreferences queryBatteryValues = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(queryBatteryValues.getString("query_battery_values", "3")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getSensor4ExtraVoltageTemperature(Context context) {
		SharedPreferences queryExtraVoltageTemperature = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(queryExtraVoltageTemperature.getString("query_extra_voltage_temperature", "5")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static boolean isSensorInverseBitsUse4Warning(Context context) {
		SharedPreferences useSensorInverseBits4Warning = PreferenceManager.getDefaultSharedPreferences(context);
		// String-backed flag, enabled by default.
		return Boolean.parseBoolean(useSensorInverseBits4Warning.getString("sensor_inverse_bit_use_4_warning", "true"));
	}

	/**
	 * @param context
	 * @return true if application is in simulation mode
	 */
	public static boolean isSimulation(Context context) {
		SharedPreferences isSimulation = PreferenceManager.getDefaultSharedPreferences(context);
		// String-backed; disableSimulation writes the text "false" to match this read.
		return Boolean.parseBoolean(isSimulation.getString("is_simulation", "false"));
	}

	/**
	 * Written as a string, not a boolean, because isSimulation reads it with getString. A
	 * putBoolean here would make that read throw ClassCastException.
	 */
	public static void disableSimulation(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("is_simulation", "false");
		editor.commit();
	}

	/**
	 * @param context
	 * @return true if the screen should be kept on
	 */
	public static boolean isKeepScreenOn(Context context) {
		SharedPreferences isKeepScreenOn = PreferenceManager.getDefaultSharedPreferences(context);
		return Boolean.parseBoolean(isKeepScreenOn.getString("keep_screen_on", "false"));
	}

	/**
	 * @param context
	 * @return true if the old curve set should be reset with the start of new data gathering
	 */
	public static boolean isResetRecordSetEachStart(Context context) {
		SharedPreferences isResetRecordSetEachStart = PreferenceManager.getDefaultSharedPreferences(context);
		// String-backed flag, enabled by default, so each gathering start resets the curves unless
		// turned off.
		return Boolean.parseBoolean(isResetRecordSetEachStart.getString("curve_reset_bt_start", "true"));
	}

	/**
	 * @param context
	 * @return true if the new curve data should be appended to the existing data without gap, default false
	 */
	public static boolean isAppendRecordDataWithoutGap(Context context) {
		SharedPreferences isAppendRecordDataWithoutGap = PreferenceManager.getDefaultSharedPreferences(context);
		// String-backed flag, off by default.
		return Boolean.parseBoolean(isAppendRecordDataWithoutGap.getString("curve_append_no_gap", "false"));
	}

	/**
	 * @param context
	 * @return true if airmap advisory details should be announced
	 */
	public static boolean isAnnouncementAirMapsAdisoryDetails(Context context) {
		SharedPreferences isAnnouncementAirMapsAdisoryDetails = PreferenceManager.getDefaultSharedPreferences(context);
		// String-backed flag, off by default.
		return Boolean.parseBoolean(isAnnouncementAirMapsAdisoryDetails.getString("airmap_advisory_details", "false"));
	}

	/**
	 * @param context
	 * @return kind of AirMap usage
	 */
	public static int getAirMapUsage(Context context) {
		SharedPreferences airMapUsage = PreferenceManager.getDefaultSharedPreferences(context);
		// Integer.valueOf auto-unboxed; behaves like parseInt for bad text.
		return Integer.valueOf(airMapUsage.getString("airmap_usage_kind", "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return airmap status service request radius
	 */
	public static int getAirMapStatusRadius(Context context) {
		SharedPreferences airMapStatusRadius = PreferenceManager.getDefaultSharedPreferences(context);
		// AirMap defaults when unset: status radius 400, telemetry altitude 100.
		return Integer.parseInt(airMapStatusRadius.getString("airmap_status_radius", "400")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return telemetry service altitude setting for airspace requests
	 */
	public static int getAirMapTelemetryAltitude(Context context) {
		SharedPreferences airMapTelemetryAltitude = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(airMapTelemetryAltitude.getString("airmap_telemetry_altitude", "100")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return flight duration
	 */
	public static int getAirMapFlightDuration(Context context) {
		SharedPreferences airMapFlightDuration = PreferenceManager.getDefaultSharedPreferences(context);
		// Default 3600000 when unset. The value must fit in an int, up to 2147483647, or parsing
		// throws NumberFormatException.
		return Integer.parseInt(airMapFlightDuration.getString("airmap_flight_duration", "3600000")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return interval between two consecutive traffic alerts
	 */
	public static int getAirMapTrafficInterval(Context context) {
		SharedPreferences airMapTrafficInterval = PreferenceManager.getDefaultSharedPreferences(context);
		// Default 10000 when unset.
		return Integer.parseInt(airMapTrafficInterval.getString("airmap_traffic_alert_interval", "10000")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return maximum distance of conflicting plans
	 */
	public static int getAirMapTrafficDistance(Context context) {
		SharedPreferences airMapTrafficDistance = PreferenceManager.getDefaultSharedPreferences(context);
		// AirMap traffic defaults when unset: distance 3, altitude difference 2000.
		return Integer.parseInt(airMapTrafficDistance.getString("airmap_traffic_distance", "3")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param context
	 * @return maximum altitude difference of conflicting plans
	 */
	public static int getAirMapTrafficAltitude(Context context) {
		SharedPreferences airMapTrafficAltitude = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(airMapTrafficAltitude.getString("airmap_traffic_altitude", "2000")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getMapsViewThemeOrdinal(Context context) {
		SharedPreferences airMapMapsViewTheme = PreferenceManager.getDefaultSharedPreferences(context);
		// Theme ordinal and view style both default to 0.
		return Integer.parseInt(airMapMapsViewTheme.getString("airmap_theme_ordinal", "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getMapsViewStyle(Context context) {
		SharedPreferences airMapMapsViewStyle = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(airMapMapsViewStyle.getString("map_view_style", "0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getMapsInitialZoom(Context context) {
		SharedPreferences airMapInitialZoom = PreferenceManager.getDefaultSharedPreferences(context);
		// Default initial zoom 15 when unset.
		return Integer.parseInt(airMapInitialZoom.getString("map_initial_zoom", "15")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * fpe must be non-null. Line breaks are replaced by '#' so the plan is stored as a single
	 * line; getSerializedFlightPlan reverses this. For example, "a\nb" is stored as "a#b".
	 */
	public static void setSerializedFlightPlan(Context c, String fpe) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		if (HottDataViewer.INFO) Log.i("Preferences", "setSerializedFlightPlan " + fpe.replace("\n", "#")); //$NON-NLS-2$
		// The round trip is exact only if the plan text contains no '#' itself. Any '#' comes back
		// as a line break.
		editor.putString("flight_plan_elements", fpe.replace("\n", "#")); //$NON-NLS-1$ //$NON-NLS-2$
		// commit() writes synchronously, so the plan is on disk before this returns.
		editor.commit();
	}

	public static String getSerializedFlightPlan(Context c) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
		if (HottDataViewer.INFO) Log.i("Preferences", "getSerializedFlightPlan " + sharedPreferences.getString("flight_plan_elements", "").replace("#", "\n")); //$NON-NLS-2$
		// Every '#' becomes a line break. Returns "" when no plan was stored.
		return sharedPreferences.getString("flight_plan_elements", "").replace("#", "\n");
	}

	public static int getFlightPlanEditType(Context c) {
		SharedPreferences flightPlanEditType = PreferenceManager.getDefaultSharedPreferences(c);
		// Defaults to edit type 1 when unset.
		return Integer.valueOf(flightPlanEditType.getString("flight_plan_edit_type", "1")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Overwrites the stored maps view values; the string format is decided by the caller.
	 */
	public static void setLastUsedValues(Context c, String v) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putString("maps_view_values", v);
		editor.commit();
	}

	public static String getLastUsedValues(Context c) {
		SharedPreferences lastUsedValues = PreferenceManager.getDefaultSharedPreferences(c);
		// Empty when nothing was saved.
		return lastUsedValues.getString("maps_view_values", "");
	}
}
