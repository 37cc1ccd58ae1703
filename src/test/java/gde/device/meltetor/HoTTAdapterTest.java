package gde.device.meltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.meltetor.hott.viewer2.HottDataViewer;

import gde.GDE;
import gde.data.RecordSet;
import gde.device.IDevice;
import gde.utils.Checksum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The receiver protocol rules: which frames are taken, what their bytes become and how switch bits act. The adapter
 * talks over a link that answers each complete query with the next queued frame, the 19200 single wire echoing each
 * byte.
 */
@RunWith(RobolectricTestRunner.class)
public class HoTTAdapterTest {
	private final Deque<byte[]>	frames		= new ArrayDeque<>();
	private ByteArrayInputStream	answer		= new ByteArrayInputStream(new byte[0]);
	private int									written;
	private HottDataViewer			viewer;
	private HoTTAdapter					adapter;
	private final int[]					values		= new int[27];

	@Before
	public void connect() {
		this.viewer = Robolectric.buildActivity(HottDataViewer.class).get();
		GDE.context = this.viewer;
		this.adapter = new HoTTAdapter(this.viewer);
		this.adapter.btInStream = new InputStream() {
			@Override
			public int read() {
				return answer.read();
			}

			@Override
			public int available() {
				return answer.available();
			}
		};
		this.adapter.btOutStream = new OutputStream() {
			@Override
			public void write(int b) {
				boolean is115200 = adapter.protocolType == HoTTAdapter.Protocol.TYPE_115200;
				ByteArrayOutputStream next = new ByteArrayOutputStream();
				if (!is115200) next.write(b);
				if (++written % (is115200 ? 9 : 2) == 0) next.writeBytes(frames.remove());
				answer = new ByteArrayInputStream(next.toByteArray());
			}
		};
		resetShared();
		HoTTAdapter.isDataGatheringActive = true;
	}

	/** the sensors and switch states all adapters share, left by other runs or for them */
	@After
	public void resetShared() {
		HoTTAdapter.isDataGatheringActive = false;
		HoTTAdapter.xferErrors = 0;
		UsbSerialDevice.setDeviceEnd(null);
		Arrays.fill(HoTTAdapter.isSensorType, false);
		for (String switches : new String[] { "isSwitchS", "isSwitchG", "isSwitchL" })
			Arrays.fill((boolean[]) ReflectionHelpers.getStaticField(HoTTAdapter.class, switches), false);
	}

	@Test
	public void receiverFrame115200IsTakenOnlyWithItsHeaderAndChecksum() throws Exception {
		this.adapter.protocolType = HoTTAdapter.Protocol.TYPE_115200;
		this.adapter.rxAbsorptioLevel = 1;
		cycle(receiver115200(49, 4, 100));
		assertEquals(100000, this.values[0]);
		assertEquals(4900, this.values[1]);
		assertEquals(25000, this.values[2]);
		assertEquals(-22000 / 2, this.values[26]); // signal byte 100 is -22 dBm, averaged with the last value 0

		byte[] wrongChecksum = receiver115200(40, 4, 100);
		wrongChecksum[19] ^= 1;
		cycle(wrongChecksum);
		assertEquals(4900, this.values[1]);

		// a frame with another header is asked for again
		cycle(receiver115200(41, 5, 100), receiver115200(42, 4, 200));
		assertEquals(4200, this.values[1]);
		assertEquals((-11000 - 100000) / 2, this.values[26]); // signal byte 200 is -100 dBm
		assertTrue(this.frames.isEmpty());
	}

	@Test
	public void receiverThatKeepsAnsweringWithAnotherHeaderEndsTheGathering() throws Exception {
		this.adapter.protocolType = HoTTAdapter.Protocol.TYPE_115200;
		for (int i = 0; i < 30; i++)
			this.frames.add(receiver115200(41, 5, 100));
		cycle();
		assertFalse(HoTTAdapter.isDataGatheringActive());
		assertEquals(4, this.frames.size());
	}

	@Test
	public void usbAnswerArrivingWithTheEchoInOneChunkIsTaken() throws Exception {
		this.adapter.protocolType = HoTTAdapter.Protocol.TYPE_19200_V4;
		this.adapter.btInStream = null;
		// the single wire echoes the query byte alone, the sensor byte together with the receiver's answer
		byte[] chunk = new byte[16];
		chunk[0] = (byte) 0x80;
		chunk[1] = 0x7C;
		chunk[5] = 49;
		chunk[14] = 0x7D;
		UsbSerialDevice.setDeviceEnd((port, data) -> port.deliver(++this.written % 2 == 1 ? data : chunk));
		this.adapter.usbSerialPort = UsbSerialDevice.createUsbSerialDevice(null, null);
		cycle();
		assertEquals(4900, this.values[1]);
	}

	@Test
	public void gpsFrame19200IsTakenWithItsEndsAndAFixOnlyAndGivesDecimalDegrees() throws Exception {
		this.adapter.protocolType = HoTTAdapter.Protocol.TYPE_19200_V4;
		HoTTAdapter.isSensorType[2] = true;
		HoTTAdapter.PRIO_SENSOR = 0;
		this.adapter.queryRing.add(2);
		// one read is dropped before the one taken; frames without start or end are read again
		cycle(gps19200(0x7C, 0x7D, 100), gps19200(0x7C, 0, 200), gps19200(0, 0x7D, 300), gps19200(0x7C, 0x7D, 120));
		assertEquals(48123456, this.values[22]);
		assertEquals(-11345600, this.values[23]);
		assertEquals(120000, this.values[6]);
		assertEquals(-1500, this.values[3]);
		assertEquals(36000, this.values[7]);
		assertEquals(90000, this.values[21]);
		assertTrue(this.frames.isEmpty());

		// a GPS without fix sends no altitude: the frame is left out
		cycle(gps19200(0x7C, 0x7D, 100), gps19200(0x7C, 0x7D, -500));
		assertEquals(120000, this.values[6]);

		RecordSet recordSet = recordSet();
		assertEquals(48.20576, this.adapter.translateValue(recordSet.get(22), this.values[22] / 1000.0), 1e-9);
		assertEquals(-11.576, this.adapter.translateValue(recordSet.get(23), this.values[23] / 1000.0), 1e-9);
		assertEquals(48123.456, this.adapter.reverseTranslateValue(recordSet.get(22), 48.20576), 1e-6);
	}

	@Test
	public void switchBitsOfTheControlFrameActAsConfiguredOneChangeASetPerQuery() throws Exception {
		this.adapter.protocolType = HoTTAdapter.Protocol.TYPE_115200;
		ReflectionHelpers.setField(this.adapter, "isQuerySwitchSupport", true);
		// S3 and S10, G2, L1 on
		byte[] control = frame115200(179, 161, 0b100, 162, 0b10, 169, 0b10, 173, 0b1);
		cycle(control, receiver115200(49, 4, 100));
		assertTrue(isOn("G02", "___"));
		assertTrue(isOn("L01", "___"));
		assertTrue(isOn("S03", "___"));
		assertFalse(isOn("S10", "___"));
		assertFalse(isOn("S03", "\u00AF\u00AF\u00AF"));
		assertTrue(isOn("S04", "\u00AF\u00AF\u00AF"));

		cycle(control, receiver115200(49, 4, 100));
		assertTrue(isOn("S10", "___"));
		// a control frame failing its checksum sets no switch
		byte[] corrupted = frame115200(179, 169, 0b1);
		corrupted[177] ^= 1;
		cycle(corrupted, receiver115200(49, 4, 100));
		assertFalse(isOn("G01", "___"));
		// a function without switch keeps its default
		PreferenceManager.getDefaultSharedPreferences(this.viewer).edit().putBoolean("is_switch_vario", false).commit();
		assertTrue(this.adapter.evaluateSwitch(this.viewer, "is_switch_vario", "state_switch_vario", "name_switch_vario", true));
	}

	/** one query cycle of the gatherer with the frames the link answers */
	private void cycle(byte[]... answers) throws Exception {
		this.frames.addAll(Arrays.asList(answers));
		this.adapter.getSensorBinData(HoTTAdapter.isSensorType, this.values);
	}

	private boolean isOn(String name, String state) {
		PreferenceManager.getDefaultSharedPreferences(this.viewer).edit().putBoolean("is_switch_vario", true).putString("name_switch_vario", name)
				.putString("state_switch_vario", state).commit();
		return this.adapter.evaluateSwitch(this.viewer, "is_switch_vario", "state_switch_vario", "name_switch_vario", false);
	}

	private RecordSet recordSet() throws Exception {
		Constructor<RecordSet> constructor = RecordSet.class.getDeclaredConstructor(IDevice.class);
		constructor.setAccessible(true);
		return constructor.newInstance(this.adapter);
	}

	/** a receiver answer: quality 100 %, 25 °C, the voltage in 0.1 V, header byte, signal byte */
	private static byte[] receiver115200(int voltage, int header, int signal) {
		return frame115200(21, 6, header, 10, 25, 15, voltage, 16, signal, 17, 100);
	}

	/** a 115200 answer with its checksum, the bytes given as index, value pairs counting the query id in front */
	private static byte[] frame115200(int length, int... indexValues) {
		byte[] d = new byte[length];
		d[6] = 0x04;
		d[7] = 1;
		for (int i = 0; i < indexValues.length; i += 2)
			d[indexValues[i]] = (byte) indexValues[i + 1];
		int crc = Checksum.CRC16CCITT(d, 4, length - 6);
		d[length - 2] = (byte) crc;
		d[length - 1] = (byte) (crc >> 8);
		return Arrays.copyOfRange(d, 1, length);
	}

	/** a 19200 GPS answer at 48°12.3456' N 11°34.56' W, 36 km/h, climb -1.5 m/s, 90°, the altitude in m */
	private static byte[] gps19200(int start, int end, int altitude) {
		byte[] d = new byte[57];
		d[2] = (byte) start;
		d[55] = (byte) end;
		d[15] = (byte) 0xA0;
		int[] shorts = { 17, 36, 20, 4812, 22, 3456, 25, 1134, 27, 5600, 31, altitude + 500, 33, 29850 };
		for (int i = 0; i < shorts.length; i += 2) {
			d[shorts[i]] = (byte) shorts[i + 1];
			d[shorts[i] + 1] = (byte) (shorts[i + 1] >> 8);
		}
		d[24] = 1;
		d[35] = 121;
		d[38] = 45;
		return Arrays.copyOfRange(d, 2, 57);
	}
}
