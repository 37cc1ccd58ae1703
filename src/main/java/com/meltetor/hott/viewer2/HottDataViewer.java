/*
 * Runs the viewer's main screen: a four-page pager (tachometer, data table, curves, map) fed by a
 * DataGatheringService that reads telemetry over USB serial, Bluetooth or a simulation file. The
 * gatherer posts to two main-thread handlers. ConnectionHandler tracks connection state, menu
 * icons, toasts, speech and spinners. ViewUpdateHandler refreshes the visible page, sets the vario
 * tone thread, queues voice file ids for VoiceService and appends IGC records. Lifecycle callbacks
 * build and tear down these parts in a fixed order, preferences round-trip through a key;value
 * announcement text, and context menus drive flight plan editing, import, export and USB transfer.
 */
package com.meltetor.hott.viewer2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.airmap.airmapsdk.AirMapException;
import com.airmap.airmapsdk.AirMapLog;
import com.airmap.airmapsdk.models.pilot.AirMapPilot;
import com.airmap.airmapsdk.models.traffic.AirMapTraffic;
import com.airmap.airmapsdk.networking.callbacks.AirMapCallback;
import com.airmap.airmapsdk.networking.callbacks.AirMapTrafficListener;
import com.airmap.airmapsdk.networking.callbacks.LoginCallback;
import com.airmap.airmapsdk.networking.services.AirMap;
import com.airmap.airmapsdk.ui.views.AirMapMapView;
import com.felhr.usbserial.UsbSerialDevice;
import com.meltetor.hott.plan.data.FlightPlan;
import com.meltetor.hott.plan.data.KmlSaxHandler;

import gde.GDE;
import gde.data.RecordSet;
import gde.device.meltetor.HoTTAdapter;
import gde.ui.tab.GraphicsActivity;
import gde.ui.tab.view.GraphicsView;
import gde.utils.FileUtils;
import gde.utils.IGCWriter;
import gde.utils.StringHelper;
import gde.utils.WaitTimer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import me.drakeet.support.toast.ToastCompat;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Main activity of the HoTT viewer, hosting the tachometer, data table, graphics and map pages
 */
@SuppressWarnings("deprecation")
public class HottDataViewer extends AppCompatActivity implements AirMapTrafficListener, AirMapMapView.OnMapLoadListener {
    /**
     * Log tag shared by the activity and every nested class, including the static handlers and the
     * transfer thread's neighbours.
     */
    private static final String CLASS = "HottDataViewer";
    /**
     * Static logging switches tested before debug, info and verbose log calls and before some
     * debug-only toasts; this class only reads them, so they stay false unless set from outside
     * the class.
     */
    public static boolean DEBUG;
    public static boolean INFO;
    public static boolean VERBOSE;
    /**
     * Intent extra key used three ways: the list screens receive the key;value text from
     * updateAnnouncementConfiguration under it, the preferences screen receives the current list
     * title under it, and MaintainMeasurementLists returns its edited text under it for
     * updatePreferences.
     */
    public static final String CURRRENT_ANNOUNCEMENT_CONFIG = "announcement_configuration";
    /**
     * Preference keys of the measurement lists tied to the three next-value switches;
     * updateAnnouncementConfiguration copies their stored strings verbatim into the announcement
     * text.
     */
    public static final String SWITCH_1_MEASUREMENT_LIST = "measurement_list_switch_1";
    public static final String SWITCH_2_MEASUREMENT_LIST = "measurement_list_switch_2";
    public static final String SWITCH_3_MEASUREMENT_LIST = "measurement_list_switch_3";

    /**
     * Voice file ids for the numbers 0 to 100, filled in onCreate as number + 118, so numbers[0]
     * is 118 and numbers[14] is 132; sendInitialTimeMessage applies the same + 118 offset to hours
     * and minutes.
     */
    static final Integer[] numbers = new Integer[101];

    // warning announcements && music
    public static final String ANNOUNCEMENT_VOLTAGE_TX_LOW = "announcement_voltage_tx_low";
    /**
     * Warning threshold keys; each is written into the announcement text as key;value, and because
     * none of these strings starts with is_, updatePreferences stores them back as strings.
     */
    public static final String ANNOUNCEMENT_VOLTAGE_RX_LOW = "announcement_voltage_rx_low";
    public static final String ANNOUNCEMENT_TEMPERATURE_RX = "announcement_temperature_high_rx";
    public static final String ANNOUNCEMENT_FUEL_LOW = "announcement_fuel_low";
    public static final String ANNOUNCEMENT_REVOLUTION_HIGH = "announcement_revolution_high";
    public static final String ANNOUNCEMENT_TEMPERATURE_S1 = "announcement_temperature_high_s1";
    public static final String ANNOUNCEMENT_TEMPERATURE_S2 = "announcement_temperature_high_s2";
    public static final String ANNOUNCEMENT_DISTANCE_HIGH = "announcement_distance_high";
    public static final String ANNOUNCEMENT_CAPACITY_HIGH = "announcement_capacity_high";
    public static final String ANNOUNCEMENT_SPEED_MAX = "announcement_speed_max";
    public static final String ANNOUNCEMENT_HEIGHT_MAX = "announcement_height_max";
    public static final String ANNOUNCEMENT_STALL = "announcement_stall";
    public static final String ANNOUNCEMENT_DELTA_HEIGHT = "announcement_delta_height";
    public static final String ANNOUNCEMENT_CLIMB_THRESHOLD = "announcement_climb_threshold";
    public static final String ANNOUNCEMENT_SINK_THRESHOLD = "announcement_sink_threshold";
    public static final String ANNOUNCEMENT_VOLTAGE_LOW = "announcement_voltage_low";
    public static final String ANNOUNCEMENT_CELL_BALANCE = "announcement_cell_balance_high";
    public static final String ANNOUNCEMENT_CURRENT_HIGH = "announcement_current_high";
    public static final String ANNOUNCEMENT_CELL_AVERAGE = "announcement_cell_average_low";
    public static final String ANNOUNCEMENT_VOLTAGE_V1 = "announcement_voltage_low_v1";
    public static final String ANNOUNCEMENT_VOLTAGE_V2 = "announcement_voltage_low_v2";


    /**
     * On/off flags for the warnings above; updatePreferences turns every key whose string starts
     * with is_ back into a boolean, so these strings must keep that prefix to round-trip as
     * booleans.
     */
    public static final String IS_ANNOUNCEMENT_TEMPERATURE_RX = "is_announcement_temperature_high_rx";
    public static final String IS_ANNOUNCEMENT_REVOLUTION_HIGH = "is_announcement_revolution_high";
    public static final String IS_ANNOUNCEMENT_SPEED_MAX = "is_announcement_speed_max";
    public static final String IS_ANNOUNCEMENT_TEMPERATURE_S1 = "is_announcement_temperature_high_s1";
    public static final String IS_ANNOUNCEMENT_TEMPERATURE_S2 = "is_announcement_temperature_high_s2";
    public static final String IS_ANNOUNCEMENT_FUEL_LOW = "is_announcement_fuel_low";
    public static final String IS_ANNOUNCEMENT_VOLTAGE_LOW = "is_announcement_voltage_low";
    public static final String IS_ANNOUNCEMENT_CAPACITY_HIGH = "is_announcement_capacity_high";
    public static final String IS_ANNOUNCEMENT_DISTANCE_HIGH = "is_announcement_distance_high";
    public static final String IS_ANNOUNCEMENT_VOLTAGE_RX_LOW = "is_announcement_voltage_rx_low";
    public static final String IS_ANNOUNCEMENT_VOLTAGE_TX_LOW = "is_announcement_voltage_tx_low";
    public static final String IS_ANNOUNCEMENT_STALL = "is_announcement_stall";
    public static final String IS_ANNOUNCEMENT_CELL_AVERAGE = "is_announcement_cell_average_low";
    public static final String IS_ANNOUNCEMENT_CELL_BALANCE = "is_announcement_cell_balance_high";
    public static final String IS_ANNOUNCEMENT_CURRENT_HIGH = "is_announcement_current_high";
    public static final String IS_ANNOUNCEMENT_VOLTAGE_V1 = "is_announcement_voltage_low_v1";
    public static final String IS_ANNOUNCEMENT_VOLTAGE_V2 = "is_announcement_voltage_low_v2";
    /**
     * These three key strings start with announce_ rather than is_, so updatePreferences restores
     * them as strings, which matches the getString calls that write them into the announcement
     * text.
     */
    public static final String IS_ANNOUNCEMENT_SINGLE_VALUE_1 = "announce_single_value_1";
    public static final String IS_ANNOUNCEMENT_SINGLE_VALUE_2 = "announce_single_value_2";
    public static final String IS_ANNOUNCEMENT_SINGLE_VALUE_3 = "announce_single_value_3";

    /**
     * Further preference keys; of this group updateAnnouncementConfiguration writes
     * QUERY_EXTRA_VOLTAGE_TEMPERATURE, LAP_COUNTING_METHOD, VARIO_INTEGRATION_TIME,
     * SENSOR_INVERSE_BIT_USE_4_WARNING and RX_ABSORPTION_LEVEL into the announcement text.
     */
    public static final String PREFERENCE_TYPE = "preference_type";
    public static final String QUERY_EXTRA_VOLTAGE_TEMPERATURE = "query_extra_voltage_temperature";
    public static final String IS_SHOW_WAY_POINTS = "is_show_way_points";
    public static final String IS_SHOW_LINE_POINTS = "is_show_line_points";
    /**
     * Preference keys holding the audio source path for music requests 1 to 8; MusicHandler reads
     * the path for the requested number with Preferences.getString and passes it to setDataSource.
     */
    private static final String MUSIC_SWITCH_1 = "music_switch_1";
    private static final String MUSIC_SWITCH_2 = "music_switch_2";
    private static final String MUSIC_SWITCH_3 = "music_switch_3";
    private static final String MUSIC_SWITCH_4 = "music_switch_4";
    private static final String MUSIC_SWITCH_5 = "music_switch_5";
    private static final String MUSIC_SWITCH_6 = "music_switch_6";
    private static final String MUSIC_SWITCH_7 = "music_switch_7";
    private static final String MUSIC_SWITCH_8 = "music_switch_8";
    /**
     * Stored in the announcement text with the value of Preferences.useStartLineAndGPS, so the key
     * name and the stored value describe the same choice.
     */
    public static final String LAP_COUNTING_METHOD = "lap_counting_mechanism";
    public static final String VARIO_INTEGRATION_TIME = "vario_integration_time";
    public static final String SENSOR_INVERSE_BIT_USE_4_WARNING = "sensor_inverse_bit_use_4_warning";
    public static final String RX_ABSORPTION_LEVEL = "rx_absorption_level";

    /**
     * isConnectedState is captured in onStop and read by setupDataGatherer to reconnect after the
     * activity is recreated; isDisconnectedState is set by ConnectionHandler and makes a running
     * VoiceService abort its list once the start time has been announced.
     */
    private static boolean isConnectedState;
    private static boolean isDisconnectedState;

    // message types handled by the connection and view update handlers
    public static final int MESSAGE_DEVICE_NAME = 4;
    /**
     * Handler what codes. Codes meant for different handlers may share a value, as
     * MESSAGE_STATE_CHANGE, MESSAGE_UPDATE_MEASUREMENT_LIST and MESSAGE_UPDATE_SMART_BOX_TEXT all
     * equal 1, because ConnectionHandler and ViewUpdateHandler each switch only on their own set.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_MUSIC_REQUESTED = 7;
    public static final int MESSAGE_TOAST_STRING = 6;
    public static final int MESSAGE_TOAST_R_INT = 5;
    public static final int MESSAGE_TEXT_TO_SPEECH = 9;
    public static final int MESSAGE_UPDATE_PREFERENCES = 8;
    /**
     * Code 0 takes ViewUpdateHandler's default branch, which refreshes the page on screen and then
     * processes the bundle; with an empty bundle the vario value reads as 0, so the tone is also
     * set to the silent 420.
     */
    public static final int MESSAGE_UPDATE_MEASUREMENTS = 0;
    private static final int MESSAGE_UPDATE_MEASUREMENT_LIST = 1;
    public static final int MESSAGE_UPDATE_SMART_BOX_TEXT = 1;
    /**
     * Request codes for the flight plan edit dialogs; onActivityResult routes each back to the
     * matching MapViewFragment edit method, so they must stay distinct from the other request
     * codes 10 to 12 and 47 to 49.
     */
    public static final int EDIT_UPDATE_LAST_MOVE_TO = 13;
    public static final int EDIT_DELAY_WAY_POINT = 14;
    public static final int EDIT_MOVE_CIRCLE_WAY_POINT = 15;
    public static final int EDIT_SCAN_PARAMETER = 16;
    public static final int EDIT_TURN_BY_WAY_POINT = 17;
    public static final int EDIT_SCAN_MOVE_TO_POINT = 18;

    /**
     * Request code for BluetoothDeviceList; its OK result carries the chosen device address, which
     * onActivityResult stores and connects to at once.
     */
    private static final int BT_REQUEST_CONNECT_START_GATHERING = 10;
    private static final int UPDATE_PREFERENCES = 12;
    private static final int UPDATE_MEASUREMENT_LIST = 11;
    public static final int EXPORT_REQUEST_CODE = 49;
    /**
     * The two import request codes double as the ImportTask type: 47 selects HFP text parsing, 48
     * selects KML SAX parsing, and performFileSearch picks the picker MIME type from them.
     */
    private static final int IMPORT_HFP_REQUEST_CODE = 47;
    private static final int IMPORT_KML_REQUEST_CODE = 48;
    /**
     * Spinner codes for ConnectionHandler; they share the values 10 and 11 with request codes
     * without conflict, since one is a handler what and the other an activity request code.
     */
    private static final int MESSAGE_SHOW_SPINNER = 10;
    private static final int MESSAGE_DISMISS_SPINNER = 11;
    /**
     * Extension forced onto every exported flight plan name; exportFlightPlan strips any existing
     * extension before appending it.
     */
    private static final String STRING_DOT_HFP = ".hfp";

    public static final int DARK_YELLOW = 521080591;
    public static final int METRIC = 0;
    public static final int IMPERIAL = 1;

    // key names used in message bundles
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    /**
     * Bundle keys shared with the gatherer: ordinals, values, mins and maxs travel as parallel
     * string lists, except that the min and max lists carry no entries for ordinals 22 to 25,
     * which updateView skips when advancing through them.
     */
    public static final String MESSAGE_MEASUREMENT_ORDINALS = "ordinals";
    public static final String MESSAGE_MEASUREMENTS_VALUES = "values";
    public static final String MESSAGE_MEASUREMENTS_MINS = "mins";
    public static final String MESSAGE_MEASUREMENTS_MAXS = "maxs";
    public static final String MESSAGE_MEASUREMENTS_TIMES = "times";
    public static final String MESSAGE_VARIO = "vario_value";
    public static final String MESSAGE_SWITCH_STATE = "switch_state";
    public static final String MESSAGE_SWITCH = "switch_changed";
    public static final String MESSAGE_SWITCHABLES = "switchables";
    public static final String MESSAGE_DETECTED_SENSORS = "detected_sensors";
    /**
     * Carries voice file ids; sendInitialTimeMessage stores them with putIntegerArrayList,
     * ViewUpdateHandler collects them into its playList and reloadPlayList casts the copy back to
     * a list of Integer ids.
     */
    public static final String MESSAGE_ANNOUNCEMENTS = "announcements";
    /**
     * Bundle key for the spinner text; sendMessageConnectionStateHandler writes a resource string
     * under it and ConnectionHandler reads it when showing the ProgressDialog.
     */
    private static final String MESSAGE = "message";
    public static final String SPEECH = "speech";

    // voice/audio handling
    private static final String IS_START_TIME_ANNOUNCED = "is_start_time_annonced";
    /**
     * Saved-state key, like the start-time, SD card and Bluetooth address keys of this class, that
     * onSaveInstanceState writes and onCreate reads back so a recreated activity skips the voice
     * file rescan.
     */
    private static final String VOICE_FILES_BASE_PATH = "voice_files_base_path";
    public static final String MELTETOR_VOICE_FILES_DIR = "MeltetorVoiceFiles/";
    public static final String HOTT_SIMULATION_CSV = "HottSimulation.csv";
    /**
     * A voice folder counts as complete only with more than 250 .wav files; registerVoiceService
     * still enables playback with at least one file but then shows the incomplete-set toast.
     */
    public static final int MINIMUM_AVAILABLE_VOICE_FILES = 250;
    public static final String IS_SWITCH_INTEGALVARIO = "is_switch_integralvario";
    public static final String NAME_SWITCH_INTEGRALVARIO = "name_switch_integralvario";
    public static final String STATE_SWITCH_INTEGRALVARIO = "state_switch_integralvario";
    public static final String IS_SWITCH_VARIO = "is_switch_vario";
    public static final String NAME_SWITCH_VARIO = "name_switch_vario";
    public static final String STATE_SWITCH_VARIO = "state_switch_vario";
    public static final String IS_SWITCH_RUN_TIME = "is_switch_run_time";
    public static final String NAME_SWITCH_RUN_TIME = "name_switch_run_time";
    public static final String STATE_SWITCH_RUN_TIME = "state_switch_run_time";
    public static final String IS_SWITCH_TOTAL_TIME = "is_switch_total_time";
    public static final String NAME_SWITCH_TOTAL_TIME = "name_switch_total_time";
    public static final String STATE_SWITCH_TOTAL_TIME = "state_switch_total_time";
    /**
     * Each switch feature has an is_ enable flag plus name and state keys;
     * updateAnnouncementConfiguration writes the total time, run time, vario, integral vario, next
     * value, lap counting and curve point groups, and it lists none of the music switch keys.
     */
    public static final String IS_SWITCH_1_MUSIC = "is_switch_1_music";
    public static final String NAME_SWITCH_1_MUSIC = "name_switch_1_music";
    public static final String STATE_SWITCH_1_MUSIC = "state_switch_1_music";
    public static final String IS_SWITCH_1_NEXT_VALUE = "is_switch_1_next_value";
    public static final String NAME_SWITCH_1_NEXT_VALUE = "name_switch_1_next_value";
    public static final String STATE_SWITCH_1_NEXT_VALUE = "state_switch_1_next_value";
    public static final String IS_SWITCH_2_MUSIC = "is_switch_2_music";
    public static final String NAME_SWITCH_2_MUSIC = "name_switch_2_music";
    public static final String STATE_SWITCH_2_MUSIC = "state_switch_2_music";
    public static final String NAME_SWITCH_2_NEXT_VALUE = "name_switch_2_next_value";
    public static final String STATE_SWITCH_2_NEXT_VALUE = "state_switch_2_next_value";
    public static final String IS_SWITCH_2_NEXT_VALUE = "is_switch_2_next_value";
    public static final String IS_SWITCH_3_MUSIC = "is_switch_3_music";
    public static final String NAME_SWITCH_3_MUSIC = "name_switch_3_music";
    public static final String STATE_SWITCH_3_MUSIC = "state_switch_3_music";
    public static final String NAME_SWITCH_3_NEXT_VALUE = "name_switch_3_next_value";
    public static final String STATE_SWITCH_3_NEXT_VALUE = "state_switch_3_next_value";
    public static final String IS_SWITCH_3_NEXT_VALUE = "is_switch_3_next_value";
    public static final String IS_SWITCH_4_MUSIC = "is_switch_4_music";
    public static final String STATE_SWITCH_4_MUSIC = "state_switch_4_music";
    public static final String NAME_SWITCH_4_MUSIC = "name_switch_4_music";
    public static final String IS_SWITCH_5_MUSIC = "is_switch_5_music";
    public static final String STATE_SWITCH_5_MUSIC = "state_switch_5_music";
    public static final String NAME_SWITCH_5_MUSIC = "name_switch_5_music";
    public static final String IS_SWITCH_6_MUSIC = "is_switch_6_music";
    public static final String STATE_SWITCH_6_MUSIC = "state_switch_6_music";
    public static final String NAME_SWITCH_6_MUSIC = "name_switch_6_music";
    public static final String IS_SWITCH_7_MUSIC = "is_switch_7_music";
    public static final String STATE_SWITCH_7_MUSIC = "state_switch_7_music";
    public static final String NAME_SWITCH_7_MUSIC = "name_switch_7_music";
    public static final String IS_SWITCH_8_MUSIC = "is_switch_8_music";
    public static final String STATE_SWITCH_8_MUSIC = "state_switch_8_music";
    public static final String NAME_SWITCH_8_MUSIC = "name_switch_8_music";
    public static final String IS_COUNT_DOWN_TIMER = "is_count_down_timer";
    private static final String IS_SD_CARD_AVAILABLE = "is_sd_card_availabel";
    private static final String BT_MAC_ADDRESS = "bluetooth_mac_address";

    /**
     * Curve point switch keys, written as the last switch group of the announcement text; the is_
     * flag is read with getBoolean and restored as a boolean by updatePreferences.
     */
    public static final String NAME_SWITCH_ADD_CURVE_POINTS = "name_switch_add_curve_points";
    public static final String STATE_SWITCH_ADD_CURVE_POINTS = "state_switch_add_curve_points";
    public static final String IS_SWITCH_ADD_CURVE_POINTS = "is_switch_add_curve_points";

    public static final String IS_MEA_NAME_ANNOUNCEMENT = "is_measurement_name_announcement";
    /**
     * Keys for curve behaviour on start and joining; they are not part of the announcement text
     * built here.
     */
    public static final String RECORD_SET_RESET = "curve_reset_bt_start";
    public static final String CURVE_APPEND_NO_GAP = "curve_append_no_gap";

    /**
     * Timer, font, colour and unit keys; of these only the count-down start value, the count-down
     * flag and the run and total time triggers are written into the announcement text.
     */
    public static final String COUNT_DOWN_START_VALUE = "count_down_start_value";
    public static final String RUN_TIME_TRIGGER = "run_time_trigger";
    public static final String TOTAL_TIME_TRIGGER = "total_time_trigger";
    public static final String FONT_SIZE_NAME = "font_size_name";
    public static final String FONT_SIZE_VALUE = "font_size_value";
    public static final String FONT_SIZE_VALUE_TEXT_MODE = "font_size_value_text_mode";
    public static final String FONT_SIZE_MINMAX = "font_size_minmax";
    public static final String COLOR_SCHEMA = "color_schema";
    public static final String MEASUREMENT_SYSTEM = "measurement_system";

    /**
     * Lap counting switch keys plus the lap timing settings; all six go into the announcement
     * text, the is_ flag as a boolean.
     */
    public static final String IS_SWITCH_LAP_COUNTING = "is_switch_lap_counting";
    public static final String STATE_SWITCH_LAP_COUNTING = "state_switch_lap_counting";
    public static final String NAME_SWITCH_LAP_COUNTING = "name_switch_lap_counting";
    public static final String LAP_COUNTING_TIME = "lap_counting_time";
    public static final String LAP_COUNT_MAXIMUM = "lap_count_max";
    public static final String LAP_MIN_TIME = "lap_min_time";
    public static final String IGC_FILES = "igc_files";
    public static final String OSD_FILES = "osd_files";

    /**
     * The geo points, the serialized flight plan and the start line are stored in the announcement
     * text under these keys, so a measurement list carries its own map data.
     */
    public static final String GEO_POINTS_LIST = "geo_points_list";
    public static final String GEO_POINTS_LINE_LIST = "geo_points_line_list";
    public static final String FLIGHT_PLAN_ELEMENTS = "flight_plan_elements";
    public static final String FLIGHT_PLAN_EDIT_TYPE = "flight_plan_edit_type";
    /**
     * IGC header field keys written into the announcement text from the matching Preferences
     * getters, alongside the IGC_FILES enable flag read before any IGC file is created.
     */
    public static final String IGC_COMPETITION_CLASS = "igc_competition_class";
    public static final String IGC_COMPETITION_ID = "igc_competition_identifier";
    public static final String IGC_GLIDER_IDENTIFIER = "igc_glider_identifier";
    public static final String IGC_GLIDER_CLASS = "igc_glider_class";
    public static final String IGC_CO_PILOT = "igc_co_pilot";
    public static final String IGC_PILOT = "igc_pilot";
    public static final String IGC_UTC_OFFSET = "igc_utc_offset";
    public static final String GPS_LATITUDE = "gps_latitude";
    public static final String GPS_LONGITUDE = "gps_longitude";
    public static final String KEEP_SCREEN_ON = "keep_screen_on";
    public static final String GEO_POINTS_SAVE_RESTORE = "geo_points_save_restore";
    public static final String GEO_POINTS_LINE_SAVE_RESTORE = "geo_points_line_save_restore";
    public static final String BT_SOCKET_SPP = "spp_socket_type";
    public static final String PRIO_SENSOR = "prio_sensor";
    /**
     * Sensor query keys written into the announcement text with the values returned by the
     * matching Preferences getters, next to the query optimization flag and the preferred sensor.
     */
    public static final String QUERY_SENSOR_POWER_VALUES = "query_power_values";
    public static final String QUERY_SENSOR_RPM_VALUES = "query_rpm_values";
    public static final String QUERY_SENSOR_SPEED_VALUES = "query_speed_values";
    public static final String QUERY_SENSOR_BATTERY_VALUES = "query_battery_values";
    public static final String IS_SIMULATION = "is_simulation";
    /**
     * Keys used by the preferences screens and other components; besides BT_STATE_STRING, which
     * passes the gatherer state to the preferences screen, this class does not read them directly.
     */
    public static final String WARNING_ANNOUNCEMENT_CYCLE_TIME = "warning_announcement_cycle_time";
    public static final String MAPS_VIEW_STYLE = "map_view_style";
    public static final String MAPS_VIEW_VALUES = "maps_view_values";
    public static final String MAPS_INITIAL_ZOOM = "map_initial_zoom";
    public static final String BT_STATE_STRING = "bluetooth_state";
    public static final String IS_QUERY_OPTIMIZATION = "query_optimization";

    public static final String AIRMAP_USAGE_KIND = "airmap_usage_kind";

    public static final String AIRMAP_VIEW_THEME_ORDINAL = "airmap_theme_ordinal";

    public static final String AIRMAP_TRAFFIC_ALERT_INTERVAL = "airmap_traffic_alert_interval";
    public static final String AIRMAP_TRAFFIC_DISTANCE = "airmap_traffic_distance";

    public static final String AIRMAP_TRAFFIC_ALTITUDE = "airmap_traffic_altitude";

    public static final String AIRMAP_TELEMETRY_ALTITUDE = "airmap_telemetry_altitude";

    public static final String AIRMAP_FLIGHT_DURATION = "airmap_flight_duration";

    public static final String AIRMAP_STATUS_RADIUS = "airmap_status_radius";
    public static final String AIRMAP_ADVISORY_DETAILS = "airmap_advisory_details";

    public static final String LOGGING_LEVEL = "logging_level";

    public static final String SCREEN_ORIENTATION = "screen_orientation";
    /**
     * Static handle to the most recently created activity, set in onCreate; nested classes,
     * ImportTask's progress dialog and the export and transfer code use it for toasts, resources
     * and isFinishing checks.
     */
    public static HottDataViewer context;

    /**
     * onResume binds the USB service and registers usbReceiver only while this is false;
     * startService sets it from the bind result, and onDestroy unbinds, unregisters and clears it.
     */
    private static boolean isUsbServiceBound;
    private static UsbConnection usbConnection;
    private static UsbReceiver usbReceiver;
    /**
     * Fragment argument key holding the page index 0 to 3 that HottViewerPagerAdapter gives each
     * page.
     */
    private static final String ARG_SECTION_NUMBER = "tab_section_number";

    /**
     * Preference keys for climb, sink and delta height flags and for the per-measurement
     * announcement cycle times; value() returns the stored key string that
     * updateAnnouncementConfiguration writes, so changing a string changes which preference is
     * read and written.
     */
    public enum SwitchableAnnouncements {

        IS_ANNOUNCEMENT_CLIMB("is_announcement_climb"),
        IS_ANNOUNCEMENT_SINK("is_announcement_sink"),
        IS_ANNOUNCEMENT_DELTA_HEIGHT("is_announcement_delta_height"),
        ANNOUNCEMENT_HEIGHT_POS("announcement_height_pos"),
        ANNOUNCEMENT_HEIGHT_NEG("announcement_height_neg"),
        ANNOUNCEMENT_HEIGHT_LEVEL("announcement_height_trigger"),
        ANNOUNCEMENT_VOLTAGE_RX("announcement_voltage_rx"),
        ANNOUNCEMENT_VOLTAGE_TX("announcement_voltage_tx"),
        ANNOUNCEMENT_SPEED("announcement_speed"),
        ANNOUNCEMENT_VOLTAGE("announcement_voltage"),
        ANNOUNCEMENT_CURRENT("announcement_current"),
        ANNOUNCEMENT_CAPACITY("announcement_capacity"),
        ANNOUNCEMENT_RPM("announcement_rpm"),
        ANNOUNCEMENT_DISTANCE("announcement_distance");

        private final String value;

        SwitchableAnnouncements(final String newValue) {
            value = newValue;
        }

        public String value() {
            return this.value;
        }
    }

    /**
     * MusicHandler will handle definite switch changes and sounds
     */
    public static class MusicHandler extends Handler {
        static final File MNT_SDCARD_MEDIA_AUDIO = Environment.getExternalStorageDirectory();

        /**
         * A fresh MediaPlayer is built for each accepted request after the previous one is
         * stopped, reset and released.
         */
        private MediaPlayer musicPlayer = null;
        private WeakReference<HottDataViewer> parentRef;
        /**
         * Number of the track last started; a repeat request with the same number is ignored while
         * that track is still playing.
         */
        private int lastMusicID = 0;

        /**
         * Must run before the first music message, as onCreate does, because handleMessage reaches
         * the activity only through parentRef.
         */
        void setReference(HottDataViewer context) {
            this.parentRef = new WeakReference<HottDataViewer>(context);
        }

        /**
         * Stops and resets the player but keeps the object, so the next accepted request still
         * releases it before creating a new one.
         */
        void stopMusic() {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.reset();
            }
        }

        /**
         * Plays the audio file configured for switch arg1 (1 to 8). Example: arg1 3 while track 3
         * plays does nothing; arg1 3 after the track ended, or arg1 5, replaces the player and
         * starts the file named by MUSIC_SWITCH_3 or MUSIC_SWITCH_5. A number outside 1 to 8 sets
         * no data source, so prepare throws and is reported like any other failure: a short toast
         * with the exception class name and an error log.
         */
        @Override
        public void handleMessage(Message msgFromRxThread) {
            try {
                switch (msgFromRxThread.what) {
                    case HottDataViewer.MESSAGE_MUSIC_REQUESTED:
                        // Restart when a different switch is requested, or when the same one is
                        // requested after its track ended; with no player yet, any number other
                        // than the initial 0 starts playback.
                        if (msgFromRxThread.arg1 != lastMusicID || musicPlayer != null && !musicPlayer.isPlaying()) {
                            if (musicPlayer != null) {
                                musicPlayer.stop();
                                musicPlayer.reset();
                                musicPlayer.release();
                            }

                            musicPlayer = new MediaPlayer();
                            // Applies the music stream volume only when the audio service is
                            // available and routes playback to the music stream before the data
                            // source is set.
                            AudioManager audioManager = (AudioManager) parentRef.get().getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager != null) {
                                float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                musicPlayer.setVolume(actualVolume, actualVolume);
                                musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            }
                            // Selects the preference holding the path for the requested switch;
                            // only the cases 1 to 8 set a source.
                            switch (msgFromRxThread.arg1) {
                                case 1:
                                    musicPlayer.setDataSource(Preferences.getString(parentRef.get(), MUSIC_SWITCH_1));
                                    break;

                                case 2:
                                    musicPlayer.setDataSource(Preferences.getString(parentRef.get(), MUSIC_SWITCH_2));
                                    break;

                                case 3:
                                    musicPlayer.setDataSource(Preferences.getString(parentRef.get(), MUSIC_SWITCH_3));
                                    break;

                                case 4:
                                    musicPlayer.setDataSource(Preferences.getString(parentRef.get(), MUSIC_SWITCH_4));
                                    break;

                                case 5:
                                    musicPlayer.setDataSource(Preferences.getString(parentRef.get(), MUSIC_SWITCH_5));
                                    break;

                                case 6:
                                    musicPlayer.setDataSource(Preferences.getString(parentRef.get(), MUSIC_SWITCH_6));
                                    break;

                                case 7:
                                    musicPlayer.setDataSource(Preferences.getString(parentRef.get(), MUSIC_SWITCH_7));
                                    break;

                                case 8:
                                    musicPlayer.setDataSource(Preferences.getString(parentRef.get(), MUSIC_SWITCH_8));
                                    break;
                            }
                            lastMusicID = msgFromRxThread.arg1;
                            musicPlayer.prepare();
                            musicPlayer.start();
                        }

                    // The music case ends here and falls into default, which only breaks.
                    default:
                        break;
                }
            } catch (Exception e) {
                // The toast is skipped when the activity is gone or finishing; the error is logged
                // in every case.
                if (parentRef.get() != null && !parentRef.get().isFinishing())
                    ToastCompat.makeText(parentRef.get(), e.getClass().getSimpleName(), Toast.LENGTH_SHORT).show();
                Log.e(CLASS, e.toString());
            }
        }
    }

    /**
     * Handler that receives connection state changes and messages from the data gathering service
     */
    public static class ConnectionHandler extends Handler {

        /**
         * Weak reference so this static handler does not hold the activity; every branch below
         * reads the activity through it.
         */
        private final WeakReference<HottDataViewer> parentRef;
        /**
         * Spinner created by MESSAGE_SHOW_SPINNER and dismissed by MESSAGE_DISMISS_SPINNER; a
         * second show replaces the reference, so shows and dismisses are expected in pairs.
         */
        private ProgressDialog processDialog = null;

        ConnectionHandler(HottDataViewer activity) {
            this.parentRef = new WeakReference<HottDataViewer>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Handles state changes, the connected device name, speech, toasts, preference updates
            // and spinners, posted by the gatherer, ImportTask, the transfer thread and this
            // activity.
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if (VERBOSE) Log.i("ConnectionHandler", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // arg1 carries the new DataGatheringService state; each branch picks the USB
                    // icon set whenever usbService reports a connected serial port and the
                    // Bluetooth icon set otherwise.
                    switch (msg.arg1) {
                        case DataGatheringService.STATE_CONNECTING:
                            // Menu items exist only after onCreateOptionsMenu; until then state
                            // changes only update the flags, and onCreateOptionsMenu sends the
                            // current state again once the items exist.
                            if (parentRef.get().startStopMenuItem != null && parentRef.get().startStopActionItem != null) {
                                if (usbService != null && usbService.isSerialPortConnected()) {
                                    parentRef.get().startStopActionItem.setIcon(R.drawable.ic_usb_connecting);
                                    parentRef.get().startStopMenuItem.setIcon(R.drawable.ic_usb_connecting);
                                } else {
                                    parentRef.get().startStopActionItem.setIcon(R.drawable.ic_bt_connecting);
                                    parentRef.get().startStopMenuItem.setIcon(R.drawable.ic_bt_connecting);
                                }
                            }
                            isDisconnectedState = false;
                            break;

                        case DataGatheringService.STATE_CONNECTED:
                        case DataGatheringService.STATE_SIMULATION:
                            // Connected and simulation both restore the curve scope size from
                            // preferences, relabel the start item as stop and disable the map
                            // search item before the state-specific icons are set.
                            if (RecordSet.getInstance(null) != null)
                                RecordSet.getInstance(null).setScopeSizeRecordPoints(gde.config.Preferences.getCurveScopeMode(parentRef.get()));
                            if (parentRef.get().startStopMenuItem != null && parentRef.get().startStopActionItem != null) {
                                parentRef.get().startStopActionItem.setTitle(R.string.request_connect_stop_data_gathering);
                                parentRef.get().startStopMenuItem.setTitle(R.string.request_connect_stop_data_gathering);
                            }
                            if (parentRef.get().searchMapMenuItem != null) parentRef.get().searchMapMenuItem.setEnabled(false);
                            switch (msg.arg1) {
                                case DataGatheringService.STATE_CONNECTED:
                                    if (parentRef.get().startStopMenuItem != null && parentRef.get().startStopActionItem != null) {
                                        if (usbService != null && usbService.isSerialPortConnected()) {
                                            parentRef.get().startStopActionItem.setIcon(R.drawable.ic_usb_connected);
                                            parentRef.get().startStopMenuItem.setIcon(R.drawable.ic_usb_connected);
                                        } else {
                                            parentRef.get().startStopActionItem.setIcon(R.drawable.ic_bt_connected);
                                            parentRef.get().startStopMenuItem.setIcon(R.drawable.ic_bt_connected);
                                        }
                                    }
                                    if (parentRef.get().smartBoxMenuItem != null) {
                                        parentRef.get().smartBoxMenuItem.setEnabled(true);
                                        // The smart box item is enabled only while connected and
                                        // is visible only when the stored protocol type is
                                        // TYPE_19200_V4; simulation leaves it as it was.
                                        parentRef.get().smartBoxMenuItem.setVisible(Preferences.getProtocolType(parentRef.get()) == HoTTAdapter.Protocol.TYPE_19200_V4.ordinal());
                                    }
                                    isDisconnectedState = false;
                                    break;

                                case DataGatheringService.STATE_SIMULATION:
                                    if (parentRef.get().startStopMenuItem != null && parentRef.get().startStopActionItem != null) {
                                        parentRef.get().startStopActionItem.setIcon(R.drawable.ic_bt_simulation);
                                        parentRef.get().startStopMenuItem.setIcon(R.drawable.ic_bt_simulation);
                                    }
                                    isDisconnectedState = false;
                                    break;
                            }
                            break;

                        case DataGatheringService.STATE_DISCONNECTED:
                            // Set first, so a running VoiceService stops before its next file once
                            // the start time has been announced.
                            isDisconnectedState = true;
                            if (parentRef.get().startStopMenuItem != null && parentRef.get().startStopActionItem != null) {
                                if (usbService != null && usbService.isSerialPortConnected()) {
                                    parentRef.get().startStopActionItem.setIcon(R.drawable.ic_usb_not_connected);
                                    parentRef.get().startStopMenuItem.setIcon(R.drawable.ic_usb_not_connected);
                                } else {
                                    parentRef.get().startStopActionItem.setIcon(R.drawable.ic_bt_not_connected);
                                    parentRef.get().startStopMenuItem.setIcon(R.drawable.ic_bt_not_connected);
                                }
                                parentRef.get().startStopActionItem.setTitle(R.string.request_connect_start_data_gathering);
                                parentRef.get().startStopMenuItem.setTitle(R.string.request_connect_start_data_gathering);
                            }
                            if (parentRef.get().searchMapMenuItem != null) parentRef.get().searchMapMenuItem.setEnabled(true);
                            if (parentRef.get().smartBoxMenuItem != null) {
                                parentRef.get().smartBoxMenuItem.setEnabled(false);
                                parentRef.get().smartBoxMenuItem.setVisible(Preferences.getProtocolType(parentRef.get()) == HoTTAdapter.Protocol.TYPE_19200_V4.ordinal());
                            }

                            // On disconnect an unsaved record set with more than 50 points is
                            // written as an OSD file when that option is on; afterwards, saved or
                            // not, its scope size is reset to 0 and the curves are redrawn.
                            RecordSet activeRecordSet = RecordSet.getInstance(null);
                            if (activeRecordSet != null) {
                                if (Preferences.isOsdFilesWriteEnabled(parentRef.get()) && !activeRecordSet.isSaved()) {
                                    if (activeRecordSet.getRecordDataSize(true) > 50) {
                                        String description = activeRecordSet.getRecordSetDescription();
                                        // Keeps the description only up to the first colon plus
                                        // the following character. Example: "Rec: old" has its
                                        // colon at index 3, so it becomes "Rec: " before the new
                                        // text is appended; a colon at index 0 or in the last two
                                        // positions leaves the text whole.
                                        if (description.indexOf(':') > 0 && description.indexOf(':') + 2 < description.length())
                                            description = description.substring(0, description.indexOf(':') + 2);
                                        // Inserts the app version name before the first " - ".
                                        // Example: "A - B" becomes "A(v) - B" with v the package
                                        // versionName; text after a second " - " is dropped, and a
                                        // failed lookup leaves the description unchanged.
                                        if (description.contains(" - ")) {
                                            try {
                                                description = String.format("%s(%s) - %s", description.split(" - ")[0],
                                                        parentRef.get().getPackageManager().getPackageInfo(parentRef.get().getPackageName(), 0).versionName, description.split(" - ")[1]);
                                            } catch (Exception e) {
                                                //ignore and continue
                                            }
                                        }
                                        // Appends the start time of the record set as yyyy-MM-dd,
                                        // HH:mm:ss, so each saved file carries when recording
                                        // began.
                                        activeRecordSet.setRecordSetDescription(
                                                description + StringHelper.getFormatedTime("yyyy-MM-dd, HH:mm:ss", activeRecordSet.getStartTimeStamp()));
                                        // A stored start line longer than 3 characters is appended
                                        // in brackets followed by a line separator.
                                        if (Preferences.getGeoPointsLine(parentRef.get()).length() > 3)
                                            activeRecordSet.setRecordSetDescription(
                                                    activeRecordSet.getRecordSetDescription() + " [" + Preferences.getGeoPointsLine(parentRef.get()) + "]" + GDE.LINE_SEPARATOR);
                                        // Lap times are added only when LapDetails holds more than
                                        // one entry: first the lap time heading, then one line per
                                        // lap in stored order.
                                        if (LapDetails.getInstance().size() > 1)
                                            activeRecordSet.setRecordSetDescription(activeRecordSet.getRecordSetDescription() + " " + parentRef.get().getResources().getString(R.string.lap_time_sec));
                                        if (LapDetails.getInstance().size() > 1) {
                                            for (String lap : LapDetails.getInstance().toArray(new String[] {})) {
                                                activeRecordSet.setRecordSetDescription(String.format(Locale.ENGLISH, "%s %s \n", activeRecordSet.getRecordSetDescription(), lap));
                                            }
                                        }
                                        // Writes the OSD file below the fixed documents folder,
                                        // passing the current measurement list title along with
                                        // the folder.
                                        activeRecordSet.performSaveOsdFile("/Documents/GraupnerHoTTViewer2/", parentRef.get().currentConfigTitle);
                                    }
                                }
                                // Scope 0 after disconnect; the connected and simulation branch
                                // restores the preferred scope on the next start.
                                activeRecordSet.setScopeSizeRecordPoints(0);

                                if (GraphicsView.curvesView != null) GraphicsView.curvesView.postInvalidate();
                            }
                            break;
                    }
                    break;

                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    parentRef.get().connectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    if (parentRef.get() != null && !parentRef.get().isFinishing())
                        ToastCompat.makeText(parentRef.get(), parentRef.get().getString(R.string.bt_msg_connected_to) + " " + parentRef.get().connectedDeviceName, Toast.LENGTH_SHORT).show();

                    break;

                case MESSAGE_TEXT_TO_SPEECH:
                    // Speaks only after text-to-speech initialized successfully and while it is
                    // idle; text arriving while speaking is dropped, and QUEUE_FLUSH replaces
                    // anything still queued.
                    if (parentRef.get().isTextToSpeechInitialized && !parentRef.get().textToSpeech.isSpeaking())
                        parentRef.get().textToSpeech.speak(msg.getData().getString(SPEECH), TextToSpeech.QUEUE_FLUSH, null);

                    break;

                case MESSAGE_TOAST_R_INT:
                    if (parentRef.get() != null && !parentRef.get().isFinishing())
                        ToastCompat.makeText(parentRef.get(), msg.getData().getInt(TOAST), Toast.LENGTH_SHORT).show();
                    break;

                case MESSAGE_TOAST_STRING:
                    if (parentRef.get() != null && !parentRef.get().isFinishing()) {
                        final String message = msg.getData().getString(TOAST);
                        // Texts containing a line break get the long toast duration, single-line
                        // texts the short one.
                        ToastCompat.makeText(parentRef.get(), message, message.contains("\n") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    }
                    break;

                case MESSAGE_UPDATE_PREFERENCES:
                    // Flags a preference reload for the serial gatherer only while a connected
                    // thread exists and HoTTAdapter reports gathering as active; otherwise the
                    // message has no effect.
                    if (parentRef.get().dataGatheringService.connectedThread != null && HoTTAdapter.isDataGatheringActive()) {
                        SerialDataGatherer.setPreferencesUpdateRequired(true);
                    }
                    break;

                case MESSAGE_SHOW_SPINNER: {
                    final String message = msg.getData().getString(MESSAGE);
                    // Indeterminate spinner with an empty title and the text from the MESSAGE key;
                    // it is cancelable by the user, unlike the import dialog.
                    processDialog = ProgressDialog.show(parentRef.get(), "", message, true, true);
                    break;
                }

                case MESSAGE_DISMISS_SPINNER:
                    if (processDialog != null) processDialog.dismiss();
                    break;

            }
        }
    }

    /**
     * Handler that gets information back from the DataViewer threads and update the display view
     */
    public static class ViewUpdateHandler extends Handler {

        /**
         * Weak reference to the activity, read on every message; the same object serves as the
         * lock around the bundle processing.
         */
        private final WeakReference<HottDataViewer> parentRef;

        /**
         * Voice file ids collected from successive messages until playback is idle; they are
         * handed to a new VoiceService in arrival order and cleared afterwards.
         */
        private final ArrayList<String> playList;

        ViewUpdateHandler(HottDataViewer activity) {
            this.parentRef = new WeakReference<HottDataViewer>(activity);
            this.playList = new ArrayList<>();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // MESSAGE_UPDATE_MEASUREMENT_LIST rebuilds the data table and the title; every other
            // code refreshes the page on screen and then processes the bundle: sensor toast, table
            // values, vario tone, voice queue and IGC output.
            if (VERBOSE) Log.v("ViewUpdateHandler", "handler update " + msg.what);
            switch (msg.what) {
                case MESSAGE_UPDATE_MEASUREMENT_LIST:
                    // Rebuilds the table layout so a changed measurement list shows new rows, then
                    // puts the current list title into the action bar.
                    if (DataTableView.dataTable != null) DataTableView.dataTable.createScrollableTableLayout(DataTableView.dataTable.getContext());
                    parentRef.get().getSupportActionBar().setTitle(String.format(Locale.getDefault(), "%s - %s", parentRef.get().getResources().getString(R.string.app_name_short), parentRef.get().currentConfigTitle));
                    break;

                default:
                    // Page indexes follow HottViewerPagerAdapter: 0 tachometer, 2 curves, 3 map,
                    // and page 1, the data table, falls to the default branch.
                    switch (parentRef.get().viewPager.getCurrentItem()) {
                        case 0:
                            if (TachometerView.tachoView != null) TachometerView.tachoView.postInvalidate();
                            break;
                        case 2:
                            if (GraphicsView.curvesView != null) GraphicsView.curvesView.postInvalidate();
                            break;
                        case 3:
                            final MapViewFragment mapsViewFragment = parentRef.get().getMapFragment();
                            if (mapsViewFragment != null) mapsViewFragment.update();
                            break;
                        default:
                            if (DataTableView.dataTable != null) DataTableView.dataTable.updateMeasurementSelections();
                            break;
                    }

                    synchronized (parentRef) {
                        String detectedSensors = msg.getData().getString(MESSAGE_DETECTED_SENSORS);
                        ArrayList<String> measurementOrdinals = msg.getData().getStringArrayList(MESSAGE_MEASUREMENT_ORDINALS);
                        ArrayList<String> measurementValues = msg.getData().getStringArrayList(MESSAGE_MEASUREMENTS_VALUES);
                        // Announcement ids are appended even while a voice list is playing; they
                        // wait in playList until the service is idle.
                        if (msg.getData().getStringArrayList(MESSAGE_ANNOUNCEMENTS) != null) {
                            playList.addAll(msg.getData().getStringArrayList(MESSAGE_ANNOUNCEMENTS));
                        }
                        // Newly detected sensors arrive as one text and are shown as a short
                        // toast.
                        if (detectedSensors != null) {
                            if (parentRef.get() != null && !parentRef.get().isFinishing())
                                ToastCompat.makeText(parentRef.get(), detectedSensors, Toast.LENGTH_SHORT).show();
                        }
                        if (DEBUG && measurementOrdinals != null && measurementOrdinals.size() > 0 && measurementValues != null && measurementValues.size() == measurementOrdinals.size())
                            if (VERBOSE) Log.v("ViewUpdateHandler", StringHelper.listToString((ArrayList<String>) measurementValues.clone(), ','));

                        // Values reach the table only when the ordinal and value lists are
                        // non-empty and of equal length; clones are passed so the table update
                        // works on its own copies.
                        if (measurementOrdinals != null && measurementOrdinals.size() > 0 && measurementValues != null && measurementValues.size() == measurementOrdinals.size())
                            parentRef.get().updateView((ArrayList<String>) measurementOrdinals.clone(), (ArrayList<String>) measurementValues.clone(),
                                    msg.getData().getStringArrayList(MESSAGE_MEASUREMENTS_MINS), msg.getData().getStringArrayList(MESSAGE_MEASUREMENTS_MAXS));

                        if (VERBOSE) Log.d("ViewUpdateHandler", Boolean.valueOf(measurementValues == null || parentRef.get().dataGatheringService != null && parentRef.get().dataGatheringService.getState() == DataGatheringService.STATE_CONNECTED).toString());
                        // Vario, voice and IGC work runs for bundles without a value list, such as
                        // the initial time announcement, or while the gatherer state is
                        // STATE_CONNECTED or higher.
                        if (measurementValues == null
                                || parentRef.get().dataGatheringService != null && parentRef.get().dataGatheringService.getState() >= DataGatheringService.STATE_CONNECTED) {
                            if (parentRef.get().varioService != null) {
                                int value = msg.getData().getInt(MESSAGE_VARIO);
                                int vario = VarioAudioService.silentFrequency;
                                // Maps the vario value to a tone: positive values rise from 440
                                // Hz, negative ones fall from 400 Hz, zero or a missing value
                                // keeps the silent 420. Example: 200 gives 450 and -200 gives 390,
                                // while 1 to 19 give exactly 440 because of integer division.
                                if (value > 0) {
                                    vario = value / 20 + VarioAudioService.baseFrequency;
                                } else if (value < 0) {
                                    vario = value / 20 + VarioAudioService.sinkFrequency;
                                }
                                parentRef.get().varioService.setFrequency(vario);
                            }
                            // A new VoiceService starts only when a player and voice files exist,
                            // no list is playing and ids are queued; otherwise the ids keep
                            // accumulating for a later message.
                            if (parentRef.get().mediaPlayer != null && parentRef.get().isSdCardSoundFilesAvailable
                                    && (parentRef.get().voiceService == null || !parentRef.get().voiceService.isPlaying()) && playList.size() > 0) {
                                parentRef.get().reloadPlayList(playList);
                                playList.clear();
                            }

                            try {
                                RecordSet recordSet = RecordSet.getInstance(null);
                                // IGC output needs the option enabled, a record set, exactly
                                // STATE_CONNECTED (simulation writes nothing) and GPS data in the
                                // current record set.
                                if (Preferences.isIgcFilesWriteEnabled(parentRef.get()) && recordSet != null
                                        && parentRef.get().dataGatheringService != null
                                        && parentRef.get().dataGatheringService.getState() == DataGatheringService.STATE_CONNECTED && recordSet.getDevice().isActualRecordSetWithGpsData()) {
                                    // The first qualifying message creates the file: it counts
                                    // files in the folder whose names match today's short IGC date
                                    // and uses count + 1, so two existing files give sequence 3.
                                    // The header and the current records follow; later messages
                                    // only append records, and onDestroy closes the writer.
                                    if (parentRef.get().igcFileWriter == null) {
                                        String igcFilePath = Environment.getExternalStoragePublicDirectory("").getAbsolutePath() + "/Documents/GraupnerHoTTViewer2/";
                                        FileUtils.checkDirectoryAndCreate(igcFilePath);
                                        Log.d(CLASS, "IGC file storage dir: " + igcFilePath);
                                        String now = IGCWriter.getIGCShortDate();
                                        String version = parentRef.get().getPackageManager().getPackageInfo(parentRef.get().getPackageName(), 0).versionName;
                                        int sameDateCount = FileUtils.getFileListing(new File(igcFilePath), 1, now).size();
                                        String filePath = IGCWriter.getIGCShortFileName('X', version.replace(".", ""), ++sameDateCount);
                                        File file = new File(igcFilePath, filePath);
                                        if (INFO) Log.i(CLASS, "write new IGC File at " + file.getAbsolutePath());
                                        // IGC files are written in ISO-8859-1 through an
                                        // 8192-character buffer.
                                        parentRef.get().igcFileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1"), 8192);
                                        parentRef.get().igcFileWriter.append(IGCWriter.getHeader(parentRef.get(), sameDateCount));
                                        IGCWriter.write(parentRef.get().igcFileWriter, recordSet);
                                        if (parentRef.get() != null && !parentRef.get().isFinishing())
                                            ToastCompat.makeText(parentRef.get(), "IGC File " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                                    } else if (parentRef.get().igcFileWriter != null) {
                                        IGCWriter.write(parentRef.get().igcFileWriter, recordSet);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(CLASS, e.toString(), e);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Created once in setupDataGatherer and dropped in onDestroy; most menu actions dereference
     * it, so they rely on onResume having run.
     */
    private DataGatheringService dataGatheringService;

    /**
     * Name reported by MESSAGE_DEVICE_NAME, used only for the connected toast.
     */
    private String connectedDeviceName = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Last chosen Bluetooth address, kept across recreation through saved state and reused by the
     * start item and setupDataGatherer for reconnecting.
     */
    private String bluetoothMacAddress = null;
    /**
     * Menu items captured by position in onCreateOptionsMenu; ConnectionHandler changes their
     * icons, titles, enabled state and visibility.
     */
    private MenuItem startStopActionItem = null;
    private MenuItem searchMapMenuItem = null;
    private MenuItem startStopMenuItem = null;
    private MenuItem smartBoxMenuItem = null;

    /**
     * Measurement list database, fetched in onStart, used by onStop to persist the active list and
     * closed in onDestroy.
     */
    public ConfigurationSetDataBase configDb = null;
    /**
     * Voice playback thread; each batch gets a new instance from reloadPlayList, and onPause and
     * onDestroy wait while it reports playing.
     */
    private VoiceService voiceService = null;
    /**
     * Vario tone thread, started by initializeVarioService and ended by stopVarioService.
     */
    private VarioAudioService varioService = null;
    /**
     * Player shared with VoiceService, created in registerVoiceService and released in onDestroy.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * True once the voice folder holds at least one .wav file; only with more than 250 files is
     * the base path stored.
     */
    private boolean isSdCardSoundFilesAvailable = false;
    /**
     * Static and saved in the instance state; set after the first voice list finished and cleared
     * in onDestroy, so the time is announced once per run.
     */
    private static boolean isStartTimeAnnounced = false;
    private String voiceFilesBasePath = null;
    /**
     * Simulation file lookup result, used by the start item when Bluetooth is off or missing and
     * by setupDataGatherer as the last reconnect choice.
     */
    private boolean isSdSimulationDataAvailable = false;
    private String simulationFilePath = null;
    /**
     * Copy of the last saved bundle, holding the gatherer values written in onSaveInstanceState;
     * it is handed to connect and simulate.
     */
    private Bundle instanceState = null;
    /**
     * IGC output for the current connection, created lazily by ViewUpdateHandler and closed in
     * onDestroy.
     */
    private BufferedWriter igcFileWriter;

    //announcement configuration
    private String currentConfigTitle = null;
    private String currentAnnouncementConfig = null;
    /**
     * Newline-separated measurement lines of the active list; getCurrentMeasurementList and
     * getTableRowMeasurementOrdinals parse it.
     */
    private String currentMeasurementList = null;
    /**
     * Set by the first back press and cleared 2 seconds later or in onResume.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private TextToSpeech textToSpeech = null;
    private boolean isTextToSpeechInitialized = false;

    /**
     * Edit type in effect when the preferences screen opened; a different value on return clears
     * the stored plan.
     */
    private int lastUsedFlightPlanEditType = 1;

    /**
     * Maps the numeric prefix of each voice .wav file to its file name; registerVoiceService fills
     * it and VoiceService looks queued ids up in it.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, String> voiceFileMap = new HashMap<>();

    /**
     * Static so music requests can be posted without holding the activity; onCreate gives it the
     * current activity.
     */
    public static final MusicHandler musicHandler = new MusicHandler();

    /**
     * Pager hosting the four pages; ViewUpdateHandler reads its current item to decide which page
     * to refresh.
     */
    private ViewPager viewPager;
    private HottViewerPagerAdapter pagerAdapter;

    /**
     * Both handlers are built during construction on the main thread and bind to its looper, so
     * gatherer threads post to them and all UI work runs on the main thread.
     */
    private final ViewUpdateHandler handlerView = new ViewUpdateHandler(this);
    private final ConnectionHandler handlerConnection = new ConnectionHandler(this);

    /**
     * Supplies the four pages; ViewUpdateHandler and setCurrentView depend on this order.
     */
    class HottViewerPagerAdapter extends FragmentStatePagerAdapter {

        HottViewerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle args = new Bundle();
            switch (position) {
                case 0:
                    fragment = new TachometerFragment();
                    args.putInt(ARG_SECTION_NUMBER, position);
                    fragment.setArguments(args);
                    break;
                case 1:
                    fragment = new DataTableFragment();
                    args.putInt(ARG_SECTION_NUMBER, position);
                    fragment.setArguments(args);
                    break;
                case 2:
                    fragment = new GraphicsActivity();
                    args.putInt(ARG_SECTION_NUMBER, position);
                    fragment.setArguments(args);
                    break;
                case 3:
                    fragment = new MapViewFragment();
                    args.putInt(ARG_SECTION_NUMBER, position);
                    fragment.setArguments(args);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem; onCreate also uses it as the off-screen page limit
            // so every page stays created.
            return 4;
        }
    }

    /**
     * Imports a flight plan file in the background and loads it into the map fragment behind a
     * non-cancelable progress dialog; the request code chosen in performFileSearch decides the
     * parser.
     */
    private static class ImportTask extends AsyncTask<Void, Void, Void> {
        final WeakReference<HottDataViewer> activityReference;
        private final int                   importType;
        private final Uri                   importUri;

        /**
         * Captured in the constructor on the main thread, before the background work starts.
         */
        final MapViewFragment mapsFragment;
        /**
         * Held weakly and dismissed in onPostExecute only while it still exists and is showing.
         */
        WeakReference<ProgressDialog> weakDialog;

        ImportTask(HottDataViewer activity, int requestCode, Uri importUri) {
            this.activityReference = new WeakReference<>(activity);
            this.importType = requestCode;
            this.importUri = importUri;

            this.mapsFragment = activityReference.get().getMapFragment();
        }

        @Override
        protected void onPreExecute() {
            // Uses the static activity handle as the dialog context and the activity's string for
            // the title text.
            this.weakDialog = new WeakReference<>(ProgressDialog.show(context, "",
                    activityReference.get().getResources().getString(R.string.process_import_dialog_title), true, false));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // HFP files are read as ISO-8859-1 and parsed as a flight plan or a scan by the
            // current edit type; KML files go through a SAX handler. Both paths then redraw and
            // recenter the map and ask the view handler to refresh; any failure becomes a toast.
            try {
                switch (this.importType) {
                    case IMPORT_HFP_REQUEST_CODE:
                        ContentResolver resolver = this.activityReference.get().getContentResolver();
                        if (resolver != null) {
                            InputStream inputStream = resolver.openInputStream(this.importUri);
                            if (inputStream != null) {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "ISO-8859-1"), 8096);
                                StringBuilder inputString = new StringBuilder();
                                try {
                                    // Line breaks are dropped, so the deserializers receive one
                                    // continuous string.
                                    for (String sCurrentLine; (sCurrentLine = reader.readLine()) != null;)
                                        inputString.append(sCurrentLine);
                                } finally {
                                    reader.close();
                                }
                                // Edit type 1 parses a flight plan, 2 a scan; any other type
                                // leaves the map plan unchanged but still redraws.
                                switch (Preferences.getFlightPlanEditType(activityReference.get())) {
                                    case 1: // flight plan
                                        this.mapsFragment.setFlightPlanElements(new FlightPlan(FlightPlan.deserialize(inputString.toString(), this.mapsFragment)));
                                    break;
                                    case 2: // scan
                                        this.mapsFragment.setFlightPlanElements(new FlightPlan(FlightPlan.deserializeScan(inputString.toString(), this.mapsFragment)));
                                    break;
                                    default:
                                        break;
                                }
                                this.mapsFragment.setRedrawOnce(true);
                                this.mapsFragment.adjustMapLocationAndZoom();
                                this.mapsFragment.update();
                            }
                        }
                        break;
                    case IMPORT_KML_REQUEST_CODE:
                        resolver = this.activityReference.get().getContentResolver();
                        if (resolver != null) {
                            InputStream inputStream = resolver.openInputStream(this.importUri);
                            if (inputStream != null) {
                                SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
                                // Namespace awareness makes the parser report namespace URIs and
                                // local names to KmlSaxHandler.
                                mySAXParserFactory.setNamespaceAware(true);
                                SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
                                XMLReader myXMLReader = mySAXParser.getXMLReader();
                                // external entities are never resolved
                                myXMLReader.setEntityResolver(new EntityResolver() {
                                    @Override
                                    public InputSource resolveEntity(String publicId, String systemId) {
                                        return new InputSource(new StringReader(""));
                                    }
                                });
                                KmlSaxHandler mySAXHandler = new KmlSaxHandler();
                                myXMLReader.setContentHandler(mySAXHandler);
                                try {
                                    myXMLReader.parse(new InputSource(inputStream));
                                } finally {
                                    inputStream.close();
                                }
                                // The parsed plan replaces the current map elements before the
                                // redraw flags are set.
                                this.mapsFragment.setFlightPlanElements(mySAXHandler.getParsedFlightPlan());
                                this.mapsFragment.setRedrawOnce(true);
                                this.mapsFragment.adjustMapLocationAndZoom();
                                this.mapsFragment.update();
                            }
                        }
                        break;
                }
                // Code 0 takes ViewUpdateHandler's default branch and refreshes the page on
                // screen.
                this.activityReference.get().handlerView.sendEmptyMessage(MESSAGE_UPDATE_MEASUREMENTS);
            } catch (Exception e) {
                Log.e(CLASS, e.getMessage(), e);
                // The connection handler shows toast texts; the view handler only refreshes.
                Message message = this.activityReference.get().handlerConnection.obtainMessage(MESSAGE_TOAST_STRING);
                message.getData().putString(TOAST, e.getMessage());
                message.sendToTarget();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissal is skipped when the dialog is gone; an IllegalArgumentException from a
            // detached window is ignored.
            if (this.weakDialog != null && this.weakDialog.get() != null && this.weakDialog.get().isShowing()) {
                try {
                    this.weakDialog.get().dismiss();
                    this.weakDialog = null;
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }

    /**
     * generates and plays the vario tones, climb tones as beeps and sink tones as continuous tone
     */
    private class VarioAudioService extends Thread {
        /**
         * Length of one tone in milliseconds; it sizes the sample table and is the base of the
         * beep interval. The thread loops playSound then sleeps delay_ms, while setFrequency,
         * called from the main thread, rebuilds the table.
         */
        private final static double duration = 270.0;
        /**
         * Frequency bands: 440 and above is a climb beep, 400 and below a continuous sink tone,
         * 420 the silent marker; ViewUpdateHandler never produces values from 401 to 439 other
         * than 420.
         */
        static final int baseFrequency = 440;
        static final int silentFrequency = 420;
        static final int sinkFrequency = 400;

        private int frequency = silentFrequency;
        private final int delayDivisor = 150;
        /**
         * Starting interval: with integer division 420 / 150 is 2, so 2 × 270 gives 540 ms.
         */
        private int delay_ms = Double.valueOf(frequency / delayDivisor * duration).intValue();
        private final int sampleRate = 22050;
        /**
         * Smallest stream buffer for 22050 Hz mono 16-bit output, used for the streaming sink
         * tone.
         */
        private final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        /**
         * 0.27 s × 22050 gives 5953.5, truncated to 5953 samples.
         */
        private final int numSamples = Double.valueOf((duration / 1000.0) * sampleRate).intValue(); //array size for duration of 270 ms
        /**
         * Table actually played; genTone replaces it with an array of the exact tone length, while
         * tmpSamples keeps the full size.
         */
        private short[]        samples       = new short[numSamples];
        private final short[]        tmpSamples    = new short[numSamples];
        private final double         TwoPI         = 2.0 * Math.PI;
        private AudioTrack     audioTrack;
        /**
         * Single permit: playSound takes it with a timeout of delay_ms + 100 ms and run releases
         * it in finally after each pass.
         */
        private final Semaphore      semaphore     = new Semaphore(1);
        /**
         * isInterrupt ends run's loop; isPaused ends the streaming loop in playSound and marks the
         * tone as stopped; isToneGenerated tells playSound that a table matches the current
         * frequency.
         */
        private boolean isInterrupt        = false;
        private boolean isPaused           = false;
        private boolean isToneGenerated    = false;
        /**
         * Samples faded in and out at each end of a climb beep, about 5 ms at 22050 Hz.
         */
        private final int ramp = 110;
        private double         increment;
        private float          angle;

        VarioAudioService() {
            super("VarioService");
            // Phase step per sample for the starting frequency; genTone recomputes it for each new
            // tone.
            this.increment = (frequency * TwoPI) / sampleRate;
            this.angle = 0;
        }

        @Override
        public void interrupt() {
            this.isInterrupt = true;
        }

        /**
         * genTone fills the sample table with whole periods of the given frequency, ramped for climb tones
         */
        private void genTone(int val) {
            // Fills the table with as many whole periods as fit into 5953 samples. Example at 440
            // Hz: a period is 50.11 samples, 118 periods fit, giving 5913 samples; a climb tone
            // trims that to 5912 and fades 110 samples at each end.
            angle = 0;
            increment = (TwoPI * val) / sampleRate;
            double period = (double) sampleRate / val;
            int cylce = Double.valueOf((int) (numSamples / period) * period + 0.5).intValue();
            if (cylce > numSamples) cylce = numSamples;
            for (int i = 0; i < cylce; i++) {
                tmpSamples[i] = Double.valueOf(Math.sin(angle) * Short.MAX_VALUE).shortValue();
                angle += increment;
            }
            if (val >= baseFrequency) {
                // Climb tables are cut to an even sample count; sink tables keep every generated
                // sample.
                samples = new short[(cylce - cylce % 2)];
            } else {
                samples = new short[cylce];
            }
            System.arraycopy(this.tmpSamples, 0, samples, 0, samples.length);

            if (val >= baseFrequency) {
                for (int r = 0; r < ramp; ++r) {
                    // Linear fade-in: sample r is scaled by r/110, so the first sample becomes 0.
                    samples[r] = Integer.valueOf(samples[r] * r / ramp).shortValue();
                }
                for (int r = 0; r < ramp; ++r) {
                    // Mirrored fade-out from the end, so the last sample also becomes 0.
                    samples[samples.length - 1 - r] = Integer.valueOf(samples[samples.length - 1 - r] * r / ramp).shortValue();
                }
            }
            if (DEBUG) {
                StringBuilder sb = new StringBuilder();
                for (int i = samples.length - 10; i < samples.length; i++) {
                    sb.append(String.format(Locale.getDefault(), "%05d;", samples[i]));
                }
                Log.d(CLASS, sb.toString());
            }
            isToneGenerated = true;
        }

        /**
         * play sound with frequency and duration
         */
        private void playSound() throws IllegalStateException, InterruptedException {
            // Plays only when the tone is not silent and the permit arrives within delay_ms + 100
            // ms; otherwise any track is released. Each accepted pass releases the previous
            // AudioTrack before building a new one.
            if (frequency != silentFrequency && semaphore.tryAcquire(delay_ms + 100, TimeUnit.MILLISECONDS)) {
                if (audioTrack != null) {
                    audioTrack.release();
                    audioTrack = null;
                }
                this.isPaused = false;
                // Static mode plays the prepared beep once per pass; run's sleep of delay_ms then
                // spaces the beeps.
                if (isToneGenerated && this.frequency >= baseFrequency) {
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, samples.length, AudioTrack.MODE_STATIC);
                    audioTrack.write(samples, 0, samples.length);
                    audioTrack.setPlaybackRate(sampleRate);
                    audioTrack.play();

                } else if (isToneGenerated && this.frequency <= sinkFrequency) {
                    // Streaming mode writes the table again and again, blocking this thread until
                    // setFrequency or stopVarioService sets isPaused.
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                    audioTrack.setPlaybackRate(sampleRate);
                    audioTrack.play();
                    while (!isPaused) {
                        audioTrack.write(samples, 0, samples.length);
                    }
                } else {
                    // A frequency without a matching table, or between the bands, pauses and
                    // releases the track.
                    isPaused = true;
                    if (audioTrack != null) {
                        audioTrack.release();
                        audioTrack = null;
                    }
                }
            } else {
                isPaused = true;
                if (audioTrack != null) {
                    audioTrack.release();
                    audioTrack = null;
                }
            }
        }

        @Override
        public void run() {
            // Repeats until interrupt() sets the flag; exceptions are logged and the loop
            // continues, and the permit is returned after every pass.
            while (!this.isInterrupt) {
                try {
                    playSound();
                    Thread.sleep(delay_ms);

                } catch (Exception e) {
                    Log.e(CLASS, e.getMessage());
                } finally {
                    if (semaphore.availablePermits() <= 0)
                        semaphore.release();
                }
            }
            if (INFO) Log.i(CLASS, "---->>> exit vario service");
        }

        /**
         * set play tone frequency
         *
         * @param newFrequency 420 switches the tone off
         */
        void setFrequency(int newFrequency) {
            if (VERBOSE) Log.i(CLASS, "newFrequency = " + newFrequency);
            // Only a changed value acts. A direct jump between climb and sink becomes silence
            // first: from 450 a request for 390 forces 420, and the next 390 then starts the sink
            // tone. Values below 150 are raised to 150.
            if (newFrequency != frequency) {
                if (newFrequency != silentFrequency && (frequency > sinkFrequency || newFrequency <= sinkFrequency) && !(frequency >= baseFrequency && newFrequency < baseFrequency)) {

                    frequency = (newFrequency < 150 ? 150 : newFrequency);
                    // Beep interval from integer division: 440 to 580 Hz give 2 × 270 = 540 ms,
                    // higher climb tones give 270 ms. Sink tones keep the previous interval.
                    if (frequency >= baseFrequency) delay_ms = Double.valueOf(frequency / (frequency + 150 - 440) * duration).intValue();
                    genTone(frequency);
                    if (INFO) Log.i(CLASS, ">>>>>  set frequency = " + frequency);
                } else {
                    // Silence: ends a streaming loop and marks the table stale so the next
                    // playSound pass releases the track.
                    isPaused = true;
                    isToneGenerated = false;
                    frequency = silentFrequency;
                    if (INFO) Log.i(CLASS, ">>>>>  force silent frequency = " + frequency);
                }
            }
        }
    }

    /**
     * plays the queued voice files
     */
    private class VoiceService extends Thread {
        /**
         * Own playing flag, separate from Thread.isAlive(): true from setPlayList until the list
         * ends or is aborted; isPlaying reports it.
         */
        private boolean isAlive = false;
        /**
         * Ids to play, set once through setPlayList before start.
         */
        private List<Integer> voiceFiles;

        VoiceService() {
            super("VoiceService");
        }

        /**
         * Only the first call on an instance takes effect until run finishes, because the flag is
         * set here and cleared only at the end of run.
         */
        synchronized void setPlayList(List<Integer> newVoiceFiles) {
            if (!isAlive) {
                isAlive = true;
                voiceFiles = newVoiceFiles;
            }
        }

        boolean isPlaying() {
            return isAlive;
        }

        @Override
        public void run() {
            File voiceFile;
            // Plays each id in order with the shared mediaPlayer at the music stream volume: look
            // up the file name, prepare, start, sleep for its duration plus 20 ms, then poll every
            // 50 ms until it stops. A missing file is logged and skipped.
            if (voiceFiles != null && voiceFiles.size() > 0) {

                if (VERBOSE) Log.v(CLASS, "isAlive = true");
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                mediaPlayer.setVolume(volume, volume);
                for (Integer fileId : voiceFiles) {
                    // Aborts the rest of the list once disconnected, but only after the start time
                    // was announced, so the first announcement plays through.
                    if (isDisconnectedState && isStartTimeAnnounced) {
                        isAlive = false;
                        return;
                    }

                    try {
                        voiceFile = new File(HottDataViewer.this.voiceFilesBasePath, voiceFileMap.get(fileId));
                        if (voiceFile.exists()) {
                            mediaPlayer.setDataSource(voiceFile.getPath());
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            if (DEBUG) Log.d(CLASS, "mediaPlayer.start");
                            Thread.sleep(mediaPlayer.getDuration() + 20);
                            while (mediaPlayer.isPlaying()) {
                                WaitTimer.delay(50);
                            }
                        } else {
                            Log.e(CLASS, voiceFile.getPath() + " does not exist!");
                        }

                    } catch (Throwable e) {
                        Log.e(CLASS, e.getMessage(), e);
                        e.printStackTrace();
                    } finally {
                        // Stop and reset after every file so the player can take the next data
                        // source; a failure here also clears the playing flag.
                        try {
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                        } catch (Exception e) {
                            Log.e(CLASS, e.getMessage(), e);
                            isAlive = false;
                        }
                    }
                }
                // A list that reaches its end marks the start time as announced, so
                // sendInitialTimeMessage sends nothing more until onDestroy clears the flag.
                isStartTimeAnnounced = true;
                WaitTimer.delay(50);
            }
            isAlive = false;
            if (VERBOSE) Log.v(CLASS, "isAlive = false");
        }
    }

    /**
     * broadcast receiver to check USB connection actions
     */
    public class UsbReceiver extends BroadcastReceiver {
        /**
         * Gatherer handed over by onResume and setupDataGatherer; USB ready and disconnect events
         * move it to STATE_DISCONNECTED.
         */
        DataGatheringService dataGatheringService = null;

        void setGatheringService(DataGatheringService dataGatheringService) {
            this.dataGatheringService = dataGatheringService;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the USB service broadcasts registered in setFilters; most only toast in
            // debug mode, while disconnect and ready also set the gatherer state, and ready always
            // toasts.
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case UsbService.ACTION_NO_USB:
                        if (HottDataViewer.context != null && DEBUG && !HottDataViewer.context.isFinishing())
                            ToastCompat.makeText(context, "USB2Serial not connected", Toast.LENGTH_SHORT).show();
                            break;
                    case UsbService.ACTION_USB_DISCONNECTED:
                        if (this.dataGatheringService != null) {
                            this.dataGatheringService.setState(DataGatheringService.STATE_DISCONNECTED);
                        }
                        if (HottDataViewer.context != null && DEBUG && !HottDataViewer.context.isFinishing())
                            ToastCompat.makeText(context, "USB2Serial disconnected", Toast.LENGTH_SHORT).show();
                        break;
                    case UsbService.ACTION_USB_NOT_SUPPORTED:
                        if (HottDataViewer.context != null && DEBUG && !HottDataViewer.context.isFinishing())
                            ToastCompat.makeText(context, "USB2Serial device does not supported serial conncetion", Toast.LENGTH_SHORT).show();
                        break;
                    case UsbService.ACTION_USB_PERMISSION_NOT_GRANTED:
                        if (HottDataViewer.context != null && DEBUG && !HottDataViewer.context.isFinishing())
                            ToastCompat.makeText(context, "USB2Serial Permission not granted", Toast.LENGTH_SHORT).show();
                        break;
                    case UsbService.ACTION_USB_PERMISSION_GRANTED:
                        if (HottDataViewer.context != null && DEBUG && !HottDataViewer.context.isFinishing())
                            ToastCompat.makeText(context, "USB2Serial Permission granted", Toast.LENGTH_SHORT).show();
                        break;
                    case UsbService.ACTION_USB_READY:
                        if (this.dataGatheringService != null) {
                            this.dataGatheringService.setState(DataGatheringService.STATE_DISCONNECTED);
                        }
                        if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
                            ToastCompat.makeText(context, "USB2Serial OK", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * connection with the service
     */
    class UsbConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // Stores the bound service in the static field that the start item, setupDataGatherer,
            // ConnectionHandler and the transfer code check for a connected serial port.
            usbService = ((UsbService.UsbBinder) arg1).getService();
            if (DEBUG) Log.d(CLASS, "onServiceConnected init usbService");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            usbService = null;
        }
    }

    /**
     * Null until the USB service connection is made and again after it drops; every use in this
     * class checks for null first.
     */
    private static UsbService usbService;


    /**
     * called when the activity is first created before Application UI to restore last state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the static contexts and display density, requests permissions, fills the number
        // table, restores saved flags, builds the pager and starts text-to-speech initialization.
        super.onCreate(savedInstanceState);
        if (DEBUG) Log.d(CLASS, "++ ON CREATE ++");
        context = this;
        gde.GDE.context = this;
        Log.e(CLASS, "display = " + getResources().getDisplayMetrics().widthPixels + " x " + getResources().getDisplayMetrics().heightPixels);
        gde.GDE.densityMultiplier = getResources().getDisplayMetrics().density;
        if (INFO)  Log.i(CLASS, "densityMultiplier = " + gde.GDE.densityMultiplier);
        GDE.checkPermissions(this, R.string.title_request_all_permission, R.string.request_all_permission_reason, R.string.title_request_storage_permission, R.string.external_storage_permission_reason,
                R.string.title_request_location_permission, R.string.location_permission_reason);

        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = i + 118;
        }

        // Orientation comes from preferences before the layout is set.
        setRequestedOrientation(Preferences.getScreenOrientation(this));


        // Restores the voice scan result, the announced flag and the Bluetooth address, and keeps
        // a copy of the whole bundle for later connects.
        if (savedInstanceState != null) {
            this.instanceState = (Bundle) savedInstanceState.clone();
            this.isSdCardSoundFilesAvailable = savedInstanceState.getBoolean(IS_SD_CARD_AVAILABLE);
            HottDataViewer.isStartTimeAnnounced = savedInstanceState.getBoolean(IS_START_TIME_ANNOUNCED);
            this.voiceFilesBasePath = savedInstanceState.getString(VOICE_FILES_BASE_PATH);
            this.bluetoothMacAddress = savedInstanceState.getString(BT_MAC_ADDRESS);
        }
        // Get local Bluetooth adapter
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (this.bluetoothAdapter == null && !isFinishing()) {
            ToastCompat.makeText(this, R.string.bt_msg_not_available, Toast.LENGTH_SHORT).show();
        }

        XmitterSwitchPreference.switchChangeHandler.obtainMessage();
        HottDataViewer.musicHandler.setReference(HottDataViewer.this);

        this.setContentView(R.layout.view_pager);

        // Create the adapter that will return a fragment for each of the pages
        this.pagerAdapter = new HottViewerPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        this.viewPager = (ViewPager) findViewById(R.id.pager);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                 //nothing to do
            }
        });
        // Page 1, the data table, is shown first.
        this.viewPager.setCurrentItem(1);
        // Keep-screen-on follows the preference; onActivityResult applies it again after the
        // preferences screen.
        this.viewPager.setKeepScreenOn(Preferences.isKeepScreenOn(this));
        // A limit of 4 keeps all four pages created, so getMapFragment and the static views of the
        // other pages stay available while another page is shown.
        this.viewPager.setOffscreenPageLimit(this.pagerAdapter.getCount());

        if (DataTableView.dataTable != null) DataTableView.dataTable.updateMeasurementSelections();

        if (!this.isTextToSpeechInitialized) {
            // Initialization is asynchronous; isTextToSpeechInitialized becomes true only on
            // success, and ConnectionHandler skips speech until then. An unsupported language is
            // only logged.
            this.textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = textToSpeech.setLanguage(Locale.getDefault());
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            android.util.Log.e("TTS", "This Language is not supported");
                        }
                        isTextToSpeechInitialized = true;
                    } else {
                        Log.e("TTS", "Initilization Failed!");
                    }
                }
            });
        }
    }

    /**
     * initializes AirMap and logs in as configured by the AirMap usage preference
     */
    private void initializeAirMap() {
        // Initializes the SDK once, then applies the usage level: 0 clears the auth token, 1 and 2
        // log in anonymously with a random UUID unless the user id already starts with anon, and 3
        // shows the pilot login unless a non-anonymous user id exists, clearing any valid tokens
        // first.
        if (!AirMap.hasBeenInitialized()) {
            AirMap.init(this);
        }

        if (Preferences.getAirMapUsage(this) == 0) { // AirMap not used
            if (AirMap.hasBeenInitialized()) AirMap.clearAuthToken();
        } else {
            switch (Preferences.getAirMapUsage(this)) {
                case 1:
                case 2: // anonymous user
                    if (AirMap.getUserId() == null || AirMap.getUserId().isEmpty() || !AirMap.getUserId().startsWith("anon")) {
                        String uuid = UUID.randomUUID().toString();
                        AirMap.performAnonymousLogin(uuid, new AirMapCallback<Void>() {
                            @Override
                            public void onSuccess(Void ignore) {
                                AirMapLog.v("AirMapLog", "Token received");
                                Log.d(CLASS, "Logged in as:\n\n" + AirMap.getUserId() + "\n\nNow able to create flights, receive traffic and send telemetry.");
                            }

                            @Override
                            public void onError(final AirMapException e) {
                                AirMapLog.e("AirMapLog", e.getDetailedMessage(), e);
                                Log.d(CLASS, "Anonymous Login failed. Enable AirMapLog for more information.");
                            }
                        });
                    } else {
                        Log.d(CLASS, "Already logged in as:\n\n" + AirMap.getUserId() + "\n\nwith ability to check status");
                    }
                    break;

                case 3: // authenticated pilot
                    if (AirMap.getUserId() == null || AirMap.getUserId().isEmpty() || AirMap.getUserId().startsWith("anon")) {
                        if (AirMap.hasValidAuthenticatedUser()) {
                            AirMap.clearAuthToken();
                            AirMap.clearRefreshToken();
                        }
                        AirMap.showLogin(this, new LoginCallback() {
                            @Override
                            public void onSuccess(final AirMapPilot pilot) {
                                AirMapLog.v("AirMapLog", "Token received");
                                AirMapLog.v("AirMapLog", "Pilot is: " + pilot.toString());

                                Log.d(CLASS, "Logged in as:\n\n" + AirMap.getUserId() + "\n\nNow able to create flights, receive traffic and send telemetry.");
                            }

                            @Override
                            public void onError(final AirMapException e) {
                                AirMapLog.e("AirMapLog", e.getDetailedMessage(), e);
                                Log.d(CLASS, "Anonymous Login failed. Enable AirMapLog for more information.");
                            }
                        });
                    } else {
                        Log.d(CLASS, "Already logged in as:\n\n" + AirMap.getUserId() + "\nwith ability to create flights, receive traffic and send telemetry.");
                    }
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (INFO) Log.i(CLASS, "+ ON START +");
        // Voice files and the vario thread are prepared before the database is opened and the
        // measurement list loaded; the title and table refresh then use the loaded list.
        registerVoiceService();
        initializeVarioService();
        configDb = ConfigurationSetDataBase.getInstance(this);

        updateCurrentMeasurementList(configDb);
        this.handlerView.sendEmptyMessage(MESSAGE_UPDATE_MEASUREMENT_LIST);
        setTitle(String.format(Locale.getDefault(), "%s - %s", getResources().getString(R.string.app_name_short), this.currentConfigTitle));
        initializeAirMap();
        // Shows the info screen on each start until Preferences reports it as read.
        if (!Preferences.isInfoTextRed(this)) startActivity(new Intent(this, InfoText.class));
    }

    /**
     * Queues the current time as voice ids through ViewUpdateHandler once, when voice files exist
     * and the time was not yet announced; hour and minute become value + 118 with id 236 between
     * them. Example: at 14:05 the list is 132, 236, 123. Nothing is sent before the gatherer
     * exists.
     */
    public void sendInitialTimeMessage() {
        if (!isStartTimeAnnounced && this.mediaPlayer != null && this.isSdCardSoundFilesAvailable) {
            Message msg = this.handlerView.obtainMessage();
            Bundle data = new Bundle();
            long time = new Date().getTime();
            ArrayList<Integer> intList = new ArrayList<Integer>();
            if (this.dataGatheringService != null) {
                intList.addAll(Arrays.asList(Integer.parseInt(new SimpleDateFormat("HH", Locale.getDefault()).format(time)) + 118, 236,
                        Integer.parseInt(new SimpleDateFormat("mm", Locale.getDefault()).format(time)) + 118));
                data.putIntegerArrayList(MESSAGE_ANNOUNCEMENTS, intList);
                msg.setData(data);
                this.handlerView.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (INFO) Log.i(CLASS, "+ ON RESUME +");

        // Binds the USB service and registers the receiver only once; the receiver exists before
        // setupDataGatherer, which hands it the gatherer.
        if (!isUsbServiceBound) {

            usbReceiver = new UsbReceiver();
            setFilters();
            usbConnection = new UsbConnection();
            startService(UsbService.class, usbConnection, null);
            if (DEBUG) Log.d(CLASS, "started USB-Service");
        }

        // Creates the gatherer on the first resume; later resumes keep the existing one.
        this.setupDataGatherer(this.instanceState);

        if (dataGatheringService != null) {
            switch (dataGatheringService.getState()) {
                case DataGatheringService.STATE_DISCONNECTED:
                case DataGatheringService.STATE_CONNECTED:
                    // Resets the gatherer in the disconnected or connected state; other states,
                    // such as connecting or simulation, are left as they are.
                    dataGatheringService.reset();
                    break;
            }
            usbReceiver.setGatheringService(dataGatheringService);
        }

        HottDataViewer.this.doubleBackToExitPressedOnce = false;

        // The shared device is created on first use, together with a record set whose start
        // timestamp is 0.
        if (GDE.device == null) {
            GDE.device = new HoTTAdapter(this);
            RecordSet.getInstance(GDE.device).setStartTimeStamp(0);
        }
    }

    /**
     * extract the result msg for requested permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // permission requests issued by GDE.checkPermissions
            case 99:
            case 100:
            case 101:
                // Any denied permission, or an empty result array, counts as refused and shows the
                // reason toast.
                boolean sdAccepted = grantResults.length > 0;
                for (int i : grantResults)
                    sdAccepted &= (i == PackageManager.PERMISSION_GRANTED);

                if (!sdAccepted && context != null && !context.isFinishing())
                    ToastCompat.makeText(context, R.string.stop_permission_reason, Toast.LENGTH_SHORT).show();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // The first press only arms exit for 2000 ms and shows a hint; a second press within that
        // time goes to the default back handling.
        if (HottDataViewer.this.doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        HottDataViewer.this.doubleBackToExitPressedOnce = true;
        if (!isFinishing()) ToastCompat.makeText(this, R.string.exit_press_back_twice_message, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (DEBUG) Log.d(CLASS, "- ON SaveInstanceState -");
        // The gatherer writes its current values into the same bundle, and a copy is kept so later
        // connects can restore them.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(IS_SD_CARD_AVAILABLE, this.isSdCardSoundFilesAvailable);
        savedInstanceState.putBoolean(IS_START_TIME_ANNOUNCED, isStartTimeAnnounced);
        savedInstanceState.putString(VOICE_FILES_BASE_PATH, this.voiceFilesBasePath);
        savedInstanceState.putString(BT_MAC_ADDRESS, this.bluetoothMacAddress);

        if (dataGatheringService != null) dataGatheringService.getDataGathererValues(savedInstanceState);
        this.instanceState = (Bundle) savedInstanceState.clone();
    }

    @Override
    protected void onPause() {
        if (INFO) Log.i(CLASS, "-- ON PAUSE --");

        // Blocks the main thread in 5 ms steps until a running voice list has finished.
        if (voiceService != null) {
            while (voiceService.isPlaying()) {
                WaitTimer.delay(5);
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (INFO) Log.i(CLASS, "-- ON STOP --");
        // Saves the active list with a freshly built announcement text, then records whether the
        // gatherer is running so setupDataGatherer can reconnect after recreation.
        ConfigurationSetDataBase.MeasurementList measurementList = updateCurrentMeasurementList(configDb);
        this.configDb.setMeasurementList(measurementList);

        isConnectedState = this.dataGatheringService != null && this.dataGatheringService.getState() != DataGatheringService.STATE_DISCONNECTED;
        if (INFO) Log.i(CLASS, "isConnectedState = " + isConnectedState);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: gathering stops, music stops, voice playback is waited for before the
        // player is released, then the vario thread, IGC file, database, USB binding,
        // text-to-speech and traffic alerts follow.
        if (INFO) Log.i(CLASS, "- ON DESTROY -");
        // stop the data gathering service
        if (this.dataGatheringService != null) {
            this.dataGatheringService.stop();
            WaitTimer.delay(100);
            this.dataGatheringService = null;
        }

        musicHandler.stopMusic();
        // stop and release sound playing
        if (this.voiceService != null) {
            while (this.voiceService.isPlaying()) {
                WaitTimer.delay(100);
            }
        }
        if (this.mediaPlayer != null) this.mediaPlayer.release();
        this.mediaPlayer = null;
        this.voiceService = null;
        stopVarioService();
        // Cleared so the next run announces the time again.
        isStartTimeAnnounced = false;
        if (this.igcFileWriter != null) IGCWriter.close(this.igcFileWriter);
        if (this.configDb != null) this.configDb.close();
        // The receiver is unregistered together with the unbind; an IllegalArgumentException from
        // either is logged and the flag is still cleared.
        if(isUsbServiceBound) {
            try {
                unbindService(usbConnection);
                unregisterReceiver(usbReceiver);
            }catch(IllegalArgumentException e){
                Log.e(CLASS, e.getMessage(), e);
            }
            isUsbServiceBound = false;
            if (INFO) Log.i(CLASS, "isUsbServiceBound = " + isUsbServiceBound);
        }

        this.textToSpeech.stop();
        this.textToSpeech.shutdown();
        AirMap.disableTrafficAlerts();
        super.onDestroy();
    }

    /**
     * called when an activity launched exits, giving the requestCode they were started with, the resultCode they returned, and any additional data from them
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG) Log.d(CLASS, "+ onActivityResult + " + resultCode);
        // Only RESULT_OK results are handled; the map edit codes call MapViewFragment directly, so
        // the map page must exist for them.
        switch (resultCode) {
            case RESULT_OK: {
                final MapViewFragment mapsViewFragment = this.getMapFragment();

                switch (requestCode) {
                    case EDIT_SCAN_MOVE_TO_POINT:
                        mapsViewFragment.editUpdateScanMoveTo(data);
                        break;
                    case BT_REQUEST_CONNECT_START_GATHERING:
                        // When BluetoothDeviceList returns with a device to connect
                        this.bluetoothMacAddress = data.getExtras().getString(BluetoothDeviceList.DEVICE_ADDRESS);
                        // Get the BluetoothDevice object
                        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(this.bluetoothMacAddress);
                        // Attempt to connect to the device
                        this.dataGatheringService.connect(device, this.instanceState);
                        break;

                    case IMPORT_HFP_REQUEST_CODE:
                        importFlightPlan(data.getData(), IMPORT_HFP_REQUEST_CODE);
                        break;

                    case IMPORT_KML_REQUEST_CODE:
                        importFlightPlan(data.getData(), IMPORT_KML_REQUEST_CODE);
                        break;

                    case UPDATE_MEASUREMENT_LIST:
                        // Applies the returned announcement text to preferences before the table
                        // and title are rebuilt.
                        String announcementConfig = data.getStringExtra(HottDataViewer.CURRRENT_ANNOUNCEMENT_CONFIG);
                        if (announcementConfig != null) {
                            this.currentAnnouncementConfig = announcementConfig;
                            updatePreferences(announcementConfig);
                        }
                        this.handlerView.sendEmptyMessage(MESSAGE_UPDATE_MEASUREMENT_LIST);
                        break;

                    case UPDATE_PREFERENCES:
                        // After the preferences screen: the gatherer reloads settings, curves
                        // restyle, table and map redraw, the record set takes the new scope and
                        // measurement config, and AirMap login is re-evaluated.
                        SerialDataGatherer.setPreferencesUpdateRequired(true);
                        this.viewPager.setKeepScreenOn(Preferences.isKeepScreenOn(this));
                        if (GraphicsView.curvesView != null) {
                            GraphicsView.curvesView.updateStrokeWidth();
                            GraphicsView.curvesView.updateColorSchema();
                            GraphicsView.curvesView.postInvalidate();
                        }

                        if (DataTableView.dataTable != null) DataTableView.dataTable.updateMeasurementSelections();
                        if (mapsViewFragment != null) {
                            mapsViewFragment.setRedrawOnce(true);
                            mapsViewFragment.update();
                        }

                        if (RecordSet.getInstance(null) != null) {
                            RecordSet.getInstance(null).setScopeSizeRecordPoints(gde.config.Preferences.getCurveScopeMode(this));
                            gde.config.Preferences.setDeviceMeasurementConfiguration(this, GDE.device, RecordSet.getInstance(null).getMeasurementConfig());
                        }

                        initializeAirMap();

                        if (mapsViewFragment != null) {
                            // A changed edit type clears the stored serialized plan and all map
                            // elements before the edit button text is updated.
                            if (this.lastUsedFlightPlanEditType != Preferences.getFlightPlanEditType(this)) {
                                Preferences.setSerializedFlightPlan(this, "");
                                mapsViewFragment.editRemoveAll();
                                mapsViewFragment.update();
                            }
                            mapsViewFragment.setFlightPlanEditButtonText();
                        }

                        this.handlerView.sendEmptyMessage(MESSAGE_UPDATE_MEASUREMENTS);
                        break;

                    case EDIT_UPDATE_LAST_MOVE_TO:
                        mapsViewFragment.editUpdateMoveTo(data);
                        break;
                    case EDIT_DELAY_WAY_POINT:
                        mapsViewFragment.editUpdateWait(data);
                        break;
                    case EDIT_MOVE_CIRCLE_WAY_POINT:
                        mapsViewFragment.editUpdateMoveCircle(data);
                        break;
                    case EDIT_TURN_BY_WAY_POINT:
                        mapsViewFragment.editUpdateTurnBy(data);
                        break;
                    case EDIT_SCAN_PARAMETER:
                        mapsViewFragment.editUpdateScanParameter(data);
                        break;
                }
                break;
            }
        }
    }

    /**
     * called when the user hits menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (DEBUG) Log.d(CLASS, "+++ ON CREATE OPTIONS MENU +++");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_data_viewer_menu, menu);
        // Items are taken by position in main_data_viewer_menu: 0 and 1 the start/stop action and
        // menu items, 3 the search item, 6 the smart box item; the menu resource must keep these
        // positions.
        this.startStopActionItem = menu.getItem(0);
        this.startStopMenuItem = menu.getItem(1);
        this.searchMapMenuItem = menu.getItem(3);
        this.smartBoxMenuItem = menu.getItem(6);
        // Disabled until ConnectionHandler reports STATE_CONNECTED; visible only for the
        // TYPE_19200_V4 protocol.
        this.smartBoxMenuItem.setEnabled(false);
        this.smartBoxMenuItem.setVisible(Preferences.getProtocolType(this) == HoTTAdapter.Protocol.TYPE_19200_V4.ordinal());

        // While connecting, connected or simulating, the current state is sent again so the new
        // menu items are brought up to date (setState drops an unchanged state).
        if (dataGatheringService != null && dataGatheringService.getState() >= DataGatheringService.STATE_CONNECTING) {
            this.handlerConnection.obtainMessage(MESSAGE_STATE_CHANGE, dataGatheringService.getState(), -1).sendToTarget();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Gives other components the ConnectionHandler so they can post state, toast and spinner
     * messages.
     */
    public Handler getConnectionStateHandler() {
        return this.handlerConnection;
    }

    /**
     * called when a menu item is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.manage_measurement_list:
                // A running gathering or simulation is stopped before the list manager opens; its
                // result returns as UPDATE_MEASUREMENT_LIST.
                if (dataGatheringService.getState() == DataGatheringService.STATE_CONNECTED || dataGatheringService.getState() == DataGatheringService.STATE_SIMULATION) {
                    dataGatheringService.stop();
                }
                Intent managerIntent = new Intent(HottDataViewer.this, MaintainMeasurementLists.class);
                managerIntent.putExtra(HottDataViewer.CURRRENT_ANNOUNCEMENT_CONFIG, updateAnnouncementConfiguration());
                startActivityForResult(managerIntent, UPDATE_MEASUREMENT_LIST);
                break;

            case R.id.config_measurement_list:
                if (dataGatheringService.getState() == DataGatheringService.STATE_CONNECTED || dataGatheringService.getState() == DataGatheringService.STATE_SIMULATION) {
                    dataGatheringService.stop();
                }
                Intent configIntent = new Intent(HottDataViewer.this, ConfigureMeasurementList.class);
                // The configuration screen gets the active list id and the current announcement
                // text; no result is requested.
                configIntent.putExtra(ConfigureMeasurementList.ID, Preferences.getID(HottDataViewer.this));
                configIntent.putExtra(HottDataViewer.CURRRENT_ANNOUNCEMENT_CONFIG, updateAnnouncementConfiguration());
                startActivity(configIntent);
                break;

            case R.id.preferences:
                final Intent preferencesIntent = new Intent(HottDataViewer.this, PreferencesTabActivity.class);
                preferencesIntent.putExtra(HottDataViewer.CURRRENT_ANNOUNCEMENT_CONFIG, this.currentConfigTitle);
                if (dataGatheringService != null)
                    preferencesIntent.putExtra(BT_STATE_STRING, dataGatheringService.getState());
                else
                    preferencesIntent.putExtra(BT_STATE_STRING, DataGatheringService.STATE_DISCONNECTED);
                // Remembers the edit type so onActivityResult can detect a change made on the
                // preferences screen.
                this.lastUsedFlightPlanEditType = Preferences.getFlightPlanEditType(this);
                startActivityForResult(preferencesIntent, UPDATE_PREFERENCES);
                break;

            case R.id.search:
                // While running, the current GPS position is stored first; the search screen opens
                // only with GPS enabled and a valid stored position.
                if (dataGatheringService.getState() == DataGatheringService.STATE_CONNECTED || dataGatheringService.getState() == DataGatheringService.STATE_SIMULATION) {
                    dataGatheringService.saveGpsCoordinates();
                }
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    try {
                        if (checkValidCoordinated())
                            startActivity(new Intent(this, SearchActivity.class));
                        else {
                            if (!isFinishing()) ToastCompat.makeText(this, R.string.gps_no_coordinates, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e(CLASS, e.getMessage());
                    }
                } else {
                    if (!isFinishing()) ToastCompat.makeText(this, R.string.gps_not_activated, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.info:
                startActivity(new Intent(this, InfoText.class));
                break;

            case R.id.smart_box:
                Intent smartBoxIntent = new Intent(this, SmartBoxActivity.class);
                // Sensor types are passed only when a connected thread exists.
                if (dataGatheringService != null && dataGatheringService.connectedThread != null) {
                    smartBoxIntent.putExtra(MESSAGE_DETECTED_SENSORS, dataGatheringService.connectedThread.getSensorTypes());
                }
                startActivity(smartBoxIntent);
                break;

            case R.id.bt_request_connect_start_data_gathering:
            case R.id.bt_request_connect_start_data_gathering_action:
                if (dataGatheringService.getState() == DataGatheringService.STATE_DISCONNECTED) {
                    // get UART service from extras => Smartphone connected via USB SerialPort
                    if(usbService != null && usbService.isSerialPortConnected()) {
                        this.dataGatheringService.connect(usbService, this.instanceState);
                    }
                    else if (this.bluetoothMacAddress != null && this.bluetoothAdapter.isEnabled()) {
                        // Get the BluetoothDevice object
                        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(this.bluetoothMacAddress);
                        // Attempt to connect to the device
                        this.dataGatheringService.connect(device, this.instanceState);
                    } else if (this.isSdSimulationDataAvailable && (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled())) {
                        this.dataGatheringService.simulate(this.simulationFilePath, this.instanceState);
                    } else if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
                        Intent serverIntent = new Intent(this, BluetoothDeviceList.class);
                        startActivityForResult(serverIntent, BT_REQUEST_CONNECT_START_GATHERING);
                    } else if (this.bluetoothAdapter != null) {
                        final DialogInterface.OnClickListener dialogBtListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableBtIntent, 2);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        if (!isFinishing())
                                            ToastCompat.makeText(HottDataViewer.this, R.string.bt_msg_not_usable, Toast.LENGTH_SHORT).show();

                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.bt_alert_not_active).setMessage(R.string.bt_alert_request_switch_on).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false);
                        builder.setPositiveButton(R.string.bt_alert_dialog_yes, dialogBtListener);
                        builder.setNegativeButton(R.string.bt_alert_dialog_no, dialogBtListener);
                        builder.create().show();
                    }
                    initializeVarioService();
                } else if (dataGatheringService.getState() == DataGatheringService.STATE_CONNECTED || dataGatheringService.getState() == DataGatheringService.STATE_SIMULATION
                        || dataGatheringService.getState() == DataGatheringService.STATE_CONNECTING) {
                    // Connected, simulating or connecting: the same item stops gathering and ends
                    // the vario thread.
                    dataGatheringService.stop();
                    stopVarioService();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * called when that view currently displayed is long-clicked
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (DEBUG) Log.d(CLASS, "+++ ON CREATE CONTEXT MENU +++");

        final MapViewFragment mapsViewFragment = getMapFragment();
        // A long press on the map edit button shows the menu for the current edit type (1 flight
        // plan, 2 scan, other simple way points); any other view gets the announcement switch
        // menu.
        if (mapsViewFragment != null && v.equals(mapsViewFragment.getEditflightPlanButton())) {
            switch (Preferences.getFlightPlanEditType(context)) {
                case 1: // flight plan
                    this.getMenuInflater().inflate(R.menu.maps_flight_plan_edit_menu, contextMenu);
                    if (mapsViewFragment != null) {
                        mapsViewFragment.setFlightPlanMenu(contextMenu);
                    }
                    break;
                case 2: // scan
                    this.getMenuInflater().inflate(R.menu.maps_scan_edit_menu, contextMenu);
                    if (mapsViewFragment != null) {
                        mapsViewFragment.setScanMenu(contextMenu);
                    }
                    break;
                default:
                    this.getMenuInflater().inflate(R.menu.maps_waypoint_menu, contextMenu);
                    if (mapsViewFragment != null) {
                        mapsViewFragment.setSimpleWayPointMenu(contextMenu);
                    }
                    break;
            }
        } else {
            if (this.dataGatheringService != null && this.dataGatheringService.getAnnouncementSwitchables().size() > 0) {
                contextMenu.clear();
                contextMenu.setHeaderTitle(R.string.ctx_menu_title);
                for (int i = 0; i < this.dataGatheringService.getAnnouncementSwitchables().size(); i++) {
                    // Each switchable is text name;state;…; the item id is the state, the order is
                    // the list index and state 1 shows as checked. Example: "x;1;y" at index 0
                    // becomes item id 1, order 0, titled x, checked.
                    String[] singleSwitchable = this.dataGatheringService.getAnnouncementSwitchables().get(i).split(";");
                    int switchableIndex = Integer.parseInt(singleSwitchable[1]);
                    MenuItem singleSwitchableMenuItem = contextMenu.add(0, switchableIndex, i, singleSwitchable[0]).setCheckable(true);
                    singleSwitchableMenuItem.setChecked(switchableIndex == 1);
                }
            }
        }
        super.onCreateContextMenu(contextMenu, v, menuInfo);
    }

    /**
     * called when a menu item is selected from a context menu
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Only items in group Menu.NONE are handled here, which the switch items use.
        if (menuItem.getGroupId() != Menu.NONE) return super.onContextItemSelected(menuItem);
        final MapViewFragment mapsViewFragment = this.getMapFragment();

        switch (menuItem.getItemId()) {
            case 1: {
                // Switch items flip the state and publish it for the gatherer: id 1 writes
                // name;2;third field;index, id 2 writes name;1;…. Example: "x;1;y" at index 0
                // yields "x;2;y;0".
                String singleSwitchable = this.dataGatheringService.getAnnouncementSwitchables().get(menuItem.getOrder());
                String[] subValues = singleSwitchable.split(";");
                DataGatheringService.switchable = subValues[0] + ";2;" + subValues[2] + ";" + menuItem.getOrder();
                break;
            }
            case 2: {
                String singleSwitchable = this.dataGatheringService.getAnnouncementSwitchables().get(menuItem.getOrder());
                String[] subValues = singleSwitchable.split(";");
                DataGatheringService.switchable = subValues[0] + ";1;" + subValues[2] + ";" + menuItem.getOrder();
                break;
            }
            // Map edit actions act on the map fragment directly; the dialog-based ones receive
            // this activity to start their editors.
            case R.id.fp_add_move_to:
            case R.id.wp_add_point: {
                mapsViewFragment.editAddMoveTo();
                break;
            }
            case R.id.fp_add_wait: {
                mapsViewFragment.editAddWait(this);
                break;
            }
            case R.id.scan_add_edge_point: {
                mapsViewFragment.editAddEdgePoint();
                break;
            }
            case R.id.scan_edit_altitude_velocity: {
                mapsViewFragment.editScanMoveTo(this);
                break;
            }
            case R.id.scan_edit_parameter: {
                mapsViewFragment.editScanParameter(this);
                break;
            }
            case R.id.scan_remove_edge_point: {
                mapsViewFragment.editRemoveLastEdgePoint();
                break;
            }
            case R.id.scan_remove_all_edge: {
                mapsViewFragment.editRemoveAllEdgePoint();
                break;
            }
            case R.id.fp_add_turn_by: {
                mapsViewFragment.editAddTurnBy(this);
                break;
            }
            case R.id.fp_add_move_circle: {
                mapsViewFragment.editAddMoveCircle(this);
                break;
            }
            case R.id.fp_add_turn_to: {
                mapsViewFragment.editAddTurnTo();
                break;
            }
            case R.id.fp_edit_move_to: {
                mapsViewFragment.editManualMoveTo(this);
                break;
            }
            case R.id.fp_select_real_point: {
                mapsViewFragment.editAddStartPosition();
                break;
            }
            case R.id.fp_exec_correction: {
                mapsViewFragment.editExecCorrection();
                break;
            }
            case R.id.wp_remove_point: {
                mapsViewFragment.editRemoveLastMoveTo();
                break;
            }
            case R.id.fp_remove_first_element: {
                mapsViewFragment.editRemoveFirstElement();
                break;
            }
            case R.id.fp_remove_last_element: {
                mapsViewFragment.editRemoveLastElement();
                break;
            }
            case R.id.fp_stop_edit:
            case R.id.wp_stop_edit: {
                if (mapsViewFragment != null) {
                    // Saving runs on a helper thread that posts spinner messages, and join makes
                    // the main thread wait for it; the map redraws only afterwards.
                    Thread save = new Thread() {
                        @Override
                        public void run() {
                            sendMessageConnectionStateHandler(MESSAGE_SHOW_SPINNER, MESSAGE, R.string.process_save_dialog_title);
                            mapsViewFragment.editStopSave();
                            sendMessageConnectionStateHandler(MESSAGE_DISMISS_SPINNER, null, 0);
                        }
                    };
                    save.start();
                    try {
                        save.join();
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    mapsViewFragment.update();
                }
                break;
            }
            case R.id.fp_remove_all:
            case R.id.wp_remove_all: {
                if (mapsViewFragment != null) {
                    // Same pattern as saving: removal on a helper thread, the main thread waits,
                    // then the map redraws.
                    Thread delete = new Thread() {
                        @Override
                        public void run() {
                            sendMessageConnectionStateHandler(MESSAGE_SHOW_SPINNER, MESSAGE, R.string.process_delete_dialog_title);
                            mapsViewFragment.editRemoveAll();
                            sendMessageConnectionStateHandler(MESSAGE_DISMISS_SPINNER, null, 0);
                        }
                    };
                    delete.start();
                    try {
                        delete.join();
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    mapsViewFragment.update();
                }
                break;
            }
            case R.id.fp_hfp_export: {
                exportFlightPlan();
                break;
            }
            case R.id.fp_kml_import: {
                performFileSearch(menuItem, IMPORT_KML_REQUEST_CODE);
                break;
            }
            case R.id.fp_hfp_import: {
                performFileSearch(menuItem, IMPORT_HFP_REQUEST_CODE);
                break;
            }
            case R.id.fp_hfp_transfer: {
                performFileTransfer();
                break;
            }

            case R.id.start_line_start_point: {
                mapsViewFragment.lineAddStartPoint();
                break;
            }

            case R.id.start_line_end_point: {
                mapsViewFragment.lineAddEndPoint();
                break;
            }

            case R.id.start_line_remove: {
                mapsViewFragment.lineEditRemoveAll();
                break;
            }
            default:
                break;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Loads the list stored under the preference id; on an error or no result it takes the first
     * list in the database, creating a default when that id is 0, and stores the id. Title and
     * measurements are copied into fields, and the list gets a fresh announcement text for saving.
     */
    private ConfigurationSetDataBase.MeasurementList updateCurrentMeasurementList(ConfigurationSetDataBase configDb) {
        ConfigurationSetDataBase.MeasurementList measurementList = null;
        try {
            measurementList = configDb.getMeasurementList(Preferences.getID(HottDataViewer.this));
        } catch (Exception e) {
            //ignore and make desired default
        }
        if (measurementList == null) {
            // create a default list only if no measurement list is present
            long id = configDb.getFirstMeasurementListID();
            if (id == 0) id = configDb.createDefaultMeasurementList();
            Preferences.setID(HottDataViewer.this, id);
            measurementList = configDb.getMeasurementList(id);
        }
        this.currentConfigTitle = measurementList.title;
        this.currentMeasurementList = measurementList.measurements;
        this.currentAnnouncementConfig = updateAnnouncementConfiguration();
        measurementList.announcementConfiguration = this.currentAnnouncementConfig;
        return measurementList;
    }

    /**
     * True only when both values have two space-separated parts whose first part is a non-zero
     * integer. Example: "48 12.345" passes, "0 00.000" fails, and a non-integer first part throws
     * NumberFormatException to the caller.
     */
    private boolean checkValidCoordinated() {
        String gpsLatString = Preferences.getGpsLatitudeValue(this);
        String gpsLonString = Preferences.getGpsLongitudeValue(this);

        String[] latStrings = gpsLatString.trim().split(" ");
        String[] lonStrings = gpsLonString.trim().split(" ");

        return latStrings.length > 1 && lonStrings.length > 1 && Integer.parseInt(latStrings[0]) != 0 && Integer.parseInt(lonStrings[0]) != 0;
    }

    /**
     * check audio resources on sd card
     */
    private void registerVoiceService() {
        // With external storage mounted, reuses or creates the player, then scans for voice files
        // unless an earlier scan succeeded: the extra SD card folder first, then primary storage.
        // Each .wav name's number before the first _ or . becomes its id, so 123_x.wav maps 123;
        // other names are logged and skipped.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            String extraSDCardPath = FileUtils.findExtraSdCardStoragePath();
            File voiceBasePath;
            File sdBasePath = Environment.getExternalStoragePublicDirectory("");
            // The player of an earlier start is kept; onDestroy releases it.
            if (this.mediaPlayer == null) this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (!this.isSdCardSoundFilesAvailable || this.voiceFilesBasePath == null) {
                voiceBasePath = new File(extraSDCardPath, MELTETOR_VOICE_FILES_DIR);
                if (!voiceBasePath.exists()) {
                    voiceBasePath = new File(sdBasePath, MELTETOR_VOICE_FILES_DIR);
                }

                try {
                    List<File> theFiles = FileUtils.getFileListing(voiceBasePath, 1, ".wav");
                    this.isSdCardSoundFilesAvailable = voiceBasePath.exists() && theFiles.size() > MINIMUM_AVAILABLE_VOICE_FILES;
                    if (this.isSdCardSoundFilesAvailable) {
                        this.voiceFilesBasePath = voiceBasePath.getPath();
                        if (DEBUG && !isFinishing()) ToastCompat.makeText(this, ">>> " + voiceBasePath.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    } else {
                        this.isSdCardSoundFilesAvailable = voiceBasePath.exists() && theFiles.size() > 0;
                        if (this.isSdCardSoundFilesAvailable) {
                            if (!isFinishing()) ToastCompat.makeText(this, R.string.voice_files_not_complete, Toast.LENGTH_SHORT).show();
                        } else {
                            if (!isFinishing()) ToastCompat.makeText(this, R.string.voice_files_not_available, Toast.LENGTH_SHORT).show();
                        }
                    }
                    DownloadProgressBarPreference.checkAndCreateDotNoMedia(this.voiceFilesBasePath);

                    for (File file : theFiles) {
                        try {
                            voiceFileMap.put(Integer.valueOf(file.getName().split("_|\\.")[0]), file.getName());
                        } catch (NumberFormatException e1) {
                            Log.w(CLASS, "could not map voice file " + file.getName());
                        }
                    }

                    // An idle VoiceService that is never started, so isPlaying checks report false
                    // until reloadPlayList starts a real one.
                    this.voiceService = new VoiceService();
                } catch (Exception e) {
                    if (!isFinishing()) ToastCompat.makeText(this, R.string.voice_files_not_available, Toast.LENGTH_SHORT).show();
                }
            }
            // With simulation enabled, HottSimulation.csv is looked up the same way, extra SD card
            // first, unless a file was already found.
            if (Preferences.isSimulation(HottDataViewer.context) && (!this.isSdSimulationDataAvailable || this.simulationFilePath == null)) {
                File simulationPath = new File(extraSDCardPath, HOTT_SIMULATION_CSV);
                if (!simulationPath.exists()) {
                    simulationPath = new File(sdBasePath, HOTT_SIMULATION_CSV);
                }
                this.isSdSimulationDataAvailable = simulationPath.exists();
                if (this.isSdSimulationDataAvailable) {
                    this.simulationFilePath = simulationPath.getAbsolutePath();
                    if (DEBUG && !isFinishing()) ToastCompat.makeText(this, ">>> " + simulationPath.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (!isFinishing()) ToastCompat.makeText(this, R.string.sd_card_not_readable, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the gatherer once with both handlers and binds it directly. With saved state it
     * restores the gatherer values and, if it was running at the last onStop, reconnects over USB
     * serial, the saved Bluetooth address or else the simulation file. usbReceiver must already
     * exist, as onResume ensures.
     */
    private void setupDataGatherer(Bundle savedInstanceState) {
        if (DEBUG) Log.d(CLASS, "setupDataGatherer()");

        if (this.dataGatheringService == null) {
            this.dataGatheringService = new DataGatheringService(this, this.handlerConnection, this.handlerView);
            this.dataGatheringService.onBind(new Intent(this, DataGatheringService.class));
            this.dataGatheringService.setState(dataGatheringService.getState());

            if (savedInstanceState != null) {
                this.dataGatheringService.setDataGathererState(savedInstanceState);
                if (HottDataViewer.isConnectedState) {
                    if(usbService != null && usbService.isSerialPortConnected()) {
                        this.dataGatheringService.connect(usbService, this.instanceState);
                    }
                    else if (this.bluetoothMacAddress != null) {
                        // Get the BluetoothDevice object
                        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(this.bluetoothMacAddress);
                        // Attempt to connect to the device
                        this.dataGatheringService.connect(device, savedInstanceState);
                    } else {
                        this.dataGatheringService.simulate(this.simulationFilePath, savedInstanceState);
                    }
                }
            }
            usbReceiver.setGatheringService(this.dataGatheringService);
        }
    }


    /**
     * Runs synchronously on the caller's thread. Ordinals and values are walked together while
     * mins and maxs advance only for ordinals outside 22 to 25, which get "0" for both. Example:
     * ordinals 3, 22, 7 use min/max entries 0, none, 1. Any exception is logged and ends the
     * update.
     */
    private void updateView(final ArrayList<String> ordinalList, final ArrayList<String> valuesList, final ArrayList<String> minsList, final ArrayList<String> maxsList) {
        new Runnable() {
            @Override
            public void run() {
                try {
                    short i = 0;
                    short j = 0;
                    while (i < valuesList.size() && i < ordinalList.size() && j <= minsList.size() && j <= maxsList.size()) {
                        int ordinal = Integer.parseInt(ordinalList.get(i));
                        if (ordinal >= 22 && ordinal <= 25) {
                            if (VERBOSE) Log.v(CLASS, i + " - " + ordinal + " - " + valuesList.get(i));
                            DataTableView.dataTable.updateMeasurementValues(i, ordinal, valuesList.get(i), "0", "0");
                        } else {
                            if (VERBOSE) Log.v(CLASS, i + " - " + ordinal + " - " + valuesList.get(i) + " - " + minsList.get(j) + " - " + maxsList.get(j));
                            DataTableView.dataTable.updateMeasurementValues(i, ordinal, valuesList.get(i), minsList.get(j), maxsList.get(j));
                            j++;
                        }
                        i++;
                    }

                } catch (Exception e) {
                    Log.e(CLASS, e.getClass().getName(), e);
                    e.printStackTrace();
                }
            }
        }.run();
    }


    /**
     * Splits the active list text into lines.
     */
    public List<String> getCurrentMeasurementList() {
        return StringHelper.stringToList(this.currentMeasurementList, '\n');
    }


    /**
     * Starts a new vario thread when none is alive and sets it silent, so repeated calls keep a
     * single live thread.
     */
    private void initializeVarioService() {
        if (this.varioService == null || !this.varioService.isAlive()) {
            this.varioService = new VarioAudioService();
            this.varioService.start();
        }
        this.varioService.setFrequency(VarioAudioService.silentFrequency);
    }

    /**
     * Stops the vario thread: isPaused ends a streaming sink tone, interrupt ends the loop, and
     * the main thread polls every 50 ms until the thread has died before releasing its track.
     */
    private void stopVarioService() {
        if (this.varioService != null) {
            this.varioService.isPaused = true;
            this.varioService.interrupt();
            while (this.varioService.isAlive()) {
                WaitTimer.delay(50);
            }
            if (this.varioService.audioTrack != null) {
                this.varioService.audioTrack.release();
                this.varioService.audioTrack = null;
            }
            this.varioService.setFrequency(VarioAudioService.silentFrequency);
            this.varioService = null;
        }
    }

    /**
     * Each batch gets a new VoiceService, since a Thread can be started only once; the cast
     * restores the Integer ids queued under MESSAGE_ANNOUNCEMENTS.
     */
    @SuppressWarnings("unchecked")
    private void reloadPlayList(ArrayList<String> playList) {
        this.voiceService = new VoiceService();
        this.voiceService.setPlayList((ArrayList<Integer>) playList.clone());
        this.voiceService.start();
    }

    /**
     * Returns ordinals of lines whose first ;-field has exactly two characters. Example: "07;…"
     * adds 7, "7;…" is skipped; a non-numeric two-character field ends the scan with the entries
     * found so far.
     */
    public Vector<Short> getTableRowMeasurementOrdinals() {
        Vector<Short> result = new Vector<Short>();
        try {
            for (String line : StringHelper.stringToList(this.currentMeasurementList, '\n')) {
                if (line != null && line.length() > 0) {
                    if (line.contains(";") && line.split(";")[0].length() == 2) result.add(Short.valueOf(line.split(";")[0]));
                }
            }
        } catch (Exception e) {
            Log.e(CLASS, "error in method getTableRowMeasurementOrdinals", e);
        }
        return result;
    }

    /**
     * @return the announcement configuration built from the current preferences
     */
    private String updateAnnouncementConfiguration() {
        // Serializes the announcement-related preferences as key;value lines, each ended by a
        // newline, the format updatePreferences parses back; is_ keys carry booleans. Values are
        // written as they are, so one containing ; or a newline does not come back as a single
        // two-field line.
        final StringBuilder currentAnnouncementConfig = new StringBuilder().append(TOTAL_TIME_TRIGGER).append(";").append(Preferences.getTotalTimeTrigger(this)).append("\n")
                .append(COUNT_DOWN_START_VALUE).append(";").append(Preferences.getCountDownTimerStartSetting(this)).append("\n").append(IS_COUNT_DOWN_TIMER).append(";")
                .append(Preferences.isCountDownTimer(this)).append("\n").append(RUN_TIME_TRIGGER).append(";").append(Preferences.getRunTimeTrigger(this)).append("\n").append(ANNOUNCEMENT_HEIGHT_MAX)
                .append(";").append(Preferences.getAnnouncementHeightLevelMax(this)).append("\n").append(ANNOUNCEMENT_SPEED_MAX).append(";")
                .append(Preferences.getAnnouncementSpeedMaxSetting(this)).append("\n").append(IS_ANNOUNCEMENT_SPEED_MAX).append(";").append(Preferences.isAnnouncementSpeedMaxSetting(this)).append("\n")
                .append(ANNOUNCEMENT_STALL).append(";").append(Preferences.getAnnouncementStallSetting(this)).append("\n").append(IS_ANNOUNCEMENT_STALL).append(";").append(Preferences.isAnnouncementStallSetting(this)).append("\n")
                .append(ANNOUNCEMENT_VOLTAGE_RX_LOW).append(";").append(Preferences.getAnnouncementVoltageRxLowSetting(this)).append("\n").append(IS_ANNOUNCEMENT_VOLTAGE_RX_LOW).append(";").append(Preferences.isAnnouncementVoltageRxLow(this)).append("\n")
                .append(ANNOUNCEMENT_VOLTAGE_TX_LOW).append(";").append(Preferences.getAnnouncementVoltageTxLowSetting(this)).append("\n").append(IS_ANNOUNCEMENT_VOLTAGE_TX_LOW).append(";").append(Preferences.isAnnouncementVoltageTxLow(this)).append("\n")
                .append(ANNOUNCEMENT_VOLTAGE_LOW).append(";").append(Preferences.getAnnouncementVoltageLowSetting(this)).append("\n").append(IS_ANNOUNCEMENT_VOLTAGE_LOW).append(";").append(Preferences.isAnnouncementVoltageLow(this)).append("\n")
                .append(ANNOUNCEMENT_CELL_BALANCE).append(";").append(Preferences.getAnnouncementCellBalanceSetting(this)).append("\n").append(IS_ANNOUNCEMENT_CELL_BALANCE).append(";").append(Preferences.isAnnouncementCellBalance(this)).append("\n")
                .append(ANNOUNCEMENT_CELL_AVERAGE).append(";").append(Preferences.getAnnouncementCellAverageSetting(this)).append("\n").append(IS_ANNOUNCEMENT_CELL_AVERAGE).append(";").append(Preferences.isAnnouncementCellAverage(this)).append("\n")
                .append(ANNOUNCEMENT_CURRENT_HIGH).append(";").append(Preferences.getAnnouncementCurrentHighSetting(this)).append("\n").append(IS_ANNOUNCEMENT_CURRENT_HIGH).append(";").append(Preferences.isAnnouncementCurrentHighSetting(this)).append("\n")
                .append(ANNOUNCEMENT_CAPACITY_HIGH).append(";").append(Preferences.getAnnouncementCapacityHighSetting(this)).append("\n").append(IS_ANNOUNCEMENT_CAPACITY_HIGH).append(";").append(Preferences.isAnnouncementCapacityHighSetting(this)).append("\n")
                .append(ANNOUNCEMENT_TEMPERATURE_RX).append(";").append(Preferences.getAnnouncementTempratureRxSetting(this)).append("\n").append(IS_ANNOUNCEMENT_TEMPERATURE_RX).append(";").append(Preferences.isAnnouncementTempratureRxSetting(this)).append("\n")
                .append(ANNOUNCEMENT_TEMPERATURE_S1).append(";").append(Preferences.getAnnouncementTempratureS1Setting(this)).append("\n").append(IS_ANNOUNCEMENT_TEMPERATURE_S1).append(";").append(Preferences.isAnnouncementTempratureS1Setting(this)).append("\n")
                .append(ANNOUNCEMENT_TEMPERATURE_S2).append(";").append(Preferences.getAnnouncementTempratureS2Setting(this)).append("\n").append(IS_ANNOUNCEMENT_TEMPERATURE_S2).append(";").append(Preferences.isAnnouncementTempratureS2Setting(this)).append("\n")
                .append(ANNOUNCEMENT_VOLTAGE_V1).append(";").append(Preferences.getAnnouncementVoltageV1Setting(this)).append("\n").append(IS_ANNOUNCEMENT_VOLTAGE_V1).append(";").append(Preferences.isAnnouncementVoltageV1Setting(this)).append("\n")
                .append(ANNOUNCEMENT_VOLTAGE_V2).append(";").append(Preferences.getAnnouncementVoltageV2Setting(this)).append("\n").append(IS_ANNOUNCEMENT_VOLTAGE_V2).append(";").append(Preferences.isAnnouncementVoltageV2Setting(this)).append("\n")
                .append(ANNOUNCEMENT_REVOLUTION_HIGH).append(";").append(Preferences.getAnnouncementRevolutionSetting(this)).append("\n").append(IS_ANNOUNCEMENT_REVOLUTION_HIGH).append(";").append(Preferences.isAnnouncementRevolutionSetting(this)).append("\n")
                .append(ANNOUNCEMENT_DISTANCE_HIGH).append(";").append(Preferences.getAnnouncementDistanceSetting(this)).append("\n").append(IS_ANNOUNCEMENT_DISTANCE_HIGH).append(";").append(Preferences.isAnnouncementDistanceSetting(this)).append("\n")
                .append(ANNOUNCEMENT_FUEL_LOW).append(";").append(Preferences.getAnnouncementFuelSetting(this)).append("\n").append(IS_ANNOUNCEMENT_FUEL_LOW).append(";").append(Preferences.isAnnouncementFuelSetting(this)).append("\n")
                .append(ANNOUNCEMENT_CLIMB_THRESHOLD).append(";").append(Preferences.getClimbThreshold(this)).append("\n").append(SwitchableAnnouncements.IS_ANNOUNCEMENT_CLIMB.value()).append(";").append(Preferences.isAnnouncementClimbVario(this)).append("\n")
                .append(ANNOUNCEMENT_SINK_THRESHOLD).append(";").append(Preferences.getSinkThreshold(this)).append("\n").append(SwitchableAnnouncements.IS_ANNOUNCEMENT_SINK.value()).append(";").append(Preferences.isAnnouncementSinkVario(this)).append("\n")
                .append(ANNOUNCEMENT_DELTA_HEIGHT).append(";").append(Preferences.getAnnouncementDeltaHeightCycleTime(this)).append("\n").append(SwitchableAnnouncements.IS_ANNOUNCEMENT_DELTA_HEIGHT.value()).append(";").append(Preferences.isAnnouncementDeltaHeightCycleTime(this)).append("\n")
                .append(SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_POS.value()).append(";").append(Preferences.getAnnouncementHeightTimePos(this)).append("\n").append(SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_NEG.value()).append(";").append(Preferences.getAnnouncementHeightTimeNeg(this)).append("\n")
                .append(SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_LEVEL.value()).append(";").append(Preferences.getAnnouncementHeightLevel(this)).append("\n").append(SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE_RX.value()).append(";").append(Preferences.getAnnouncementVoltageRxCycleTime(this)).append("\n")
                .append(SwitchableAnnouncements.ANNOUNCEMENT_SPEED.value()).append(";").append(Preferences.getAnnouncementSpeedCycleTime(this)).append("\n").append(SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE.value()).append(";").append(Preferences.getAnnouncementVoltageCycleTime(this)).append("\n")
                .append(SwitchableAnnouncements.ANNOUNCEMENT_CURRENT.value()).append(";").append(Preferences.getAnnouncementCurrentCycleTime(this)).append("\n").append(SwitchableAnnouncements.ANNOUNCEMENT_CAPACITY.value()).append(";").append(Preferences.getAnnouncementCapacityCycleTime(this)).append("\n")
                .append(SwitchableAnnouncements.ANNOUNCEMENT_RPM.value()).append(";").append(Preferences.getAnnouncementRpmCycleTime(this)).append("\n").append(SwitchableAnnouncements.ANNOUNCEMENT_DISTANCE.value()).append(";").append(Preferences.getAnnouncementDistanceCycleTime(this)).append("\n")
                .append(NAME_SWITCH_TOTAL_TIME).append(";").append(Preferences.getString(this, NAME_SWITCH_TOTAL_TIME)).append("\n")
                .append(STATE_SWITCH_TOTAL_TIME).append(";").append(Preferences.getString(this, STATE_SWITCH_TOTAL_TIME)).append("\n")
                .append(IS_SWITCH_TOTAL_TIME).append(";").append(Preferences.getBoolean(this, IS_SWITCH_TOTAL_TIME)).append("\n")
                .append(NAME_SWITCH_RUN_TIME).append(";").append(Preferences.getString(this, NAME_SWITCH_RUN_TIME)).append("\n")
                .append(STATE_SWITCH_RUN_TIME).append(";").append(Preferences.getString(this, STATE_SWITCH_RUN_TIME)).append("\n")
                .append(IS_SWITCH_RUN_TIME).append(";").append(Preferences.getBoolean(this, IS_SWITCH_RUN_TIME)).append("\n")
                .append(NAME_SWITCH_VARIO).append(";").append(Preferences.getString(this, NAME_SWITCH_VARIO)).append("\n")
                .append(STATE_SWITCH_VARIO).append(";").append(Preferences.getString(this, STATE_SWITCH_VARIO)).append("\n")
                .append(IS_SWITCH_VARIO).append(";").append(Preferences.getBoolean(this, IS_SWITCH_VARIO)).append("\n")
                .append(VARIO_INTEGRATION_TIME).append(";").append(Preferences.getString(this, VARIO_INTEGRATION_TIME)).append("\n")
                .append(NAME_SWITCH_INTEGRALVARIO).append(";").append(Preferences.getString(this, NAME_SWITCH_INTEGRALVARIO)).append("\n")
                .append(STATE_SWITCH_INTEGRALVARIO).append(";").append(Preferences.getString(this, STATE_SWITCH_INTEGRALVARIO)).append("\n")
                .append(IS_SWITCH_INTEGALVARIO).append(";").append(Preferences.getBoolean(this, IS_SWITCH_INTEGALVARIO)).append("\n")
                .append(IS_ANNOUNCEMENT_SINGLE_VALUE_1).append(";").append(Preferences.getString(this, IS_ANNOUNCEMENT_SINGLE_VALUE_1)).append("\n")
                .append(NAME_SWITCH_1_NEXT_VALUE).append(";").append(Preferences.getString(this, NAME_SWITCH_1_NEXT_VALUE)).append("\n")
                .append(STATE_SWITCH_1_NEXT_VALUE).append(";").append(Preferences.getString(this, STATE_SWITCH_1_NEXT_VALUE)).append("\n")
                .append(IS_SWITCH_1_NEXT_VALUE).append(";").append(Preferences.getBoolean(this, IS_SWITCH_1_NEXT_VALUE)).append("\n")
                .append(SWITCH_1_MEASUREMENT_LIST).append(";").append(Preferences.getString(this, SWITCH_1_MEASUREMENT_LIST)).append("\n")
                .append(IS_ANNOUNCEMENT_SINGLE_VALUE_2).append(";").append(Preferences.getString(this, IS_ANNOUNCEMENT_SINGLE_VALUE_2)).append("\n")
                .append(NAME_SWITCH_2_NEXT_VALUE).append(";").append(Preferences.getString(this, NAME_SWITCH_2_NEXT_VALUE)).append("\n")
                .append(STATE_SWITCH_2_NEXT_VALUE).append(";").append(Preferences.getString(this, STATE_SWITCH_2_NEXT_VALUE)).append("\n")
                .append(IS_SWITCH_2_NEXT_VALUE).append(";").append(Preferences.getBoolean(this, IS_SWITCH_2_NEXT_VALUE)).append("\n")
                .append(SWITCH_2_MEASUREMENT_LIST).append(";").append(Preferences.getString(this, SWITCH_2_MEASUREMENT_LIST)).append("\n")
                .append(IS_ANNOUNCEMENT_SINGLE_VALUE_3).append(";").append(Preferences.getString(this, IS_ANNOUNCEMENT_SINGLE_VALUE_3)).append("\n")
                .append(NAME_SWITCH_3_NEXT_VALUE).append(";").append(Preferences.getString(this, NAME_SWITCH_3_NEXT_VALUE)).append("\n")
                .append(STATE_SWITCH_3_NEXT_VALUE).append(";").append(Preferences.getString(this, STATE_SWITCH_3_NEXT_VALUE)).append("\n")
                .append(IS_SWITCH_3_NEXT_VALUE).append(";").append(Preferences.getBoolean(this, IS_SWITCH_3_NEXT_VALUE)).append("\n")
                .append(SWITCH_3_MEASUREMENT_LIST).append(";").append(Preferences.getString(this, SWITCH_3_MEASUREMENT_LIST)).append("\n")
                .append(GEO_POINTS_LIST).append(";").append(Preferences.getGeoPoints(this)).append("\n")
                .append(FLIGHT_PLAN_ELEMENTS).append(";").append(Preferences.getSerializedFlightPlan(this)).append("\n")
                .append(LAP_COUNTING_METHOD).append(";").append(Preferences.useStartLineAndGPS(this)).append("\n")
                .append(GEO_POINTS_LINE_LIST).append(";").append(Preferences.getGeoPointsLine(this)).append("\n")
                .append(NAME_SWITCH_LAP_COUNTING).append(";").append(Preferences.getString(this, NAME_SWITCH_LAP_COUNTING)).append("\n")
                .append(STATE_SWITCH_LAP_COUNTING).append(";").append(Preferences.getString(this, STATE_SWITCH_LAP_COUNTING)).append("\n")
                .append(IS_SWITCH_LAP_COUNTING).append(";").append(Preferences.getBoolean(this, IS_SWITCH_LAP_COUNTING)).append("\n")
                .append(LAP_COUNTING_TIME).append(";").append(Preferences.getLapCountingTime(this)).append("\n")
                .append(LAP_COUNT_MAXIMUM).append(";").append(Preferences.getLapCountMaximum(this)).append("\n")
                .append(LAP_MIN_TIME).append(";").append(Preferences.getLapMinTime(this)).append("\n")
                .append(RX_ABSORPTION_LEVEL).append(";").append(Preferences.getRxAbsorptionLevel(this)).append("\n")
                .append(IGC_FILES).append(";").append(Preferences.isIgcFilesWriteEnabled(this)).append("\n")
                .append(IGC_PILOT).append(";").append(Preferences.getIgcPilotName(this)).append("\n")
                .append(IGC_CO_PILOT).append(";").append(Preferences.getIgcCoPilotName(this)).append("\n")
                .append(IGC_GLIDER_CLASS).append(";").append(Preferences.getIgcGliderClass(this)).append("\n")
                .append(IGC_GLIDER_IDENTIFIER).append(";").append(Preferences.getIgcGliderIdentifier(this)).append("\n")
                .append(IGC_COMPETITION_ID).append(";").append(Preferences.getIgcCompetitionIdentifier(this)).append("\n")
                .append(IGC_COMPETITION_CLASS).append(";").append(Preferences.getIgcCompetitionClass(this)).append("\n")
                .append(NAME_SWITCH_ADD_CURVE_POINTS).append(";").append(Preferences.getString(this, NAME_SWITCH_ADD_CURVE_POINTS)).append("\n")
                .append(STATE_SWITCH_ADD_CURVE_POINTS).append(";").append(Preferences.getString(this, STATE_SWITCH_ADD_CURVE_POINTS)).append("\n")
                .append(IS_SWITCH_ADD_CURVE_POINTS).append(";").append(Preferences.getBoolean(this, IS_SWITCH_ADD_CURVE_POINTS)).append("\n")
                .append(IS_QUERY_OPTIMIZATION).append(";").append(Preferences.isQueryOptimizationEnabled(this)).append("\n")
                .append(PRIO_SENSOR).append(";").append(Preferences.getPrioSensor(this)).append("\n")
                .append(QUERY_SENSOR_POWER_VALUES).append(";").append(Preferences.getSensor4PowerValues(this)).append("\n")
                .append(QUERY_SENSOR_RPM_VALUES).append(";").append(Preferences.getSensor4RpmValues(this)).append("\n")
                .append(QUERY_SENSOR_SPEED_VALUES).append(";").append(Preferences.getSensor4SpeedValues(this)).append("\n")
                .append(QUERY_SENSOR_BATTERY_VALUES).append(";").append(Preferences.getSensor4BatteryValues(this)).append("\n")
                .append(QUERY_EXTRA_VOLTAGE_TEMPERATURE).append(";").append(Preferences.getSensor4ExtraVoltageTemperature(this)).append("\n")
                .append(HottDataViewer.SENSOR_INVERSE_BIT_USE_4_WARNING).append(";").append(Preferences.isSensorInverseBitsUse4Warning(this)).append("\n")
        ;
        return currentAnnouncementConfig.toString();
    }

    /**
     * Writes each two-field line back to the default shared preferences: keys starting with is_ as
     * booleans, all others as strings, in one asynchronous apply. A line with an empty value
     * splits into one field and is skipped, so that setting keeps its old value.
     */
    private void updatePreferences(String announcementConfig) {
        Log.d(CLASS, announcementConfig);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (String singleSetting : StringHelper.stringToList(announcementConfig, '\n')) {
            String[] elements = singleSetting.split(";");
            if (elements.length == 2) {
                try {
                    if (elements[0].startsWith("is_")) {
                        if (DEBUG) Log.d(CLASS, elements[0] + " - " + Boolean.parseBoolean(elements[1]));
                        edit.putBoolean(elements[0], Boolean.parseBoolean(elements[1]));
                    } else {
                        if (DEBUG) Log.d(CLASS, elements[0] + " - " + elements[1]);
                        edit.putString(elements[0], elements[1]);
                        if (INFO) Log.i(CLASS, elements[0] + " - " + elements[1]);
                    }
                } catch (RuntimeException e) {
                    Log.e(CLASS, e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        edit.apply();
    }

    /**
     * Switches the pager to page 0 to 3 in HottViewerPagerAdapter's order.
     */
    public void setCurrentView(int newView) {
        this.viewPager.setCurrentItem(newView);
    }

    /** starts the service if not yet connected and binds to it */
    private void startService(Class<?> service, ServiceConnection serviceConnection, Bundle extras) {
        // Starts the service only while UsbService reports it is not yet connected, copying string
        // extras, and binds in every case; the bind result becomes isUsbServiceBound.
        if (!UsbService.SERVICE_CONNECTED) {
            Intent startService = new Intent(this, service);
            if (extras != null && !extras.isEmpty()) {
                for (String key : extras.keySet()) {
                    String extra = extras.getString(key);
                    startService.putExtra(key, extra);
                }
            }
            startService(startService);
        }
        Intent bindingIntent = new Intent(this, service);
        isUsbServiceBound = bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (INFO) Log.i(CLASS, "isUsbServiceBound = " + isUsbServiceBound);
    }

    /** set filter to ensure all USB connection events will be responded */
    private void setFilters() {
        // Registers usbReceiver for the six USB service actions handled in onReceive; onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbService.ACTION_USB_PERMISSION_GRANTED);
        filter.addAction(UsbService.ACTION_NO_USB);
        filter.addAction(UsbService.ACTION_USB_DISCONNECTED);
        filter.addAction(UsbService.ACTION_USB_NOT_SUPPORTED);
        filter.addAction(UsbService.ACTION_USB_PERMISSION_NOT_GRANTED);
        filter.addAction(UsbService.ACTION_USB_READY);
        registerReceiver(usbReceiver, filter);
    }

    public DataGatheringService getDataGatheringService() {
        return this.dataGatheringService;
    }

    public static boolean isDisconnectedState() {
        return isDisconnectedState;
    }

    @Override
    public void onAddTraffic(List<AirMapTraffic> aircraft) {
        // Each new or updated aircraft raises a traffic alert through AirMapUtils with the
        // gatherer; removals are ignored.
        for (AirMapTraffic airMapTraffic : aircraft) {
            AirMapUtils.showTrafficAlert(airMapTraffic, dataGatheringService);
        }
    }

    @Override
    public void onUpdateTraffic(List<AirMapTraffic> aircraft) {
        for (AirMapTraffic airMapTraffic : aircraft) {
            AirMapUtils.showTrafficAlert(airMapTraffic, dataGatheringService);
        }
    }

    @Override
    public void onRemoveTraffic(List<AirMapTraffic> aircraft) {}

    /**
     * Returns the first MapViewFragment among the attached fragments, or null when the map page is
     * not created.
     */
    public MapViewFragment getMapFragment() {
        MapViewFragment mapsViewFragment = null;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof MapViewFragment) {
                mapsViewFragment = (MapViewFragment) fragment;
                break;
            }
        }
        return mapsViewFragment;
    }

    @Override
    public void onMapLoaded() {
        if (INFO) Log.i(CLASS, "Mapbox map loaded");
    }

    @Override
    public void onMapFailed(AirMapMapView.MapFailure failureType) {
        // Network and date/time failures offer to open the matching system settings and then
        // finish the activity; other failures are only logged.
        switch (failureType) {
            case NETWORK_CONNECTION_FAILURE: {
                Log.e(CLASS, "Mapbox map failed to load due to no network connection");
                new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.error_loading_map_title)
                        .setMessage(R.string.error_loading_map_network_message)
                        .setPositiveButton(R.string.error_loading_map_network_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
                break;
            }
            case INACCURATE_DATE_TIME_FAILURE: {
                Log.e(CLASS, "Mapbox map failed to load due to invalid date/time");
                new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.error_loading_map_title)
                        .setMessage(R.string.error_loading_map_message)
                        .setPositiveButton(R.string.error_loading_map_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
                break;
            }
            default: {
                Log.e(CLASS, "Mapbox map failed to load due to unknown reason");
                break;
            }
        }

    }

    /**
     * Registers this activity for the map's load and failure callbacks.
     */
    public void setMapView(AirMapMapView mapView) {
        mapView.addOnMapLoadListener(this);
    }

    /** import flight plan from any location */
    private void performFileSearch(MenuItem item, int requestCode) {

        // Opens the system picker for openable files: KML imports filter on the KML MIME type, HFP
        // imports on generic binary data; the result returns through onActivityResult with the
        // same request code.
        if (!isFinishing()) ToastCompat.makeText(this, R.string.select_import_file, Toast.LENGTH_SHORT).show();
        try {
            Intent openFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            openFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            if (requestCode != IMPORT_KML_REQUEST_CODE)
                openFileIntent.setType("application/octet-stream");
            else
                openFileIntent.setType("application/vnd.google-earth.kml+xml");

            startActivityForResult(openFileIntent, requestCode);

        } catch (Exception e) {
            if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
                ToastCompat.makeText(getApplicationContext(), "Failed to find import file!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the import on an ImportTask; a failure to start it is logged and posted to handlerView.
     */
    private void importFlightPlan(Uri importUri, int importType) {
        try {
            new ImportTask(this, importType, importUri).execute();
        } catch (Exception e) {
            Log.e(CLASS, e.getMessage(), e);
            this.handlerView.sendMessage(Message.obtain(this.handlerView, MESSAGE_TOAST_STRING, e.getMessage()));
        }
    }

    private void exportFlightPlan() {
        // Asks for a file name, prefilled with today's date and an underscore, and writes the
        // serialized map flight plan as ISO-8859-1 into Documents/<app name without spaces>.
        // Example: a name typed as plan.txt is saved as plan.hfp.
        final Dialog exportDialog = new Dialog(this);
        exportDialog.setContentView(R.layout.save_file_dialog);
        exportDialog.setTitle(R.string.save_hfp_file);
        final EditText hfpFileName = (EditText) exportDialog.findViewById(R.id.save_hfp_file_name);
        hfpFileName.setText(new SimpleDateFormat("yyyy-MM-dd_", Locale.getDefault()).format(new Date().getTime()));
        String directoryPath = Environment.getExternalStoragePublicDirectory("").getPath() + "/Documents/" + getResources().getString(R.string.app_name).replace(" ", "");

        if (FileUtils.checkDirectoryAndCreate(directoryPath)) {
            final String targetSavePath = directoryPath;
            ((TextView) exportDialog.findViewById(R.id.save_dialog_header)).setText(targetSavePath);
            ((Button) exportDialog.findViewById(R.id.dialogdismiss)).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    BufferedWriter buf = null;
                    String flightPlanFile = "";
                    try {
                        FileUtils.validateDirectory(Environment.getExternalStoragePublicDirectory(""));
                        if (FileUtils.checkDirectoryAndCreate(targetSavePath)) {
                            flightPlanFile = targetSavePath + "/" + hfpFileName.getText();
                            // Cuts everything after the last dot in the path, then removes line
                            // breaks and appends .hfp.
                            if (flightPlanFile.contains(".") || flightPlanFile.endsWith(STRING_DOT_HFP)) {
                                flightPlanFile = flightPlanFile.substring(0, flightPlanFile.lastIndexOf("."));
                            }
                            flightPlanFile = flightPlanFile.replace("\n", "");
                            flightPlanFile += STRING_DOT_HFP;
                            // The file is written only while the static activity exists and is not
                            // finishing; the dialog closes either way.
                            if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) {
                                ToastCompat.makeText(HottDataViewer.context, "writing file: " + flightPlanFile, Toast.LENGTH_SHORT).show();
                                buf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(flightPlanFile, false), "ISO-8859-1"));
                                String mapPoints = HottDataViewer.this.getMapFragment().serializeFlightPlan();
                                buf.write(mapPoints);
                                buf.flush();
                                buf.close();
                            }
                        }
                    } catch (Exception e) {
                        if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) {
                            Log.e(CLASS, e.getMessage(), e);
                            ToastCompat.makeText(HottDataViewer.context, "Error: " + flightPlanFile + " can not be used!", Toast.LENGTH_SHORT).show();
                        }
                    } finally {
                        if (buf != null) {
                            try {
                                buf.flush();
                                buf.close();
                            } catch (IOException ie) {
                                //ignore
                            }
                        }
                    }
                    exportDialog.dismiss();
                }
            });

            exportDialog.show();
        } else {
            if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing())
                ToastCompat.makeText(HottDataViewer.context, "Error: " + directoryPath + " can not be used!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Stops gathering and sends the serialized flight plan over the USB serial port on its own
     * thread; without a USB service, map page or open serial port only a toast is posted.
     */
    private void performFileTransfer() {
        this.dataGatheringService.stop();
        if(usbService != null && getMapFragment() != null) {
            final UsbSerialDevice serialPort = usbService.getSerialPort();
            if(serialPort != null) {
                Thread transferFlightplan = new Thread("transfer") {
                   @Override
                    public void run() {
                        // The port is closed and reopened at 19200 baud 8N1 without flow control,
                        // then the thread waits up to 10 s for a 'w' byte.
                        serialPort.syncClose();
                        String flightPlanPoints = getMapFragment().serializeFlightPlan().replace(" ", "").replace("\n", "");
                        // Spaces and newlines are stripped first; fewer than 10 ASCII bytes counts
                        // as no valid plan.
                        if (flightPlanPoints.getBytes(StandardCharsets.US_ASCII).length < 10){
                            dataGatheringService.sendMessageConnectionStateHandler(MESSAGE_TOAST_STRING, TOAST, HottDataViewer.context.getResources().getString(R.string.error_no_valid_flightplan));
                            return;
                        }
                        // The plan goes out as ASCII with a terminating 0. Example: 150 bytes
                        // become 151, sent as two 64-byte chunks and a 23-byte remainder.
                        byte[] dataFpv = new byte[flightPlanPoints.getBytes(StandardCharsets.US_ASCII).length + 1];
                        dataFpv[dataFpv.length - 1] = 0; //added zero terminated byte
                        System.arraycopy(flightPlanPoints.getBytes(StandardCharsets.US_ASCII), 0, dataFpv, 0, flightPlanPoints.length());

                        serialPort.syncClose();
                        if(serialPort.syncOpen() ) {
                            dataGatheringService.sendMessageConnectionStateHandler(MESSAGE_TOAST_STRING, TOAST,  HottDataViewer.context.getResources().getString(R.string.transfer_flightplan_initiated));
                            serialPort.setBaudRate(19200);
                            serialPort.setDataBits(UsbSerialDevice.DATA_BITS_8);
                            serialPort.setStopBits(UsbSerialDevice.STOP_BITS_1);
                            serialPort.setParity(UsbSerialDevice.PARITY_NONE);
                            serialPort.setFlowControl(UsbSerialDevice.FLOW_CONTROL_OFF);
                            byte[] buf = new byte[1];
                            int i = 10000;
                            int k = 0;
                            Log.i("performFileTransfer", " receive start");
                            // wait up to 10 seconds for the receiver to request the flight plan
                            while (i > 0) {
                                // Polls one byte every 20 ms, 500 polls in total; any other byte
                                // is logged and cleared.
                                serialPort.syncRead(buf, 1);
                                WaitTimer.delay(20);
                                i -= 20;
                                if (buf[0] != 0) Log.i("performFileTransfer", " received 0x" + StringHelper.byte2Hex2CharString(buf));
                                if (buf[0] == 'w') break;
                                buf[0] = 0;
                            }
                            if (buf[0] == 'w') {
                                sendMessageConnectionStateHandler(MESSAGE_SHOW_SPINNER, MESSAGE, R.string.process_transfer_dialog_title);
                                WaitTimer.delay(50);
                                byte[] data64 = new byte[64];
                                // Each full chunk is written with a 50 ms timeout and followed by
                                // a read of up to 300 ms; afterwards i equals the chunk count, so
                                // the remainder copy starts right after them.
                                for (i = 0; i < (dataFpv.length / 64); i++) {
                                    System.arraycopy(dataFpv, i * 64, data64, 0, data64.length);
                                    serialPort.syncWrite(data64, 50);
                                    serialPort.syncRead(data64, 300);
                                }
                                byte [] dataRemainder = new byte [dataFpv.length % 64];
                                System.arraycopy(dataFpv, i * 64, dataRemainder, 0, dataRemainder.length);
                                serialPort.syncWrite(dataRemainder, 50);
                                serialPort.syncRead(dataRemainder, 300);
                                WaitTimer.delay(100);
                                byte [] buffer = new byte[100];
                                // The reply is read into 100 bytes within 200 ms; zero bytes
                                // counts as a timeout, and success needs the trimmed text to end
                                // with Ok.
                                k = serialPort.syncRead(buffer, 200);
                                sendMessageConnectionStateHandler(MESSAGE_DISMISS_SPINNER, null, 0);
                                if (k > 0) {
                                    Log.i("performFileTransfer", " responds = " + new String(buffer, StandardCharsets.UTF_8).replace("\0", " ").trim());
                                    if (new String(buffer, StandardCharsets.UTF_8).trim().endsWith("Ok")) {
                                        dataGatheringService.sendMessageConnectionStateHandler(MESSAGE_TOAST_STRING, TOAST, HottDataViewer.context.getResources().getString(R.string.transfer_flightplan_succeed));
                                    } else {
                                        dataGatheringService.sendMessageConnectionStateHandler(MESSAGE_TOAST_STRING, TOAST, HottDataViewer.context.getResources().getString(R.string.transfer_flightplan_failed, new String(buffer, StandardCharsets.UTF_8).replace("\0", " ").trim()));
                                    }
                                }else {
                                     Log.e("performFileTransfer", " responds size = 0, timeout");
                                     dataGatheringService.sendMessageConnectionStateHandler(MESSAGE_TOAST_STRING, TOAST, HottDataViewer.context.getResources().getString(R.string.transfer_flightplan_failed, "timeout"));
                                }
                            }
                            serialPort.syncClose();
                        }
                        else {
                            dataGatheringService.sendMessageConnectionStateHandler(MESSAGE_TOAST_STRING, TOAST, HottDataViewer.context.getResources().getString(R.string.usb_serial_port_open_failed));
                        }
                    }
                };
                transferFlightplan.start();
            }else {
                this.dataGatheringService.sendMessageConnectionStateHandler(MESSAGE_TOAST_STRING, TOAST, context.getResources().getString(R.string.usb_serial_port_not_initialized));
            }
        }
        else {
            this.dataGatheringService.sendMessageConnectionStateHandler(MESSAGE_TOAST_STRING, TOAST, context.getResources().getString(R.string.usb_serial_adapter_not_detected));
        }
    }

    /**
     * Posts a ConnectionHandler message, adding a bundle with the resource text under
     * bundleMessage only when both a key and a resource id are given; dismiss calls pass null and
     * 0 and send an empty message. Callable from any thread.
     */
    private void sendMessageConnectionStateHandler(int handlerMessage, String bundleMessage, int resourceId) {

        Message msg = this.handlerConnection.obtainMessage(handlerMessage);
        if(bundleMessage != null && resourceId != 0) {
            Bundle bundle = new Bundle();
            bundle.putString(bundleMessage, getResources().getString(resourceId));
            msg.setData(bundle);
        }
        this.handlerConnection.sendMessage(msg);
    }
}
