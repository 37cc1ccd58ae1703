package gde.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.List;

import gde.device.IDevice;
import gde.utils.StringHelper;

/**
 * Curve, map and selector settings of the gde views, read from the default shared preferences.
 * Numeric settings are stored as strings, like the application preferences; the settings both read
 * come from the application preferences.
 */
public class Preferences {

	/**
	 * @return the number of most recent points shown while gathering, 0 shows all
	 */
	public static int getCurveScopeMode(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("curve_scope_mode", "0"));
	}

	/**
	 * @return the curve line width in dp
	 */
	public static int getCurveStrokeWidth(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("curve_stroke_width", "1"));
	}

	/**
	 * @return 1 for the dark curve view, any other value for the light one
	 */
	public static int getCurveViewColorSchema(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("curve_view_color_schema", "0"));
	}

	/**
	 * @return the colour of the flown track, stored as "#RRGGBB"
	 */
	public static int getMapsTrackColor(Context context) {
		return Color.parseColor(PreferenceManager.getDefaultSharedPreferences(context).getString("maps_track_color", "#FF0000"));
	}

	public static int getMapsTrackStrokeWidth(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("maps_track_stroke_width", "3"));
	}

	public static int getColorSchema(Context context) {
		return com.meltetor.hott.viewer2.Preferences.getColorSchema(context);
	}

	public static int getFontSizeValue(Context context) {
		return com.meltetor.hott.viewer2.Preferences.getFontSizeValue(context);
	}

	public static int getFontSizeName(Context context) {
		return com.meltetor.hott.viewer2.Preferences.getFontSizeName(context);
	}

	public static int getFontSizeMinMax(Context context) {
		return com.meltetor.hott.viewer2.Preferences.getFontSizeMinMax(context);
	}

	public static int getScreenOrientation(Context context) {
		return com.meltetor.hott.viewer2.Preferences.getScreenOrientation(context);
	}

	/**
	 * @return the saved measurement configuration strings of the named device, empty if none was saved
	 */
	public static List<String> getDeviceMeasurementConfiguration(Context context, String deviceName) {
		return StringHelper.stringToList(PreferenceManager.getDefaultSharedPreferences(context).getString(deviceName, ""), '\n');
	}

	/**
	 * save the measurement configuration strings under the device name
	 */
	public static void setDeviceMeasurementConfiguration(Context context, IDevice device, List<String> configuration) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(device.getName(), StringHelper.listToString(configuration, '\n'));
		editor.apply();
	}
}
