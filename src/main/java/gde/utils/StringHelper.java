package gde.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * string and byte conversion helpers
 */
public class StringHelper {

	/**
	 * @param buffer
	 * @param startIndex
	 * @return the signed 16 bit value of two bytes, LSB first
	 */
	public static short parse2Short(byte[] buffer, int startIndex) {
		return (short) ((buffer[startIndex] & 0xFF) | (buffer[startIndex + 1] << 8));
	}

	/**
	 * @param value
	 * @param isNibbleSeparated a blank between the two nibbles
	 * @return the 8 bits of the value, MSB first, e.g. "01000001"
	 */
	public static String printBinary(byte value, boolean isNibbleSeparated) {
		StringBuilder sb = new StringBuilder();
		for (int i = 7; i >= 0; i--) {
			sb.append((value >> i) & 1);
			if (isNibbleSeparated && i == 4) sb.append(' ');
		}
		return sb.toString();
	}

	public static String byte2Hex2CharString(byte[] bytes) {
		return byte2Hex2CharString(bytes, bytes.length);
	}

	/**
	 * @param bytes
	 * @param length
	 * @return the first length bytes as hex, e.g. "41 0A  A.", followed by their printable characters
	 */
	public static String byte2Hex2CharString(byte[] bytes, int length) {
		StringBuilder hex = new StringBuilder(), chars = new StringBuilder();
		for (int i = 0; i < length && i < bytes.length; i++) {
			hex.append(String.format("%02X ", bytes[i]));
			chars.append(bytes[i] >= 0x20 && bytes[i] < 0x7F ? (char) bytes[i] : '.');
		}
		return hex.append(' ').append(chars).toString();
	}

	/**
	 * @param pattern a SimpleDateFormat pattern
	 * @param millis
	 * @return the time formatted in the default time zone
	 */
	public static String getFormatedTime(String pattern, long millis) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * @param s
	 * @param separator
	 * @return the parts between the separators, empty list for null or empty text
	 */
	public static List<String> stringToList(String s, char separator) {
		List<String> list = new ArrayList<String>();
		if (s == null || s.length() == 0) return list;
		int begin = 0;
		for (int end; (end = s.indexOf(separator, begin)) >= 0; begin = end + 1)
			list.add(s.substring(begin, end));
		list.add(s.substring(begin));
		return list;
	}

	/**
	 * @param list
	 * @param separator
	 * @return the entries joined by the separator, e.g. "A\nB\nC"
	 */
	public static String listToString(List<String> list, char separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++)
			sb.append(i > 0 ? String.valueOf(separator) : "").append(list.get(i));
		return sb.toString();
	}
}
