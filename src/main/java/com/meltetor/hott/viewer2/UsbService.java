/*
 * Finds a supported USB serial adapter, gets the user's permission for it, opens it on a worker
 * thread and announces each outcome by broadcast. onCreate registers a receiver for the permission
 * answer and for attach and detach events, then starts the search. A granted permission leads to
 * openSerialPort, which publishes the port in the volatile field that bound clients read through
 * UsbBinder. Detach and onDestroy close and clear the port, so getSerialPort returns null until
 * ACTION_USB_READY has been sent.
 */
package com.meltetor.hott.viewer2;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;

/**
 * Service owning the USB serial adapter. It finds an attached adapter, asks for the permission to use it, opens it
 * and reports each step with the com.felhr.* broadcasts HottDataViewer.UsbReceiver handles. Its users set the line
 * (HoTTAdapter.resetSerialPort, the flight plan transfer).
 */
public class UsbService extends Service {
	private final static String		CLASS															= "UsbService";

	public static final String			ACTION_USB_READY									= "com.felhr.connectivityservices.USB_READY";
	public static final String			ACTION_USB_PERMISSION_GRANTED			= "com.felhr.usbservice.USB_PERMISSION_GRANTED";
	public static final String			ACTION_USB_PERMISSION_NOT_GRANTED	= "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
	public static final String			ACTION_NO_USB											= "com.felhr.usbservice.NO_USB";
	public static final String			ACTION_USB_DISCONNECTED						= "com.felhr.usbservice.USB_DISCONNECTED";
	public static final String			ACTION_USB_NOT_SUPPORTED					= "com.felhr.usbservice.USB_NOT_SUPPORTED";
	/**
	 * The system answers requestPermission with this action and UsbManager.EXTRA_PERMISSION_GRANTED.
	 */
	static final String							ACTION_USB_PERMISSION							= "com.meltetor.hott.viewer2.USB_PERMISSION";

	/**
	 * True from onCreate until onDestroy, so code can check whether the service exists without
	 * binding to it.
	 */
	public static boolean						SERVICE_CONNECTED									= false;

	private final IBinder						binder														= new UsbBinder();
	private UsbManager							usbManager;
	private UsbDevice								device;
	/**
	 * Volatile because the open thread writes it while the main-thread receiver and bound clients
	 * read it.
	 */
	private volatile UsbSerialDevice	serialPort;

	private final BroadcastReceiver	usbReceiver												= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case ACTION_USB_PERMISSION:
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
					// Opens the connection for the device that findSerialPortDevice stored before
					// it asked for permission.
					openSerialPort(usbManager.openDevice(device));
				}
				else
					sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
				break;
			case UsbManager.ACTION_USB_DEVICE_ATTACHED:
				// Searches only while no port is open, so an adapter attached while another is in
				// use is ignored.
				if (serialPort == null) findSerialPortDevice();
				break;
			case UsbManager.ACTION_USB_DEVICE_DETACHED:
				// Closes the port before dropping the reference so the connection is released; the
				// disconnect broadcast goes out even when no port was open.
				if (serialPort != null) serialPort.syncClose();
				serialPort = null;
				sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
				break;
			}
		}
	};

	public class UsbBinder extends Binder {
		public UsbService getService() {
			return UsbService.this;
		}
	}

	@Override
	public void onCreate() {
		// Set before the receiver is registered and the search begins.
		SERVICE_CONNECTED = true;
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(usbReceiver, filter);
		// Covers an adapter already plugged in before the service was created; later plugs arrive
		// as ACTION_USB_DEVICE_ATTACHED.
		findSerialPortDevice();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not recreate the service after killing it; it lives through its
		// bindings.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		if (serialPort != null) serialPort.syncClose();
		serialPort = null;
		unregisterReceiver(usbReceiver);
		SERVICE_CONNECTED = false;
		super.onDestroy();
	}

	public boolean isSerialPortConnected() {
		return serialPort != null;
	}

	/**
	 * @return the opened serial port, null while none is open
	 */
	public UsbSerialDevice getSerialPort() {
		return serialPort;
	}

	/**
	 * ask for the permission to use the first attached serial adapter, the answer comes as ACTION_USB_PERMISSION
	 */
	private void findSerialPortDevice() {
		// Takes the first supported device in the map's order and ignores any others.
		for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
			if (UsbSerialDevice.isSupported(usbDevice)) {
				device = usbDevice;
				// The request returns at once; the user's answer arrives later at usbReceiver as
				// ACTION_USB_PERMISSION.
				usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0));
				return;
			}
		}
		sendBroadcast(new Intent(ACTION_NO_USB));
	}

	/**
	 * open the port on a worker thread
	 */
	private void openSerialPort(final UsbDeviceConnection connection) {
		new Thread("UsbServiceOpen") {
			@Override
			public void run() {
				// The port is published only after syncOpen succeeds, so clients never see a
				// half-opened port; a null from createUsbSerialDevice takes the failure branch.
				UsbSerialDevice port = UsbSerialDevice.createUsbSerialDevice(device, connection);
				if (port != null && port.syncOpen()) {
					serialPort = port;
					sendBroadcast(new Intent(ACTION_USB_READY));
				}
				else {
					Log.w(CLASS, "serial port not supported or not opened");
					sendBroadcast(new Intent(ACTION_USB_NOT_SUPPORTED));
				}
			}
		}.start();
	}
}
