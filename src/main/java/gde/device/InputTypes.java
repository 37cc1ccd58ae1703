package gde.device;

/**
 * Sources of device data blocks.
 */
public enum InputTypes {
	FILE_IO, SERIAL_IO
}
