package gde.device;

import java.util.List;

import gde.data.Record;
import gde.data.RecordSet;
import gde.exception.DataInconsitsentException;

/**
 * Interface of a device: its measurements, their configuration and the conversion of recorded values.
 */
public interface IDevice {

	int getDataBlockSize(FormatTypes formatTyp);

	int getDataBlockSize(InputTypes inputTyp);

	List<String> getSupportedMeasurements();

	List<String> getInitialMeasurementConfig();

	List<String> getMeasurementConfig();

	String getClassName();

	String[] getMeasurementNames();

	String[] getMeasurementUnits();

	Boolean[] getMeasurementVisibilities();

	Integer[] getMeasurementColors();

	MeasurementType getMeasurement(int channelConfigNumber);

	PropertyType getMeasruementProperty(int channelConfigNumber, String propertyKey);

	String getMeasurementPropertyValue(int channelConfigNumber, String propertyKey);

	void updateVisibilityStatus(RecordSet recordSet, boolean doUpdateVisibilityStatus);

	double translateValue(Record record, double value);

	double reverseTranslateValue(Record record, double value);

	boolean isActualRecordSetWithGpsData();

	/**
	 * @return true if GPS positions are recorded as decimal degrees * 1000000, false for degrees * 1000000 + minutes * 10000
	 */
	boolean isGpsDataDecimalDegree();

	int[] getGpsRelatedOrdinals();

	String getChannelConfigName();

	String[] crossCheckMeasurements(String[] measurementNames, RecordSet recordSet);

	void addDataBufferAsRawDataPoints(RecordSet recordSet, byte[] dataBuffer, int recordDataSize, boolean doClearRecordSetBeforeAdd) throws DataInconsitsentException;

	String[] getImportFileExtension();

	void importFile(String fileName) throws Exception;

	String getName();

	/**
	 * @return the time step between two points in ms, -1 if every point carries its own time
	 */
	double getTimeStep_ms();
}
