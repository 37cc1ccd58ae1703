package gde.device;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of all devices: the measurement lists and their measurement types.
 */
public abstract class BaseDevice implements IDevice {
	protected static List<String>						SUPPORTED_MEASUREMENTS;
	protected static List<String>						MEASUREMENT_CONFIGURATIONS;

	protected final List<MeasurementType>	measurements	= new ArrayList<>();
	protected String												LOGGER_FILES_DIR;

	/**
	 * @return the measurement type of the given index, null if there is none
	 */
	@Override
	public MeasurementType getMeasurement(int channelConfigNumber) {
		return channelConfigNumber >= 0 && channelConfigNumber < this.measurements.size() ? this.measurements.get(channelConfigNumber) : null;
	}

	@Override
	public boolean isGpsDataDecimalDegree() {
		return false;
	}
}
