package gde.utils;

/**
 * checksum calculations for received and sent data frames
 */
public class Checksum {

	/**
	 * CRC-16 CCITT, polynomial 0x1021, start value 0x0000, bytes MSB first, no final XOR
	 * @param data
	 * @param start index of the first byte
	 * @param length number of bytes
	 * @return the 16 bit CRC
	 */
	public static int CRC16CCITT(byte[] data, int start, int length) {
		int crc = 0x0000;
		for (int i = start; i < start + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}
}
