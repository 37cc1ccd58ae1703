// Stand-in for a telemetry receiver with vario, GPS and general air module, as the app meets it through its serial
// link (a Bluetooth module or a USB serial adapter). In its own thread it reads the queries the app writes and
// answers with frames built from the public values at the time of the query:
//   19200 V4: query byte 0x80 (binary) or 0x7F (text), then the sensor byte; the single wire echoes both bytes at
//             once; a binary answer is '|' ... '}' (15 bytes receiver, 55 bytes sensor, answer id at frame byte 13),
//             a text answer '{' 168 characters '}' (173 bytes);
//   115200:   9 byte command 00 n ~n 00 00 04 id crc crc, answered by the frame of that id with its CRC.
// Answers come 20 ms after the query. An absent module answers an empty frame, so detection skips it at once.
//   new ReceiverStandIn(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder()).start()   Bluetooth
//   ReceiverStandIn.startOnUsb()   as the device end of the USB serial adapter stand-in
package com.meltetor.hott.receiver;

import com.felhr.usbserial.UsbSerialDevice;

import gde.utils.Checksum;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class ReceiverStandIn implements Runnable {
	/** modules that answer */
	public volatile boolean	isVario			= true, isGps = true, isGeneral = true;
	/** receiver: signal quality %, voltage V, temperature °C, signal dBm (-9 .. -136); transmitter voltage V */
	public volatile double	rxQuality		= 100, rxVoltage = 4.9, rxTemperature = 25, rxDbm = -50, txVoltage = 8.2;
	/** altitude m, climb m/s (now, 3 s, 10 s), position in decimal degrees (south and west negative), speed km/h, distance m, direction ° */
	public volatile double	altitude, climb, climb3s, climb10s, latitude = 48.20576, longitude = 11.57613, speed, distance, direction;
	/** general air module: voltage V, current A, capacity mAh, fuel, rpm, 3 cells of cellVoltage V, temperatures °C, voltages 1 and 2 V */
	public volatile double	voltage			= 11.4, current, capacity, fuel, rpm, cellVoltage = 3.8, temperature1 = 20, temperature2 = 20, voltage1 = 11.4, voltage2 = 11.4;
	/** transmitter switches as bit masks (bit 0 is switch 1), warning byte of control 2 (1 throttle, 2 voltage, 4 trainer, 8 sticks, 22 telemetry) */
	public volatile int			switchesS, switchesG, switchesL, txWarning;
	/** the last text query byte: sensor in the high nibble, buttons in the low one */
	public volatile int			textKey;

	private final DataInputStream	queries;
	private final OutputStream		answers;
	private Thread								thread;

	public ReceiverStandIn(final InputStream queries, OutputStream answers) {
		// reads poll available(): a pipe wakes a waiting reader only when its writer flushes, which a socket writer need not do
		this.queries = new DataInputStream(new InputStream() {
			@Override
			public int read() throws IOException {
				try {
					while (queries.available() == 0)
						Thread.sleep(2);
				}
				catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
				return queries.read();
			}
		});
		this.answers = answers;
	}

	/**
	 * start a stand-in as the device end of the USB serial adapter stand-in
	 */
	public static ReceiverStandIn startOnUsb() {
		final LinkedBlockingQueue<Integer> written = new LinkedBlockingQueue<>();
		final UsbSerialDevice[] port = new UsbSerialDevice[1];
		ReceiverStandIn standIn = new ReceiverStandIn(new InputStream() {
			@Override
			public int available() {
				return written.size();
			}

			@Override
			public int read() throws IOException {
				try {
					return written.take();
				}
				catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
		}, new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				port[0].deliver(Arrays.copyOfRange(b, off, off + len));
			}
		});
		UsbSerialDevice.setDeviceEnd((usbSerialDevice, data) -> {
			port[0] = usbSerialDevice;
			for (byte b : data)
				written.add(b & 0xFF);
		});
		return standIn.start();
	}

	public ReceiverStandIn start() {
		thread = new Thread(this, "ReceiverStandIn");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void stop() {
		thread.interrupt();
	}

	@Override
	public void run() {
		try {
			for (int b; (b = queries.read()) >= 0;) {
				if (b == 0x80 || b == 0x7F) {
					answers.write(b);
					answers.flush();
					int sensor = queries.readUnsignedByte();
					answers.write(sensor);
					answers.flush();
					answer(b == 0x80 ? binary19200(sensor) : text19200(sensor));
				}
				else if (b == 0x00) {
					byte[] cmd = new byte[9];
					queries.readFully(cmd, 1, 8);
					answer(answer115200(cmd[6] & 0xFF));
				}
			}
		}
		catch (IOException e) {
			// link closed or stopped
		}
	}

	private void answer(byte[] frame) throws IOException {
		try {
			Thread.sleep(20);
		}
		catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		answers.write(frame);
		answers.flush();
	}

	/**
	 * @return the 19200 binary answer; built at the indices HoTTAdapter reads, which count echo and sensor byte in front
	 */
	private byte[] binary19200(int sensor) {
		byte[] d = new byte[sensor == 0x80 ? 17 : 57];
		d[2] = 0x7C;
		d[6] = (byte) Math.round(rxVoltage * 10);
		d[7] = (byte) Math.round(rxTemperature + 20);
		d[8] = dbm();
		d[9] = (byte) Math.round(rxQuality);
		if (sensor == 0x89 && isVario) {
			d[15] = (byte) 0x90;
			put(d, 16, altitude + 500);
			put(d, 22, climb * 100 + 30000);
			put(d, 24, climb3s * 100 + 30000);
			put(d, 26, climb10s * 100 + 30000);
		}
		else if (sensor == 0x8A && isGps) {
			d[15] = (byte) 0xA0;
			put(d, 17, speed);
			position(d, 19, 20, latitude);
			position(d, 24, 25, longitude);
			put(d, 29, distance);
			put(d, 31, altitude + 500);
			put(d, 33, climb * 100 + 30000);
			d[35] = (byte) Math.round(climb3s + 120);
			d[38] = (byte) Math.round(direction / 2);
		}
		else if (sensor == 0x8D && isGeneral) {
			d[15] = (byte) 0xD0;
			for (int i = 16; i < 19; i++)
				d[i] = (byte) Math.round(cellVoltage * 50);
			put(d, 22, voltage1 * 10);
			put(d, 24, voltage2 * 10);
			d[26] = (byte) Math.round(temperature1 + 20);
			d[27] = (byte) Math.round(temperature2 + 20);
			put(d, 29, fuel);
			put(d, 31, rpm / 10);
			put(d, 33, altitude + 500);
			put(d, 35, climb * 100 + 30000);
			d[37] = (byte) Math.round(climb3s + 120);
			put(d, 38, current * 10);
			put(d, 40, voltage * 10);
			put(d, 42, capacity / 10);
			put(d, 44, speed);
		}
		d[d.length - 2] = 0x7D;
		return Arrays.copyOfRange(d, 2, d.length);
	}

	/**
	 * @return a 19200 text page (8 rows of 21 characters): the module's name and the buttons received
	 */
	private byte[] text19200(int key) {
		textKey = key;
		String[] names = { "RECEIVER", "VARIO", "GPS", "", "SPEED CONTROL", "GENERAL AIR", "ELECTRIC AIR", "" };
		byte[] d = new byte[175];
		d[2] = 0x7B;
		String page = String.format(Locale.ENGLISH, "%-21s%-147s", names[Math.max(0, (key >> 4) - 8)], String.format("KEY %X", key & 0x0F));
		System.arraycopy(page.getBytes(StandardCharsets.ISO_8859_1), 0, d, 5, 168);
		d[173] = 0x7D;
		return Arrays.copyOfRange(d, 2, 175);
	}

	/**
	 * @return the 115200 answer to the query id, empty for an unknown id; built at the indices HoTTAdapter reads,
	 *         which count the id in front
	 */
	private byte[] answer115200(int id) {
		int length;
		switch (id) {
		case 0x33: // signal history
			length = 235;
			break;
		case 0x34: // receiver
			length = 21;
			break;
		case 0x35: // general air module
			length = 60;
			break;
		case 0x36: // electric air module
			length = 66;
			break;
		case 0x37: // vario
			length = 51;
			break;
		case 0x38: // GPS
			length = 52;
			break;
		case 0x39: // speed control
			length = 35;
			break;
		case 0x42: // control 1
			length = 179;
			break;
		case 0x43: // control 2
			length = 29;
			break;
		default:
			return new byte[0];
		}
		byte[] d = new byte[length];
		d[6] = 0x04;
		d[7] = 1;
		if (id == 0x33) {
			Arrays.fill(d, 158, 233, (byte) Math.round(-rxDbm));
		}
		else if (id == 0x34) {
			d[10] = (byte) Math.round(rxTemperature);
			d[15] = (byte) Math.round(rxVoltage * 10);
			d[16] = dbm();
			d[17] = (byte) Math.round(rxQuality);
		}
		else if (id == 0x35 && isGeneral) {
			for (int i = 10; i < 16; i += 2)
				put(d, i, cellVoltage * 100);
			put(d, 22, voltage1 * 10);
			put(d, 24, voltage2 * 10);
			put(d, 26, temperature1);
			put(d, 28, temperature2);
			put(d, 30, rpm / 10);
			put(d, 32, altitude);
			put(d, 34, current * 10);
			put(d, 36, voltage * 10);
			put(d, 38, capacity / 10);
			put(d, 40, fuel);
			put(d, 42, climb * 100);
			d[44] = (byte) Math.round(climb3s);
			put(d, 48, speed);
		}
		else if (id == 0x37 && isVario) {
			put(d, 10, altitude);
			put(d, 16, climb * 100);
			put(d, 18, climb3s * 100);
			put(d, 20, climb10s * 100);
		}
		else if (id == 0x38 && isGps) {
			put(d, 10, speed);
			put(d, 12, distance);
			put(d, 14, altitude);
			position(d, 26, 16, latitude);
			position(d, 27, 20, longitude);
			put(d, 24, direction);
			put(d, 28, climb * 100);
			d[30] = (byte) Math.round(climb3s);
			d[31] = 1; // any non-zero byte 31 marks a GPS for the detection
		}
		else if (id == 0x42) {
			d[161] = (byte) switchesS;
			d[162] = (byte) (switchesS >> 8);
			d[169] = (byte) switchesG;
			d[173] = (byte) switchesL;
		}
		else if (id == 0x43) {
			put(d, 24, txVoltage * 10);
			d[26] = (byte) txWarning;
		}
		int crc = Checksum.CRC16CCITT(d, 4, length - 6);
		d[length - 2] = (byte) crc;
		d[length - 1] = (byte) (crc >> 8);
		return Arrays.copyOfRange(d, 1, length);
	}

	/**
	 * @return the signal byte that HoTTAdapter turns back into rxDbm as -(72 - b / 2) of the signed byte
	 */
	private byte dbm() {
		long p = Math.round(-rxDbm);
		return (byte) (p <= 72 ? (72 - p) * 2 + 1 : 256 - (p - 72) * 2);
	}

	/**
	 * put a little-endian short
	 */
	private static void put(byte[] d, int index, double value) {
		int v = (int) Math.round(value);
		d[index] = (byte) v;
		d[index + 1] = (byte) (v >> 8);
	}

	/**
	 * put a position as degrees * 100 + whole minutes and the minutes' fraction in 1/10000, each a short, and a 1 at
	 * the sign index for south or west
	 */
	private static void position(byte[] d, int sign, int index, double degrees) {
		long minutes = Math.round(Math.abs(degrees) * 600000);
		d[sign] = (byte) (degrees < 0 ? 1 : 0);
		put(d, index, minutes / 600000 * 100 + minutes % 600000 / 10000);
		put(d, index + 2, minutes % 10000);
	}
}
