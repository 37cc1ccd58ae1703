package gde.device;

/**
 * Formats of device data blocks.
 */
public enum FormatTypes {
	BYTE, VALUE
}
