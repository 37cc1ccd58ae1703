package com.meltetor.hott.viewer2;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.airmap.airmapsdk.models.Coordinate;
import com.airmap.airmapsdk.models.rules.AirMapRuleset;
import com.airmap.airmapsdk.models.status.AirMapAirspaceStatus;
import com.airmap.airmapsdk.networking.services.AirMap;
import com.mapbox.mapboxsdk.geometry.LatLng;

import gde.GDE;
import gde.data.RecordSet;
import gde.device.meltetor.HoTTAdapter;
import gde.utils.StringHelper;
import gde.utils.WaitTimer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data gathering thread of one Bluetooth, USB or simulation connection. It detects the sensors, polls them
 * through HoTTAdapter, records the points, builds the table values, times, vario value and voice
 * announcements and hands them to the view handler.
 */
public class SerialDataGatherer extends HoTTAdapter implements Runnable {
	private static final String								CLASS_NAME						= "SerialDataGatherer";
	private static final String[]							SENSOR_NAMES					= { "RX", "VARIO", "GPS", "GAM", "EAM", "ESC" };
	private static final long									CLIMB_CYCLE_MS				= 5000;

	private final DataGatheringService				service;
	private final HottDataViewer							parentContext;
	private final Handler											messageHandler;
	private BluetoothSocket										btSocket;
	private UsbService												usbService;
	// the gatherer started last owns the shared gathering flags
	private static volatile SerialDataGatherer	flagsOwner;
	private Handler														smartBoxTextUpdateHandler;
	private volatile boolean									isCancelRequested;
	private static volatile boolean						isPreferencesUpdateRequired;
	private static List<LatLng>								airSpacePolygon;
	private static volatile AirMapAirspaceStatus.StatusColor	airSpaceStatusColor;

	/**
	 * [0] total time and [1] run time in ms, [2] start of lap counting and [3] last lap mark as epoch ms (0 = not counting).
	 */
	private final long[]											times									= new long[4];
	private boolean														isTimesRestored;
	private int																lastLatitude, lastLongitude;
	private RecordSet													recordSet;
	private int[]															recordingData;
	private final double[]										minValues							= new double[this.sensorDataSize], maxValues = new double[this.sensorDataSize];
	private final boolean[]										isMinMaxValid					= new boolean[this.sensorDataSize];
	private String														detectedSensors;

	// settings, read by updatePreferences
	private final List<Announcement>					announcementList			= new ArrayList<>();
	private final boolean[]										isMuted								= new boolean[this.sensorDataSize];
	private final Map<Integer, Long>					sensorWarnings				= new HashMap<>();
	private boolean														isSensorWarning, isAirMapUsed, isCountDownTimer;
	private long															warningCycle_ms;
	private int																totalTimeTrigger, runTimeTrigger, countDownStart_s, varioIntegrationTime;
	private int																lapMinTime_s, lapCountMax, lapCountingTime_s;
	private double[]													startLine;

	// switch states, read by updateSwitches
	private boolean														isVarioOn, isIntegralVarioOn, isAddPointsOn, isLapSwitchOn, isLapCountingDone;
	private Boolean														isRunTimeOn, isTotalTimeOn;																		// null while no switch is assigned
	private final boolean[]										isNextValueOn					= new boolean[4];
	private final int[]												nextValueIndex				= new int[4];

	/**
	 * A warning (key null) or a periodic announcement (key of its SwitchableAnnouncements) of one record. It fires when
	 * the value is not 0, lies beyond the limit in the direction of sign (0: any value) and the climb direction fits
	 * vario (0: any): at once when this starts to hold, then every cycle while it holds.
	 */
	private static class Announcement {
		final String	key;
		final int			record, sign, vario;
		final double	limit;
		final long		cycle_ms;
		boolean				isActive;
		long					last_ms;
		double				reference;

		Announcement(String key, int record, double limit, int sign, int vario, long cycle_ms) {
			this.key = key;
			this.record = record;
			this.limit = limit;
			this.sign = sign;
			this.vario = vario;
			this.cycle_ms = cycle_ms;
		}
	}

	/**
	 * gatherer for a connected Bluetooth socket
	 */
	public SerialDataGatherer(DataGatheringService service, BluetoothSocket socket, HottDataViewer parentContext, Handler connectionStateHandler, Handler messageHandler) {
		this(service, parentContext, messageHandler);
		this.btSocket = socket;
		try {
			this.btInStream = socket.getInputStream();
			this.btOutStream = socket.getOutputStream();
		}
		catch (IOException e) {
			Log.e(CLASS_NAME, "Bluetooth streams not available", e);
		}
	}

	/**
	 * gatherer for the serial port UsbService has opened
	 */
	public SerialDataGatherer(DataGatheringService service, UsbService usbService, HottDataViewer parentContext, Handler connectionStateHandler, Handler messageHandler) {
		this(service, parentContext, messageHandler);
		this.usbService = usbService;
		this.usbSerialPort = usbService.getSerialPort();
	}

	/**
	 * gatherer reading the simulation file, which may be null or missing
	 */
	public SerialDataGatherer(DataGatheringService service, String simulationFileName, HottDataViewer parentContext, Handler connectionStateHandler, Handler messageHandler) {
		this(service, parentContext, messageHandler);
		setSimulation(true);
		try {
			if (simulationFileName != null) this.simulationDataReader = new BufferedReader(new InputStreamReader(new FileInputStream(simulationFileName), "ISO-8859-1"));
		}
		catch (IOException e) {
			Log.e(CLASS_NAME, "simulation file not readable " + simulationFileName, e);
		}
	}

	private SerialDataGatherer(DataGatheringService service, HottDataViewer parentContext, Handler messageHandler) {
		super(parentContext);
		this.service = service;
		this.parentContext = parentContext;
		this.messageHandler = messageHandler;
	}

	@Override
	public void run() {
		boolean isLinkLost = false;
		flagsOwner = this;
		airSpacePolygon = null;
		airSpaceStatusColor = null;
		try {
			updatePreferences();
			this.protocolType = Protocol.values()[Preferences.getProtocolType(this.parentContext)];
			if (this.isSimulation && this.simulationDataReader == null) {
				this.service.sendMessageConnectionStateHandler(HottDataViewer.MESSAGE_TOAST_STRING, HottDataViewer.TOAST, this.parentContext.getString(R.string.simulation_file_missing));
			}
			else if (!this.isSimulation && this.usbSerialPort == null && this.btInStream == null) {
				this.service.connectionRequiresHarwareRestart();
			}
			else {
				if (this.usbSerialPort != null) resetSerialPort(this.protocolType == Protocol.TYPE_115200 ? 115200 : 19200);
				// isSensorType is static and still holds the sensors of the previous connection.
				Arrays.fill(isSensorType, false);
				for (int i = 0; i < 3 && !isSensorType[0] && !this.isCancelRequested; i++) {
					try {
						detectSensorType(isSensorType);
					}
					catch (Exception e) {
						Log.w(CLASS_NAME, "detectSensorType " + e.getMessage());
					}
				}
				if (!this.isCancelRequested && !isSensorType[0]) {
					this.service.checkProtocol();
				}
				else if (!this.isCancelRequested) {
					gather();
					isLinkLost = !this.isCancelRequested && !this.isSimulation;
				}
			}
		}
		catch (Exception e) {
			Log.e(CLASS_NAME, "data gathering failed", e);
			isLinkLost = !this.isCancelRequested && !this.isSimulation;
		}
		finally {
			try {
				if (this.simulationDataReader != null) this.simulationDataReader.close();
				if (this.btInStream != null) this.btInStream.close();
				if (this.btOutStream != null) this.btOutStream.close();
				if (this.btSocket != null) this.btSocket.close();
			}
			catch (IOException e) {
				Log.w(CLASS_NAME, e.getMessage());
			}
			// A newer gatherer, of this or another service, may own the shared flags and the state already; the USB port
			// belongs to UsbService.
			if (flagsOwner == this) {
				isDataGatheringActive = false;
				isTextGatheringActive = false;
			}
			if (this.service.connectedThread == this) {
				if (this.lastLatitude != 0 && this.lastLongitude != 0) this.service.saveGpsCoordinates();
				if (isLinkLost)
					this.service.connectionLost();
				else if (this.service.getState() != DataGatheringService.STATE_DISCONNECTED)
					this.service.setState(DataGatheringService.STATE_DISCONNECTED);
			}
		}
	}

	/**
	 * polls the detected sensors until the link fails or the loop is cancelled
	 */
	private void gather() throws IOException {
		this.queryRing.clear();
		StringBuilder sensors = new StringBuilder();
		for (int i = 0; i < isSensorType.length; i++) {
			if (isSensorType[i] && i > 0) this.queryRing.add(i);
			if (isSensorType[i]) sensors.append(SENSOR_NAMES[i]).append(' ');
		}
		this.detectedSensors = sensors.toString().trim();
		if (!this.isSimulation) this.service.setState(DataGatheringService.STATE_CONNECTED);

		this.recordSet = RecordSet.getInstance(GDE.device != null ? GDE.device : this);
		if (Preferences.isResetRecordSetEachStart(this.parentContext)) {
			this.recordSet.clear();
			LapDetails.getInstance().clear();
		}
		if (!this.isTimesRestored) Arrays.fill(this.times, 0);
		// point time = now - timeBase_ms: a kept recording goes on in real time or, without gap, from its last point
		long timeBase_ms = System.currentTimeMillis();
		int points = this.recordSet.getRecordDataSize(true);
		if (points > 0) timeBase_ms = Preferences.isAppendRecordDataWithoutGap(this.parentContext) ? timeBase_ms - (long) this.recordSet.getTime_ms(points - 1) : this.recordSet.getStartTimeStamp();
		this.parentContext.sendInitialTimeMessage();
		this.recordingData = new int[this.sensorDataSize];
		long lastCycle_ms = System.currentTimeMillis();
		boolean isTextMode = false;
		// only now, read failures while probing absent sensors would have cleared it
		isDataGatheringActive = true;

		// a USB link ends when UsbService has closed the port, as when the adapter is unplugged
		while (isDataGatheringActive && !this.isCancelRequested && (this.usbService == null || this.usbService.getSerialPort() == this.usbSerialPort)) {
			if (isPreferencesUpdateRequired) {
				isPreferencesUpdateRequired = false;
				updatePreferences();
			}
			if (isTextGatheringActive) {
				// a query cycle still running when the SmartBox switched over may have overwritten its sensor: receiver pages first, as it asks
				if (!isTextMode) setSensorType(TEXT_RECEIVER_DATA_19200);
				isTextMode = true;
				String page = getSensorTextData();
				if (page.length() > 0 && this.smartBoxTextUpdateHandler != null) this.smartBoxTextUpdateHandler.obtainMessage(HottDataViewer.MESSAGE_UPDATE_SMART_BOX_TEXT, page).sendToTarget();
				continue;
			}
			isTextMode = false;
			long cycleStart_ms = System.currentTimeMillis();
			try {
				getSensorBinData(isSensorType, this.recordingData);
			}
			catch (TimeoutException e) {
				if (this.isSimulation) break;
				this.service.connectionTimeout();
				continue;
			}
			long now = System.currentTimeMillis();
			if (this.isSwitchChanged) {
				this.isSwitchChanged = false;
				updateSwitches(true);
			}
			if (DataGatheringService.switchable.length() > 0) {
				// a context menu change "name;state;key;index"
				String[] change = DataGatheringService.switchable.split(";");
				DataGatheringService.switchable = "";
				DataGatheringService.switchables.set(Integer.parseInt(change[3]), change[0] + ";" + change[1] + ";" + change[2]);
				updateMuted();
			}

			long cycle_ms = now - lastCycle_ms;
			lastCycle_ms = now;
			if (this.isTotalTimeOn != null ? this.isTotalTimeOn : isTimerTriggered(this.totalTimeTrigger)) this.times[0] += cycle_ms;
			if (this.isRunTimeOn != null ? this.isRunTimeOn : isTimerTriggered(this.runTimeTrigger)) this.times[1] += cycle_ms;

			if (this.isAddPointsOn) this.recordSet.addPoints(this.recordingData, now - timeBase_ms);
			// min and max from the first value that is not 0
			for (int i = 0; i < this.recordingData.length; i++) {
				double value = getValue(i);
				if (this.isMinMaxValid[i] || value != 0) {
					this.minValues[i] = this.isMinMaxValid[i] ? Math.min(this.minValues[i], value) : value;
					this.maxValues[i] = this.isMinMaxValid[i] ? Math.max(this.maxValues[i], value) : value;
					this.isMinMaxValid[i] = true;
				}
			}

			updatePosition(now);
			if (this.startLine != null && this.times[2] != 0 && now - this.times[2] > this.lapCountingTime_s * 1000L) this.isLapCountingDone = true;
			this.isSwitchLapCounting = this.startLine != null && this.times[2] != 0 && !this.isLapCountingDone;

			if (this.isSensorWarning) {
				for (int i = 0; i < this.sensorWarningNumbers.length; i++) {
					int id = this.sensorWarningNumbers[i];
					if (id != 0 && (!this.sensorWarnings.containsKey(id) || now - this.sensorWarnings.get(id) >= this.warningCycle_ms)) {
						DataGatheringService.announcements.add(id);
						this.sensorWarnings.put(id, now);
					}
					this.sensorWarningNumbers[i] = 0;
				}
			}
			for (Announcement announcement : this.announcementList) {
				checkAnnouncement(announcement, now);
			}

			int climbRecord = !this.isIntegralVarioOn ? 3 : this.varioIntegrationTime >= 10 ? 5 : this.varioIntegrationTime >= 3 ? 4 : 3;
			DataGatheringService.varioValue = this.isVarioOn ? this.recordingData[climbRecord] : 0;

			// TachometerView reads the last point of each record, so the view is updated only once there is one.
			if (this.recordSet.getRecordDataSize(true) > 0) updateView();

			if (this.protocolType == Protocol.TYPE_115200 && System.currentTimeMillis() - cycleStart_ms < 100) WaitTimer.delay(100 - (System.currentTimeMillis() - cycleStart_ms));
		}
	}

	/**
	 * keeps the last GPS fix and runs lap counting by start line and AirMap with it
	 */
	private void updatePosition(long now) {
		int latitude = this.recordingData[22], longitude = this.recordingData[23];
		if (latitude == 0 || longitude == 0) return;

		double latDegree = AirMapUtils.translate2degree(latitude), lonDegree = AirMapUtils.translate2degree(longitude);
		if (this.lastLatitude != 0 && this.startLine != null && !this.isLapCountingDone
				&& isCrossing(this.startLine, AirMapUtils.translate2degree(this.lastLatitude), AirMapUtils.translate2degree(this.lastLongitude), latDegree, lonDegree))
			markLap(now);
		this.lastLatitude = latitude;
		this.lastLongitude = longitude;

		if (this.isAirMapUsed) {
			if (airSpacePolygon == null) {
				// take-off point: keep the airspace around it and submit the flight plan
				Coordinate takeoff = new Coordinate(latDegree, lonDegree);
				int radius = Preferences.getAirMapStatusRadius(this.parentContext);
				List<Coordinate> circle = AirMapUtils.calculateCirclePolyline(takeoff, radius, 1, 360);
				airSpacePolygon = AirMapUtils.fromCoordinate2LatLng(circle);
				try {
					JSONArray ring = new JSONArray();
					for (Coordinate coordinate : circle)
						ring.put(new JSONArray().put(coordinate.getLongitude()).put(coordinate.getLatitude()));
					JSONObject geometry = new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(ring));
					AirMapUtils.createSaveSubmitFlightPlan(geometry, 0f, takeoff, new ArrayList<AirMapRuleset>(), this.recordSet, this.service);
				}
				catch (JSONException e) {
					Log.e(CLASS_NAME, "flight plan geometry", e);
				}
			}
			else if (AirMapUtils.isActiveFlight()) {
				// altitude m, ground speed km/h to m/s, heading degree
				AirMapUtils.updateCurrentFlight(latDegree, lonDegree, this.recordingData[6] / 1000f, this.recordingData[7] / 3600f, this.recordingData[21] / 1000f);
			}
		}
	}

	/**
	 * @return true if the move from point a to point b crosses the line {lat1, lon1, lat2, lon2}
	 */
	private static boolean isCrossing(double[] line, double aLat, double aLon, double bLat, double bLon) {
		return side(line[0], line[1], line[2], line[3], aLat, aLon) * side(line[0], line[1], line[2], line[3], bLat, bLon) < 0
				&& side(aLat, aLon, bLat, bLon, line[0], line[1]) * side(aLat, aLon, bLat, bLon, line[2], line[3]) < 0;
	}

	private static double side(double x1, double y1, double x2, double y2, double x, double y) {
		return (x2 - x1) * (y - y1) - (y2 - y1) * (x - x1);
	}

	/**
	 * a start line crossing or lap switch flip: the first one starts lap counting, each later one ends a lap
	 */
	private void markLap(long now) {
		if (this.times[2] == 0) {
			this.times[2] = this.times[3] = now;
		}
		else if (now - this.times[3] >= this.lapMinTime_s * 1000L) {
			int lap = LapDetails.getInstance().size() + 1;
			double lapTime_s = (now - this.times[3]) / 1000.0;
			LapDetails.getInstance().add(String.format(Locale.ENGLISH, "%02d %7.2f", lap, lapTime_s));
			announceNumber(lap);
			announceNumber(lapTime_s);
			this.times[3] = now;
			this.isLapCountingDone = lap >= this.lapCountMax || now - this.times[2] >= this.lapCountingTime_s * 1000L;
		}
	}

	private boolean isTimerTriggered(int trigger) {
		// 0: while the link is up, else while the current exceeds trigger A
		return trigger == 0 ? this.isRxTxSignal : this.recordingData[10] > trigger * 1000;
	}

	/**
	 * @return the physical value of the record
	 */
	private double getValue(int record) {
		return translateValue(this.recordSet.get(record), this.recordingData[record] / 1000.0);
	}

	private void checkAnnouncement(Announcement announcement, long now) {
		double value = getValue(announcement.record);
		boolean isHolding = value != 0 && (announcement.sign == 0 || (value - announcement.limit) * announcement.sign > 0)
				&& (announcement.vario == 0 || (this.recordingData[3] >= 0) == (announcement.vario > 0));
		if (announcement.record == 24 && announcement.sign < 0) isHolding |= this.isTransnitterVoltageLow;
		if (isHolding && !(announcement.key != null && this.isMuted[announcement.record]) && (!announcement.isActive || now - announcement.last_ms >= announcement.cycle_ms)) {
			boolean isDelta = HottDataViewer.SwitchableAnnouncements.IS_ANNOUNCEMENT_DELTA_HEIGHT.value().equals(announcement.key);
			announceNumber(isDelta ? value - announcement.reference : value);
			announcement.reference = value;
			announcement.last_ms = now;
		}
		announcement.isActive = isHolding;
	}

	/**
	 * queues the voice ids of a number: one decimal below 10 as two numbers, above 100 hundreds and rest
	 */
	private void announceNumber(double value) {
		double absValue = Math.abs(value);
		if (absValue < 10 && absValue != Math.floor(absValue)) {
			int tenths = (int) Math.round(absValue * 10);
			DataGatheringService.announcements.add(HottDataViewer.numbers[tenths / 10]);
			DataGatheringService.announcements.add(HottDataViewer.numbers[tenths % 10]);
		}
		else {
			int number = (int) Math.min(Math.round(absValue), 10099);
			if (number > 100) DataGatheringService.announcements.add(HottDataViewer.numbers[number / 100]);
			DataGatheringService.announcements.add(HottDataViewer.numbers[number > 100 ? number % 100 : number]);
		}
	}

	/**
	 * announces the value of a table row ordinal: 24, 25 the timers in minutes and seconds, above 25 records 24 to 26
	 */
	private void announceOrdinal(int ordinal) {
		if (ordinal == 24 || ordinal == 25) {
			long seconds = Math.abs(getTimer(ordinal)) / 1000;
			announceNumber(seconds / 60);
			announceNumber(seconds % 60);
		}
		else if (ordinal < this.sensorDataSize + 2) {
			announceNumber(getValue(ordinal > 25 ? ordinal - 2 : ordinal));
		}
	}

	/**
	 * @return total time (24) or run time (25) in ms, the run time counting down from its start value if so configured
	 */
	private long getTimer(int ordinal) {
		if (ordinal == 24) return this.times[0];
		return this.isCountDownTimer ? this.countDownStart_s * 1000L - this.times[1] : this.times[1];
	}

	/**
	 * fills the table lists in the order of the table rows and sends them with vario value, announcements and, the
	 * first time, the detected sensors
	 */
	private void updateView() {
		ArrayList<String> ordinals = new ArrayList<>(), values = new ArrayList<>(), mins = new ArrayList<>(), maxs = new ArrayList<>();
		for (short ordinal : this.parentContext.getTableRowMeasurementOrdinals()) {
			ordinals.add(String.valueOf(ordinal));
			if (ordinal == 22 || ordinal == 23) {
				int degree = this.recordingData[ordinal] / 1000000;
				values.add(String.format(Locale.ENGLISH, "%d %.4f", degree, Math.abs(this.recordingData[ordinal] - degree * 1000000) / 10000.0));
			}
			else if (ordinal == 24 || ordinal == 25) {
				long time_ms = getTimer(ordinal);
				values.add(String.format(Locale.ENGLISH, "%s%02d:%02d", time_ms < 0 ? "-" : "", Math.abs(time_ms) / 60000, Math.abs(time_ms) / 1000 % 60));
			}
			else if (ordinal < this.sensorDataSize + 2) {
				int record = ordinal > 25 ? ordinal - 2 : ordinal;
				values.add(format(getValue(record)));
				mins.add(format(this.minValues[record]));
				maxs.add(format(this.maxValues[record]));
			}
		}
		DataGatheringService.ordinals.clear();
		DataGatheringService.ordinals.addAll(ordinals);
		DataGatheringService.values.clear();
		DataGatheringService.values.addAll(values);
		DataGatheringService.mins.clear();
		DataGatheringService.mins.addAll(mins);
		DataGatheringService.maxs.clear();
		DataGatheringService.maxs.addAll(maxs);

		// own copies: the handler works on the lists on the UI thread while this thread goes on
		Message message = this.messageHandler.obtainMessage(HottDataViewer.MESSAGE_UPDATE_MEASUREMENTS);
		Bundle data = new Bundle();
		data.putStringArrayList(HottDataViewer.MESSAGE_MEASUREMENT_ORDINALS, ordinals);
		data.putStringArrayList(HottDataViewer.MESSAGE_MEASUREMENTS_VALUES, values);
		data.putStringArrayList(HottDataViewer.MESSAGE_MEASUREMENTS_MINS, mins);
		data.putStringArrayList(HottDataViewer.MESSAGE_MEASUREMENTS_MAXS, maxs);
		data.putIntegerArrayList(HottDataViewer.MESSAGE_ANNOUNCEMENTS, new ArrayList<>(DataGatheringService.announcements));
		DataGatheringService.announcements.clear();
		data.putInt(HottDataViewer.MESSAGE_VARIO, DataGatheringService.varioValue);
		data.putString(HottDataViewer.MESSAGE_DETECTED_SENSORS, this.detectedSensors);
		this.detectedSensors = null;
		message.setData(data);
		this.messageHandler.sendMessage(message);
	}

	private static String format(double value) {
		return String.format(Locale.getDefault(), Math.abs(value) < 100 ? "%.1f" : "%.0f", value);
	}

	/**
	 * reads the switch functions; with isAction a rising edge of a next value or lap switch acts
	 */
	private void updateSwitches(boolean isAction) {
		this.isVarioOn = evaluateSwitch(this.parentContext, HottDataViewer.IS_SWITCH_VARIO, HottDataViewer.STATE_SWITCH_VARIO, HottDataViewer.NAME_SWITCH_VARIO, true);
		this.isIntegralVarioOn = evaluateSwitch(this.parentContext, HottDataViewer.IS_SWITCH_INTEGALVARIO, HottDataViewer.STATE_SWITCH_INTEGRALVARIO, HottDataViewer.NAME_SWITCH_INTEGRALVARIO, false);
		this.isAddPointsOn = evaluateSwitch(this.parentContext, HottDataViewer.IS_SWITCH_ADD_CURVE_POINTS, HottDataViewer.STATE_SWITCH_ADD_CURVE_POINTS, HottDataViewer.NAME_SWITCH_ADD_CURVE_POINTS, true);
		this.isRunTimeOn = Preferences.getBoolean(this.parentContext, HottDataViewer.IS_SWITCH_RUN_TIME)
				? evaluateSwitch(this.parentContext, HottDataViewer.IS_SWITCH_RUN_TIME, HottDataViewer.STATE_SWITCH_RUN_TIME, HottDataViewer.NAME_SWITCH_RUN_TIME, false) : null;
		this.isTotalTimeOn = Preferences.getBoolean(this.parentContext, HottDataViewer.IS_SWITCH_TOTAL_TIME)
				? evaluateSwitch(this.parentContext, HottDataViewer.IS_SWITCH_TOTAL_TIME, HottDataViewer.STATE_SWITCH_TOTAL_TIME, HottDataViewer.NAME_SWITCH_TOTAL_TIME, false) : null;
		for (int k = 1; k <= 3; k++) {
			boolean isOn = evaluateSwitch(this.parentContext, "is_switch_" + k + "_next_value", "state_switch_" + k + "_next_value", "name_switch_" + k + "_next_value", false);
			if (isAction && isOn && !this.isNextValueOn[k]) {
				List<String> ids = StringHelper.stringToList(Preferences.getString(this.parentContext, "measurement_list_switch_" + k), ':');
				boolean isSingleValue = k == 1 ? Preferences.isAnnounceSingleValue_1(this.parentContext) : k == 2 ? Preferences.isAnnounceSingleValue_2(this.parentContext) : Preferences.isAnnounceSingleValue_3(this.parentContext);
				if (isSingleValue && ids.size() > 0)
					announceOrdinal(Integer.parseInt(ids.get(this.nextValueIndex[k]++ % ids.size())));
				else if (!isSingleValue) for (String id : ids)
					announceOrdinal(Integer.parseInt(id));
			}
			this.isNextValueOn[k] = isOn;
		}
		boolean isOn = evaluateSwitch(this.parentContext, HottDataViewer.IS_SWITCH_LAP_COUNTING, HottDataViewer.STATE_SWITCH_LAP_COUNTING, HottDataViewer.NAME_SWITCH_LAP_COUNTING, false);
		if (isAction && isOn && !this.isLapSwitchOn && this.startLine == null && !this.isLapCountingDone) markLap(System.currentTimeMillis());
		this.isLapSwitchOn = isOn;
	}

	/**
	 * rebuilds the switchable announcements from the periodic ones as "name;state;key", one per record named by its
	 * measurement, keeping a state already set (1 on, 2 muted)
	 */
	private void updateSwitchables() {
		String[] names = getMeasurementNames();
		ArrayList<String> switchables = new ArrayList<>();
		for (Announcement announcement : this.announcementList) {
			String name = names[announcement.record], entry = name + ";1;" + announcement.key;
			for (String switchable : switchables)
				if (switchable.startsWith(name + ";")) entry = null;
			if (entry == null || announcement.key == null) continue;
			for (String switchable : DataGatheringService.switchables)
				if (switchable.startsWith(name + ";")) entry = name + ";" + switchable.split(";")[1] + ";" + announcement.key;
			switchables.add(entry);
		}
		DataGatheringService.switchables.clear();
		DataGatheringService.switchables.addAll(switchables);
		updateMuted();
	}

	private void updateMuted() {
		List<String> names = Arrays.asList(getMeasurementNames());
		Arrays.fill(this.isMuted, false);
		for (String switchable : DataGatheringService.switchables) {
			int record = names.indexOf(switchable.split(";")[0]);
			if (record >= 0) this.isMuted[record] = switchable.split(";")[1].equals("2");
		}
	}

	/**
	 * (re)reads the settings the gatherer works with
	 */
	private void updatePreferences() {
		HottDataViewer ctx = this.parentContext;
		int level = Preferences.getLoggingLevel(ctx);
		HottDataViewer.VERBOSE = level <= Log.VERBOSE;
		HottDataViewer.DEBUG = level <= Log.DEBUG;
		HottDataViewer.INFO = level <= Log.INFO;
		this.rxAbsorptioLevel = Preferences.getRxAbsorptionLevel(ctx);
		PRIO_SENSOR = Preferences.getPrioSensor(ctx);
		this.isQueryOptimizationEnabled = Preferences.isQueryOptimizationEnabled(ctx);
		this.isSensorWarning = Preferences.isSensorInverseBitsUse4Warning(ctx);
		this.warningCycle_ms = Preferences.getWarningAnnouncementCycleTime(ctx) * 1000L;
		this.totalTimeTrigger = Preferences.getTotalTimeTrigger(ctx);
		this.runTimeTrigger = Preferences.getRunTimeTrigger(ctx);
		this.isCountDownTimer = Preferences.isCountDownTimer(ctx);
		this.countDownStart_s = Preferences.getCountDownTimerStartSetting(ctx);
		this.varioIntegrationTime = Preferences.getVarioIntegrationTime(ctx);
		this.lapMinTime_s = Preferences.getLapMinTime(ctx);
		this.lapCountMax = Preferences.getLapCountMaximum(ctx);
		this.lapCountingTime_s = Preferences.getLapCountingTime(ctx);
		this.isAirMapUsed = Preferences.getAirMapUsage(ctx) > 0 && AirMap.hasBeenInitialized();

		// start line "lat,lon:lat,lon" when lap counting uses start line and GPS
		this.startLine = null;
		String[] line = Preferences.getGeoPointsLine(ctx).split(":|,");
		if (Preferences.useStartLineAndGPS(ctx) == 1 && line.length == 4) {
			this.startLine = new double[4];
			for (int i = 0; i < 4; i++)
				this.startLine[i] = Double.parseDouble(line[i]);
		}

		// warnings: record, limit in the record's unit, -1 below or 1 above the limit
		this.announcementList.clear();
		addWarning(Preferences.isAnnouncementSpeedMaxSetting(ctx), 7, Preferences.getAnnouncementSpeedMaxSetting(ctx), 1);
		addWarning(Preferences.isAnnouncementStallSetting(ctx), 7, Preferences.getAnnouncementStallSetting(ctx), -1);
		addWarning(Preferences.isAnnouncementVoltageRxLow(ctx), 1, Preferences.getAnnouncementVoltageRxLowSetting(ctx) / 10.0, -1);
		addWarning(Preferences.isAnnouncementVoltageTxLow(ctx), 24, Preferences.getAnnouncementVoltageTxLowSetting(ctx) / 10.0, -1);
		addWarning(Preferences.isAnnouncementVoltageLow(ctx), 9, Preferences.getAnnouncementVoltageLowSetting(ctx) / 10.0, -1);
		addWarning(Preferences.isAnnouncementCellBalance(ctx), 14, Preferences.getAnnouncementCellBalanceSetting(ctx), 1);
		addWarning(Preferences.isAnnouncementCellAverage(ctx), 15, Preferences.getAnnouncementCellAverageSetting(ctx) / 10.0, -1);
		addWarning(Preferences.isAnnouncementCurrentHighSetting(ctx), 10, Preferences.getAnnouncementCurrentHighSetting(ctx), 1);
		addWarning(Preferences.isAnnouncementCapacityHighSetting(ctx), 11, Preferences.getAnnouncementCapacityHighSetting(ctx), 1);
		addWarning(Preferences.isAnnouncementTempratureRxSetting(ctx), 2, Preferences.getAnnouncementTempratureRxSetting(ctx), 1);
		addWarning(Preferences.isAnnouncementTempratureS1Setting(ctx), 16, Preferences.getAnnouncementTempratureS1Setting(ctx), 1);
		addWarning(Preferences.isAnnouncementTempratureS2Setting(ctx), 17, Preferences.getAnnouncementTempratureS2Setting(ctx), 1);
		addWarning(Preferences.isAnnouncementVoltageV1Setting(ctx), 18, Preferences.getAnnouncementVoltageV1Setting(ctx) / 10.0, -1);
		addWarning(Preferences.isAnnouncementVoltageV2Setting(ctx), 19, Preferences.getAnnouncementVoltageV2Setting(ctx) / 10.0, -1);
		addWarning(Preferences.isAnnouncementRevolutionSetting(ctx), 8, Preferences.getAnnouncementRevolutionSetting(ctx) * 100, 1);
		addWarning(Preferences.isAnnouncementDistanceSetting(ctx), 20, Preferences.getAnnouncementDistanceSetting(ctx), 1);
		addWarning(Preferences.isAnnouncementFuelSetting(ctx), 13, Preferences.getAnnouncementFuelSetting(ctx), -1);
		addWarning(Preferences.getAnnouncementHeightLevelMax(ctx) > 0, 6, Preferences.getAnnouncementHeightLevelMax(ctx), 1);

		// periodic announcements, cycle time in s, 0 is off
		addPeriodic(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_SPEED, 7, Preferences.getAnnouncementSpeedCycleTime(ctx));
		addPeriodic(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE_RX, 1, Preferences.getAnnouncementVoltageRxCycleTime(ctx));
		addPeriodic(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE_TX, 24, Preferences.getAnnouncementVoltageTxCycleTime(ctx));
		addPeriodic(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE, 9, Preferences.getAnnouncementVoltageCycleTime(ctx));
		addPeriodic(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_CURRENT, 10, Preferences.getAnnouncementCurrentCycleTime(ctx));
		addPeriodic(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_CAPACITY, 11, Preferences.getAnnouncementCapacityCycleTime(ctx));
		addPeriodic(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_RPM, 8, Preferences.getAnnouncementRpmCycleTime(ctx));
		addPeriodic(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_DISTANCE, 20, Preferences.getAnnouncementDistanceCycleTime(ctx));
		if (Preferences.isAnnouncementDeltaHeightCycleTime(ctx))
			addPeriodic(HottDataViewer.SwitchableAnnouncements.IS_ANNOUNCEMENT_DELTA_HEIGHT, 6, Preferences.getAnnouncementDeltaHeightCycleTime(ctx));
		// height above the level, climbing and sinking phase each with its own cycle time
		int heightLevel = Preferences.getAnnouncementHeightLevel(ctx);
		if (Preferences.getAnnouncementHeightTimePos(ctx) > 0)
			this.announcementList.add(new Announcement(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_POS.value(), 6, heightLevel, 1, 1, Preferences.getAnnouncementHeightTimePos(ctx) * 1000L));
		if (Preferences.getAnnouncementHeightTimeNeg(ctx) > 0)
			this.announcementList.add(new Announcement(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_NEG.value(), 6, heightLevel, 1, -1, Preferences.getAnnouncementHeightTimeNeg(ctx) * 1000L));
		// climb and sink rate beyond their thresholds in 0.1 m/s
		if (Preferences.isAnnouncementClimbVario(ctx))
			this.announcementList.add(new Announcement(HottDataViewer.SwitchableAnnouncements.IS_ANNOUNCEMENT_CLIMB.value(), 3, Preferences.getClimbThreshold(ctx) / 10.0, 1, 0, CLIMB_CYCLE_MS));
		if (Preferences.isAnnouncementSinkVario(ctx))
			this.announcementList.add(new Announcement(HottDataViewer.SwitchableAnnouncements.IS_ANNOUNCEMENT_SINK.value(), 3, -Preferences.getSinkThreshold(ctx) / 10.0, -1, 0, CLIMB_CYCLE_MS));
		updateSwitchables();
		updateSwitches(false);
	}

	private void addWarning(boolean isEnabled, int record, double limit, int sign) {
		if (isEnabled) this.announcementList.add(new Announcement(null, record, limit, sign, 0, this.warningCycle_ms));
	}

	private void addPeriodic(HottDataViewer.SwitchableAnnouncements switchable, int record, int cycle_s) {
		if (cycle_s > 0) this.announcementList.add(new Announcement(switchable.value(), record, 0, 0, 0, cycle_s * 1000L));
	}

	/**
	 * A running gatherer reloads its settings in its next cycle.
	 */
	public static void setPreferencesUpdateRequired(boolean isRequired) {
		isPreferencesUpdateRequired = isRequired;
	}

	@Override
	public void cancelGathererLoop() {
		super.cancelGathererLoop();
		this.isCancelRequested = true;
	}

	/**
	 * restores saved times, see times
	 */
	public void setTimes(long[] times) {
		System.arraycopy(times, 0, this.times, 0, Math.min(times.length, this.times.length));
		this.isTimesRestored = true;
	}

	public long[] getTimes() {
		return this.times;
	}

	/**
	 * @return latitude and longitude of the last GPS fix, {0, 0} without one
	 */
	public int[] getGPSPoints() {
		return new int[] { this.lastLatitude, this.lastLongitude };
	}

	public void setSmartBoxTextUpdateHandler(Handler handler) {
		this.smartBoxTextUpdateHandler = handler;
	}

	/**
	 * while text mode is on only SmartBox text pages are read
	 */
	public void switchToTextMode(boolean isTextMode) {
		isTextGatheringActive = isTextMode;
	}

	/**
	 * @return the colour of the airspace status the map delivered in this run, null while no status is known
	 */
	public static AirMapAirspaceStatus.StatusColor getAirMapAirspaceStatusColor() {
		return airSpaceStatusColor;
	}

	/**
	 * keeps the colour of the airspace status the map delivered
	 */
	public static void setAirMapAirspaceStatus(AirMapAirspaceStatus status) {
		airSpaceStatusColor = status != null ? status.getAdvisoryColor() : null;
	}

	/**
	 * @return the airspace circle around the take-off point, null before the first GPS fix with AirMap in use
	 */
	public static List<LatLng> getAirSpacePolygon() {
		return airSpacePolygon;
	}
}
