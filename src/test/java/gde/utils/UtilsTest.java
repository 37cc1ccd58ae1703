package gde.utils;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The byte and text rules the receiver link and the stored settings rest on. The receiver stand-in builds its frames
 * with the same Checksum, so only a known value shows the checksum right.
 */
public class UtilsTest {

	@Test
	public void crcIsCcittFromZeroOverTheGivenBytesOnly() {
		byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
		assertEquals(0x31C3, Checksum.CRC16CCITT(check, 0, 9));
		byte[] framed = ("\u00FF\u00FF123456789\u00FF").getBytes(StandardCharsets.ISO_8859_1);
		assertEquals(0x31C3, Checksum.CRC16CCITT(framed, 2, 9));
		assertEquals(0, Checksum.CRC16CCITT(framed, 2, 0));
	}

	@Test
	public void shortsAreSignedLsbFirstAndAnEmptyTextIsNoEntry() {
		assertEquals(0x01C3, StringHelper.parse2Short(new byte[] { 0, (byte) 0xC3, 0x01 }, 1));
		assertEquals(-150, StringHelper.parse2Short(new byte[] { 0x6A, (byte) 0xFF }, 0));

		// an unset list of next values or device configuration
		assertEquals(Collections.emptyList(), StringHelper.stringToList("", ':'));
		assertEquals(Arrays.asList("7", "22"), StringHelper.stringToList("7:22", ':'));
	}
}
