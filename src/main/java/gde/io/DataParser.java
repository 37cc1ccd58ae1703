package gde.io;

import gde.utils.StringHelper;

/**
 * Parses values out of received data bytes.
 */
public class DataParser {

	/**
	 * @return the signed 16 bit value of two bytes, least significant byte first
	 */
	public static short parse2Short(byte[] buffer, int startIndex) {
		return StringHelper.parse2Short(buffer, startIndex);
	}
}
