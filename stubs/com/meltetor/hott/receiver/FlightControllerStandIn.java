// Stand-in for a flight controller's USB serial end that takes a flight plan, as the device end of the USB serial
// adapter stand-in: each time the port is opened it requests the plan with 'w', it echoes every block it gets and
// replies "Ok" after the block that ends with the plan's terminating zero. It keeps the bytes it received.
//   FlightControllerStandIn.startOnUsb()   connects it; getReceived() = all bytes the app wrote
package com.meltetor.hott.receiver;

import com.felhr.usbserial.UsbSerialDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class FlightControllerStandIn implements UsbSerialDevice.DeviceEnd {
	private final ByteArrayOutputStream	received	= new ByteArrayOutputStream();

	public static FlightControllerStandIn startOnUsb() {
		FlightControllerStandIn standIn = new FlightControllerStandIn();
		UsbSerialDevice.setDeviceEnd(standIn);
		return standIn;
	}

	@Override
	public boolean opened(UsbSerialDevice port) {
		port.deliver(new byte[] { 'w' });
		return true;
	}

	@Override
	public synchronized void written(UsbSerialDevice port, byte[] data) {
		this.received.write(data, 0, data.length);
		port.deliver(data);
		if (data.length > 0 && data[data.length - 1] == 0) port.deliver("Ok".getBytes(StandardCharsets.US_ASCII));
	}

	public synchronized byte[] getReceived() {
		return this.received.toByteArray();
	}
}
