package gde.data;

import android.graphics.Color;

import java.util.Arrays;
import java.util.Locale;

import gde.device.MeasurementType;

/**
 * One measurement series of a record set. Points are raw values, the physical value times 1000
 * before calibration. get, size and getTime_ms address the displayed window (scope or zoom),
 * realGet and realSize all stored points. Data access is synchronized on the record set, which
 * the gatherer fills while the views read.
 */
public class Record {
	/**
	 * GPS records hold degrees * 1000000 + minutes * 10000, the _DEGREE types decimal degrees * 1000000.
	 */
	public enum DataType {
		DEFAULT, GPS_LATITUDE, GPS_LONGITUDE, GPS_LATITUDE_DEGREE, GPS_LONGITUDE_DEGREE
	}

	private final RecordSet	parent;
	private final int				ordinal;
	private final String		name;
	private final String		unit;
	private final double		factor;
	private final double		offset;
	private final double		reduction;
	private final boolean		isActive;
	private final int				syncScaleReference;
	private final DataType	dataType;

	private int[]						data								= new int[128];
	private int							realSize						= 0;
	private int							minValue						= 0, maxValue = 0;

	private boolean					isVisible;
	private boolean					isDisplayable				= false;
	private int							color;
	private boolean					isPositionLeft			= true;
	private boolean					isStartpointZero		= false;
	private boolean					isStartEndDefined		= false;
	private boolean					isRoundOut					= true;
	private double					definedMinValue, definedMaxValue;
	private double					zoomMinValue, zoomMaxValue;
	private int							scalePositionIndex	= 0;
	// scale ends, physical values, computed by RecordSet.updateSyncRecordScale
	double									minScaleValue				= -1, maxScaleValue = 1;

	/**
	 * @param configuration the measurement configuration string "NN;visible;r,g,b"
	 */
	Record(RecordSet parent, int ordinal, String name, String unit, MeasurementType measurement, String configuration) {
		this.parent = parent;
		this.ordinal = ordinal;
		this.name = name;
		this.unit = unit;
		this.factor = measurement.getFactor();
		this.offset = measurement.getOffset();
		this.reduction = measurement.getReduction();
		this.isActive = measurement.isActive();
		this.syncScaleReference = measurement.getSyncScaleReference();
		String[] fields = configuration.split(";");
		this.isVisible = Boolean.valueOf(fields[1]);
		String[] rgb = fields[2].split(",");
		this.color = Color.rgb(Integer.valueOf(rgb[0].trim()), Integer.valueOf(rgb[1].trim()), Integer.valueOf(rgb[2].trim()));
		int[] gpsOrdinals = parent.getDevice().getGpsRelatedOrdinals();
		boolean isDegree = parent.getDevice().isGpsDataDecimalDegree();
		this.dataType = ordinal == gpsOrdinals[0] ? (isDegree ? DataType.GPS_LATITUDE_DEGREE : DataType.GPS_LATITUDE)
				: ordinal == gpsOrdinals[1] ? (isDegree ? DataType.GPS_LONGITUDE_DEGREE : DataType.GPS_LONGITUDE) : DataType.DEFAULT;
	}

	void add(int value) {
		if (this.realSize == this.data.length) this.data = Arrays.copyOf(this.data, this.realSize * 2);
		this.minValue = this.realSize == 0 ? value : Math.min(this.minValue, value);
		this.maxValue = this.realSize == 0 ? value : Math.max(this.maxValue, value);
		this.data[this.realSize++] = value;
	}

	void clear() {
		this.realSize = 0;
		this.minValue = this.maxValue = 0;
	}

	/**
	 * @return the value at the window index; the index is limited to the last stored point and an empty record gives 0
	 */
	public Integer get(int index) {
		synchronized (this.parent) {
			int realIndex = Math.min(this.parent.windowOffset() + index, this.realSize - 1);
			return realIndex < 0 ? 0 : this.data[realIndex];
		}
	}

	public int realGet(int index) {
		synchronized (this.parent) {
			return this.data[index];
		}
	}

	/**
	 * @return the number of points in the displayed window
	 */
	public int size() {
		synchronized (this.parent) {
			return Math.max(0, Math.min(this.realSize, this.parent.windowEnd()) - this.parent.windowOffset());
		}
	}

	public int realSize() {
		synchronized (this.parent) {
			return this.realSize;
		}
	}

	public int getLast() {
		synchronized (this.parent) {
			return this.realSize > 0 ? this.data[this.realSize - 1] : 0;
		}
	}

	/**
	 * @return the time of the window point in ms relative to the record set start time stamp
	 */
	public double getTime_ms(int index) {
		return this.parent.getTime_ms(this.parent.windowOffset() + index);
	}

	/**
	 * @return the time span of the displayed window in ms
	 */
	public double getDrawTimeWidth_ms() {
		synchronized (this.parent) {
			int size = size();
			return size > 0 ? getTime_ms(size - 1) - getTime_ms(0) : 0;
		}
	}

	public RecordSet getParent() {
		return this.parent;
	}

	public int getOrdinal() {
		return this.ordinal;
	}

	public String getName() {
		return this.name;
	}

	public String getUnit() {
		return this.unit;
	}

	public String getNameAndUnit() {
		return this.name + " [" + this.unit + "]";
	}

	public double getFactor() {
		return this.factor;
	}

	public double getOffset() {
		return this.offset;
	}

	public double getReduction() {
		return this.reduction;
	}

	public boolean isActive() {
		return this.isActive;
	}

	public DataType getDataType() {
		return this.dataType;
	}

	/**
	 * @return true if at least one stored value is not 0
	 */
	public boolean hasReasonableData() {
		return this.realSize > 0 && (this.minValue != 0 || this.maxValue != 0);
	}

	public boolean isVisible() {
		return this.isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public boolean isDisplayable() {
		return this.isDisplayable;
	}

	public void setDisplayable(boolean isDisplayable) {
		this.isDisplayable = isDisplayable;
	}

	public int getColor() {
		return this.color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isPositionLeft() {
		return this.isPositionLeft;
	}

	public void setPositionLeft(boolean isPositionLeft) {
		this.isPositionLeft = isPositionLeft;
	}

	public boolean isStartpointZero() {
		return this.isStartpointZero;
	}

	public void setStartpointZero(boolean isStartpointZero) {
		this.isStartpointZero = isStartpointZero;
	}

	public boolean isStartEndDefined() {
		return this.isStartEndDefined;
	}

	/**
	 * @param minValue physical scale start used while defined
	 * @param maxValue physical scale end used while defined
	 */
	public void setStartEndDefined(boolean isStartEndDefined, double minValue, double maxValue) {
		this.isStartEndDefined = isStartEndDefined;
		this.definedMinValue = minValue;
		this.definedMaxValue = maxValue;
	}

	public void setRoundOut(boolean isRoundOut) {
		this.isRoundOut = isRoundOut;
	}

	/**
	 * @return true if this record draws its own scale, records sharing the scale of another record do not
	 */
	public boolean isScaleVisible() {
		return this.isVisible && this.isDisplayable && getSyncScaleRecord() == null;
	}

	/**
	 * @return the scale column of this record on its side, 0 is next to the curve area
	 */
	public int getScalePositionIndex() {
		return this.scalePositionIndex;
	}

	void setScalePositionIndex(int scalePositionIndex) {
		this.scalePositionIndex = scalePositionIndex;
	}

	/**
	 * @return the record whose scale this record shares, null if it has its own
	 */
	Record getSyncScaleRecord() {
		return this.syncScaleReference != this.ordinal ? this.parent.get(this.syncScaleReference) : null;
	}

	public double getMinScaleValue() {
		return this.minScaleValue;
	}

	public double getMaxScaleValue() {
		return this.maxScaleValue;
	}

	public double getMinDisplayValue() {
		return this.minScaleValue;
	}

	public double getMaxDisplayValue() {
		return this.maxScaleValue;
	}

	public String getFormatedMinDisplayValue() {
		return String.format(Locale.ENGLISH, "%.3f", this.minScaleValue);
	}

	public String getFormatedMaxDisplayValue() {
		return String.format(Locale.ENGLISH, "%.3f", this.maxScaleValue);
	}

	public String getFormatedLastValue() {
		return format(getLast());
	}

	public String getFormatedMinValue() {
		return format(this.minValue);
	}

	public String getFormatedMaxValue() {
		return format(this.maxValue);
	}

	/**
	 * GPS positions as "48 12.3456" (degrees and minutes) or decimal degrees, other values as physical value
	 */
	private String format(int value) {
		switch (this.dataType) {
		case GPS_LATITUDE:
		case GPS_LONGITUDE:
			return String.format(Locale.ENGLISH, "%2d %.4f", value / 1000000, Math.abs(value % 1000000) / 10000.0);
		case GPS_LATITUDE_DEGREE:
		case GPS_LONGITUDE_DEGREE:
			return String.format(Locale.ENGLISH, "%.6f", value / 1000000.0);
		default:
			return String.format("%.1f", translate(value));
		}
	}

	private double translate(int value) {
		return this.parent.getDevice().translateValue(this, value / 1000.0);
	}

	/**
	 * set the scale ends to the physical minimum and maximum of the window points
	 */
	void updateDataScale() {
		int offset = this.parent.windowOffset(), size = size();
		int min = size > 0 ? this.data[offset] : 0, max = min;
		for (int i = 1; i < size; i++) {
			min = Math.min(min, this.data[offset + i]);
			max = Math.max(max, this.data[offset + i]);
		}
		this.minScaleValue = Math.min(translate(min), translate(max));
		this.maxScaleValue = Math.max(translate(min), translate(max));
	}

	/**
	 * apply zoom, defined end values, start at zero and round out to the scale ends
	 */
	void finishScale() {
		if (this.parent.isZoomMode()) {
			this.minScaleValue = this.zoomMinValue;
			this.maxScaleValue = this.zoomMaxValue;
			return;
		}
		if (this.isStartEndDefined) {
			this.minScaleValue = this.definedMinValue;
			this.maxScaleValue = this.definedMaxValue;
		}
		else if (this.isStartpointZero) {
			this.minScaleValue = Math.min(this.minScaleValue, 0);
			this.maxScaleValue = Math.max(this.maxScaleValue, 0);
		}
		if (this.maxScaleValue - this.minScaleValue < 1e-6) {
			this.minScaleValue -= 1;
			this.maxScaleValue += 1;
		}
		if (!this.isStartEndDefined && this.isRoundOut) {
			// round to a step of a tenth to a hundredth of the range, e.g. 3.14..17.8 to 3..18
			double step = Math.pow(10, Math.floor(Math.log10(this.maxScaleValue - this.minScaleValue)) - 1);
			this.minScaleValue = Math.floor(this.minScaleValue / step) * step;
			this.maxScaleValue = Math.ceil(this.maxScaleValue / step) * step;
		}
	}

	void startZoom() {
		this.zoomMinValue = this.minScaleValue;
		this.zoomMaxValue = this.maxScaleValue;
	}

	/**
	 * narrow the zoomed value range to the pixel band top..top+height of a curve area of the given height
	 */
	void zoom(double top, double height, int areaHeight) {
		double range = this.zoomMaxValue - this.zoomMinValue;
		this.zoomMaxValue -= top * range / areaHeight;
		this.zoomMinValue = this.zoomMaxValue - height * range / areaHeight;
	}
}
