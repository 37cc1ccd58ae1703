// Stand-in for the felhr USB serial driver's UsbSerialDevice (not served; it drives a USB serial adapter). It moves
// bytes between the app and the device end that a run connects to the adapter:
//   UsbSerialDevice.setDeviceEnd(end)   connects a DeviceEnd (null disconnects); then isSupported is true and
//                                       createUsbSerialDevice makes a port to it;
//   DeviceEnd.opened(port)              the app opened the port; false refuses;
//   DeviceEnd.written(port, data)       the app wrote data (a copy); the end answers with port.deliver(bytes);
//   port.deliver(bytes)                 bytes from the device for the app's syncRead, from any thread at any time.
// Bytes not read when the app closes the port are lost. The stand-in link has no line settings.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.ByteArrayOutputStream;

public class UsbSerialDevice {
	public static final int	DATA_BITS_8	= 8, STOP_BITS_1 = 1, PARITY_NONE = 0, FLOW_CONTROL_OFF = 0;

	public interface DeviceEnd {
		default boolean opened(UsbSerialDevice port) {
			return true;
		}

		void written(UsbSerialDevice port, byte[] data);
	}

	private static volatile DeviceEnd		connectedEnd;
	private final DeviceEnd							deviceEnd;
	private final ByteArrayOutputStream	input	= new ByteArrayOutputStream();

	private UsbSerialDevice(DeviceEnd deviceEnd) {
		this.deviceEnd = deviceEnd;
	}

	public static void setDeviceEnd(DeviceEnd deviceEnd) {
		connectedEnd = deviceEnd;
	}

	/** @return true while a device end is connected */
	public static boolean isSupported(UsbDevice device) {
		return connectedEnd != null;
	}

	/** @return a port to the connected device end, null when none is connected (as for an unsupported device) */
	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		DeviceEnd deviceEnd = connectedEnd;
		return deviceEnd == null ? null : new UsbSerialDevice(deviceEnd);
	}

	public boolean syncOpen() {
		return this.deviceEnd.opened(this);
	}

	public void syncClose() {
		synchronized (this.input) {
			this.input.reset();
		}
	}

	public void setBaudRate(int baudRate) {
	}

	public void setDataBits(int dataBits) {
	}

	public void setStopBits(int stopBits) {
	}

	public void setParity(int parity) {
	}

	public void setFlowControl(int flowControl) {
	}

	/** @return the number of bytes written */
	public int syncWrite(byte[] buffer, int timeout) {
		this.deviceEnd.written(this, buffer.clone());
		return buffer.length;
	}

	/**
	 * Waits up to timeout ms for bytes from the device end and copies what has come, at most buffer.length.
	 * @return the number of bytes read, 0 when nothing came in time
	 */
	public int syncRead(byte[] buffer, int timeout) {
		synchronized (this.input) {
			long end = System.currentTimeMillis() + timeout;
			try {
				for (long wait; this.input.size() == 0 && (wait = end - System.currentTimeMillis()) > 0;)
					this.input.wait(wait);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] pending = this.input.toByteArray();
			int count = Math.min(pending.length, buffer.length);
			System.arraycopy(pending, 0, buffer, 0, count);
			this.input.reset();
			this.input.write(pending, count, pending.length - count);
			return count;
		}
	}

	/**
	 * Bytes sent by the device end, for the app to read.
	 */
	public void deliver(byte[] data) {
		synchronized (this.input) {
			this.input.write(data, 0, data.length);
			this.input.notifyAll();
		}
	}
}
