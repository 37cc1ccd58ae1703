package gde.device;

/**
 * Creates the device description objects.
 */
public class ObjectFactory {

	public MeasurementType createMeasurementType() {
		return new MeasurementType();
	}
}
