/*
 * Polls a telemetry receiver over a USB serial device or Bluetooth streams in one of three
 * protocol variants, turns each sensor answer into a fixed array of 27 integer recording values,
 * and describes those measurements to the record framework. A gatherer first calls
 * detectSensorType to fill the six-entry presence array (receiver, vario, GPS, general, electric,
 * speed control). It then calls getSensorBinData once per cycle: each query picks a sensor with
 * setSensorType, which fixes the expected answer sizes, reads the answer through a getData variant
 * built on write and read, and hands the frame to convertDataBytes. Much state is static and
 * shared, including the gathering flags, the transfer error count, the timing values, the switch
 * states and the sensor byte. The queryRing rotation decides which non-priority sensor is asked in
 * a cycle. In the 115200 protocol, control frames also drive switch-change and music-toggle
 * messages.
 */
package gde.device.meltetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.airmap.airmapsdk.networking.services.AirMap;
import com.felhr.usbserial.UsbSerialDevice;
import com.meltetor.hott.viewer2.AirMapUtils;
import com.meltetor.hott.viewer2.HottDataViewer;
import com.meltetor.hott.viewer2.Preferences;
import com.meltetor.hott.viewer2.R;
import com.meltetor.hott.viewer2.SerialDataGatherer;
import com.meltetor.hott.viewer2.XmitterSwitchPreference;

import gde.GDE;
import gde.data.Record;
import gde.data.RecordSet;
import gde.device.BaseDevice;
import gde.device.FormatTypes;
import gde.device.IDevice;
import gde.device.InputTypes;
import gde.device.MeasurementType;
import gde.device.ObjectFactory;
import gde.device.PropertyType;
import gde.exception.DataInconsitsentException;
import gde.io.DataParser;
import gde.utils.Checksum;
import gde.utils.StringHelper;
import gde.utils.WaitTimer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import me.drakeet.support.toast.ToastCompat;

/**
 * Device specific adapter class for the Meltetor HoTT receiver telemetry
 */
public class HoTTAdapter extends BaseDevice implements IDevice {
	/**
	 * Log tag used by every log call in this class.
	 */
	private static final String		CLASS_NAME																					= "HoTTAdapter";

	/**
	 * Button codes for the 19200 text (display) query; one of them, or a combination, is ORed into
	 * the sensor byte before the text request is written.
	 */
	static public final byte		TEXT_BUTTON_ESC_19200																= 0x07;
	static public final byte		TEXT_BUTTON_SET_19200																= 0x09;
	static public final byte		TEXT_BUTTON_DEC_19200																= 0x0B;
	static public final byte		TEXT_BUTTON_INC_19200																= 0x0D;
	static public final byte		TEXT_BUTTON_INC_DEC_19200														= 0x0E;
	/**
	 * Button bits ORed into the next text query. They start as INC_DEC | ESC, which is 0x0E | 0x07
	 * = 0x0F, so a vario text query 0x90 goes out as 0x9F. setTextButtonToUseOnce replaces the
	 * value, and getSensorTextData sets it back to 0x0F after a read that finds isButtonChanged
	 * clear.
	 */
	static private byte					TEXT_BUTTON_INUSE_19200															= (byte) (TEXT_BUTTON_INC_DEC_19200 | TEXT_BUTTON_ESC_19200);

	/**
	 * Text page selectors for the 19200 V4 protocol. setSensorType gives each of them a 173-byte
	 * answer and also records it as actualSensorType, so getSensorTextData can restore it after
	 * the button bits were ORed in.
	 */
	static public final byte		TEXT_RECEIVER_DATA_19200															= 0x00;																								/* Receiver Data */
	static public final byte		TEXT_VARIO_DATA_19200																= (byte) 0x90;																								/* Vario Module Data */
	static public final byte		TEXT_GENERAL_DATA_19200															= (byte) 0xD0;																								/* Sensor Group Data */
	static public final byte		TEXT_GPS_DATA_19200																	= (byte) 0xA0;																								/* GPS Module Data */
	static public final byte		TEXT_ELECTRIC_DATA_19200														= (byte) 0xE0;																								/* Sensor Electric Module Data */
	static public final byte		TEXT_SPEED_CONTROL_19200														= (byte) 0xC0;																								/* Sensor Speed Control Data */

	/**
	 * Bytes expected at index 15 of the third answer while detectSensorType probes each sensor in
	 * the 19200 V4 protocol; a match marks that sensor as present.
	 */
	static private final byte		ANSWER_SENSOR_VARIO_19200														= (byte) 0x90;																								/* Vario Module Data */
	static private final byte		ANSWER_SENSOR_GPS_19200															= (byte) 0xA0;																								/* GPS Module Data */
	static private final byte		ANSWER_SENSOR_GENERAL_19200													= (byte) 0xD0;																								/* Sensor Group Data */
	static private final byte		ANSWER_SENSOR_ELECTRIC_19200												= (byte) 0xE0;																								/* Sensor Electric Module Data */
	static private final byte		ANSWER_SENSOR_MOTOR_DRIVER_19200										= (byte) 0xC0;																								/* Sensor Speed Control Data */

	/**
	 * Sensor selector bytes for the 19200 protocol, written right after the 0x80 query byte.
	 * setSensorType maps each of them to a 57-byte frame, or to 17 bytes for the receiver.
	 */
	static private final byte		SENSOR_TYPE_RECEIVER_19200													= (byte) 0x80;																								/* Receiver */
	static private final byte		SENSOR_TYPE_VARIO_19200															= (byte) 0x89;																								/* Vario */
	static private final byte		SENSOR_TYPE_GPS_19200																= (byte) 0x8A;																								/* GPS */
	static private final byte		SENSOR_TYPE_GENERAL_19200														= (byte) 0x8D;																								/* General */
	static private final byte		SENSOR_TYPE_ELECTRIC_19200													= (byte) 0x8E;																								/* Electric */
	static private final byte		SENSOR_TYPE_MOTOR_DRIVER_19200											= (byte) 0x8C;																								/* Speed Control */

	/**
	 * Sensor codes for the 115200 protocol. Each equals the second byte of the matching
	 * QUERY_SENSOR_DATA_* pair. getData(byte[]) puts that byte at data[0], and convertDataBytes
	 * switches on it.
	 */
	static private final byte		SENSOR_TYPE_RECEIVER_115200													= 0x34;																								/* Receiver */
	static private final byte		SENSOR_TYPE_VARIO_115200														= 0x37;																								/* Vario */
	static private final byte		SENSOR_TYPE_GPS_115200															= 0x38;																								/* GPS */
	static private final byte		SENSOR_TYPE_GENERAL_115200													= 0x35;																								/* General */
	static private final byte		SENSOR_TYPE_ELECTRIC_115200													= 0x36;																								/* Electric */
	static private final byte		SENSOR_TYPE_MOTOR_DRIVER_115200											= 0x39;																								/* Speed Control */

	/**
	 * Request codes for control, switch, servo and warning frames in the 115200 protocol;
	 * setSensorType maps each one to its answer size.
	 */
	static private final byte		REQUEST_CONTROL_1_115200														= 0x42;																								/* control inputs*/
	static private final byte		REQUEST_CONTROL_2_115200														= 0x43;																								/* control inputs*/
	static private final byte		REQUEST_SWITCHES_115200															= 0x41;																								/* switches inputs*/
	static private final byte		REQUEST_SERVO_POSITION_115200												= 0x40;																								/* servo positions*/
	static final private byte		REQUEST_MODEL_WARNING_115200												= 0x51;																								/* Model warning type */
	static final private byte		REQUEST_SENSOR_WARNING_115200												= 0x55;																								/* Sensor warning id */

	public static final String	PROTOCOL_TYPE																				= "protocol_type";

	/**
	 * Holds the sensor byte of the last 19200 request; both text and data reads set it before the
	 * answer is read.
	 */
	static final private byte[]		ANSWER																							= new byte[1];

	/**
	 * poll 19200 baud telemetry sensor data
	 */
	static final private byte[]		QUERY_SENSOR_DATA																= new byte[] { (byte) 0x80 };

	/**
	 * poll 19200 baud telemetry next text data
	 */
	static final private byte[]		QUERY_TEXT_DATA																	= new byte[] { (byte) 0x7f };
	/**
	 * Query for the signal-strength block read by isRxTxSignal into the 234-byte answerDBM buffer.
	 */
	static final private byte[]		QUERY_SENSOR_DATA_DBM														= new byte[] { 0x04, 0x33 };

	/**
	 * Two-byte 115200 queries. prepareCmdBytes places them at cmd[5] and cmd[6], and their second
	 * byte equals the matching SENSOR_TYPE_*_115200 or REQUEST_*_115200 code.
	 */
	static final private byte[]		QUERY_SENSOR_DATA_RECEIVER											= new byte[] { 0x04, 0x34 };
	static final private byte[]		QUERY_SENSOR_DATA_VARIO													= new byte[] { 0x04, 0x37 };
	static final private byte[]		QUERY_SENSOR_DATA_GPS														= new byte[] { 0x04, 0x38 };
	static final private byte[]		QUERY_SENSOR_DATA_GENERAL												= new byte[] { 0x04, 0x35 };
	static final private byte[]		QUERY_SENSOR_DATA_ELECTRIC											= new byte[] { 0x04, 0x36 };
	static final private byte[]		QUERY_SENSOR_DATA_MOTOR_DRIVER									= new byte[] { 0x04, 0x39 };
	/**
	 * Query pairs that are not private; only the control pairs among them are sent by the shown
	 * polling code.
	 */
	static final byte[]						QUERY_SWITCHES																	= new byte[] { 0x04, 0x41 };
	static final byte[]						QUERY_SERVO_POSITIONS														= new byte[] { 0x04, 0x40 };
	static final private byte[]		QUERY_CONTROL_POSITIONS1												= new byte[] { 0x04, 0x42 };
	static final private byte[]		QUERY_CONTROL_POSITIONS2												= new byte[] { 0x04, 0x43 };
	static final byte[]						QUERY_MODEL_WARNING															= new byte[] { 0x04, 0x51 };
	static final byte[]						QUERY_SENSOR_WARNING														= new byte[] { 0x04, 0x55 };

	/**
	 * Last known states of the 16 S switches, taken from bytes 161 and 162 of a control-1 frame.
	 * Each entry is compared with the new bit, so setSwitchS can report the first switch that
	 * changed.
	 */
	static private final boolean	isSwitchS[]																			=
	{ false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false };
	/**
	 * Last known states of the 8 G switches, taken from byte 169 of a control-1 frame.
	 */
	static private final boolean	isSwitchG[]																			= { false, false, false, false, false, false, false, false };
	/**
	 * Last known states of the 8 L switches, taken from byte 173 of a control-1 frame.
	 */
	static private final boolean	isSwitchL[]																			= { false, false, false, false, false, false, false, false };

	/**
	 * Static presence flags shared by every instance. detectSensorType fills the array, which
	 * getSensorBinData and convertDataBytes then read to choose queries and value sources.
	 */
	static final protected boolean[]	isSensorType																			= { false, false, false, false, false, false }; 										//receiver, vario, gps, gam, eam, esc

	// 1 = vario, 2 = GPS is queried with priority each cycle
	static protected int					PRIO_SENSOR																			= 1;
	/**
	 * Holds the first 7 bytes of the 9-byte 115200 command; sendCmd writes it, waits 5 ms, and
	 * then writes cmd2 with the last 2 bytes, which hold the CRC.
	 */
	static final private byte[]		cmd1																				= new byte[7];
	/**
	 * Holds the two trailing CRC bytes of the 9-byte command, written separately after cmd1.
	 */
	static final byte[]						cmd2																				= new byte[2];

	/**
	 * Text display polling runs only while both this flag and isDataGatheringActive are set.
	 */
	static protected boolean			isTextGatheringActive;
	/**
	 * Master gathering flag. read, write and both getData variants clear it once the transfer
	 * error limit is passed or a write fails, and cancelGathererLoop clears it on request.
	 */
	static protected boolean			isDataGatheringActive;
	/**
	 * Set by setTextButtonToUseOnce. getSensorTextData uses it to decide whether to clear it or to
	 * set the button back to INC_DEC | ESC after a text read.
	 */
	static private boolean				isButtonChanged;
	/**
	 * While preferences are open, the control-1 query runs every cycle even with query
	 * optimisation and lap counting enabled.
	 */
	static private boolean				isPreferencesOpen;

	/**
	 * Number of transfer errors tolerated before gathering stops with an IOException.
	 */
	static private final int			XFER_ERROR_LIMIT																= 25;

	// length of datagram to be received
	private byte[]								ANSWER_DATA																			= new byte[57];
	/**
	 * ANSWER_DATA is the raw buffer filled from the port, and DATA_LENGTH is the size of the
	 * assembled frame; setSensorType replaces both. In the 115200 protocol the frame is one byte
	 * longer, since the query code is prepended. In the 19200 master mode it is two bytes longer,
	 * for the echoed query byte and the sensor byte.
	 */
	private int										DATA_LENGTH																			= 57;

	/**
	 * Text page last selected through setSensorType, written back into SENSOR_TYPE after a text
	 * read so the button bits ORed in do not pile up.
	 */
	static private byte						actualSensorType;
	/**
	 * Set when setSensorType selects a text page. It lets the next text read keep the current
	 * sensor byte and clear the flag instead of restoring actualSensorType.
	 */
	static private boolean				isSensorChanged;

	/**
	 * One-byte array written to the port as the 19200 sensor selector, and also read to log and
	 * choose the text page.
	 */
	private final byte[] 					SENSOR_TYPE																			= new byte[] { (byte) 0x80 };

	/**
	 * In slave mode nothing is written to the port; frames are only listened to and realigned by
	 * synchronizeDataBlock. The 115200 branch of getSensorBinData refuses this mode.
	 */
	static protected boolean			IS_SLAVE_MODE;
	/**
	 * Number of reads discarded before the read whose frame is converted in 19200 V4 master mode.
	 */
	static final private int			QUERY_CYCLE_COUNT																= 1;
	/**
	 * Minimum time between requests. detectSensorType sets it to 5 ms for 115200 and 200 ms
	 * otherwise; getData(boolean) waits out the remainder.
	 */
	static private int						QUERY_GAP_MS																		= 10;																														// milliseconds
	/**
	 * Wait factor passed to read: with 15 and a 55-byte answer, read first delays 15 * 55 / 14 =
	 * 58 ms.
	 */
	static private int						WAIT_AFTER_WRITE																= 15;
	/**
	 * Read timeout; read turns it into timeout / 20 polls of 20 ms, at least 4. detectSensorType
	 * sets 400 ms for USB and 1000 ms for Bluetooth.
	 */
	static protected int					TIMEOUT_MS																			= 1000;
	/**
	 * The three frame markers. Binary frames must have '|' at index 2 and '}' at the
	 * second-to-last index, and text frames start with '{' instead.
	 */
	static private final byte			DATA_BEGIN_TEXT																	= 123;																															// '{'
	static private final byte			DATA_BEGIN_BIN																	= 124;																															// '|'
	static private final byte			DATA_END																				= 125;																															// '}'

	/**
	 * When non-null, the USB serial device is used for all I/O; otherwise read and write fall back
	 * to the two Bluetooth streams.
	 */
	protected UsbSerialDevice			usbSerialPort;
	protected InputStream					btInStream;
	protected OutputStream				btOutStream;
	/**
	 * Last 115200 answer. setSwitchS, setSwitchG and setSwitchL read their bits from it, so they
	 * must run right after the control-1 answer is stored here.
	 */
	private byte[]								dataBuffer;
	/**
	 * Transfer error count shared by all readers; any successful getData return resets it to zero.
	 */
	static protected int					xferErrors;

	/**
	 * Line source for simulation mode, closed when the data runs out or a line cannot be parsed.
	 */
	protected BufferedReader			simulationDataReader;

	/**
	 * Music switch states captured during the first 10 seconds of control polling. Later, a switch
	 * whose evaluated state differs from its stored value triggers a music message and toggles
	 * that value.
	 */
	private boolean								isMusic1																				= false;
	private boolean								isMusic2																				= false;
	private boolean								isMusic3																				= false;
	private boolean								isMusic4																				= false;
	private boolean								isMusic5																				= false;
	private boolean								isMusic6																				= false;
	private boolean								isMusic7																				= false;
	private boolean								isMusic8																				= false;

	/**
	 * Time of the first control-1 answer, which starts the 10-second window for collecting switch
	 * states.
	 */
	private long									startTime																			= 0L;
	/**
	 * Set once the 10-second window has passed; from then on switch changes are reported and
	 * control 2 is queried.
	 */
	private boolean								isSettled																			= false;
	/**
	 * Previous smoothed signal strength, stored in recording slot 26 units, i.e. dBm times -1000
	 * scaled.
	 */
	private int										lastRx_dbm																		= 0;
	/**
	 * Weight of the previous value in the signal smoothing: new = (last * 4 + current) / 5.
	 * Example: last -60000 and current -70000 give (-240000 - 70000) / 5 = -62000.
	 */
	protected int									rxAbsorptioLevel															= 4;
	/**
	 * Text page buffer of 168 bytes, i.e. 8 lines of 21 characters, copied from offset 5 of the
	 * text frame.
	 */
	private final byte[]					tempTextData																	= new byte[168];
	/**
	 * Counts completed reads; after 200 of them the getData variants reopen the USB port through
	 * resetSerialPort, which sets the counter back to zero.
	 */
	private int										receiveLoopCounter														= 0;

	/**
	 * Number of recording values, set in the constructor to the size of the supported measurement
	 * list (27).
	 */
	protected int									sensorDataSize																= 27;

	/**
	 * Answer buffer for the signal-strength query. isRxTxSignal averages its bytes 157 to 231 and
	 * checks the CRC in the last two bytes.
	 */
	private final byte[] 					answerDBM																			= new byte[234];

	/**
	 * Preference-chosen source for each value group. In convertDataBytes, 2 selects GPS (speed
	 * only), 3 the general sensor, 4 the electric sensor and 5 the speed control. When the
	 * selected source is absent, a sensor still writes the group if its competitors are missing.
	 */
	static private int						SENSOR_POWER_VALUES															= 5;
	static private int						SENSOR_RPM_VALUES																= 5;
	static private int						SENSOR_SPEED_VALUES															= 2;
	static private int						SENSOR_BATTERY_VALUES														= 3;
	static private int						SENSOR_EXTRA_VOLTAGE_TEMPERATURE							= 5;

	/**
	 * Loaded from preferences during detection. When it is set and lap counting is active,
	 * control-1 queries are skipped unless the preferences screen is open.
	 */
	protected boolean														isQueryOptimizationEnabled = false;


	/**
	 * Protocol variants; value holds the display text, which fromValue matches exactly.
	 */
	public enum Protocol {
		TYPE_19200_V3("19200 V3"), TYPE_19200_V4("19200 V4"), TYPE_115200("115200");

		final String	value;

		private Protocol(String v) {
			value = v;
		}

		public String value() {
			return value;
		}

		/**
		 * Returns the constant whose text equals v exactly; any other text, including null, ends
		 * in an IllegalArgumentException.
		 */
		public static Protocol fromValue(String v) {
			for (Protocol c : Protocol.values()) {
				if (c.value.equals(v)) {
					return c;
				}
			}
			throw new IllegalArgumentException(v);
		}

		/**
		 * Joins all texts with ';' and splits them again, giving {"19200 V3", "19200 V4",
		 * "115200"} in declaration order.
		 */
		public static String[] valuesAsStingArray() {
			StringBuilder sb = new StringBuilder();
			for (Protocol p : Protocol.values()) {
				sb.append(p.value).append(";");
			}
			return sb.toString().split(";");
		}
	}

	/**
	 * Protocol in use; detectSensorType, setSensorType, getSensorBinData and convertDataBytes all
	 * branch on it.
	 */
	protected Protocol										protocolType																= Protocol.TYPE_19200_V4;

	/**
	 * Shared by the three getData variants: the first timeout sets it and repeats the request
	 * once; a second timeout clears it and lets the exception through.
	 */
	private boolean												isQueryRetry																= false;
	/**
	 * Set when a control-1 answer passes its CRC during detection, which is tried at most once per
	 * adapter; only then does getSensorBinData poll control frames.
	 */
	private boolean												isQuerySwitchSupport												= false;
	private boolean												isQuerySwitchSupportTested									= false;
	/**
	 * Warning flags decoded from byte 26 of the control-2 frame, each by an exact value match (1,
	 * 2, 4, 8 and 22), so combined bits set none of them.
	 */
	protected boolean											isTransnitterVoltageLow															= false;
	protected boolean											isThrottleHigh															= false;
	protected boolean											isTelemetryWarning															= false;
	protected boolean											isTrainerNoSignal															= false;
	protected boolean											isStickNoMovement															= false;

	/**
	 * Whether a link is considered present, updated from the smoothed signal value in each
	 * getSensorBinData cycle.
	 */
	protected boolean											isRxTxSignal																=true;

	/**
	 * When set together with query optimisation, control-1 polling stops unless preferences are
	 * open.
	 */
	protected boolean											isSwitchLapCounting													= false;
	protected boolean											isSimulation																= false;
	/**
	 * True while detectSensorType runs; it keeps the getData variants from resetting the USB port
	 * in the middle of probing.
	 */
	private boolean												isDetectingSensors													= false;
	/**
	 * Last accepted 115200 GPS altitude. Once it is non-zero, a frame reporting altitude 0 is
	 * dropped.
	 */
	private int														lastValidHeight															= 0;

	/**
	 * Sensor numbers (1 vario, 2 GPS, 3 general, 4 electric, 5 speed control); only the first
	 * element's sensor is queried in a cycle. The ring is rotated at the end of each non-simulated
	 * cycle, so [3, 4, 5] becomes [4, 5, 3].
	 */
	protected final Vector<Integer>				queryRing																		= new Vector<>();	// ring keeping the scheduled queries to request appropriate data
	/**
	 * Time of the last 19200 request, used to space requests by QUERY_GAP_MS, or by 400 ms for
	 * text.
	 */
	private long													lastRequestTime_ns													= 0;

	/**
	 * Warning number last decoded per sensor, indexed like isSensorType (0 receiver to 5 speed
	 * control).
	 */
	protected int[]												sensorWarningNumbers												= new int[6];
	/**
	 * Set when a settled control-1 answer reports a changed switch; music switches are checked
	 * only while it is set.
	 */
	protected boolean											isSwitchChanged															= false;
	/**
	 * Number of the switch last found changed per bank, 0 for none, and its formatted message such
	 * as "L03   changed".
	 */
	private int														switchChangedS															= 0, switchChangedG = 0, switchChangedL = 0;
	private String												switchS																			= "", switchG = "", switchL	= "";
	/**
	 * Rolling counters placed at cmd[1] and cmd[2]. They start at 0 and 0xFF and move in opposite
	 * directions, so their sum stays 0xFF.
	 */
	private byte													cntUp																				= 0;
	private byte 													cntDown																			= -1;

	private final HottDataViewer					dataViewerContext;

	/**
	 * Loads the value-source selectors and the priority sensor from preferences, then builds the
	 * measurement list from 27 string resources. Each measurement string holds its name from the
	 * fourth character up to the character before the last '[', its unit inside the last brackets,
	 * and ';'-separated fields 2 to 6 with active state, factor, offset, reduction and sync
	 * reference. The lists are static, so each new adapter replaces them for all instances.
	 */
	public HoTTAdapter(HottDataViewer dataViewerContext) {
		this.dataViewerContext = dataViewerContext;
		isQuerySwitchSupportTested = false;
		isQuerySwitchSupport = false;

		PRIO_SENSOR = Preferences.getPrioSensor(dataViewerContext);

		SENSOR_POWER_VALUES = Preferences.getSensor4PowerValues(dataViewerContext);
		SENSOR_RPM_VALUES = Preferences.getSensor4RpmValues(dataViewerContext);
		SENSOR_SPEED_VALUES = Preferences.getSensor4SpeedValues(dataViewerContext);
		SENSOR_BATTERY_VALUES = Preferences.getSensor4BatteryValues(dataViewerContext);
		SENSOR_EXTRA_VOLTAGE_TEMPERATURE = Preferences.getSensor4ExtraVoltageTemperature(dataViewerContext);

		Resources rs = dataViewerContext.getResources();

		final String[] measurementsArray = new String[] { 																			//
				rs.getString(R.string.Measurement00), rs.getString(R.string.Measurement01), rs.getString(R.string.Measurement02), rs.getString(R.string.Measurement03), //
						rs.getString(R.string.Measurement04), rs.getString(R.string.Measurement05), rs.getString(R.string.Measurement06), rs.getString(R.string.Measurement07), //
						rs.getString(R.string.Measurement08), rs.getString(R.string.Measurement09), rs.getString(R.string.Measurement10), rs.getString(R.string.Measurement11), //
						rs.getString(R.string.Measurement12), rs.getString(R.string.Measurement13), rs.getString(R.string.Measurement14), rs.getString(R.string.Measurement15), //
						rs.getString(R.string.Measurement16), rs.getString(R.string.Measurement17), rs.getString(R.string.Measurement18), rs.getString(R.string.Measurement19), //
						rs.getString(R.string.Measurement20), rs.getString(R.string.Measurement21), rs.getString(R.string.Measurement22), rs.getString(R.string.Measurement23), //
						rs.getString(R.string.Measurement24a), rs.getString(R.string.Measurement25a), rs.getString(R.string.Measurement26a),

		};

		// Index in this list equals the recording slot used by convertDataBytes and
		// translateValue.
		SUPPORTED_MEASUREMENTS = new ArrayList<String>(Arrays.asList(measurementsArray));

		// The recording array size follows the resource list, 27 entries.
		sensorDataSize = SUPPORTED_MEASUREMENTS.size();

		final String[] configArray = new String[] { 																						//
				rs.getString(R.string.InitialConfig00), rs.getString(R.string.InitialConfig01), rs.getString(R.string.InitialConfig02), rs.getString(R.string.InitialConfig03), //
						rs.getString(R.string.InitialConfig04), rs.getString(R.string.InitialConfig05), rs.getString(R.string.InitialConfig06), rs.getString(R.string.InitialConfig07), //
						rs.getString(R.string.InitialConfig08), rs.getString(R.string.InitialConfig09), rs.getString(R.string.InitialConfig10), rs.getString(R.string.InitialConfig11), //
						rs.getString(R.string.InitialConfig12), rs.getString(R.string.InitialConfig13), rs.getString(R.string.InitialConfig14), rs.getString(R.string.InitialConfig15), //
						rs.getString(R.string.InitialConfig16), rs.getString(R.string.InitialConfig17), rs.getString(R.string.InitialConfig18), rs.getString(R.string.InitialConfig19), //
						rs.getString(R.string.InitialConfig20), rs.getString(R.string.InitialConfig21), rs.getString(R.string.InitialConfig22), rs.getString(R.string.InitialConfig23), //
						rs.getString(R.string.InitialConfig24), rs.getString(R.string.InitialConfig25), rs.getString(R.string.InitialConfig26) };

		// Configuration strings give visibility in field 1 and an "r,g,b" colour in field 2, read
		// by getMeasurementVisibilities and getMeasurementColors.
		MEASUREMENT_CONFIGURATIONS = new ArrayList<String>(Arrays.asList(configArray));

		// Configure measurements
		for (String measurementProperties : getSupportedMeasurements()) {
			ObjectFactory objectFactory = new ObjectFactory();
			MeasurementType measurement = objectFactory.createMeasurementType();
			// A string without '[' or with '[' too close to the start makes substring throw, which
			// stops the constructor.
			measurement.setName(measurementProperties.substring(3, measurementProperties.lastIndexOf("[") - 1));
			measurement.setUnit(measurementProperties.substring(measurementProperties.lastIndexOf("[") + 1, measurementProperties.lastIndexOf("]")));
			// Fields must appear in the order parsed below; a missing field throws
			// ArrayIndexOutOfBoundsException and a malformed number throws NumberFormatException.
			String[] parts = measurementProperties.split(";");
			measurement.setActive(Boolean.valueOf(parts[2]));
			measurement.setFactor(Double.valueOf(parts[3]));
			measurement.setOffset(Double.valueOf(parts[4]));
			measurement.setReduction(Double.valueOf(parts[5]));
			measurement.setSyncScaleReference(Integer.valueOf(parts[6]));
			// Measurements are added in list order, so their position matches the channel number
			// passed to getMeasurement.
			this.measurements.add(measurement);
		}
		LOGGER_FILES_DIR = "HottViewer/";
	}

	/**
	 * Block sizes are reported as 0 for every format and input type.
	 */
	@Override
	public int getDataBlockSize(FormatTypes formatTyp) {
		return 0;
	}

	@Override
	public int getDataBlockSize(InputTypes inputTyp) {
		return 0;
	}

	/**
	 * @return the available measurement strings including type, unit, active status, factor, offset, reduction, scaleSyncRef
	 */
	public List<String> getSupportedMeasurementsConfig() {
		// Reads the measurement list kept in the viewer's configDb rather than the static list
		// built in the constructor.
		return this.dataViewerContext.configDb.SUPPORTED_MEASUREMENTS;
	}

	@Override
	public List<String> getSupportedMeasurements() {
		return HoTTAdapter.SUPPORTED_MEASUREMENTS;
	}

	@Override
	public List<String> getInitialMeasurementConfig() {
		return HoTTAdapter.MEASUREMENT_CONFIGURATIONS;
	}

	/**
	 * @return the measurement configuration strings including active status, color definition if not default color
	 */
	@Override
	public List<String> getMeasurementConfig() {
		// Stored configuration per device, looked up under the name returned by getName.
		return gde.config.Preferences.getDeviceMeasurementConfiguration(this.dataViewerContext, this.getName());
	}

	@Override
	public String getClassName() {
		return getClass().getName();
	}

	/**
	 * Extracts the names with the same substring rule as the constructor, so both stay in step.
	 */
	@Override
	public String[] getMeasurementNames() {
		Vector<String> cols = new Vector<>();
		for (String rec : getSupportedMeasurements())
			cols.add(rec.substring(3, rec.lastIndexOf("[") - 1));
		return cols.toArray(new String[0]);
	}

	@Override
	public String[] getMeasurementUnits() {
		// Takes the text between the last '[' and the last ']' of each supported measurement
		// string.
		Vector<String> cols = new Vector<>();
		for (String rec : getSupportedMeasurements()) {
			if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, rec);
			cols.add(rec.substring(rec.lastIndexOf("[") + 1, rec.lastIndexOf("]")));
		}
		return cols.toArray(new String[0]);
	}

	@Override
	public Boolean[] getMeasurementVisibilities() {
		// Field 1 of each initial configuration string, parsed with Boolean.valueOf, so any text
		// other than "true" in any case gives false.
		Vector<Boolean> cols = new Vector<>();
		for (String rec : MEASUREMENT_CONFIGURATIONS) {
			if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, rec);
			cols.add(Boolean.valueOf(rec.split(";")[1]));
		}
		return cols.toArray(new Boolean[0]);
	}

	@Override
	public Integer[] getMeasurementColors() {
		// Field 2 must hold three comma-separated integers; they are combined into an Android
		// colour int.
		Vector<Integer> cols = new Vector<>();
		for (String rec : MEASUREMENT_CONFIGURATIONS) {
			if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, rec);
			String[] rgb = rec.split(";")[2].split(",");
			cols.add(Color.rgb(Integer.valueOf(rgb[0]), Integer.valueOf(rgb[1]), Integer.valueOf(rgb[2])));
		}
		return cols.toArray(new Integer[0]);
	}

	/**
	 * Returns the property whose name matches, or null. A runtime failure while looking up the
	 * measurement is logged with the measurement name and also returns null.
	 */
	@Override
	public PropertyType getMeasruementProperty(int channelConfigNumber, String propertyKey) {
		PropertyType property = null;
		try {
			MeasurementType measurement = getMeasurement(channelConfigNumber);
			if (measurement != null)
				for (PropertyType measurementProperty : measurement.getProperty()) {
					if (measurementProperty.getName().equals(propertyKey)) {
						property = measurementProperty;
						break;
					}
				}
		}
		catch (RuntimeException e) {
			Log.e(CLASS_NAME, getMeasurementNames()[channelConfigNumber] + " - " + propertyKey, e);
		}
		return property;
	}

	@Override
	public String getMeasurementPropertyValue(int channelConfigNumber, String propertyKey) {
		// Gives the empty string when no property matches.
		PropertyType property = this.getMeasruementProperty(channelConfigNumber, propertyKey);
		return property != null ? property.getValue() : "";
	}

	/**
	 * Walks the records by index and names them from getMeasurementNames, so the record set must
	 * not hold more records than there are measurements. With doUpdateVisibilityStatus set, each
	 * record's displayable flag is first replaced by its reasonable-data check. The set is then
	 * told how many records are both active and displayable.
	 */
	@Override
	public void updateVisibilityStatus(RecordSet recordSet, boolean doUpdateVisibilityStatus) {
		String recordKeyName;
		String[] measurementColumns = this.getMeasurementNames();
		// check each record configured visibility status
		int displayableCounter = 0;
		for (int i = 0; i < recordSet.size(); i++) {
			Record record = recordSet.get(i);
			recordKeyName = measurementColumns[i];
			if (HottDataViewer.VERBOSE) Log.d(CLASS_NAME, record.getName() + " = " + recordKeyName);

			if (doUpdateVisibilityStatus) {
				record.setDisplayable(record.hasReasonableData());
				if (HottDataViewer.VERBOSE)		Log.d(CLASS_NAME, record.getName() + " hasReasonableData " + record.hasReasonableData());
			}

			if (record.isActive() && record.isDisplayable()) {
				++displayableCounter;
				if (HottDataViewer.VERBOSE)			Log.d(CLASS_NAME, "add to displayable counter: " + record.getName());
			}
		}
		if (HottDataViewer.VERBOSE)	Log.d(CLASS_NAME, "displayableCounter = " + displayableCounter);
		recordSet.setConfiguredDisplayable(displayableCounter);
	}

	/**
	 * convert record value to physical value applying the calibration data
	 * @param record the curve, which point are to translate
	 * @param value
	 * @return the double value for the curve point value
	 */
	@Override
	public double translateValue(Record record, double value) {
		// Ordinals 22 and 23 are latitude and longitude and bypass the calibration values.
		double factor = record.getFactor();
		double offset = record.getOffset();
		double reduction = record.getReduction();

		//GPS latitude and longitude
		if (record.getOrdinal() == 22 || record.getOrdinal() == 23) {
			// Example: 12345 becomes 12.345, whose integer part is 12; the fraction 0.345 divided
			// by 0.6 gives 0.575, so the result is 12.575.
			double degree = value / 1000.0;
			double tmpDegree = (int) (degree);
			double minutes = (degree - tmpDegree) / 0.6;
			degree = tmpDegree + minutes;
			value = degree;
		}
		else {
			// Example: value 12000, reduction 0, factor 0.001 and offset 0 give 12.
			value = (value - reduction) * factor + offset;
		}
		return value;
	}

	/**
	 * convert physical value back to record value reverting the calibration data
	 * @param record
	 * @param value
	 * @return the double value for the record point value
	 */
	@Override
	public double reverseTranslateValue(Record record, double value) {
		// Inverse of translateValue; the two must be changed together.
		double factor = record.getFactor();
		double offset = record.getOffset();
		double reduction = record.getReduction();

		//GPS latitude and longitude
		if (record.getOrdinal() == 22 || record.getOrdinal() == 23) {
			// Example: 12.575 gives 12 + 0.575 * 60 / 100 = 12.345, times 1000 gives 12345, which
			// restores the stored value from the translateValue example.
			double tmpDegree = (int) value;
			double minutes = (value - tmpDegree*1.0) * 60.0 / 100.0;
			double degree = tmpDegree + minutes;
			value = degree * 1000;
		}
		else {
			// Reverses the linear calibration: (12 - 0) / 0.001 + 0 = 12000.
			value = (value - offset) / factor + reduction;
		}
		return value;
	}

	/**
	 * query if the actual record set contains reasonable GPS position data
	 */
	@Override
	public boolean isActualRecordSetWithGpsData() {
		// GPS data counts as present only when both the latitude (22) and longitude (23) records
		// hold reasonable data.
		boolean isWithGpsData = false;
		RecordSet recordSet = RecordSet.getInstance(null);
		if (recordSet != null
			&& recordSet.get(22).hasReasonableData()				       // latitude
			&& recordSet.get(23).hasReasonableData())				       // longitude
			isWithGpsData = true;
		return isWithGpsData;
	}

	/**
	 * query the GPS related record ordinals
	 */
	@Override
	public int[] getGpsRelatedOrdinals() {
		// Latitude and longitude ordinals followed by two further record ordinals.
		return new int[] {22, 23, 3, 7};
	}

	/**
	 * @return the channelConfigKey
	 */
	@Override
	public String getChannelConfigName() {
		return GDE.context.getString(R.string.channelConfigName);
	}

	/**
	 * reduce the record set to the given measurement names, removing surplus records
	 * @param measurementNames
	 * @param recordSet
	 * @return the remaining record names
	 */
	@Override
	public String[] crossCheckMeasurements(String[] measurementNames, RecordSet recordSet) {
		// When the set holds more records than there are names, the first measurementNames.length
		// records are kept and the rest removed by name. Example: 30 records and 27 names keep 27
		// and remove 3. Otherwise the names are returned unchanged.
		String[] recordNames = recordSet.getRecordNames();
		Vector<String> displayableRecordNames = new Vector<>();
		if ((recordNames.length - measurementNames.length) > 0) {
			int i = 0;
			for (; i < measurementNames.length; i++) {
				displayableRecordNames.add(recordNames[i]);
			}
			for (; i < recordNames.length; i++) {
				recordSet.remove(recordNames[i]);
			}
			recordNames = displayableRecordNames.toArray(new String[1]);
		}
		return recordNames;
	}

	/**
	 * not implemented, shows a notice only
	 */
	@Override
	public void addDataBufferAsRawDataPoints(RecordSet recordSet, byte[] dataBuffer, int recordDataSize, boolean doClearRecordSetBeforeAdd) throws DataInconsitsentException {
		// The toast appears only while the viewer activity is still running.
		if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) ToastCompat.makeText(this.dataViewerContext, "not implemented", 0).show();

	}

	@Override
	public String[] getImportFileExtension() {
		// Accepts the extension in lower and upper case.
		return new String[] {".bin", ".bin".toUpperCase(Locale.ENGLISH)};
	}

	/**
	 * not implemented, shows a notice only
	 */
	@Override
	public void importFile(String fileName) throws Exception {
		if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) ToastCompat.makeText(this.dataViewerContext, "not implemented", 0).show();

	}

	/**
	 * detect the sensor type connected to receiver
	 */
	protected void detectSensorType(boolean[] isSensorType) throws Exception {
		// The flag keeps getData from resetting the USB port while probing.
		this.isDetectingSensors = true;

		// Timing is chosen per protocol and link here and later used by every request, so
		// detection must run before gathering starts.
		QUERY_GAP_MS = this.protocolType == Protocol.TYPE_115200 ? 5 : 200; // milliseconds
		WAIT_AFTER_WRITE = this.protocolType == Protocol.TYPE_115200 ? 5 : 15; // milliseconds
		TIMEOUT_MS = this.usbSerialPort != null ? 400 : 1000;
		// Simulation marks receiver, vario, GPS and general as present and never touches the port.
		if (isSimulation) {
			isSensorType[0] = true;
			isSensorType[1] = true;
			isSensorType[2] = true;
			isSensorType[3] = true;
			isSensorType[4] = false;
			isSensorType[5] = false;
		}
		else {
			switch (this.protocolType) {
			// Default handles every protocol other than 19200 V4, so the 115200 queries are used
			// for 19200 V3 as well. Each absent sensor is probed the same way: two answers are
			// discarded, the third must pass the CRC check from offset 4, and non-zero values at
			// fixed offsets mark the sensor as present. A failure is swallowed so the remaining
			// sensors are still probed.
			default:
				if (!isSensorType[5]) { // ESC
					try {
						if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ SpeedControler");

						setSensorType(SENSOR_TYPE_MOTOR_DRIVER_115200);

						getData(QUERY_SENSOR_DATA_MOTOR_DRIVER);
						WaitTimer.delay(QUERY_GAP_MS);

						getData(QUERY_SENSOR_DATA_MOTOR_DRIVER);
						WaitTimer.delay(QUERY_GAP_MS);

						if (isCheckSumOK(4, dataBuffer = getData(QUERY_SENSOR_DATA_MOTOR_DRIVER))) {
							// Present when either 16-bit value at offset 22 or offset 10 is
							// non-zero.
							isSensorType[5] = (StringHelper.parse2Short(dataBuffer, 22) != 0 || StringHelper.parse2Short(dataBuffer, 10) != 0) ? true : false;
						}
						WaitTimer.delay(QUERY_GAP_MS);
					}
					catch (Exception e) {
						//ignore
					}
				}
				if (!isSensorType[4]) { // EAM;
					try {
						if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Electric");

						setSensorType(SENSOR_TYPE_ELECTRIC_115200);

						getData(QUERY_SENSOR_DATA_ELECTRIC);
						WaitTimer.delay(QUERY_GAP_MS);

						getData(QUERY_SENSOR_DATA_ELECTRIC);
						WaitTimer.delay(QUERY_GAP_MS);

						if (isCheckSumOK(4, dataBuffer = getData(QUERY_SENSOR_DATA_ELECTRIC))) {
							// Present when any of the 16-bit values at offsets 50, 42 or 44 is
							// non-zero.
							isSensorType[4] = (StringHelper.parse2Short(dataBuffer, 50) != 0 || (StringHelper.parse2Short(dataBuffer, 42) != 0 || StringHelper.parse2Short(dataBuffer, 44) != 0)) ? true : false;
						}
						WaitTimer.delay(QUERY_GAP_MS);
					}
					catch (Exception e) {
						//ignore
					}
				}
				if (!isSensorType[3]) { // GAM;
					try {
						if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ General");

						setSensorType(SENSOR_TYPE_GENERAL_115200);

						getData(QUERY_SENSOR_DATA_GENERAL);
						WaitTimer.delay(QUERY_GAP_MS);

						getData(QUERY_SENSOR_DATA_GENERAL);
						WaitTimer.delay(QUERY_GAP_MS);

						if (isCheckSumOK(4, dataBuffer = getData(QUERY_SENSOR_DATA_GENERAL))) {
							// Present when any of the 16-bit values at offsets 36, 26 or 28 is
							// non-zero.
							isSensorType[3] = (StringHelper.parse2Short(dataBuffer, 36) != 0 || (StringHelper.parse2Short(dataBuffer, 26) != 0 || StringHelper.parse2Short(dataBuffer, 28) != 0)) ? true : false;
						}
						WaitTimer.delay(QUERY_GAP_MS);
					}
					catch (Exception e) {
						//ignore
					}
				}
				if (!isSensorType[2]) { // GPS
					try {
						if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ GPS");

						setSensorType(SENSOR_TYPE_GPS_115200);

						getData(QUERY_SENSOR_DATA_GPS);
						WaitTimer.delay(QUERY_GAP_MS);

						getData(QUERY_SENSOR_DATA_GPS);
						WaitTimer.delay(QUERY_GAP_MS);

						if (isCheckSumOK(4, dataBuffer = getData(QUERY_SENSOR_DATA_GPS))) {
							// Present when byte 31 is non-zero, or when bytes 16, 17, 20 and 21
							// are all non-zero.
							isSensorType[2] = ((dataBuffer[31] != 0) || (dataBuffer[16] != 0 && dataBuffer[17] != 0 && dataBuffer[20] != 0 && dataBuffer[21] != 0)) ? true : false;
						}
						WaitTimer.delay(QUERY_GAP_MS);
					}
					catch (Exception e) {
						//ignore
					}
				}
				if (!isSensorType[1]) { // VARIO
					try {
						if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Vario");

						setSensorType(SENSOR_TYPE_VARIO_115200);

						getData(QUERY_SENSOR_DATA_VARIO);
						WaitTimer.delay(QUERY_GAP_MS);

						getData(QUERY_SENSOR_DATA_VARIO);
						WaitTimer.delay(QUERY_GAP_MS);

						if (isCheckSumOK(4, dataBuffer = getData(QUERY_SENSOR_DATA_VARIO))) {
							// Present when the 16-bit value at offset 10 or byte 16 is non-zero.
							isSensorType[1] = (StringHelper.parse2Short(dataBuffer, 10) != 0 || dataBuffer[16] != 0 ) ? true : false;
						}
						WaitTimer.delay(QUERY_GAP_MS);
					}
					catch (Exception e) {
						//ignore
					}
				}

				// Any answering sensor implies a receiver, so the receiver probe is skipped in
				// that case.
				if (isSensorType[1] || isSensorType[2] || isSensorType[3] || isSensorType[4] || isSensorType[5]) {
					isSensorType[0] = true;
				}

				if (!isSensorType[0]) { // Receiver
					try {
						if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Receiver");

						setSensorType(SENSOR_TYPE_RECEIVER_115200);

						// receiver needs double time between the queries
						WaitTimer.delay(2*QUERY_GAP_MS);

						getData(QUERY_SENSOR_DATA_RECEIVER);
						WaitTimer.delay(2*QUERY_GAP_MS);

						getData(QUERY_SENSOR_DATA_RECEIVER);
						WaitTimer.delay(2*QUERY_GAP_MS);

						if (isCheckSumOK(4, dataBuffer = getData(QUERY_SENSOR_DATA_RECEIVER))) {
							// Present only when both bytes 17 and 15 are non-zero.
							isSensorType[0] = (dataBuffer[17] != 0 && dataBuffer[15] != 0 ) ? true : false;
						}
						WaitTimer.delay(QUERY_GAP_MS);
					}
					catch (Exception e) {
						//ignore
					}
				}

				// Reloaded on each detection, so a changed preference takes effect at the next
				// detection run.
				this.isQueryOptimizationEnabled = Preferences.isQueryOptimizationEnabled(this.dataViewerContext);
				if (!this.isQuerySwitchSupportTested) {
					if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Control 1");

					setSensorType(REQUEST_CONTROL_1_115200);

					// Up to three control-1 attempts; the first answer that passes its CRC ends
					// the loop and enables control polling for the adapter's lifetime.
					for (int i = 0; i < 3 && !this.isQuerySwitchSupport; i++) {
						try {
							this.isQuerySwitchSupport = isCheckSumOK(4, dataBuffer = getData(QUERY_CONTROL_POSITIONS1));
						}
						catch (Exception e) {
							//ignore
						}
						WaitTimer.delay(QUERY_GAP_MS);
					}
					this.isQuerySwitchSupportTested  = true;
				}

				// Errors from probing absent sensors are cleared so they do not count towards the
				// gathering limit.
				HoTTAdapter.xferErrors = 0;
				break;

			// Each sensor in 19200 V4 is selected, read twice without checks, and marked present
			// when byte 15 of a checked third read equals its answer code. A timeout or error
			// leaves the flag false.
			case TYPE_19200_V4:
				if (!isSensorType[1]) { // VARIO
					try {
						if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Vario");

						setSensorType(SENSOR_TYPE_VARIO_19200);
						getData(false);
						getData(false);
						isSensorType[1] = getData(true)[15] == ANSWER_SENSOR_VARIO_19200;
					}
					catch (Exception e) {
						//ignore
					}
				}
				if (!isSensorType[2]) { // GPS
					try {
						if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ GPS");

						setSensorType(SENSOR_TYPE_GPS_19200);
						getData(false);
						getData(false);
						isSensorType[2] = getData(true)[15] == ANSWER_SENSOR_GPS_19200;
					}
					catch (Exception e) {
						//ignore
					}
				}
				if (!isSensorType[3]) { // GAM
					try {
						if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ General");

						setSensorType(SENSOR_TYPE_GENERAL_19200);
						getData(false);
						getData(false);
						isSensorType[3] = getData(true)[15] == ANSWER_SENSOR_GENERAL_19200;
					}
					catch (Exception e) {
						//ignore
					}
				}
				if (!isSensorType[4]) { // EAM;
					try {
						if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Electric");

						setSensorType(SENSOR_TYPE_ELECTRIC_19200);
						getData(false);
						getData(false);
						isSensorType[4] = getData(true)[15] == ANSWER_SENSOR_ELECTRIC_19200;
					}
					catch (Exception e) {
						//ignore
					}
				}
				if (!isSensorType[5]) { // ESC
					try {
						if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ SpeedControl");

						setSensorType(SENSOR_TYPE_MOTOR_DRIVER_19200);
						getData(false);
						getData(false);
						isSensorType[5] = getData(true)[15] == ANSWER_SENSOR_MOTOR_DRIVER_19200;
					}
					catch (Exception e) {
						//ignore
					}
				}
				// Any answering sensor again implies a receiver.
				if (isSensorType[1] || isSensorType[2] || isSensorType[3] || isSensorType[4] || isSensorType[5]) {
					isSensorType[0] = true;
				}
				if (!isSensorType[0]) { // Receiver
					try {
						if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Receiver");
						setSensorType(SENSOR_TYPE_RECEIVER_19200);
						// Three checked reads; timeouts are ignored, so dataBuffer keeps the last
						// successful frame. If none succeeded, the check below uses whatever
						// dataBuffer held before.
						for (int i = 0; i < 3; i++) {
							try {
								dataBuffer = getData(true);
							}
							catch (TimeoutException e) {
								//ignore
							}
						}
						// Receiver frames are 17 bytes, so '}' belongs at index 15; '|' must sit
						// at index 2.
						isSensorType[0] = dataBuffer[2] == DATA_BEGIN_BIN && dataBuffer[15] == DATA_END;
					}
					catch (Exception e) {
						//ignore
					}
				}
				HoTTAdapter.xferErrors = 0;
				break;
			}
		}
		this.isDetectingSensors = false;
	}

	/**
	 * Copies the buffer and the signature into an array twice the buffer's length and finds the
	 * first '|'. It returns true only when '}' lies length - 4 bytes after it. A signature longer
	 * than the buffer makes arraycopy throw.
	 */
	boolean checkSignature(byte[] dataBuffer, byte[] signature) {
		byte[] joinedBytes = new byte[dataBuffer.length * 2];
		System.arraycopy(dataBuffer, 0, joinedBytes, 0, dataBuffer.length);
		System.arraycopy(signature, 0, joinedBytes, dataBuffer.length, signature.length);
		for (int i=0; i<joinedBytes.length; i++) {
			if (joinedBytes[i] == DATA_BEGIN_BIN) { // 124
				if (i+dataBuffer.length-4 < joinedBytes.length && joinedBytes[i+dataBuffer.length-4] == DATA_END) { //125
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * checks if the byte in front of the first data start signature '|' matches the given sensor byte
	 * @return true if it matches
	 */
	private boolean checkSignature(byte[] dataBuffer, byte sensorByte) {
		// Starts at index 1 so a preceding byte always exists. Example: [.., 0x8D, '|', ..]
		// matches 0x8D; a buffer without '|' gives false.
		for (int i=1; i<dataBuffer.length; i++) {
			if (dataBuffer[i] == DATA_BEGIN_BIN) { // 124
				return dataBuffer[i-1] == sensorByte;
			}
		}
		return false;
	}

	/**
	 * checks is there is a data start signature '|'; Hex 7C
	 * @return true if found
	 */
	private boolean checkContainsDataBegin(byte[] dataBuffer) {
		// Copies the byte before the first '|' and the '|' itself to indexes 0 and 1, changing the
		// caller's array. A '|' at index 0 is not found.
		for (int i=1; i<dataBuffer.length; i++) {
			if (dataBuffer[i] == DATA_BEGIN_BIN) { // 124
				System.arraycopy(dataBuffer, i-1, dataBuffer, 0, 2); 
				return true;
			}
		}
		return false;
	}

	/**
	 * query the detected sensors and convert the received data into the recording values
	 */
	protected int[] getSensorBinData(boolean[] isSensorType, int[] recordingData) throws IOException, TimeoutException {
		// Simulation reads two lines per cycle and uses only the second, so every other line of
		// the file is skipped. Tokens are split on ';' or tab, and decimals may use a comma.
		// Values are scaled by 1000, e.g. "12,5" becomes 12500. Slot 25 is never filled and keeps
		// its earlier value.
		if (this.isSimulation) {
			simulationDataReader.readLine();
			String line = simulationDataReader.readLine();
			try {
				String[] dataTokens = line.split(";|\\t");
				for (int i = 0; i < recordingData.length; ++i) {
					try {
						if (i != 25) {
							try {
								recordingData[i] = (int) (Double.parseDouble(dataTokens[i].trim().replace(",", ".")) * 1000.0);
							}
							catch (Exception e) {
								// Latitude and longitude that fail to parse as decimals are read
								// as integers once spaces, dots and commas are stripped; other
								// unparseable tokens leave their slot unchanged.
								if (i == 22 || i == 23) { // lat/lon
									recordingData[i] = Integer.parseInt(dataTokens[i].trim().replace(" ", "").replace(".", "").replace(",", ""));
								}
							}
						}
					}
					catch (RuntimeException e) {
						this.simulationDataReader.close();
						this.cancelGathererLoop();
						throw new TimeoutException();
					}
				}
			}
			catch (Exception e) {
				this.simulationDataReader.close(); 
				this.cancelGathererLoop();
				throw new TimeoutException();
			}
			// Paces the simulation at two records per second.
			WaitTimer.delay(500);
		}
		else {
			switch (this.protocolType) {
			case TYPE_19200_V4:
				if (isDataGatheringActive) {
					// Slave mode only listens: single reads are taken until one contains '|'. The
					// byte in front of it names the sensor whose frame comes next, so the matching
					// frame size is set before the checked, realigned read that gets converted.
					if (IS_SLAVE_MODE) {
						setSensorType(SENSOR_TYPE_RECEIVER_19200);
						byte[] data = getData(false); // wait for signature
						while (isDataGatheringActive && !checkContainsDataBegin(data)) { // loop until signature check found '|' detected
							data = getData(false);
						}
						if (checkSignature(data, (byte)0x80)) setSensorType(SENSOR_TYPE_RECEIVER_19200);
						else if (checkSignature(data, (byte)0x8C)) setSensorType(SENSOR_TYPE_MOTOR_DRIVER_19200);
						else if (checkSignature(data, (byte)0x8E)) setSensorType(SENSOR_TYPE_ELECTRIC_19200);
						else if (checkSignature(data, (byte)0x8D)) setSensorType(SENSOR_TYPE_GENERAL_19200);
						else if (checkSignature(data, (byte)0x8A)) setSensorType(SENSOR_TYPE_GPS_19200);
						else if (checkSignature(data, (byte)0x89)) setSensorType(SENSOR_TYPE_VARIO_19200);
						convertDataBytes(recordingData, getData(true), this.protocolType);
					}
					else {
						// The receiver is queried on its own only when no other sensor is present,
						// since every sensor frame also carries the receiver bytes decoded by
						// convertDataBytes.
						if (!isSensorType[1] && !isSensorType[2] && !isSensorType[3] && !isSensorType[4] && !isSensorType[5]) {
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Receiver");
								setSensorType(SENSOR_TYPE_RECEIVER_19200);
								for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
									getData(true);
								}
								convertDataBytes(recordingData, getData(true), this.protocolType);
							}
							catch (Exception e) {
								//ignore
							}
						}
						// The priority sensor (PRIO_SENSOR 1 vario, 2 GPS) is queried every cycle;
						// the others only when they are at the front of queryRing. A sensor
						// therefore appears twice in a cycle when it is both priority and ring
						// front.
						if (isSensorType[2] && PRIO_SENSOR == 2) { // GPS
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ GPS");

								setSensorType(SENSOR_TYPE_GPS_19200);
								for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
									getData(true);
								}
								convertDataBytes(recordingData, getData(true), this.protocolType);
							}
							catch (Exception e) {
								//ignore
							}
						}
						if (isSensorType[1] && PRIO_SENSOR == 1) { // Vario
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Vario");

								setSensorType(SENSOR_TYPE_VARIO_19200);
								for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
									getData(true);
								}
								convertDataBytes(recordingData, getData(true), this.protocolType);
							}
							catch (Exception e) {
								//ignore
							}
						}
						// A failed query is swallowed so the remaining sensors still get their
						// turn in this cycle.
						if (isSensorType[5] && queryRing.firstElement() == 5) { // ESC
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ SpeedControl");

								setSensorType(SENSOR_TYPE_MOTOR_DRIVER_19200);
								for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
									getData(true);
								}
								convertDataBytes(recordingData, getData(true), this.protocolType);
							}
							catch (Exception e) {
								//ignore
							}
						}
						if (isSensorType[4] && queryRing.firstElement() == 4) { // EAM
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Electric");

								setSensorType(SENSOR_TYPE_ELECTRIC_19200);
								for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
									getData(true);
								}
								convertDataBytes(recordingData, getData(true), this.protocolType);
							}
							catch (Exception e) {
								//ignore
							}
						}
						if (isSensorType[3] && queryRing.firstElement() == 3) { // GAM
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ General");

								setSensorType(SENSOR_TYPE_GENERAL_19200);
								for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
									getData(true);
								}
								convertDataBytes(recordingData, getData(true), this.protocolType);
							}
							catch (Exception e) {
								//ignore
							}
						}
						if (isSensorType[2] && queryRing.firstElement() == 2) { // GPS
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ GPS");

								setSensorType(SENSOR_TYPE_GPS_19200);
								for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
									getData(true);
								}
								convertDataBytes(recordingData, getData(true), this.protocolType);
							}
							catch (Exception e) {
								//ignore
							}
						}
						if (isSensorType[1] && queryRing.firstElement() == 1) { // Vario
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Vario");

								setSensorType(SENSOR_TYPE_VARIO_19200);
								for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
									getData(true);
								}
								convertDataBytes(recordingData, getData(true), this.protocolType);
							}
							catch (Exception e) {
								//ignore
							}
						}
					}
					// A zero in slot 26 means no new signal value was decoded. The last smoothed
					// value is kept, and link presence is judged from slot 0 instead.
					if (recordingData[26] == 0) {
						recordingData[26] = this.lastRx_dbm;
						this.isRxTxSignal = recordingData[0] == 0 || recordingData[0] > 50000;
					}
					else {
						// Weighted average as for rxAbsorptioLevel: -60000 then -70000 give
						// -62000. A link counts as present for values between 0 and -90000.
						recordingData[26] = (this.lastRx_dbm * this.rxAbsorptioLevel + recordingData[26]) / (this.rxAbsorptioLevel+1);
						this.lastRx_dbm = recordingData[26];
						this.isRxTxSignal = recordingData[26] < 0 && recordingData[26] > -90000;
					}
				} // isDataGatheringActive
				break;

			case TYPE_115200:
				if (isDataGatheringActive) {
					if (IS_SLAVE_MODE) {
						// The 115200 protocol needs requests to be written, so slave mode is
						// refused with an IOException.
						throw new IOException("wrong protocol");
					}
					else {
						try {
							// Control 1 is polled when the receiver answered it during detection,
							// unless query optimisation and lap counting are both active while
							// preferences are closed.
							if (this.isQuerySwitchSupport && (!this.isQueryOptimizationEnabled || !this.isSwitchLapCounting || isPreferencesOpen)) { // optimize the switch request frequency
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Control 1");
								setSensorType(REQUEST_CONTROL_1_115200);
								WaitTimer.delay(QUERY_GAP_MS);
								// A frame failing its checksum ends this control cycle in the catch
								// below, so no switch state is taken from it.
								if (!isCheckSumOK(4, dataBuffer = getData(QUERY_CONTROL_POSITIONS1))) {
									Log.e("SENSOR_CTRL_1_115200", "failed");
									throw new IOException("control 1 checksum failed");
								}
								// Each setSwitch call updates and reports only the first changed
								// switch of its bank. The "%02d" format makes the characters after
								// the bank letter "00" when nothing changed, which the checks
								// below rely on.
								this.switchChangedL = setSwitchL();
								this.switchL = String.format(Locale.ENGLISH, "L%02d   changed", this.switchChangedL);
								this.switchChangedS = setSwitchS();
								this.switchS = String.format(Locale.ENGLISH, "S%02d   changed", this.switchChangedS);
								this.switchChangedG = setSwitchG();
								this.switchG = String.format(Locale.ENGLISH, "G%02d   changed", this.switchChangedG);

								// collect switch states within the first 10 seconds
								if (this.startTime == 0) this.startTime = System.currentTimeMillis();
								// During the first 10 seconds the music switch states are only
								// recorded as the baseline; no change messages are sent.
								if (!this.isSettled && this.startTime + 10000 >= System.currentTimeMillis()) {
									this.isMusic1 = evaluateSwitch(dataViewerContext, "is_switch_1_music", "state_switch_1_music", "name_switch_1_music", false);
									this.isMusic2 = evaluateSwitch(dataViewerContext, "is_switch_2_music", "state_switch_2_music", "name_switch_2_music", false);
									this.isMusic3 = evaluateSwitch(dataViewerContext, "is_switch_3_music", "state_switch_3_music", "name_switch_3_music", false);
									this.isMusic4 = evaluateSwitch(dataViewerContext, "is_switch_4_music", "state_switch_4_music", "name_switch_4_music", false);
									this.isMusic5 = evaluateSwitch(dataViewerContext, "is_switch_5_music", "state_switch_5_music", "name_switch_5_music", false);
									this.isMusic6 = evaluateSwitch(dataViewerContext, "is_switch_6_music", "state_switch_6_music", "name_switch_6_music", false);
									this.isMusic7 = evaluateSwitch(dataViewerContext, "is_switch_7_music", "state_switch_7_music", "name_switch_7_music", false);
									this.isMusic8 = evaluateSwitch(dataViewerContext, "is_switch_8_music", "state_switch_8_music", "name_switch_8_music", false);
								}
								else {
									this.isSettled = true;

									// Only one bank is reported per cycle, in the order L, S, G; a
									// change in another bank is kept in that bank's state and
									// reported on a later cycle.
									if (!this.switchL.substring(1, 3).equals("00")) {
										sendSwitchChangedMessage(switchL, isSwitchL(switchChangedL));
										this.isSwitchChanged = true;
									}
									else if (!this.switchS.substring(1, 3).equals("00")) {
										sendSwitchChangedMessage(switchS, isSwitchS(switchChangedS));
										this.isSwitchChanged = true;
									}
									else if (!this.switchG.substring(1, 3).equals("00")) {
										sendSwitchChangedMessage(switchG, isSwitchG(switchChangedG));
										this.isSwitchChanged = true;
									}

									// At most one music switch is reported per cycle, the
									// lowest-numbered one whose current state differs from its
									// stored value; sendSwitchChangedMessageMusic then flips the
									// stored value.
									if (this.isSwitchChanged) {
										if (isMusic1 != evaluateSwitch(dataViewerContext, "is_switch_1_music", "state_switch_1_music", "name_switch_1_music", false))
											sendSwitchChangedMessageMusic(1);
										else if (isMusic2 != evaluateSwitch(dataViewerContext, "is_switch_2_music", "state_switch_2_music", "name_switch_2_music", false))
											sendSwitchChangedMessageMusic(2);
										else if (isMusic3 != evaluateSwitch(dataViewerContext, "is_switch_3_music", "state_switch_3_music", "name_switch_3_music", false))
											sendSwitchChangedMessageMusic(3);
										else if (isMusic4 != evaluateSwitch(dataViewerContext, "is_switch_4_music", "state_switch_4_music", "name_switch_4_music", false))
											sendSwitchChangedMessageMusic(4);
										else if (isMusic5 != evaluateSwitch(dataViewerContext, "is_switch_5_music", "state_switch_5_music", "name_switch_5_music", false))
											sendSwitchChangedMessageMusic(5);
										else if (isMusic6 != evaluateSwitch(dataViewerContext, "is_switch_6_music", "state_switch_6_music", "name_switch_6_music", false))
											sendSwitchChangedMessageMusic(6);
										else if (isMusic7 != evaluateSwitch(dataViewerContext, "is_switch_7_music", "state_switch_7_music", "name_switch_7_music", false))
											sendSwitchChangedMessageMusic(7);
										else if (isMusic8 != evaluateSwitch(dataViewerContext, "is_switch_8_music", "state_switch_8_music", "name_switch_8_music", false))
											sendSwitchChangedMessageMusic(8);
									}

									if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Control 2");
									// Control 2 runs only after the 10-second window and needs
									// more than 27 bytes, so index 26 is within the frame.
									setSensorType(REQUEST_CONTROL_2_115200);
									WaitTimer.delay(QUERY_GAP_MS);
									if (isCheckSumOK(4, dataBuffer = getData(QUERY_CONTROL_POSITIONS2)) && (26 < dataBuffer.length-1)) {
										// The 16-bit value at offset 24, times 100, goes to
										// recording slot 24.
										recordingData[24] = DataParser.parse2Short(dataBuffer, 24) * 100;
										if (HottDataViewer.VERBOSE) {
											Log.v(CLASS_NAME, StringHelper.printBinary(dataBuffer[26], false));
										}
										this.isThrottleHigh =  ( (1 == dataBuffer[26]) ? true : false);
										this.isTransnitterVoltageLow = ( (2 == dataBuffer[26]) ? true : false);
										this.isTrainerNoSignal = ( (4 == dataBuffer[26]) ? true : false);
										this.isStickNoMovement = ( (8 == dataBuffer[26]) ? true : false);
										this.isTelemetryWarning = ( (22 == dataBuffer[26]) ? true : false);
									}
									else {
										Log.e("SENSOR_CTRL_2_115200", "failed");
									}
								}
							}
						}
						catch (Exception e) {
							//ignore
						}

						try {
							// The receiver is queried every cycle, and its frame also supplies the
							// signal value smoothed below.
							if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Receiver");

							setSensorType(SENSOR_TYPE_RECEIVER_115200);
							WaitTimer.delay(QUERY_GAP_MS);
							if (isCheckSumOK(4, dataBuffer = getData(QUERY_SENSOR_DATA_RECEIVER))) {
								if (HottDataViewer.VERBOSE) {
									Log.v(CLASS_NAME, "------------ rx/tx signal");
								}
								convertDataBytes(recordingData, dataBuffer, this.protocolType);
								// Same smoothing as in 19200 V4, except that without a new value
								// the link is judged only by slot 0 being above 50000.
								if (recordingData[26] == 0) {
									recordingData[26] = this.lastRx_dbm;
									this.isRxTxSignal = recordingData[0] > 50000;
								}
								else {
									recordingData[26] = (this.lastRx_dbm * this.rxAbsorptioLevel + recordingData[26]) / (this.rxAbsorptioLevel+1);
									this.lastRx_dbm = recordingData[26];
									this.isRxTxSignal = recordingData[26] < 0 && recordingData[26] > -90000;
								}
							}
							else {
								Log.e("SENSOR_RECEIVER_115200", "failed");
							}
						}
						catch (Exception e) {
							//ignore
						}

						// Priority sensor first, then the queryRing front, as in 19200 V4, each
						// answer accepted only when its CRC from offset 4 matches.
						if (isSensorType[2] && PRIO_SENSOR == 2) { // GPS
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ GPS");

								setSensorType(SENSOR_TYPE_GPS_115200);
								WaitTimer.delay(QUERY_GAP_MS);
								if (isCheckSumOK(4, dataBuffer = getData(QUERY_SENSOR_DATA_GPS))) {
									convertDataBytes(recordingData, dataBuffer, this.protocolType);
								}
								else {
									Log.e("SENSOR_GPS_115200", "failed");
								}
							}
							catch (Exception e) {
								//ignore
							}
						}
						if (isSensorType[1] && PRIO_SENSOR == 1) { // Vario
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Vario");

								setSensorType(SENSOR_TYPE_VARIO_115200);
								WaitTimer.delay(QUERY_GAP_MS);
								if (isCheckSumOK(4, dataBuffer = getData(QUERY_SENSOR_DATA_VARIO))) {
									convertDataBytes(recordingData, dataBuffer, this.protocolType);
								}
								else {
									Log.e("SENSOR_VARIO_115200", "failed");
								}
							}
							catch (Exception e) {
								//ignore
							}
						}

						if (isSensorType[5] && queryRing.firstElement() == 5) { // ESC
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ SpeedControl");

								setSensorType(SENSOR_TYPE_MOTOR_DRIVER_115200);
								WaitTimer.delay(QUERY_GAP_MS);
								if (isCheckSumOK(4, dataBuffer = getData(QUERY_SENSOR_DATA_MOTOR_DRIVER))) {
									convertDataBytes(recordingData, dataBuffer, this.protocolType);
								}
								else {
									Log.e("SENSOR_ESC_115200", "failed");
								}
							}
							catch (Exception e) {
								//ignore
							}
						}
						if (isSensorType[4] && queryRing.firstElement() == 4) { // EAM
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Electric");

								setSensorType(SENSOR_TYPE_ELECTRIC_115200);
								WaitTimer.delay(QUERY_GAP_MS);
								if (isCheckSumOK(4, dataBuffer = getData(QUERY_SENSOR_DATA_ELECTRIC))) {
									convertDataBytes(recordingData, dataBuffer, this.protocolType);
								}
								else {
									Log.e("SENSOR_EAM_115200", "failed");
								}
							}
							catch (Exception e) {
								//ignore
							}
						}
						if (isSensorType[3] && queryRing.firstElement() == 3) { // GAM
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ General");

								setSensorType(SENSOR_TYPE_GENERAL_115200);
								WaitTimer.delay(QUERY_GAP_MS);
								if (isCheckSumOK(4, dataBuffer = getData(QUERY_SENSOR_DATA_GENERAL))) {
									convertDataBytes(recordingData, dataBuffer, this.protocolType);
								}
								else {
									Log.e("SENSOR_GAM_115200", "failed");
								}
							}
							catch (Exception e) {
								//ignore
							}
						}
						if (isSensorType[2] && queryRing.firstElement() == 2) { // GPS
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ GPS");

								setSensorType(SENSOR_TYPE_GPS_115200);
								WaitTimer.delay(QUERY_GAP_MS);
								if (isCheckSumOK(4, dataBuffer = getData(QUERY_SENSOR_DATA_GPS))) {
									convertDataBytes(recordingData, dataBuffer, this.protocolType);
								}
								else {
									Log.e("SENSOR_GPS_115200", "failed");
								}
							}
							catch (Exception e) {
								//ignore
							}
						}
						if (isSensorType[1] && queryRing.firstElement() == 1) { // Vario
							try {
								if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "------------ Vario");

								setSensorType(SENSOR_TYPE_VARIO_115200);
								WaitTimer.delay(QUERY_GAP_MS);
								if (isCheckSumOK(4, dataBuffer = getData(QUERY_SENSOR_DATA_VARIO))) {
									convertDataBytes(recordingData, dataBuffer, this.protocolType);
								}
								else {
									Log.e("SENSOR_VARIO_115200", "failed");
								}
							}
							catch (Exception e) {
								//ignore
							}
						}
					} // recording
				} // isDataGatheringActive
				break;
			} // protocolType
			// A ring with one or no element stays as it is; otherwise the front moves to the end,
			// e.g. [1, 2, 3] becomes [2, 3, 1].
			if (this.queryRing.size() > 1) this.queryRing.add(this.queryRing.remove(0));
			if (HottDataViewer.INFO) Log.i(CLASS_NAME, "query ring number : " + queryRing.toString());
		}
		return recordingData;
	}

	/**
	 * query the text (display) data of the actual sensor, 19200 baud only
	 */
	protected String getSensorTextData() {
		switch (this.protocolType) {
		case TYPE_19200_V4:
			// Text is read only in 19200 V4 master mode while both data and text gathering are
			// active; every other case returns "".
			if (isDataGatheringActive && isTextGatheringActive && !IS_SLAVE_MODE) {
				// The switch only logs which page is in use; it does not change the query.
				switch (SENSOR_TYPE[0]) {
				case TEXT_RECEIVER_DATA_19200: // 0x00 receiver
					if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, ">>>>>>>>>>>> Receiver");
					break;

				case TEXT_VARIO_DATA_19200: // 0x90 vario
					if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, ">>>>>>>>>>>> Vario");
					break;

				case TEXT_GPS_DATA_19200: // 0xA0 gps
					if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, ">>>>>>>>>>>> GPS");
					break;

				case TEXT_GENERAL_DATA_19200: // 0xD0 gam
					if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, ">>>>>>>>>>>> GAM");
					break;

				case TEXT_ELECTRIC_DATA_19200: // 0xE0 eam
					if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, ">>>>>>>>>>>> EAM");
					break;

				case TEXT_SPEED_CONTROL_19200: // 0xC0 esc
					if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, ">>>>>>>>>>>> ESC");
					break;
				}

				try {
					if (HottDataViewer.INFO) Log.i(CLASS_NAME, String.format("query b in use = 0x%02X", SENSOR_TYPE[0]));
					// The receiver page 0x00 is sent as 0x80. With the default buttons it goes out
					// as 0x80 | 0x0F = 0x8F.
					if (SENSOR_TYPE[0] == 0x00) SENSOR_TYPE[0] = (byte) 0x80;
					if (HottDataViewer.INFO) Log.i(CLASS_NAME, String.format("button  in use = 0x%02X", TEXT_BUTTON_INUSE_19200));
					SENSOR_TYPE[0] = (byte) (SENSOR_TYPE[0] | TEXT_BUTTON_INUSE_19200);
					if (HottDataViewer.INFO) Log.i(CLASS_NAME, String.format("query a in use = 0x%02X", SENSOR_TYPE[0]));

					try {
						// The text frame starts after five bytes, and the 168 bytes that follow
						// form the page.
						System.arraycopy(getTextData(true), 5, tempTextData, 0, tempTextData.length);
					}
					catch (Exception e) {
						Log.w(CLASS_NAME, e.getMessage());
						// When the read fails, a page of 168 characters is built, with the two
						// advice lines centred in the fourth and fifth rows of 21. Example: an
						// 11-character advice goes to (21 - 11) / 2 + 3 * 21 = 68. A combined
						// advice length over 168 leaves the builder too short for the insert,
						// which then throws.
						String advice1 = this.dataViewerContext.getResources().getString(R.string.adjust_using_transmitter_1);
						String advice2 = this.dataViewerContext.getResources().getString(R.string.adjust_using_transmitter_2);
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < (tempTextData.length - advice1.length() - advice2.length()); i++){
							sb.append(' ');
						}
						sb.insert((21 - advice1.length()) / 2 + 3 * 21, advice1);
						sb.insert((21 - advice2.length()) / 2 + 4 * 21, advice2);
						return sb.toString();
					}
					// Without a page change since the last read, the plain page byte replaces the
					// ORed one; after a change, the flag is only cleared.
					if (!HoTTAdapter.isSensorChanged)
						SENSOR_TYPE[0] = actualSensorType;
					else
						HoTTAdapter.isSensorChanged = false;

					// The button is set back to INC_DEC | ESC only when no new button arrived;
					// that call sets the flag again, so the following read clears it.
					if (!HoTTAdapter.isButtonChanged) {
						HoTTAdapter.setTextButtonToUseOnce((byte) (TEXT_BUTTON_INC_DEC_19200 | TEXT_BUTTON_ESC_19200));
					}
					else
						HoTTAdapter.isButtonChanged = false;

					// Bytes are decoded as ISO-8859-1, so every byte maps to exactly one character
					// and the 168-character grid stays intact.
					return new String(tempTextData, "ISO-8859-1");
				}
				catch (Exception e) {
					// nothing expected to happen at this point in time
				}
			}
			break;
		default:
			break;
		}
		return "";
	}

	/**
	 * notify the music handler about a changed music switch and toggle its state
	 * @param changedSwitchNumber
	 */
	private void sendSwitchChangedMessageMusic(int changedSwitchNumber) {
		if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, "switch changed number : " + changedSwitchNumber);

		// Posts the switch number as arg1 with -1 as arg2 to the viewer's music handler before
		// flipping the stored state.
		HottDataViewer.musicHandler.obtainMessage(HottDataViewer.MESSAGE_MUSIC_REQUESTED, changedSwitchNumber, -1).sendToTarget();

		switch (changedSwitchNumber) {
		case 1:
			this.isMusic1 = !this.isMusic1;
			break;
		case 2:
			this.isMusic2 = !this.isMusic2;
			break;
		case 3:
			this.isMusic3 = !this.isMusic3;
			break;
		case 4:
			this.isMusic4 = !this.isMusic4;
			break;
		case 5:
			this.isMusic5 = !this.isMusic5;
			break;
		case 6:
			this.isMusic6 = !this.isMusic6;
			break;
		case 7:
			this.isMusic7 = !this.isMusic7;
			break;
		case 8:
			this.isMusic8 = !this.isMusic8;
			break;
		}
	}

	/**
	 * change cross bar switch on setting change
	 */
	private void sendSwitchChangedMessage(String changedSwitch, boolean switchValue) {
		if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, changedSwitch);
		// Sends the switch label (e.g. "S05   changed") and its new state in a Bundle to the
		// switch preference handler.
		Message msg = XmitterSwitchPreference.switchChangeHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putBoolean(HottDataViewer.MESSAGE_SWITCH_STATE, switchValue);
		data.putString(HottDataViewer.MESSAGE_SWITCH, changedSwitch);
		msg.setData(data);
		XmitterSwitchPreference.switchChangeHandler.sendMessage(msg);
	}

	/**
	 * set the sensor type to request and the expected answer size
	 * @param value
	 */
	synchronized public void setSensorType(byte value) {
		// The byte is stored even when no case below matches; in that case the previous answer
		// sizes remain.
		SENSOR_TYPE[0] = value;
		switch (this.protocolType) {
		case TYPE_19200_V4:
			switch (value) {
			case SENSOR_TYPE_RECEIVER_19200: // Receiver 19200 baud
				// In slave mode the two prefix bytes arrive from the port as part of the answer,
				// so the buffer is two bytes larger than in master mode, where they are written
				// and echoed separately.
				ANSWER_DATA = new byte[IS_SLAVE_MODE ? 17 : 15];
				DATA_LENGTH = 17;
				break;

			case SENSOR_TYPE_GENERAL_19200: // General Air Sensor
			case SENSOR_TYPE_ELECTRIC_19200: // Electric Air Sensor
			case SENSOR_TYPE_GPS_19200: // GPS
			case SENSOR_TYPE_VARIO_19200: // Vario
			case SENSOR_TYPE_MOTOR_DRIVER_19200: // Motor Driver Sensor
				ANSWER_DATA = new byte[IS_SLAVE_MODE ? 57 : 55];
				DATA_LENGTH = 57;
				break;

			case TEXT_RECEIVER_DATA_19200: // Receiver 19200 baud
			case TEXT_VARIO_DATA_19200: // Vario
			case TEXT_GPS_DATA_19200: // GPS
			case TEXT_GENERAL_DATA_19200: // General
			case TEXT_ELECTRIC_DATA_19200: // Electric Air
			case TEXT_SPEED_CONTROL_19200: // Speed Control
				// Text pages get a 173-byte answer inside a 175-byte frame and are also remembered
				// for getSensorTextData.
				ANSWER_DATA = new byte[173];
				DATA_LENGTH = 175;
				actualSensorType = SENSOR_TYPE[0];
				isSensorChanged = true;
				break;
			}
			break;

		// In 115200 each frame is one byte longer than the answer because getData(byte[]) puts the
		// query code in front.
		case TYPE_115200:
			switch (value) {
			case SENSOR_TYPE_RECEIVER_115200:
				ANSWER_DATA = new byte[20];
				DATA_LENGTH = 21;
				break;
			case SENSOR_TYPE_VARIO_115200:
				ANSWER_DATA = new byte[50];
				DATA_LENGTH = 51;
				break;
			case SENSOR_TYPE_GPS_115200:
				ANSWER_DATA = new byte[51];
				DATA_LENGTH = 52;
				break;
			case SENSOR_TYPE_GENERAL_115200:
				ANSWER_DATA = new byte[59];
				DATA_LENGTH = 60;
				break;
			case SENSOR_TYPE_ELECTRIC_115200:
				ANSWER_DATA = new byte[65];
				DATA_LENGTH = 66;
				break;
			case SENSOR_TYPE_MOTOR_DRIVER_115200:
				ANSWER_DATA = new byte[34];
				DATA_LENGTH = 35;
				break;
			case REQUEST_CONTROL_1_115200:
				ANSWER_DATA = new byte[178];
				DATA_LENGTH = 179;
				break;
			case REQUEST_CONTROL_2_115200:
				ANSWER_DATA = new byte[28];
				DATA_LENGTH = 29;
				break;
			case REQUEST_SWITCHES_115200:
				ANSWER_DATA = new byte[65];
				DATA_LENGTH = 66;
				break;
			case REQUEST_SERVO_POSITION_115200:
				ANSWER_DATA = new byte[73];
				DATA_LENGTH = 74;
				break;
			case REQUEST_MODEL_WARNING_115200:
				ANSWER_DATA = new byte[10];
				DATA_LENGTH = 11;
				break;
			case REQUEST_SENSOR_WARNING_115200:
				ANSWER_DATA = new byte[10];
				DATA_LENGTH = 11;
				break;
			}
			break;
		}
		// 19200 V3 matches neither case, so it only changes the sensor byte.
		if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, "ANSWER_DATA_LENGTH = " + ANSWER_DATA.length + " DATA_LENGTH = " + DATA_LENGTH);
	}

	/**
	 * repairs an eventually corrupted data line with a wrong line end - start sequence
	 * @throws IOException 
	 */
	synchronized private byte[] synchronizeDataBlock(byte[] databuffer, boolean doCheckSumCheckWhileRead) throws IOException {
		// check if corrupted data block is recoverable
		if (
			ANSWER_DATA[2] == DATA_BEGIN_BIN  		// '|'  0x7C
			&& ANSWER_DATA[ANSWER_DATA.length - 2] == DATA_END	// '}'  0x7D
			) {
			// A block already aligned with '|' at index 2 and '}' second to last is copied
			// unchanged.
			if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, "data in synch !");
			System.arraycopy(ANSWER_DATA, 0, databuffer, 0, ANSWER_DATA.length);
		}
		else {
			// find the data start and rotate the data block accordingly
			int j = 0;
			// j ends at the index of the first '|', or at the buffer length if there is none.
			for (byte b: ANSWER_DATA) {
				if (b == DATA_BEGIN_BIN)  		// '|'  0x7C
					break;
				else
					j++;
			}
			if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "index = " + j + " begin part size = " + (ANSWER_DATA.length - j + 2) + " end part size = " + (j - 2));

			if (j >= 2 && j < ANSWER_DATA.length) {
				// Rotates the block so that '|' lands at index 2. Example with 17 bytes and '|' at
				// index 5: bytes 3 to 16 (14 bytes) go to the front and bytes 0 to 2 to the end.
				// If j is below 2 or no '|' was found, the block stays as the caller passed it.
				System.arraycopy(ANSWER_DATA, j - 2, databuffer, 0, ANSWER_DATA.length - j + 2);
				System.arraycopy(ANSWER_DATA, 0, databuffer, ANSWER_DATA.length - j + 2, j - 2);
			}
			else
				if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, StringHelper.byte2Hex2CharString(databuffer, databuffer.length));
		}

		return databuffer;
	}

	/**
	 * build the 115200 baud command bytes for the given query
	 * @param query
	 * @return
	 */
	private byte[] prepareCmdBytes(byte[] query) {
		// Command layout: a zero byte, the up and down counters, two zero bytes, the two query
		// bytes, and the CRC of bytes 3 to 6 with the low byte first.
		byte[] cmd = new byte[9];

		cmd[0] = 0x00;
		// The counters wrap together: after 0xFF and 0x00 they restart at 0x00 and 0xFF, so the
		// next command carries 0x01 and 0xFE.
		if (this.cntUp == (byte) 0xFF || this.cntDown == 0x00) {
			this.cntUp = 0x00;
			this.cntDown = (byte) 0xFF;
		}
		cmd[1] = ++this.cntUp;										// go up 00 - ff
		cmd[2] = --this.cntDown;									// go down ff - 00
		cmd[3] = 0x00;
		cmd[4] = 0x00;
		cmd[5] = query[0];
		cmd[6] = query[1];

		// calculate crc over bytes [3-6]
		int crc = Checksum.CRC16CCITT(cmd, 3, 4);
		cmd[7] = (byte) (crc & 0x00FF); 				// LSB
		cmd[8] = (byte) ((crc & 0xFF00) >> 8); 	// MSB

		return cmd;
	}

	/**
	 * send a query command to the receiver, written in two parts
	 * @param query
	 * @throws IOException
	 */
	private void sendCmd(byte[] query) throws IOException {
		// The 9 bytes are written as 7 and then 2, with 5 ms between them.
		byte[] cmd = prepareCmdBytes(query);
		System.arraycopy(cmd, 0, cmd1, 0, cmd1.length);
		write(cmd1);
		WaitTimer.delay(5);
		System.arraycopy(cmd, cmd1.length, cmd2, 0, cmd2.length);
		write(cmd2);
		if (HottDataViewer.VERBOSE) {
			Log.v(CLASS_NAME, String.format(Locale.ENGLISH, "Write cmd = %s", StringHelper.byte2Hex2CharString(cmd)));
		}
	}

	/**
	 * Computes the CRC from offset up to the last two bytes and compares it with them, low byte at
	 * length - 2 and high byte at length - 1. Example: a 21-byte receiver frame with offset 4
	 * covers indexes 4 to 18, and the CRC is in 19 and 20.
	 */
	private boolean isCheckSumOK(int offset, byte[] data) {
		boolean isOK = false;
		int crc = Checksum.CRC16CCITT(data, offset, data.length - 2 - offset);
		if (HottDataViewer.DEBUG)
			Log.d(CLASS_NAME, String.format("checksum: %b - %04X", ((crc & 0xFF00) >> 8 == (data[data.length-1] & 0xFF)) && ((crc & 0x00FF) == (data[data.length-2] & 0xFF)), (short) crc));
		if (((crc & 0xFF00) >> 8 == (data[data.length-1] & 0xFF)) && ((crc & 0x00FF) == (data[data.length-2] & 0xFF)))
			isOK = true;
		return isOK;
	}

	/**
	 * method to send a query byte array and read the response byte array in receiver 115,200 baud format
	 * @param query incoming byte array used to query the receiver
	 * @return
	 * @throws IOException
	 * @throws TimeoutException
	 */
	synchronized private byte[] getData(byte[] query) throws IOException, TimeoutException {
		// Sizes come from the last setSensorType call, which must select the matching sensor
		// first.
		byte[] answer = new byte[ANSWER_DATA.length];
		byte[] data = new byte[DATA_LENGTH];

		try {
			sendCmd(query);

			read(answer, TIMEOUT_MS, WAIT_AFTER_WRITE, true);
			// The query code put in front lets convertDataBytes identify the frame by data[0].
			data[0] = query[1];
			System.arraycopy(answer, 0, data, 1, answer.length);
			// An answer whose header differs from answer[0] 0, answer[4] 0, answer[5] 0x04 and
			// answer[6] 1 counts as a transmission error. The same query is then sent again after
			// QUERY_GAP_MS. Once the count passes XFER_ERROR_LIMIT (25), gathering stops and an
			// IOException is thrown.
			if (answer[0] != 0 || answer[4] != 0 || answer[5] != 0x04 || (answer[6] != 1) || (answer[answer.length-3] < 0 && answer[answer.length-3] > 100) ) {
				++xferErrors;
				Log.e(CLASS_NAME, "=====> transmission error occurred, number of errors = " + xferErrors);
				if (xferErrors > XFER_ERROR_LIMIT) {
					isDataGatheringActive = false;
					throw new IOException("Number of tranfer error exceed the acceptable limit of " + XFER_ERROR_LIMIT);
				}
				WaitTimer.delay(QUERY_GAP_MS);
				// The repeat is recursive, so the counter check above bounds the recursion depth.
				data = getData(query);
			}
			this.isQueryRetry = false;
		}
		catch (TimeoutException e) {
			// One timeout is retried at once; a second consecutive one is passed to the caller.
			if (this.isQueryRetry) {
				this.isQueryRetry = false;
				throw e;
			}
			else {
				this.isQueryRetry = true;
				if (HottDataViewer.INFO) Log.i(CLASS_NAME, "------ retry!");
				data = getData(query);
			}
		}

		// Every DATA_LENGTH set here exceeds one byte, so any successful return clears the error
		// count.
		if (data.length > 1) xferErrors = 0;
		return data;
	}

	/**
	 * read and validate the receiver measured data and sensor record
	 */
	synchronized private byte[] getData(boolean doCheckSumCheckWhileRead) throws IOException, TimeoutException {
		byte[] data = new byte[DATA_LENGTH];
		byte[] readBuffer = new byte[1];

		// Waits out the rest of the request gap; e.g. with a 200 ms gap and 150 ms elapsed it
		// sleeps 50 ms, and on the first request it sleeps the full gap.
		long elapsedSinceLastRequest_ns = (this.lastRequestTime_ns > 0 ? System.nanoTime() - this.lastRequestTime_ns : 0) / 1000000; // ns >  ms
		long waitTime = QUERY_GAP_MS - elapsedSinceLastRequest_ns;
		if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, "waitTime = " + waitTime);
		if (waitTime > 0) WaitTimer.delay(waitTime);

		if (HottDataViewer.DEBUG) Log.i(CLASS_NAME, String.format("-----> getData 0x%02X", SENSOR_TYPE[0]));

		this.lastRequestTime_ns = System.nanoTime();
		try {
			// The line echoes every byte written. The 0x80 query echo becomes data[0], or 0x80
			// itself if no echo came; the sensor byte's echo is read and dropped, and data[1]
			// holds the sensor byte.
			if (!IS_SLAVE_MODE) {
				write(QUERY_SENSOR_DATA);
				try {
					read(readBuffer, TIMEOUT_MS, WAIT_AFTER_WRITE, true);
					data[0] = readBuffer[0];
				}
				catch (Exception e) {
					data[0] = QUERY_SENSOR_DATA[0];
					Log.w(CLASS_NAME, "failed ==> receive single wire echo 0x80");
				}

				WaitTimer.delay(5);
				write(SENSOR_TYPE);
				try {
					read(readBuffer, TIMEOUT_MS, WAIT_AFTER_WRITE, true);
				}
				catch (Exception e) {
					Log.w(CLASS_NAME, "failed ==> receive single wire echo sensor byte");
				}
				ANSWER[0] = SENSOR_TYPE[0];
				data[1] = SENSOR_TYPE[0];
				// The answer read uses twice the usual wait factor, since it is much longer than
				// the echoes.
				read(ANSWER_DATA, TIMEOUT_MS, 2 * WAIT_AFTER_WRITE, true);
			}
			else {
				data[0] = QUERY_SENSOR_DATA[0];
				ANSWER[0] = SENSOR_TYPE[0];
				data[1] = ANSWER[0];
				read(ANSWER_DATA, TIMEOUT_MS, 0, false);
			}

			// Only a checked slave read is realigned; otherwise the raw answer is placed after the
			// two prefix bytes, or at index 0 in slave mode, where it already contains them.
			if (doCheckSumCheckWhileRead && IS_SLAVE_MODE) {
				data = synchronizeDataBlock(data, doCheckSumCheckWhileRead);
			}
			else {
				System.arraycopy(ANSWER_DATA, 0, data, IS_SLAVE_MODE ? 0 : 2, ANSWER_DATA.length);
			}

			// The frame check applies only while gathering is active and checking was requested;
			// each mismatch adds an error and reads again until the limit stops gathering.
			if (isDataGatheringActive && doCheckSumCheckWhileRead && (data[2] != DATA_BEGIN_BIN || data[data.length - 2] != DATA_END)) { // '|' 0x7C '}' 0x7D
				++xferErrors;
				Log.w(CLASS_NAME, "=====> data start or end does not match, number of errors = " + xferErrors);
				if (xferErrors > XFER_ERROR_LIMIT) {
					isDataGatheringActive = false;
					throw new IOException("Number of tranfer error exceed the acceptable limit of " + XFER_ERROR_LIMIT);
				}
				else {
					data = getData(doCheckSumCheckWhileRead);
				}
			}
			this.isQueryRetry = false;
		}
		catch (TimeoutException e) {
			if (this.isQueryRetry) {
				this.isQueryRetry = false;
				this.lastRequestTime_ns = System.nanoTime();
				if (HottDataViewer.INFO) Log.d(CLASS_NAME, "------ skip!");
				throw e;
			}
			else {
				this.isQueryRetry = true;
				this.lastRequestTime_ns = System.nanoTime();
				if (HottDataViewer.INFO) Log.d(CLASS_NAME, "------ retry!");
				data = getData(doCheckSumCheckWhileRead);
			}
		}
		// After 200 reads on USB, outside detection, the port is reopened at 19200 baud to recover
		// the link.
		if (!this.isDetectingSensors && this.usbSerialPort != null && this.receiveLoopCounter >= 200) {
			resetSerialPort(19200);
		}

		if (data.length > 1) xferErrors = 0;
		return data;
	}

	/**
	 * read and validate the receiver text data
	 */
	synchronized private byte[] getTextData(boolean doCheckSumCheckWhileRead) throws IOException, TimeoutException {
		// Same sequence as getData(boolean), but with the 0x7F text query, at least 400 ms between
		// requests, an 800 ms answer timeout and '{' as the expected start marker.
		byte[] data = new byte[DATA_LENGTH];
		byte[] readBuffer = new byte[1];

		long elapsedSinceLastRequest_ns = (this.lastRequestTime_ns > 0 ? System.nanoTime() - this.lastRequestTime_ns : 0) / 1000000;
		long waitTime = 400 - elapsedSinceLastRequest_ns;
		if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, "waitTime = " + waitTime);
		if (waitTime > 0) WaitTimer.delay(waitTime);

		if (HottDataViewer.DEBUG) Log.i(CLASS_NAME, String.format("-----> getTextData 0x%02X", SENSOR_TYPE[0]));

		this.lastRequestTime_ns = System.nanoTime();
		try {
			if (!IS_SLAVE_MODE) {
				write(QUERY_TEXT_DATA);
				try {
					read(readBuffer, TIMEOUT_MS, WAIT_AFTER_WRITE, true);
					data[0] = readBuffer[0];
				}
				catch (Exception e) {
					Log.w(CLASS_NAME, "failed ==> receive single wire echo 0x7F");
					data[0] = QUERY_TEXT_DATA[0];
				}
				WaitTimer.delay(5);
				write(SENSOR_TYPE);
				try {
					read(readBuffer, TIMEOUT_MS, WAIT_AFTER_WRITE, true);
				}
				catch (Exception e) {
					Log.w(CLASS_NAME, "failed ==> receive single wire echo sensor byte");
				}
				ANSWER[0] = SENSOR_TYPE[0];
				data[1] = SENSOR_TYPE[0];
				read(ANSWER_DATA, 800, WAIT_AFTER_WRITE, true);
			}
			else {
				data[0] = QUERY_SENSOR_DATA[0];
				ANSWER[0] = SENSOR_TYPE[0];
				data[1] = ANSWER[0];
				read(ANSWER_DATA, TIMEOUT_MS, 0, false);
			}

			if (doCheckSumCheckWhileRead && IS_SLAVE_MODE) {
				data = synchronizeDataBlock(data, doCheckSumCheckWhileRead);
			}
			else {
				System.arraycopy(ANSWER_DATA, 0, data, IS_SLAVE_MODE ? 0 : 2, ANSWER_DATA.length);
			}

			if (isDataGatheringActive && doCheckSumCheckWhileRead && (data[2] != DATA_BEGIN_TEXT || data[data.length - 2] != DATA_END)) { // '{' 0x7B '}' 0x7D
				++xferErrors;
				Log.w(CLASS_NAME, "=====> data start or end does not match, number of errors = " + xferErrors);
				if (xferErrors > XFER_ERROR_LIMIT) {
					isDataGatheringActive = false;
					throw new IOException("Number of tranfer error exceed the acceptable limit of " + XFER_ERROR_LIMIT);
				}
				else {
					data = getTextData(doCheckSumCheckWhileRead);
				}
			}
			this.isQueryRetry = false;
		}
		catch (TimeoutException e) {
			if (this.isQueryRetry) {
				this.isQueryRetry = false;
				this.lastRequestTime_ns = System.nanoTime();
				if (HottDataViewer.INFO) Log.d(CLASS_NAME, "------ skip!");
				throw e;
			}
			else {
				this.isQueryRetry = true;
				this.lastRequestTime_ns = System.nanoTime();
				if (HottDataViewer.INFO) Log.d(CLASS_NAME, "------ retry!");
				data = getTextData(doCheckSumCheckWhileRead);
			}
		}
		if (!this.isDetectingSensors && this.usbSerialPort != null && this.receiveLoopCounter >= 200) {
			resetSerialPort(19200);
		}

		if (data.length > 1) xferErrors = 0;
		return data;
	}

	protected void resetSerialPort(int baudeRate) {
		// Closes and reopens the port with 8 data bits, one stop bit, no parity and no flow
		// control, then drains up to 200 bytes for 500 ms. The counter is reset even when
		// reopening fails.
		this.usbSerialPort.syncClose();
		if (this.usbSerialPort.syncOpen()) {
			this.usbSerialPort.setBaudRate(baudeRate);
			this.usbSerialPort.setDataBits(UsbSerialDevice.DATA_BITS_8);
			this.usbSerialPort.setStopBits(UsbSerialDevice.STOP_BITS_1);
			this.usbSerialPort.setParity(UsbSerialDevice.PARITY_NONE);
			this.usbSerialPort.setFlowControl(UsbSerialDevice.FLOW_CONTROL_OFF);
			this.usbSerialPort.syncRead(new byte[200], 500);
		}
		this.receiveLoopCounter = 0;
	}

	public boolean isRxTxSignal(byte[] data) throws IOException, TimeoutException {
		// Two attempts at most; the CRC of the answer is checked from offset 3.
		for (int i = 0; i < 2; i++) {
			sendCmd(QUERY_SENSOR_DATA_DBM);
			read(answerDBM, 2*TIMEOUT_MS, WAIT_AFTER_WRITE, false);
			if (isCheckSumOK(3, answerDBM)) break;
			WaitTimer.delay(QUERY_GAP_MS);
		}
		int sumDBM = 0;
		int sequence = 75;
		// Averages the 75 signed bytes from index 157 to 231, which stops just before the CRC
		// bytes. Example: all bytes 60 give 60, which counts as a link since it lies strictly
		// between 0 and 90.
		for (int i = 0; i < sequence; i++) {
			sumDBM += (answerDBM[157+i]);
		}
		int averageDBM = sumDBM / sequence;
		// The average is written into byte 4 of the caller's array as a side effect.
		data[4] = (byte) averageDBM;

		if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, String.format(Locale.getDefault(), "Rx = -%d [dbm]", averageDBM));

		return averageDBM > 0 && averageDBM < 90 ? true : false;
	}

	/**
	 * parses all data into gathering values corresponding to the actual sensor type
	 * @param rxTxData
	 * @param data
	 * @param protocol
	 * @return
	 */
	private int[] convertDataBytes(int[] rxTxData, byte[] data, Protocol protocol) {
		long sumBatteryValues = 0;
		switch (protocol) {
		// Every 19200 V4 frame carries receiver bytes at 6 to 9, so these slots are updated from
		// any sensor's frame. The voltage byte is accepted only from 1 to 99, and the temperature
		// byte is offset by 20: a byte of 45 gives 25000.
		case TYPE_19200_V4: {
			rxTxData[0] = (data[9] & 0xFF) * 1000;
			rxTxData[26] = Calc_RF_DBM(data[8] & 0xFF) * -1000;
			int rxVoltage = (data[6] & 0xFF);
			if (rxVoltage > 0 && rxVoltage < 100) {
				rxTxData[1] = rxVoltage * 100;
				rxTxData[2] = ((data[7] & 0xFF) - 20) * 1000;
			}
			if (HottDataViewer.DEBUG) Log.i(CLASS_NAME, String.format("Receiver inverse bit byte 2 %s", StringHelper.printBinary(data[4], false)));
			// voice warning
			if ((data[4] & 0x40) > 0) sensorWarningNumbers[0] = 85;
			else
				if ((data[4] & 0x20) > 0) sensorWarningNumbers[0] = 86;

			// Sensor fields are decoded only from full 57-byte frames, chosen by the sensor byte
			// at data[1].
			if (data.length == 57) {
				switch (data[1]) {
				case SENSOR_TYPE_VARIO_19200: {
					if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "evaluate vario data");

					// Altitude is stored with an offset of 500 and climb rates with 30000.
					// Example: altitude 600 gives (600 - 500) * 1000 = 100000, and climb 30150
					// gives 150 * 10 = 1500. An altitude outside 2 to 4999 leaves slots 3 and 6
					// unchanged.
					int altitude = StringHelper.parse2Short(data, 16);
					if (altitude > 1 && altitude < 5000) {
						rxTxData[3] = (StringHelper.parse2Short(data, 22) - 30000) * 10;
						rxTxData[6] = (altitude - 500) * 1000;
					}

					int climb3s = StringHelper.parse2Short(data, 24) - 30000;
					int climb10s = StringHelper.parse2Short(data, 26) - 30000;
					if (climb3s > -10000 && climb10s > -10000 && climb3s < 10000 && climb10s < 10000) {
						rxTxData[4] = climb3s * 10;
						rxTxData[5] = climb10s * 10;
					}

					if (HottDataViewer.DEBUG) Log.i(CLASS_NAME, String.format("Vario inverse bit byte 1 %s", StringHelper.printBinary(data[53], false)));
					// voice warning
					switch (data[53] & 0x07) {
					case 1:
						sensorWarningNumbers[1] = 108;
						break;
					case 2:
						sensorWarningNumbers[1] = 109;
						break;
					case 4:
						sensorWarningNumbers[1] = 110;
						break;
					}
					break;
				}

				case SENSOR_TYPE_GPS_19200: {
					short latitude = StringHelper.parse2Short(data, 20);
					short longitude = StringHelper.parse2Short(data, 25);
					int altitude = StringHelper.parse2Short(data, 31);
					int climb = data[35] & 0xFF;
					// A frame is dropped when a non-positive latitude differs from the longitude,
					// when the altitude lies outside 2 to 4999, or when the climb byte is 80 or
					// less.
					if ((latitude != longitude && latitude <= 0) || altitude <= 1 || altitude >= 5000 || climb <= 80) break;

					// A present vario owns altitude and climb, so GPS fills them only without one.
					if (!isSensorType[1]) {
						rxTxData[3] = (StringHelper.parse2Short(data, 33) - 30000) * 10;
						rxTxData[4] = (climb - 120) * 1000;
						rxTxData[6] = (altitude - 500) * 1000;
					}
					rxTxData[7] = StringHelper.parse2Short(data, 17) * 1000;
					rxTxData[20] = StringHelper.parse2Short(data, 29) * 1000;
					rxTxData[21] = (data[38] & 0xFF) * 2000;

					// Coordinates combine the 16-bit value at 20 (or 25) times 10000 with a second
					// value at 22 (or 27). A byte of 1 at 19 (or 24) makes the result negative.
					rxTxData[22] = latitude * 10000 + StringHelper.parse2Short(data, 22);
					rxTxData[22] = (data[19] == 1) ? rxTxData[22] * -1 : rxTxData[22];
					rxTxData[23] = longitude * 10000 + StringHelper.parse2Short(data, 27);
					rxTxData[23] = (data[24] == 1) ? rxTxData[23] * -1 : rxTxData[23];

					if (HottDataViewer.DEBUG) Log.i(CLASS_NAME, String.format("GPS inverse bit byte 1 %s", StringHelper.printBinary(data[53], false)));
					// voice warning
					switch (data[53] & 0x07) {
					case 1:
						sensorWarningNumbers[2] = 23;
						break;
					case 2:
						sensorWarningNumbers[2] = 31;
						break;
					case 4:
						sensorWarningNumbers[2] = 109;
						break;
					}
					break;
				}

				case SENSOR_TYPE_MOTOR_DRIVER_19200:
					if (data.length == 57) {
						short voltage = StringHelper.parse2Short(data, 16);
						short current = StringHelper.parse2Short(data, 24);
						short rpm = StringHelper.parse2Short(data, 28);
						// The frame is used only with voltage 0 to 999, current below 1500 and rpm
						// 0 to 19999. Each group is written when the speed control is the chosen
						// source (5) or when neither general nor electric sensor is present.
						if (voltage > -1 && voltage < 1000 && current < 1500 && rpm > -1 && rpm < 20000) {
							if (SENSOR_RPM_VALUES == 5 || (!isSensorType[3] && !isSensorType[4])) {
								rxTxData[8] = rpm * 10000;
							}
							if (SENSOR_POWER_VALUES == 5 || (!isSensorType[3] && !isSensorType[4])) {
								rxTxData[9] = voltage * 100;
								rxTxData[10] = current * 100;
								rxTxData[11] = StringHelper.parse2Short(data, 20) * 10000;
								// Power is voltage times current; e.g. voltage 120 gives 12000 and
								// current 50 gives 5000, so 12000 / 1000 * 5000 = 60000.
								rxTxData[12] = Double.valueOf(rxTxData[9] / 1000.0 * rxTxData[10]).intValue();
							}
							if (SENSOR_EXTRA_VOLTAGE_TEMPERATURE == 5 || (!isSensorType[3] && !isSensorType[4])) {
								rxTxData[16] = ((data[33] & 0xFF) - 20) * 1000;
								rxTxData[17] = 0;
							}
						}

						if (HottDataViewer.DEBUG) Log.i(CLASS_NAME, String.format("ESC inverse bit byte 1 %s", StringHelper.printBinary(data[53], false)));

						// voice warning
						switch (data[53] & 0x7F) {
						case 0x01:
							sensorWarningNumbers[5] = 35;
							break;
						case 0x02:
							sensorWarningNumbers[5] = 27;
							break;
						case 0x04:
							sensorWarningNumbers[5] = 28;
							break;
						case 0x08:
							sensorWarningNumbers[5] = 42;
							break;
						case 0x10:
							sensorWarningNumbers[5] = 39;
							break;
						case 0x20:
							sensorWarningNumbers[5] = 41;
							break;
						case 0x40:
							sensorWarningNumbers[5] = 42;
							break;
						}
					}
					break;

				case SENSOR_TYPE_GENERAL_19200: {
					short voltage = StringHelper.parse2Short(data, 40);
					short capacity = StringHelper.parse2Short(data, 42);
					int altitude = StringHelper.parse2Short(data, 33);
					int climb = data[37] & 0xFF;
					short voltage1 = StringHelper.parse2Short(data, 22);
					short voltage2 = StringHelper.parse2Short(data, 24);

					// A frame whose capacity at 42 is below the stored [11] (divided by 10000) is
					// skipped entirely, so GAM and EAM frames never lower [11].
					if (capacity >= rxTxData[11] / 10000) {
						// General supplies altitude and climb only when neither vario nor GPS is
						// present.
						if (!isSensorType[1] && !isSensorType[2]) {
							rxTxData[3] = (StringHelper.parse2Short(data, 35) - 30000) * 10;
							rxTxData[4] = (climb - 120) * 1000;
							rxTxData[6] = (altitude - 500) * 1000;
						}
						if (SENSOR_SPEED_VALUES == 3 || (!isSensorType[2] && !isSensorType[4])) {
							rxTxData[7] = StringHelper.parse2Short(data, 44) * 1000;
						}
						if (SENSOR_RPM_VALUES == 3 || (!isSensorType[4] && !isSensorType[5])) {
							rxTxData[8] = StringHelper.parse2Short(data, 31) * 10000;
						}
						if (SENSOR_POWER_VALUES == 3 || (!isSensorType[4] && !isSensorType[5])) {
							rxTxData[9] = voltage * 100;
							rxTxData[10] = StringHelper.parse2Short(data, 38) * 100;
							rxTxData[11] = capacity * 10000;
							rxTxData[12] = Double.valueOf(rxTxData[9] / 1000.0 * rxTxData[10]).intValue();
						}
						rxTxData[13] = StringHelper.parse2Short(data, 29) * 1000;

						// Each cell byte counts 20, and empty cells (0) are ignored. Example:
						// bytes 210 and 208 give 4200 and 4160, a difference of 40 * 1000 = 40000
						// and an average of 4180. Evaluated only when voltage > 0.
						if ((SENSOR_BATTERY_VALUES == 3 || !isSensorType[4]) && voltage > 0) {
							int maxVoltage = Integer.MIN_VALUE;
							int minVoltage = Integer.MAX_VALUE;
							int numberLipo = 0;
							// Six cells from byte 16; the cell spread goes to slot 14 and the
							// average to slot 15.
							for (int i = 0; i < 6; i++) {
								int uCell = (data[i + 16] & 0xFF) * 20;
								if (uCell > 0) {
									if (uCell > maxVoltage) maxVoltage = uCell;
									if (uCell < minVoltage) minVoltage = uCell;
									++numberLipo;
									sumBatteryValues += uCell;
								}
							}
							rxTxData[14] = ((maxVoltage != Integer.MIN_VALUE && minVoltage != Integer.MAX_VALUE) ? maxVoltage - minVoltage : 0) * 1000;
							rxTxData[15] = numberLipo > 0 ? (int) (sumBatteryValues / numberLipo) : 0;
						}
						if (SENSOR_EXTRA_VOLTAGE_TEMPERATURE == 3 || (!isSensorType[4] && !isSensorType[5])) {
							// Slot 16 keeps the speed control's temperature when one is present.
							rxTxData[16] = isSensorType[5] ? rxTxData[16] : ((data[26] & 0xFF) - 20) * 1000;
							rxTxData[17] = ((data[27] & 0xFF) - 20) * 1000;
							rxTxData[18] = voltage1 * 100;
							rxTxData[19] = voltage2 * 100;
						}

						if (HottDataViewer.DEBUG) {
							Log.i(CLASS_NAME, String.format("GAM inverse bit byte 1 %s", StringHelper.printBinary(data[53], false)));
							Log.i(CLASS_NAME, String.format("GAM inverse bit byte 2 %s", StringHelper.printBinary(data[54], false)));
						}

						// voice warning
						switch (data[53]) {
						case (byte) 0x80:
							sensorWarningNumbers[3] = 109;
							break;
						case 0x04:
							sensorWarningNumbers[3] = 104;
							break;
						case 0x08:
							sensorWarningNumbers[3] = 105;
							break;
						case 0x10:
							sensorWarningNumbers[3] = 106;
							break;
						case 0x20:
							sensorWarningNumbers[3] = 40;
							break;
						case 0x40:
							sensorWarningNumbers[3] = 41;
							break;
						case 0x01:
							sensorWarningNumbers[3] = 36;
							break;
						case 0x02:
							sensorWarningNumbers[3] = 103;
							break;
						}

						// voice warning
						switch (data[54] & 0x3F) {
						case 0x01:
							sensorWarningNumbers[3] = 42;
							break;
						case 0x02:
							sensorWarningNumbers[3] = 35;
							break;
						case 0x04:
							sensorWarningNumbers[3] = 108;
							break;
						case 0x20:
							sensorWarningNumbers[3] = 111;
							break;
						}
					}
					break;
				}

				case SENSOR_TYPE_ELECTRIC_19200: {
					short voltage = StringHelper.parse2Short(data, 40);
					short capacity = StringHelper.parse2Short(data, 42);
					int altitude = StringHelper.parse2Short(data, 36);
					int climb = data[46] & 0xFF;
					short voltage1 = StringHelper.parse2Short(data, 30);
					short voltage2 = StringHelper.parse2Short(data, 32);

					// EAM frames also need both voltage1 and voltage2 below 600 in magnitude.
					if (Math.abs(voltage1) < 600 && Math.abs(voltage2) < 600 && capacity >= rxTxData[11] / 10000) {
						if (!isSensorType[1] && !isSensorType[2] && !isSensorType[3]) {
							rxTxData[3] = (StringHelper.parse2Short(data, 44) - 30000) * 10;
							rxTxData[4] = (climb - 120) * 1000;
							rxTxData[6] = (altitude - 500) * 1000;
						}
						if (SENSOR_SPEED_VALUES == 4 || (!isSensorType[2] && !isSensorType[3])) {
							rxTxData[7] = StringHelper.parse2Short(data, 51) * 1000;
							Log.i(CLASS_NAME, "EAM Speed = " + StringHelper.parse2Short(data, 44));
						}
						if (SENSOR_RPM_VALUES == 4 || (!isSensorType[3] && !isSensorType[5])) {
							rxTxData[8] = StringHelper.parse2Short(data, 47) * 10000;
						}
						if (SENSOR_POWER_VALUES == 4 || (!isSensorType[3] && !isSensorType[5])) {
							rxTxData[9] = voltage * 100;
							rxTxData[10] = StringHelper.parse2Short(data, 38) * 100;
							rxTxData[11] = capacity * 10000;
							rxTxData[12] = Double.valueOf(rxTxData[9] / 1000.0 * rxTxData[10]).intValue();
						}

						if ((SENSOR_BATTERY_VALUES == 4 || !isSensorType[3]) && voltage > 0) {
							int maxVoltage = Integer.MIN_VALUE;
							int minVoltage = Integer.MAX_VALUE;
							int numberLipo = 0;
							// Fourteen cells from byte 16, decoded like the general sensor's six.
							for (int i = 0; i < 14; i++) {
								int uCell = (data[i + 16] & 0xFF) * 20;
								if (uCell > 0) {
									if (uCell > maxVoltage) maxVoltage = uCell;
									if (uCell < minVoltage) minVoltage = uCell;
									++numberLipo;
									sumBatteryValues += uCell;
								}
							}
							rxTxData[14] = ((maxVoltage != Integer.MIN_VALUE && minVoltage != Integer.MAX_VALUE) ? maxVoltage - minVoltage : 0) * 1000;
							rxTxData[15] = numberLipo > 0 ? (int) (sumBatteryValues / numberLipo) : 0;
						}
						if (SENSOR_EXTRA_VOLTAGE_TEMPERATURE == 4 || (!isSensorType[3] && !isSensorType[5])) {
							rxTxData[16] = ((data[34] & 0xFF) - 20) * 1000;
							rxTxData[17] = ((data[35] & 0xFF) - 20) * 1000;
							rxTxData[18] = voltage1 * 100;
							rxTxData[19] = voltage2 * 100;
						}

						if (HottDataViewer.DEBUG) {
							Log.i(CLASS_NAME, String.format("EAM inverse bit byte 1 %s", StringHelper.printBinary(data[53], false)));
							Log.i(CLASS_NAME, String.format("EAM inverse bit byte 2 %s", StringHelper.printBinary(data[54], false)));
						}

						//voice warning
						switch (data[53]) {
						case (byte) 0x80:
							sensorWarningNumbers[4] = 109;
							break;
						case 0x04:
							sensorWarningNumbers[4] = 104;
							break;
						case 0x08:
							sensorWarningNumbers[4] = 105;
							break;
						case 0x10:
						case 0x20:
							sensorWarningNumbers[4] = 106;
							break;
						case 0x40:
							sensorWarningNumbers[4] = 41;
							break;
						case 0x01:
							sensorWarningNumbers[4] = 36;
							break;
						case 0x02:
							sensorWarningNumbers[4] = 103;
							break;
						}

						//voice warning
						switch (data[54] & 0x3F) {
						case 0x01:
							sensorWarningNumbers[4] = 42;
							break;
						case 0x02:
							sensorWarningNumbers[4] = 35;
							break;
						case 0x04:
							sensorWarningNumbers[4] = 108;
							break;
						case 0x20:
							sensorWarningNumbers[4] = 111;
							break;
						}
					}
					break;
				}
				}
			}
			break;
		}

		case TYPE_115200:
			// 115200 frames are identified by the query code put at data[0] by getData(byte[]).
			switch (data[0]) {
			case SENSOR_TYPE_RECEIVER_115200: {
				if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "evaluate receiver data");
				// Receiver fields come from bytes 17, 16, 15 and 10, and the voltage byte is again
				// accepted only from 1 to 99.
				rxTxData[0] = (data[17] & 0xFF) * 1000;
				rxTxData[26] = Calc_RF_DBM(data[16] & 0xFF) * -1000;
				int rxVoltage = data[15] & 0xFF;
				if (rxVoltage > 0 && rxVoltage < 100) {
					rxTxData[1] = rxVoltage * 100;
					rxTxData[2] = (data[10] & 0xFF) * 1000;
				}
				if (HottDataViewer.DEBUG) Log.i(CLASS_NAME, String.format("Receiver inverse bit byte 1 %s", StringHelper.printBinary(data[8], false)));
				// voice warning
				if ((data[8] & 0x01) > 0) sensorWarningNumbers[0] = 85;
				else
					if ((data[8] & 0x02) > 0) sensorWarningNumbers[0] = 86;
				break;
			}

			case SENSOR_TYPE_GENERAL_115200: {
				if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "receive general sensor data");
				short voltage = StringHelper.parse2Short(data, 36);
				short capacity = StringHelper.parse2Short(data, 38);
				short altitude = StringHelper.parse2Short(data, 32);
				byte climb = data[44];
				short voltage1 = StringHelper.parse2Short(data, 22);
				short voltage2 = StringHelper.parse2Short(data, 24);
				// The frame is used only with climb above -40, altitude from -498 to 4999, both
				// extra voltages under 600 in magnitude and a capacity not below the stored one.
				if (climb > -40 && altitude > -499 && altitude < 5000 && Math.abs(voltage1) < 600 && Math.abs(voltage2) < 600 && capacity >= rxTxData[11]/10000) {
					if (!isSensorType[1] && !isSensorType[2]) {
						rxTxData[3] = StringHelper.parse2Short(data, 42) * 10;
						rxTxData[4] = climb * 1000;
						rxTxData[6] = altitude * 1000;
					}
					if (SENSOR_SPEED_VALUES == 3 || (!isSensorType[2] && !isSensorType[4])) {
						rxTxData[7] = StringHelper.parse2Short(data, 48) * 1000;
						Log.i(CLASS_NAME, "Speed = " + StringHelper.parse2Short(data, 48));
					}
					if (SENSOR_RPM_VALUES == 3 || (!isSensorType[5] && !isSensorType[4])) {
						rxTxData[8] = StringHelper.parse2Short(data, 30) * 10000;
					}
					if (SENSOR_POWER_VALUES == 3 || (!isSensorType[5] && !isSensorType[4])) {
						// A non-positive voltage keeps the previous [9].
						rxTxData[9] = voltage > 0 ? voltage * 100 : rxTxData[9];
						rxTxData[10] = StringHelper.parse2Short(data, 34) * 100;
						rxTxData[11] = capacity * 10000;
						rxTxData[12] = Double.valueOf((rxTxData[9] / 1000.0 * rxTxData[10])).intValue();
					}
					rxTxData[13] = StringHelper.parse2Short(data, 40) * 1000;

					if ((SENSOR_BATTERY_VALUES == 3 || !isSensorType[4]) && voltage > 0) {
						int maxVoltage = Integer.MIN_VALUE;
						int minVoltage = Integer.MAX_VALUE;
						int numberLipo = 0;
						// Cells are 16-bit values from offset 10. Example: 420 and 416 give a
						// spread of 4 * 10000 = 40000 and an average of 418 * 10 = 4180.
						for (int i = 0; i < 6; i++) {
							short uCell = StringHelper.parse2Short(data, 10 + 2 * i);
							if (uCell > 0) {
								if (uCell > maxVoltage) maxVoltage = uCell;
								if (uCell < minVoltage) minVoltage = uCell;
								++numberLipo;
								sumBatteryValues += uCell;
							}
						}
						rxTxData[14] = ((maxVoltage != Integer.MIN_VALUE && minVoltage != Integer.MAX_VALUE) ? maxVoltage - minVoltage : 0) * 10000;
						rxTxData[15] = (numberLipo > 0 ? (int) (sumBatteryValues / numberLipo) : 0) * 10;
					}
					if (SENSOR_EXTRA_VOLTAGE_TEMPERATURE == 3 || (!isSensorType[5] && !isSensorType[4])) {
						rxTxData[16] = isSensorType[5] ? rxTxData[16] : StringHelper.parse2Short(data, 26) * 1000;
						rxTxData[17] = StringHelper.parse2Short(data, 28) * 1000;
						rxTxData[18] = voltage1 * 100;
						rxTxData[19] = voltage2 * 100;
					}

					if (HottDataViewer.DEBUG) {
						Log.i(CLASS_NAME, String.format("GAM inverse bit byte 1 %s", StringHelper.printBinary(data[8], false)));
						Log.i(CLASS_NAME, String.format("GAM inverse bit byte 2 %s", StringHelper.printBinary(data[9], false)));
					}

					// voice warning
					switch (data[8]) {
					case (byte) 0x80:
						sensorWarningNumbers[3] = 109;
						break;
					case 0x04:
						sensorWarningNumbers[3] = 104;
						break;
					case 0x08:
						sensorWarningNumbers[3] = 105;
						break;
					case 0x10:
					case 0x20:
						sensorWarningNumbers[3] = 106;
						break;
					case 0x40:
						sensorWarningNumbers[3] = 41;
						break;
					case 0x01:
						sensorWarningNumbers[3] = 36;
						break;
					case 0x02:
						sensorWarningNumbers[3] = 103;
						break;
					}

					// voice warning
					switch (data[9] & 0x3F) {
					case 0x01:
						sensorWarningNumbers[3] = 42;
						break;
					case 0x02:
						sensorWarningNumbers[3] = 35;
						break;
					case 0x04:
						sensorWarningNumbers[3] = 108;
						break;
					case 0x20:
						sensorWarningNumbers[3] = 111;
						break;
					}
				}
				break;
			}

			case SENSOR_TYPE_ELECTRIC_115200: {
				if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "receive electric sensor data");
				short voltage = StringHelper.parse2Short(data, 50);
				short capacity = StringHelper.parse2Short(data, 52);
				short altitude = StringHelper.parse2Short(data, 46);
				byte climb = data[56];
				short voltage1 = StringHelper.parse2Short(data, 38);
				short voltage2 = StringHelper.parse2Short(data, 40);

				// Same acceptance rule as the general sensor, at the electric sensor's offsets.
				if (climb > -40 && altitude > -499 && altitude < 5000 && Math.abs(voltage1) < 600 && Math.abs(voltage2) < 600 && capacity >= rxTxData[11]/10000) {
					if (!isSensorType[1] && !isSensorType[2] && !isSensorType[3]) {
						rxTxData[3] = StringHelper.parse2Short(data, 54) * 10;
						rxTxData[4] = climb * 1000;
						rxTxData[6] = altitude * 1000;
					}
					if (SENSOR_SPEED_VALUES == 4 || (!isSensorType[2] && !isSensorType[3])) {
						rxTxData[7] = (data[62] & 0xFF) * 1000;
					}
					if (SENSOR_RPM_VALUES == 4 || (!isSensorType[5] && !isSensorType[3])) {
						rxTxData[8] = DataParser.parse2Short(dataBuffer, 58) * 10000;
					}
					if (SENSOR_POWER_VALUES == 4 || (!isSensorType[5] && !isSensorType[3])) {
						rxTxData[9] = voltage > 0 ? voltage * 100 : rxTxData[9];
						rxTxData[10] = StringHelper.parse2Short(data, 48) * 100;
						rxTxData[11] = capacity * 10000;
						rxTxData[12] = Double.valueOf(rxTxData[9] / 1000.0 * rxTxData[10]).intValue();
					}

					if (SENSOR_BATTERY_VALUES == 4 || !isSensorType[3]) {
						int maxVoltage = Integer.MIN_VALUE;
						int minVoltage = Integer.MAX_VALUE;
						int numberLipo = 0;
						// Fourteen 16-bit cells from offset 10. A spread of 150 or more is
						// rejected, leaving slots 14 and 15 unchanged.
						for (int i = 0; i < 14; i++) {
							short uCell = StringHelper.parse2Short(data, 10 + 2 * i);
							if (uCell > 0) {
								if (uCell > maxVoltage) maxVoltage = uCell;
								if (uCell < minVoltage) minVoltage = uCell;
								++numberLipo;
								sumBatteryValues += uCell;
							}
						}
						final int uCellDiff = ((maxVoltage != Integer.MIN_VALUE && minVoltage != Integer.MAX_VALUE) ? maxVoltage - minVoltage : 0);
						if (uCellDiff < 150) {
							rxTxData[14] = uCellDiff * 10000;
							rxTxData[15] = (numberLipo > 0 ? (int) (sumBatteryValues / numberLipo) : 0) * 10;
						}
					}
					if (SENSOR_EXTRA_VOLTAGE_TEMPERATURE == 4 || (!isSensorType[5] && !isSensorType[3])) {
						rxTxData[16] = isSensorType[5] ? rxTxData[16] : StringHelper.parse2Short(data, 42) * 1000;
						rxTxData[17] = StringHelper.parse2Short(data, 44) * 1000;
						rxTxData[18] = voltage1 * 100;
						rxTxData[19] = voltage2 * 100;
					}

					if (HottDataViewer.DEBUG) {
						Log.i(CLASS_NAME, String.format("EAM inverse bit byte 1 %s", StringHelper.printBinary(data[8], false)));
						Log.i(CLASS_NAME, String.format("EAM inverse bit byte 2 %s", StringHelper.printBinary(data[9], false)));
					}

					// voice warning
					switch (data[8]) {
					case (byte) 0x80:
						sensorWarningNumbers[4] = 109;
						break;
					case 0x04:
						sensorWarningNumbers[4] = 104;
						break;
					case 0x08:
						sensorWarningNumbers[4] = 105;
						break;
					case 0x10:
					case 0x20:
						sensorWarningNumbers[4] = 106;
						break;
					case 0x40:
						sensorWarningNumbers[4] = 41;
						break;
					case 0x01:
						sensorWarningNumbers[4] = 36;
						break;
					case 0x02:
						sensorWarningNumbers[4] = 103;
						break;
					}

					// voice warning
					switch (data[9] & 0x3F) {
					case 0x01:
						sensorWarningNumbers[4] = 42;
						break;
					case 0x02:
						sensorWarningNumbers[4] = 35;
						break;
					case 0x04:
						sensorWarningNumbers[4] = 108;
						break;
					case 0x20:
						sensorWarningNumbers[4] = 111;
						break;
					}
				}
				break;
			}

			case SENSOR_TYPE_VARIO_115200: {
				if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "evaluate vario data");
				short altitude = StringHelper.parse2Short(data, 10);
				if (altitude > -499 && altitude < 5000) {
					rxTxData[3] = StringHelper.parse2Short(data, 16) * 10;
					rxTxData[6] = altitude * 1000;
				}

				short climb3s = StringHelper.parse2Short(data, 18);
				short climb10s = StringHelper.parse2Short(data, 20);
				if (climb3s > -10000 && climb10s > -10000 && climb3s < 10000 && climb10s < 10000) {
					rxTxData[4] = climb3s * 10;
					rxTxData[5] = climb10s * 10;
				}

				if (HottDataViewer.DEBUG) Log.i(CLASS_NAME, String.format("Vario    inverse bit byte 1 %s", StringHelper.printBinary(data[8], false)));
				// voice warning
				switch (data[8] & 0x07) {
				case 1:
					sensorWarningNumbers[1] = 108;
					break;
				case 2:
					sensorWarningNumbers[1] = 109;
					break;
				case 4:
					sensorWarningNumbers[1] = 110;
					break;
				}
				break;
			}

			case SENSOR_TYPE_GPS_115200: {
				if (HottDataViewer.VERBOSE) Log.v(CLASS_NAME, "evaluate GPS data");
				short latitude = StringHelper.parse2Short(data, 16);
				short longitude = StringHelper.parse2Short(data, 20);
				short altitude = StringHelper.parse2Short(data, 14);
				byte climb = data[30];
				// Drops frames with a non-positive latitude unequal to the longitude, altitude
				// outside -498 to 4499, climb -40 or less, or altitude 0 after a non-zero height
				// was accepted.
				if ((latitude != longitude && latitude <= 0) || altitude <= -499 || altitude >= 4500 || climb <= -40 || (altitude == 0 && lastValidHeight != 0)) break;

				if (!isSensorType[1]) {
					rxTxData[3] = StringHelper.parse2Short(data, 28) * 10;
					rxTxData[4] = climb * 1000;
					rxTxData[6] = altitude * 1000;
				}
				if (SENSOR_SPEED_VALUES == 2 || (!isSensorType[3] && !isSensorType[4])) {
					rxTxData[7] = StringHelper.parse2Short(data, 10) * 1000;
				}
				rxTxData[20] = StringHelper.parse2Short(data, 12) * 1000;
				rxTxData[21] = StringHelper.parse2Short(data, 24) * 1000;

				rxTxData[22] = latitude * 10000 + StringHelper.parse2Short(data, 18);
				rxTxData[22] = (data[26] == 1) ? rxTxData[22] * -1 : rxTxData[22];
				rxTxData[23] = longitude * 10000 + StringHelper.parse2Short(data, 22);
				rxTxData[23] = (data[27] == 1) ? rxTxData[23] * -1 : rxTxData[23];
				// Remembering the accepted altitude lets later zero readings be rejected.
				lastValidHeight = altitude;

				if (HottDataViewer.DEBUG) Log.i(CLASS_NAME, String.format("GPS      inverse bit byte 1 %s", StringHelper.printBinary(data[8], false)));
				// voice warning
				switch (data[8] & 0x07) {
				case 1:
					sensorWarningNumbers[2] = 23;
					break;
				case 2:
					sensorWarningNumbers[2] = 31;
					break;
				case 4:
					sensorWarningNumbers[2] = 109;
					break;
				}
				break;
			}

			case SENSOR_TYPE_MOTOR_DRIVER_115200:
				// The length check limits decoding to the 35-byte speed control frame.
				if (data.length == 35) {
					short voltage = StringHelper.parse2Short(data, 10);
					short current = StringHelper.parse2Short(data, 14);
					short rpm = StringHelper.parse2Short(data, 18);
					if (voltage > -1 && voltage < 1000 && current < 1500 && rpm > -1 && rpm < 20000) {
						if (SENSOR_RPM_VALUES == 5 || !isSensorType[3] && !isSensorType[4]) {
							rxTxData[8] = rpm * 10000;
						}
						if (SENSOR_POWER_VALUES == 5 || !isSensorType[3] && !isSensorType[4]) {
							rxTxData[9] = voltage > 0 ? voltage * 100 : rxTxData[9];
							rxTxData[10] = current * 100;
							int capacity = StringHelper.parse2Short(data, 22) * 10000;
							// Capacity is accepted only when it rises and stays below 10,000,000:
							// raw 150 gives 1,500,000, which replaces a stored 1,400,000 but not a
							// stored 1,600,000.
							rxTxData[11] = (capacity > rxTxData[11] && capacity < 10000000 ) ? capacity : rxTxData[11];
							rxTxData[12] = Double.valueOf(rxTxData[9] / 1000.0 * rxTxData[10]).intValue();
						}
						if (SENSOR_EXTRA_VOLTAGE_TEMPERATURE == 5 || !isSensorType[3] && !isSensorType[4]) {
							rxTxData[16] = StringHelper.parse2Short(data, 24) * 1000;
							rxTxData[17] = StringHelper.parse2Short(data, 28) * 1000;
						}
					}

					if (HottDataViewer.DEBUG) Log.i(CLASS_NAME, String.format("ESC inverse bit byte 1 %s", StringHelper.printBinary(data[8], false)));

					// voice warning
					switch (data[8] & 0x7F) {
					case 0x01:
						sensorWarningNumbers[5] = 35;
						break;
					case 0x02:
						sensorWarningNumbers[5] = 27;
						break;
					case 0x04:
						sensorWarningNumbers[5] = 28;
						break;
					case 0x08:
						sensorWarningNumbers[5] = 42;
						break;
					case 0x10:
						sensorWarningNumbers[5] = 39;
						break;
					case 0x20:
						sensorWarningNumbers[5] = 41;
						break;
					case 0x40:
						sensorWarningNumbers[5] = 42;
						break;
					}
				}
				break;
			}
			break;

		default:
			break;
		}
		return rxTxData;
	}

	/**
	 * read the data from serial port, polling every 20 ms until the buffer is filled or the retries are used up
	 * @param dataBuffer to be filled with the received data
	 * @param timeout in ms, defines the number of retries
	 * @param maxWaitBytes wait time factor applied before reading
	 * @param isStrictCheck true to fail early if no byte was received at all
	 * @return
	 * @throws IOException
	 * @throws TimeoutException
	 */
	private byte[] read(byte[] dataBuffer, int timeout, int maxWaitBytes, boolean isStrictCheck) throws IOException, TimeoutException {
		int expectedLength = dataBuffer.length;
		int newLength = 0;
		int totalLength = 0;

		// Polls every 20 ms, timeout / 20 times with a minimum of 4: 400 ms gives 20 polls and 50
		// ms gives 4.
		int maxRetry = timeout/20 < 4 ? 4 : timeout/20;
		try {
			if (this.usbSerialPort != null) {
				byte[] readBuffer;

				if (dataBuffer.length > 1) {
					// A multi-byte read first waits maxWaitBytes * length / 14 ms, e.g. 15 * 55 /
					// 14 = 58 ms.
					WaitTimer.delay(maxWaitBytes * dataBuffer.length / 14);
				}
				while (expectedLength != totalLength && maxRetry-- > 0) {
					// Only the bytes still expected are asked for; bytes that follow stay with the
					// port for the next read.
					readBuffer = new byte[expectedLength - totalLength];
					newLength = this.usbSerialPort.syncRead(readBuffer, 20);
					if (newLength > 0) {
						System.arraycopy(readBuffer, 0, dataBuffer, totalLength, newLength);
						totalLength += newLength;
						if (HottDataViewer.DEBUG) Log.i(CLASS_NAME, totalLength + " bytes red");
					}

					// With strict checking, a read that has received nothing fails once fewer than
					// four polls remain, before the full timeout runs out.
					if (isStrictCheck && maxRetry / 4 <= 0 && totalLength == 0) {
						Exception e = new Exception("serial failed write, no byte received!");
						Log.w(CLASS_NAME, e.getMessage());
						throw e;
					}
					else
						if (maxRetry <= 0) {
							Exception e = new Exception("serial connection timeout!");
							Log.w(CLASS_NAME, e.getMessage());
							throw e;
						}
					if (expectedLength != totalLength) WaitTimer.delay(20);
				}
			}
			else {
				if (dataBuffer.length > 1) {
					WaitTimer.delay(maxWaitBytes * dataBuffer.length / 14);
				}
				// Over Bluetooth only the available bytes are read, so the call never blocks for
				// more than the bytes already waiting.
				while (expectedLength != totalLength) {
					if (maxRetry-- <= 0) {
						break;
					}
					if (this.btInStream.available() > 0) {
						totalLength += this.btInStream.read(dataBuffer, totalLength, expectedLength-totalLength);
						if (HottDataViewer.DEBUG) Log.i(CLASS_NAME, totalLength + " bytes red");
					}

					if (isStrictCheck && maxRetry / 4 <= 0 && totalLength == 0) {
						Exception e = new Exception("serial failed write, no byte received!");
						Log.w(CLASS_NAME, e.getMessage());
						throw e;
					}
					else
						if (maxRetry <= 0) {
							Exception e = new Exception("serial connection timeout!");
							Log.w(CLASS_NAME, e.getMessage());
							throw e;
						}

					if (expectedLength != totalLength) WaitTimer.delay(20);
				}
			}

		}
		catch (Exception e) {
			// Failures are counted in xferErrors. The first 24 surface as TimeoutException, which
			// the getData methods retry once. The 25th stops gathering with an IOException.
			if (e.getMessage().contains("serial connection timeout!") && e.getMessage().contains("failed write, no byte received!"))
				throw new IOException(e.getMessage());
			else
				if (++HoTTAdapter.xferErrors < XFER_ERROR_LIMIT) {
					throw new TimeoutException(e.getMessage());
				}
				else {
					Log.e(CLASS_NAME, e.getMessage(), e);
					isDataGatheringActive = false;
					throw new IOException("Number of tranfer error exceed the acceptable limit of " + XFER_ERROR_LIMIT);
				}
		}

		if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, "serial read : " + StringHelper.byte2Hex2CharString(dataBuffer, totalLength));
		// Counts successful reads only, for the periodic USB reset in the getData variants.
		++this.receiveLoopCounter;
		return dataBuffer;
	}

	private void write(byte[] data) throws IOException {
		// Stale Bluetooth input is drained before each write, so the next read starts with the
		// answer to this request.
		if (this.btInStream != null) {
			int availableBytes = this.btInStream.available();
			if (availableBytes != 0) {
				byte[] buffer = new byte[availableBytes];
				Log.w(CLASS_NAME, "serial clean inputStream left bytes -> " + this.btInStream.read(buffer));
			}
		}
		try {
			if (this.usbSerialPort != null) {
				// USB writes use a 3 ms timeout.
				this.usbSerialPort.syncWrite(data, 3);
			}
			else {
				this.btOutStream.write(data);
			}
		}
		catch (IOException e) {
			// A failed write stops gathering and is passed on to the caller.
			Log.e(CLASS_NAME, e.getMessage(), e);
			isDataGatheringActive = false;
			throw e;
		}
		if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, String.format("serial write: %s", StringHelper.byte2Hex2CharString(data, data.length)));

	}

	public void setSimulation(boolean isSimulation) {
		this.isSimulation = isSimulation;
	}

	public boolean isSimulation() {
		return this.isSimulation;
	}

	/**
	 * update the S switch states from the control data
	 * @return the number of the first changed switch, 0 if none changed
	 */
	private int setSwitchS() {
		// Checks bit by bit in bytes 161 and 162; switch i is bit (i - 1) % 8 of its byte. Only
		// the first difference is stored and returned. Example: byte 161 becoming 0x04 from
		// all-off returns 3 and sets entry 2; further changes are reported on later calls.
		int i = 1;
		for (int j = 0; j < 2; j++) {
			int idx = 161 + j;
			for (int b = 0x01; i <= (j + 1) * 8; b *= 2, i++) {
				if (isSwitchS[i - 1] != ((b & dataBuffer[idx]) != 0)) {
					isSwitchS[i - 1] = ((b & dataBuffer[idx]) != 0);
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Numbers outside 1 to 16, including the 0 meaning "no change", give false.
	 */
	private boolean isSwitchS(int number) {
		if (number >= 1 && number <= isSwitchS.length)
			return isSwitchS[number - 1];
		else
			return false;
	}

	/**
	 * update the G switch states from the control data
	 * @return the number of the first changed switch, 0 if none changed
	 */
	private int setSwitchG() {
		// Single-byte bank at index 169 of the control-1 frame, scanned like the S bank.
		int i = 1;
		for (int j = 0; j < 1; j++) {
			int idx = 169 + j;
			for (int b = 0x01; i <= (j + 1) * 8; b *= 2, i++) {
				if (isSwitchG[i - 1] != ((b & dataBuffer[idx]) != 0)) {
					isSwitchG[i - 1] = ((b & dataBuffer[idx]) != 0);
					return i;
				}
			}
		}
		return 0;
	}

	private boolean isSwitchG(int number) {
		if (number >= 1 && number <= isSwitchG.length)
			return isSwitchG[number - 1];
		else
			return false;
	}

	/**
	 * update the L switch states from the control data
	 * @return the number of the first changed switch, 0 if none changed
	 */
	private int setSwitchL() {
		// Single-byte bank at index 173 of the control-1 frame, scanned like the S bank.
		int i = 1;
		for (int j = 0; j < 1; j++) {
			int idx = 173 + j;
			for (int b = 0x01; i <= (j + 1) * 8; b *= 2, i++) {
				if (isSwitchL[i - 1] != ((b & dataBuffer[idx]) != 0)) {
					isSwitchL[i - 1] = ((b & dataBuffer[idx]) != 0);
					return i;
				}
			}
		}
		return 0;
	}

	private boolean isSwitchL(int number) {
		if (number >= 1 && number <= isSwitchL.length)
			return isSwitchL[number - 1];
		else
			return false;
	}

	/**
	 * Maps a name such as "S3" or "G 5" to the stored state; an unknown prefix gives false and a
	 * non-numeric number throws NumberFormatException.
	 */
	private boolean getSwitchSetting(String configSwitch) {

		if (configSwitch.startsWith("S")) {
			return isSwitchS(Integer.valueOf(configSwitch.substring(1).trim()));
		}
		else
			if (configSwitch.startsWith("G")) {
				return isSwitchG(Integer.valueOf(configSwitch.substring(1).trim()));
			}
			else
				if (configSwitch.startsWith("L")) {
					return isSwitchL(Integer.valueOf(configSwitch.substring(1).trim()));
				}
		return false;
	}

	/**
	 * evaluate a configured switch, returns the given default if the switch is not enabled
	 */
	protected boolean evaluateSwitch(Context context, String isSwitchEnabledKey, String switchStateKey, String switchNameKey, boolean defaultState) {
		// For an enabled switch the result is true when (stored state text equals "___") equals
		// the switch's current state: with "___" it follows the switch, otherwise it is inverted.
		// A disabled switch returns defaultState.
		boolean isOn = defaultState;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (settings.getBoolean(isSwitchEnabledKey, false)) {
			if (settings.getBoolean(isSwitchEnabledKey, false) && settings.getString(switchStateKey, "").equals("___") == getSwitchSetting(settings.getString(switchNameKey, ""))) {
				isOn = true;
			}
			else {
				isOn = false;
			}
		}
		return isOn;
	}

	public static boolean isDataGatheringActive() {
		return isDataGatheringActive;
	}

	public static boolean isTextGatheringActive() {
		return isTextGatheringActive;
	}

	public static void setPreferencesOpen(boolean isPreferencesOpen) {
		HoTTAdapter.isPreferencesOpen = isPreferencesOpen;
	}

	/**
	 * Returns the shared static array itself, so callers see and can change the live flags.
	 */
	public boolean[] getSensorTypes() {
		return isSensorType;
	}

	/**
	 * Takes effect on the next text query; see TEXT_BUTTON_INUSE_19200 for when it is set back.
	 */
	public static void setTextButtonToUseOnce(byte button) {
		if (HottDataViewer.INFO) Log.i(CLASS_NAME, String.format("set button to  = 0x%02X", button));
		TEXT_BUTTON_INUSE_19200 = button;
		isButtonChanged = true;
	}

	public static boolean[] getSensorType() {
		return SerialDataGatherer.isSensorType;
	}

	/**
	 * True when both the receiver and the GPS entries of SerialDataGatherer's presence array are
	 * set.
	 */
	public static boolean isSensorTypeGPS() {
		return SerialDataGatherer.isSensorType[0] && SerialDataGatherer.isSensorType[2];
	}

	public void cancelGathererLoop() {
		// Ends the map service flight first when that service was initialised and its usage
		// preference is non-zero, then stops gathering.
		if (AirMap.hasBeenInitialized() && Preferences.getAirMapUsage(dataViewerContext) != 0) AirMapUtils.endFlight();
		isDataGatheringActive = false;
	}

	/**
	 * Callers multiply the result by -1000, so 22 becomes -22000 in recording slot 26.
	 */
	private int Calc_RF_DBM(int signalByte) {
		// 0 gives 0. Below 128 the result is 72 - signalByte/2, e.g. 100 gives 22. From 128 on it is 72 +
		// (256 - signalByte)/2, e.g. 200 gives 100.
		return (signalByte >= 128) ?  72 + ((256-signalByte)>>1) : (signalByte == 0) ? 0 : 72 - (signalByte>>1);
	}

	@Override
	public String getName() {
		// This name is also the key for the stored measurement configuration read by
		// getMeasurementConfig.
		return "HoTTViewerAdapter";
	}

	@Override
	public double getTimeStep_ms() {
		return -1.0;
	}
}
