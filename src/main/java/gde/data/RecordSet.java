package gde.data;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import gde.device.IDevice;
import gde.utils.FileUtils;

/**
 * The record set of the running gathering, one record per device measurement with the ordinal as
 * index, the time of every point and the display state: scope window, zoom window, grids and scales.
 * There is one instance per process, replaced when a device of another name asks for it.
 */
public class RecordSet {
	final private static String	$CLASS_NAME									= RecordSet.class.getSimpleName();

	private static RecordSet		instance;

	private final IDevice				device;
	private final List<Record>	records											= new ArrayList<>();
	private double[]						times												= new double[128];
	private int									pointCount									= 0;
	private long								startTimeStamp;
	private String							description;
	private boolean							isSaved											= false;
	private int									configuredDisplayable;

	private int									scopeModeSize								= 0;
	private int									scopeModeOffset							= 0;
	private boolean							isScopeMode									= false;
	private boolean							isZoomMode									= false;
	private double							zoomOffset;
	private int									zoomSize;
	private Rect								drawAreaBounds							= new Rect(0, 0, 1, 1);

	private final Vector<Integer>	timeGrid									= new Vector<>();
	private final Vector<Integer>	horizontalGrid						= new Vector<>();
	private int									horizontalGridRecordOrdinal	= -1;

	private RecordSet(IDevice device) {
		this.device = device;
		String[] names = device.getMeasurementNames();
		String[] units = device.getMeasurementUnits();
		// the saved configuration wins over the initial one if it holds an entry for every measurement
		List<String> configuration = device.getMeasurementConfig();
		if (configuration.size() != names.length) configuration = device.getInitialMeasurementConfig();
		for (int i = 0; i < names.length; i++)
			this.records.add(new Record(this, i, names[i], units[i], device.getMeasurement(i), configuration.get(i)));
		clear();
	}

	/**
	 * @param device null to query the current record set, otherwise the device the record set is built for
	 * @return the current record set, null if none exists and no device is given
	 */
	public static synchronized RecordSet getInstance(IDevice device) {
		if (device != null && (instance == null || !instance.device.getName().equals(device.getName()))) instance = new RecordSet(device);
		return instance;
	}

	/**
	 * append one point to every record, values[i] to record i, and the point time
	 * @param values raw values, physical value * 1000
	 * @param time_ms time of the point relative to the start time stamp, which the first point sets if it is 0
	 */
	public synchronized void addPoints(int[] values, double time_ms) {
		if (this.startTimeStamp == 0) this.startTimeStamp = System.currentTimeMillis() - (long) time_ms;
		if (this.pointCount == this.times.length) this.times = Arrays.copyOf(this.times, this.pointCount * 2);
		this.times[this.pointCount++] = time_ms;
		boolean isReasonableDataChanged = false;
		for (int i = 0; i < this.records.size(); i++) {
			Record record = this.records.get(i);
			boolean hadReasonableData = record.hasReasonableData();
			record.add(i < values.length ? values[i] : 0);
			isReasonableDataChanged |= hadReasonableData != record.hasReasonableData();
		}
		this.isSaved = false;
		if (isReasonableDataChanged) this.device.updateVisibilityStatus(this, true);
	}

	/**
	 * drop all points for a new recording, resetting start time stamp, zoom, scope offset and description
	 */
	public synchronized void clear() {
		for (Record record : this.records)
			record.clear();
		this.pointCount = 0;
		this.startTimeStamp = 0;
		this.isZoomMode = false;
		this.isScopeMode = false;
		this.scopeModeOffset = 0;
		this.description = this.device.getName() + " - " + this.device.getChannelConfigName() + ": ";
		this.device.updateVisibilityStatus(this, true);
	}

	public IDevice getDevice() {
		return this.device;
	}

	/**
	 * @return the record of the ordinal, null if there is none
	 */
	public synchronized Record get(int ordinal) {
		return ordinal >= 0 && ordinal < this.records.size() ? this.records.get(ordinal) : null;
	}

	/**
	 * @return the number of records
	 */
	public synchronized int size() {
		return this.records.size();
	}

	/**
	 * @return the number of records
	 */
	public int realSize() {
		return size();
	}

	public synchronized String[] getRecordNames() {
		String[] names = new String[this.records.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = this.records.get(i).getName();
		return names;
	}

	public synchronized void remove(String recordName) {
		for (Record record : this.records)
			if (record.getName().equals(recordName)) {
				this.records.remove(record);
				return;
			}
	}

	public void setConfiguredDisplayable(int configuredDisplayable) {
		this.configuredDisplayable = configuredDisplayable;
	}

	/**
	 * @param isReal true for all stored points, false for the points of the displayed window
	 */
	public synchronized int getRecordDataSize(boolean isReal) {
		return isReal ? this.pointCount : Math.max(0, Math.min(this.pointCount, windowEnd()) - windowOffset());
	}

	/**
	 * @return the time of a stored point in ms relative to the start time stamp
	 */
	public synchronized double getTime_ms(int index) {
		return this.times[index];
	}

	public long getStartTimeStamp() {
		return this.startTimeStamp;
	}

	public void setStartTimeStamp(long startTimeStamp) {
		this.startTimeStamp = startTimeStamp;
	}

	/**
	 * @return the time of the first displayed point in ms relative to the first stored point
	 */
	public synchronized double getStartTime() {
		return this.pointCount > windowOffset() ? this.times[windowOffset()] - this.times[0] : 0;
	}

	/**
	 * @return the stored index of the first displayed point
	 */
	int windowOffset() {
		return this.isZoomMode ? (int) this.zoomOffset : this.isScopeMode ? this.scopeModeOffset : 0;
	}

	/**
	 * @return the stored index after the last displayed point
	 */
	int windowEnd() {
		return this.isZoomMode ? (int) this.zoomOffset + this.zoomSize : Integer.MAX_VALUE;
	}

	public void setScopeSizeRecordPoints(int scopeModeSize) {
		this.scopeModeSize = scopeModeSize;
	}

	public int getScopeModeSize() {
		return this.scopeModeSize;
	}

	public boolean isScopeMode() {
		return this.isScopeMode;
	}

	public void setScopeMode(boolean isScopeMode) {
		this.isScopeMode = isScopeMode;
	}

	public void setScopeModeOffset(int scopeModeOffset) {
		this.scopeModeOffset = scopeModeOffset;
	}

	public boolean isZoomMode() {
		return this.isZoomMode;
	}

	/**
	 * entering zoom mode starts from the displayed window and scales, leaving it restores them
	 */
	public synchronized void setZoomMode(boolean isZoomMode) {
		if (isZoomMode && !this.isZoomMode) {
			this.zoomOffset = windowOffset();
			this.zoomSize = getRecordDataSize(false);
			for (Record record : this.records)
				record.startZoom();
		}
		this.isZoomMode = isZoomMode;
	}

	/**
	 * zoom to a part of the curve area
	 * @param bounds left and top relative to the curve area, width in right and height in bottom
	 */
	public synchronized void setDisplayZoomBounds(Rect bounds) {
		double pointsPerPixel = (double) this.zoomSize / this.drawAreaBounds.width();
		// at least 4 points, the fewest a curve is drawn with
		int size = Math.min(Math.max((int) (bounds.right * pointsPerPixel), 4), this.pointCount);
		this.zoomOffset = Math.max(0, Math.min(this.zoomOffset + bounds.left * pointsPerPixel, this.pointCount - size));
		this.zoomSize = size;
		for (Record record : this.records)
			record.zoom(bounds.top, bounds.bottom, this.drawAreaBounds.height());
	}

	/**
	 * move the zoomed curves by pixels, a negative dx shows earlier points
	 */
	public synchronized void shift(int dx, int dy) {
		if (this.isZoomMode) {
			this.zoomOffset = Math.max(0, Math.min(this.zoomOffset + dx * (double) this.zoomSize / this.drawAreaBounds.width(), this.pointCount - this.zoomSize));
			for (Record record : this.records)
				record.zoom(-dy, this.drawAreaBounds.height(), this.drawAreaBounds.height());
		}
	}

	public void resetZoomAndMeasurement() {
		setZoomMode(false);
	}

	public void setDrawAreaBounds(Rect drawAreaBounds) {
		this.drawAreaBounds = drawAreaBounds;
	}

	public int getTimeGridType() {
		return 1;
	}

	/**
	 * @return x positions of the time grid lines, filled by TimeLine.drawTimeLine
	 */
	public Vector<Integer> getTimeGrid() {
		return this.timeGrid;
	}

	public int getHorizontalGridType() {
		return 1;
	}

	/**
	 * @return y positions of the horizontal grid lines, filled when the scale of the grid record is drawn
	 */
	public Vector<Integer> getHorizontalGrid() {
		return this.horizontalGrid;
	}

	/**
	 * @return the ordinal of the record whose scale gives the horizontal grid, -1 if no scale is visible
	 */
	public int getHorizontalGridRecordOrdinal() {
		return this.horizontalGridRecordOrdinal;
	}

	/**
	 * @return the visible and displayable records, those with a visible scale first, each part in ordinal order;
	 * the first six scales get their column index on their side
	 */
	public synchronized Record[] getRecordsVisibleScaleSortedForDisplay() {
		List<Record> sortedRecords = new ArrayList<>();
		int numberLeftScales = 0, numberRightScales = 0;
		this.horizontalGridRecordOrdinal = -1;
		for (Record record : this.records)
			if (record.isScaleVisible()) {
				if (this.horizontalGridRecordOrdinal < 0) this.horizontalGridRecordOrdinal = record.getOrdinal();
				if (sortedRecords.size() < 6) record.setScalePositionIndex(record.isPositionLeft() ? numberLeftScales++ : numberRightScales++);
				sortedRecords.add(record);
			}
		for (Record record : this.records)
			if (record.isVisible() && record.isDisplayable() && !record.isScaleVisible()) sortedRecords.add(record);
		return sortedRecords.toArray(new Record[0]);
	}

	/**
	 * compute the scale ends of all records; records sharing the scale of another record widen
	 * that scale by their values and take its ends
	 */
	public synchronized void updateSyncRecordScale() {
		for (Record record : this.records)
			record.updateDataScale();
		for (Record record : this.records) {
			Record syncRecord = record.getSyncScaleRecord();
			if (syncRecord != null && record.isDisplayable()) {
				syncRecord.minScaleValue = Math.min(syncRecord.minScaleValue, record.minScaleValue);
				syncRecord.maxScaleValue = Math.max(syncRecord.maxScaleValue, record.maxScaleValue);
			}
		}
		for (Record record : this.records)
			if (record.getSyncScaleRecord() == null) record.finishScale();
		for (Record record : this.records) {
			Record syncRecord = record.getSyncScaleRecord();
			if (syncRecord != null) {
				record.minScaleValue = syncRecord.minScaleValue;
				record.maxScaleValue = syncRecord.maxScaleValue;
			}
		}
	}

	public String getRecordSetDescription() {
		return this.description;
	}

	public void setRecordSetDescription(String description) {
		this.description = description;
	}

	public boolean isSaved() {
		return this.isSaved;
	}

	/**
	 * @return the measurement configuration strings "NN;visible;r,g,b" of the current records
	 */
	public synchronized List<String> getMeasurementConfig() {
		List<String> configuration = new ArrayList<>();
		for (Record record : this.records)
			configuration.add(String.format(Locale.ENGLISH, "%02d;%b;%d,%d,%d", record.getOrdinal(), record.isVisible(), Color.red(record.getColor()), Color.green(record.getColor()),
					Color.blue(record.getColor())));
		return configuration;
	}

	/**
	 * write the record set to <external storage><relativeDir>yyyy-MM-dd_HH-mm-ss[_<configurationTitle>].osd, UTF-8 text:
	 * the lines "Device : <name>", "Configuration : <title>", "StartTimeStamp : <epoch ms>",
	 * "Description : <description, line breaks as \n>", "Records : <count>", one line
	 * "NN;name;unit;factor;offset;reduction" per record, "Points : <count>" and one line
	 * "time_ms;value0;value1;..." per point with the raw values
	 */
	public synchronized void performSaveOsdFile(String relativeDir, String configurationTitle) {
		String dirPath = Environment.getExternalStoragePublicDirectory("").getAbsolutePath() + relativeDir;
		FileUtils.checkDirectoryAndCreate(dirPath);
		String fileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH).format(new Date(this.startTimeStamp))
				+ (configurationTitle != null ? "_" + configurationTitle.replaceAll("\\W", "_") : "") + ".osd";
		File file = new File(dirPath, fileName);
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
			writer.write("Device : " + this.device.getName() + "\n");
			writer.write("Configuration : " + configurationTitle + "\n");
			writer.write("StartTimeStamp : " + this.startTimeStamp + "\n");
			writer.write("Description : " + this.description.replace("\n", "\\n") + "\n");
			writer.write("Records : " + this.records.size() + "\n");
			for (Record record : this.records)
				writer.write(String.format(Locale.ENGLISH, "%02d;%s;%s;%s;%s;%s\n", record.getOrdinal(), record.getName(), record.getUnit(), record.getFactor(), record.getOffset(), record.getReduction()));
			writer.write("Points : " + this.pointCount + "\n");
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < this.pointCount; i++) {
				line.setLength(0);
				line.append(Math.round(this.times[i]));
				for (Record record : this.records)
					line.append(';').append(record.realGet(i));
				writer.write(line.append('\n').toString());
			}
			this.isSaved = true;
			Log.i($CLASS_NAME, "OSD file written " + file.getAbsolutePath());
		}
		catch (Exception e) {
			Log.e($CLASS_NAME, "OSD file " + file.getAbsolutePath(), e);
		}
	}
}
