package com.meltetor.hott.viewer2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;

import gde.utils.WaitTimer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * The data gatherer connection helper. This class handles the Bluetooth, USB and
 * simulation data gatherer connections.
 */
public class DataGatheringService extends Service {
	private final static String									CLASS							= "DataGatheringService";
	private static final UUID										SerialPortServiceClass_UUID	= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); 		// Standard SerialPortService ID

	public static final int										STATE_DISCONNECTED		= 0;														// now initialized
	public static final int										STATE_CONNECTED			= 3;														// now connected to a remote device
	public static final int										STATE_CONNECTING			= 2;														// now initiating an outgoing connection
	public static final int										STATE_SIMULATION			= 4;														// now in simulation

	// data relevant for IPC between data gathering thread and other components
	final static ArrayList<String>							mins							= new ArrayList<String>();
	final static ArrayList<String>							maxs							= new ArrayList<String>();
	final static ArrayList<String>							ordinals						= new ArrayList<String>();
	final static ArrayList<String>							values						= new ArrayList<String>();
	final static Long[]											times							= new Long[4];

	final static ArrayList<Integer>							announcements				= new ArrayList<Integer>();
	static int														varioValue					= 0;
	static String													switchable					= "";
	/**
	 * This single fair permit guards the Bluetooth socket. BtConnectThread's constructor takes it,
	 * and it is released after the connect attempt in run() or when socket creation throws.
	 */
	final static Semaphore										semaphore					= new Semaphore(1, true);					// use semaphore to control access to the opened bluetooth socket
	static final Switchables									switchables					= new Switchables();

	// member fields
	private final BluetoothAdapter							btAdapter;
	private BtConnectThread										btConnectThread;
	SerialDataGatherer											connectedThread;
	private int														connectionState				= STATE_DISCONNECTED;
	private final Handler										connectionStateHandler;
	private final Handler									messageHandler;
	private final HottDataViewer							parentContext;

	@Override
	public IBinder onBind(Intent intent) {
		return updateMessenger.getBinder();
	}

	/** 
	 * constructor for within the data viewer application
	 * @param context
	 * @param connectionStateHandler
	 * @param messageHandler
	 */
	DataGatheringService(HottDataViewer context, Handler connectionStateHandler, Handler messageHandler) {
		this.parentContext=context;
		this.btAdapter = BluetoothAdapter.getDefaultAdapter();
		this.connectionState = STATE_DISCONNECTED;
		this.connectionStateHandler = connectionStateHandler;
		this.messageHandler = messageHandler;
		// These static lists are shared by every instance. Only this constructor clears them; the
		// no-arg constructor leaves them as they are.
		ordinals.clear();
		values.clear();
		mins.clear();
		maxs.clear();
		varioValue = 0;
	}

	/** 
	 * constructor for a service
	 */
	public DataGatheringService() {
		// Instances made here have no handlers and no parent context, so setState, the connection
		// messages, updateDataInView and saveGpsCoordinates must not be called on them; onBind
		// does not need them.
		this.parentContext= null;
		this.btAdapter = BluetoothAdapter.getDefaultAdapter();
		this.connectionState = STATE_DISCONNECTED;
		this.connectionStateHandler = null;
		this.messageHandler = null;
	}

	/**
	 * Set the current state of the connection
	 * @param state An integer defining the current connection state
	 */
	void setState(int state) {
		if (HottDataViewer.VERBOSE) Log.v(CLASS, "setState() " + connectionState + " -> " + state);
		// DISCONNECTED is always forwarded even when unchanged, so reset()'s setState(getState())
		// notifies the UI only in that state and other repeated states are dropped. The message
		// uses what 1 and carries the state in arg1.
		if (connectionState != state || state == STATE_DISCONNECTED) {
			connectionState = state;

			// Give the new state to the Handler so the UI Activity can update
			connectionStateHandler.obtainMessage(HottDataViewer.MESSAGE_STATE_CHANGE, connectionState, -1).sendToTarget();
		}
	}

	/**
	 * Return the current connection state.
	 */
	int getState() {
		return connectionState;
	}

	/**
	 * Reset the data gatherer. Connected device connection will be lost.
	 */
	void reset() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "reset");
		// first try to interrupt soft way
		if (btConnectThread != null && btConnectThread.isAlive()) {
			btConnectThread.cancel();
			btConnectThread = null;
		}
		if (connectedThread != null && getState() != STATE_CONNECTED) { // let connected data gatherer end its self
			connectedThread.cancelGathererLoop();
			connectedThread = null;
		}
		setState(getState());
		if (HottDataViewer.VERBOSE) Log.v(CLASS, "call updateDataInView in reset()");
		updateDataInView();
	}

	/**
	 * Connect to a USB service 
	 * @param usbService The USB service to gather data from
	 * @param savedInstanceState Bundle with prestored times
	 */
	void connect(UsbService usbService, Bundle savedInstanceState) {
		if (HottDataViewer.INFO) Log.i(CLASS, "connect to: usbService");

		// Cancel any thread attempting to make a connection
		if (connectionState == STATE_CONNECTING && btConnectThread != null) {
			btConnectThread.cancel();
			btConnectThread = null;
		}

		// Cancel any thread currently running a serial connection
		if (connectedThread != null) {
			connectedThread.cancelGathererLoop();
			connectedThread = null;
		}

		if (usbService != null) {
			// Start the thread to manage the connection and perform transmissions
			setState(STATE_CONNECTING);	
			connectedThread = new SerialDataGatherer(this, usbService, parentContext, connectionStateHandler, messageHandler);
			// Saved times are restored only when the bundle holds a "times" array.
			if (savedInstanceState != null && savedInstanceState.getLongArray("times") != null) connectedThread.setTimes(savedInstanceState.getLongArray("times"));
			new Thread(connectedThread, "UsbServiceDataGatherer").start();
		}
	}

	/**
	 * Connect to a Bluetooth device 
	 * @param device The device to connect to
	 * @param savedInstanceState Bundle with prestored times
	 */
	void connect(BluetoothDevice device, Bundle savedInstanceState) {
		if (HottDataViewer.INFO) Log.i(CLASS, "connect to: " + device);

		// Cancel any thread attempting to make a connection
		if (connectionState == STATE_CONNECTING && btConnectThread != null) {
			btConnectThread.cancel();
			btConnectThread = null;
		}

		// Cancel any thread currently running a serial connection
		if (connectedThread != null) {
			connectedThread.cancelGathererLoop();
			connectedThread = null;
		}

		// Start the thread to connect with the given device
		btConnectThread = new BtConnectThread(device, savedInstanceState);
		setState(STATE_CONNECTING);	
		btConnectThread.start();

	}

	/**
	 * start data gatherer simulation using the given log file
	 * @param logFileName
	 * @param savedInstanceState Bundle with prestored times
	 */
	void simulate(String logFileName, Bundle savedInstanceState) {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "start simulation");
		// Cancel any thread attempting to make a connection or data simulation
		if (connectionState == STATE_CONNECTING && btConnectThread != null) {
			btConnectThread.cancel();
			btConnectThread = null;
		}

		// Cancel any thread currently running a serial connection
		if (connectedThread != null) {
			connectedThread.cancelGathererLoop();
			connectedThread = null;
		}

		setState(STATE_SIMULATION);
		connectedThread = new SerialDataGatherer(this, logFileName, parentContext, connectionStateHandler, messageHandler);
		if (savedInstanceState != null && savedInstanceState.getLongArray("times") != null) connectedThread.setTimes(savedInstanceState.getLongArray("times"));
		new Thread(connectedThread, "SimulationDataGatherer").start();
	}

	/**
	 * Start the ConnectedThread to begin data gathering functionality
	 * @param socket  The BluetoothSocket on which the connection was made
	 * @param device  The BluetoothDevice that has been connected
	 * @param savedInstanceState
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, Bundle savedInstanceState) {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "connected");

		// Cancel the thread that completed the connection
		if (btConnectThread != null) {
			btConnectThread.cancel();
			btConnectThread = null;
		}

		// Cancel any thread currently running a serial connection
		if (connectedThread != null) {
			connectedThread.cancelGathererLoop();
			connectedThread = null;
		}

		// Start the thread to manage the connection and perform transmissions
		connectedThread = new SerialDataGatherer(this, socket, parentContext, connectionStateHandler, messageHandler);
		if (savedInstanceState != null && savedInstanceState.getLongArray("times") != null) connectedThread.setTimes(savedInstanceState.getLongArray("times"));
		// A Bluetooth gatherer reads live data, not the simulation source.
		connectedThread.setSimulation(false);
		new Thread(connectedThread, "BluetoothDataGatherer").start();
	}

	/**
	 * Stop all data gatherer thread and set state to STATE_DISCONNECTED
	 */
	synchronized void stop() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "stop");
		if (btConnectThread != null) {
			btConnectThread.cancel();
			btConnectThread = null;
		}
		// The gatherer is asked to end, but the reference is kept.
		if (connectedThread != null) connectedThread.cancelGathererLoop();
		setState(STATE_DISCONNECTED);
	}

	private final Messenger	updateMessenger	= new Messenger(new PreferencesUpdateHandler());

	static class PreferencesUpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message what 8, received through the bound Messenger, only raises the static update
			// flag.
			case HottDataViewer.MESSAGE_UPDATE_PREFERENCES:
				Log.d(SerialDataGatherer.class.getSimpleName(), "received signal to update preferences");
				SerialDataGatherer.setPreferencesUpdateRequired(true);
				break;
			default:
				super.handleMessage(msg); // default behavior
			}
		}
	}

	void setPreferencesUpdateRequired() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "setPreferencesUpdateRequired");
		if (connectedThread != null) SerialDataGatherer.setPreferencesUpdateRequired(true);
	}

	/**
	 * save GPS coordinates into preferences
	 */
	void saveGpsCoordinates() {
		int[] points;
		if (connectedThread != null)
			points = connectedThread.getGPSPoints();
		else
			points = new int[] { 0, 0 };

		// This needs parentContext, so only instances built with the handler constructor can save.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.parentContext);
		SharedPreferences.Editor editor = settings.edit();

		int degree, minute;
		for (int i = 0; i < points.length; i++) {
			// Values are decoded as degrees * 1,000,000 + minutes * 10,000. Example: 48123456
			// gives "48 12.3456"; -48123456 gives "-48 12.3456" because integer division truncates
			// toward zero, and -123456 gives "-0 12.3456". Without a gatherer both become " 0 0.0000".
			degree = points[i] / 1000000;
			minute = Math.abs(points[i] - degree * 1000000);
			String degrees = (points[i] < 0 && degree == 0 ? "-" : "") + degree;
			switch (i) {
			case 0:
				editor.putString("gps_latitude", String.format(Locale.ENGLISH, "%2s %.4f", degrees, minute / 10000.0));
				break;
			case 1:
				editor.putString("gps_longitude", String.format(Locale.ENGLISH, "%2s %.4f", degrees, minute / 10000.0));
				break;
			}
		}
		editor.commit();
	}

	/**
	 * Thread creating a socket connection to a Bluetooth device
	 * and handing it over to the data gatherer when connected.
	 */
	class BtConnectThread extends Thread {
		final BluetoothSocket	btSocket;
		final BluetoothDevice	btDevice;
		final Bundle						instanceState;

		BtConnectThread(BluetoothDevice device, Bundle savedInstanceData) {
			super("ConnectThread");		
			this.btDevice = device;
			this.instanceState = savedInstanceData;

			// Get a BluetoothSocket for a connection with the given BluetoothDevice
			BluetoothSocket socket = null;
			try {
				btAdapter.cancelDiscovery(); 							// a running discovery slows down the connection
				// wait until available
				while (!semaphore.tryAcquire()) {
					WaitTimer.delay(50);
				}

				// Type 1 calls createRfcommSocket by reflection on channel 1, type 2 opens an
				// insecure SPP socket, and anything else opens a secure SPP socket.
				switch (Preferences.getBtSocketCreationType(HottDataViewer.context)) {
				case 1:
					Method method = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
					socket = (BluetoothSocket) method.invoke(device, 1);
					break;
				case 2:
					socket = device.createInsecureRfcommSocketToServiceRecord(DataGatheringService.SerialPortServiceClass_UUID);
					break;
				default:
					socket = device.createRfcommSocketToServiceRecord(DataGatheringService.SerialPortServiceClass_UUID);
					break;
				}
			} catch (Exception e) {
				// Socket creation failed, so the permit is given back here and btSocket stays
				// null.
				semaphore.release();
				Log.e(CLASS, "btSocket create() failed", e);
			}
			this.btSocket = socket;
		}

		@Override
		public void run() {
			if (HottDataViewer.INFO) Log.i(CLASS, "Start connect thread");

			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception
				btSocket.connect();
			}
			catch (Throwable e) {
				Log.e(CLASS, e.getMessage());
				alertConnectionFailed();
				try {
					if (btSocket != null) btSocket.close();
				}
				catch (IOException e2) {
					Log.e(CLASS, "unable to close() socket", e2);
				}

				// call reset to finish already running connection, then return from here
				reset();
				return;
			}
			finally {
				// This runs on both success and failure, so the permit is freed before connected()
				// starts the gatherer. Without a socket the constructor has given it back already.
				if (btSocket != null) semaphore.release();
			}

			// Reset the ConnectThread because we're done
			synchronized (DataGatheringService.this) {
				btConnectThread = null;
			}

			// Send the name of the connected device back to Activity
			sendMessageConnectionStateHandler(HottDataViewer.MESSAGE_DEVICE_NAME, "device_name", btDevice.getName());
			// Start the connected thread
			connected(btSocket, btDevice, instanceState);
		}

		void cancel() {
			try {
				if (btSocket != null) {
					btSocket.close();
				}
			} catch (IOException e) {
				Log.e(CLASS, "close() of connect socket failed", e);
			}
		}
	}

	/**
	 * Indicate that the connection attempt failed.
	 * Inform the app that the UI will be reset.
	 */
	private void alertConnectionFailed() {
		setState(STATE_DISCONNECTED);
		// Message what 5 carries a string resource id under "toast" for the UI.
		Message msg = connectionStateHandler.obtainMessage(HottDataViewer.MESSAGE_TOAST_R_INT);
		Bundle bundle = new Bundle();
		bundle.putInt("toast", R.string.bt_msg_unable_to_connect);
		msg.setData(bundle);
		connectionStateHandler.sendMessage(msg);
	}

	/**
	 * Indicate that the connection timed out and notify the UI Activity.
	 */
	void connectionTimeout() {
		// This sends the same toast message but leaves the connection state unchanged.
		Message msg = connectionStateHandler.obtainMessage(HottDataViewer.MESSAGE_TOAST_R_INT);
		Bundle bundle = new Bundle();
		bundle.putInt("toast", R.string.bt_msg_timeout);
		msg.setData(bundle);
		connectionStateHandler.sendMessage(msg);
	}

	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	void connectionLost() {
		setState(STATE_DISCONNECTED);
		Message msg = connectionStateHandler.obtainMessage(HottDataViewer.MESSAGE_TOAST_R_INT);
		Bundle bundle = new Bundle();
		bundle.putInt("toast", R.string.bt_msg_connection_lost);
		msg.setData(bundle);
		connectionStateHandler.sendMessage(msg);
	}

	/**
	 * Indicate that the connection requires a hardware reset and notify the UI Activity.
	 */
	void connectionRequiresHarwareRestart() {
		setState(STATE_DISCONNECTED);
		Message msg = connectionStateHandler.obtainMessage(HottDataViewer.MESSAGE_TOAST_R_INT);
		Bundle bundle = new Bundle();
		bundle.putInt("toast", R.string.bt_msg_force_harware_reset);
		msg.setData(bundle);
		connectionStateHandler.sendMessage(msg);
	}

	/**
	 * Indicate that detecting the sensor failed and notify the UI Activity.
	 */
	void checkProtocol() {
		setState(STATE_DISCONNECTED);
		Message msg = connectionStateHandler.obtainMessage(HottDataViewer.MESSAGE_TOAST_R_INT);
		Bundle bundle = new Bundle();
		bundle.putInt("toast", R.string.failed_detecting_sensor);
		msg.setData(bundle);
		connectionStateHandler.sendMessage(msg);
	}

	/**
	 * Send a message using the connection state handler
	 * @param type
	 * @param key
	 * @param value
	 */
	void sendMessageConnectionStateHandler(int type, String key, String value) {
		Message msg = connectionStateHandler.obtainMessage(type);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		connectionStateHandler.sendMessage(msg);
	}

	/**
	 * update all graphics components with actual data.
	 */
	void updateDataInView() {
		int size = ordinals.size();
		// A message is sent only when there is data and ordinals and values have equal length. The
		// static lists go into the bundle without cloning, unlike in getDataGathererValues.
		if (size > 0 && size == values.size()) {
			Message msg = messageHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("ordinals", DataGatheringService.ordinals);
			bundle.putStringArrayList("values", DataGatheringService.values);
			bundle.putStringArrayList("mins", DataGatheringService.mins);
			bundle.putStringArrayList("maxs", DataGatheringService.maxs);
			bundle.putIntegerArrayList("announcements", DataGatheringService.announcements);
			bundle.putInt("vario_value", DataGatheringService.varioValue);
			msg.setData(bundle);
			messageHandler.sendMessage(msg);
		}
	}

	/**
	 * @param savedInstanceState
	 * @return bundle filled with data gatherer values
	 */
	Bundle getDataGathererValues(final Bundle savedInstanceState) {
		savedInstanceState.putStringArrayList("ordinals", (ArrayList<String>) ordinals.clone());
		savedInstanceState.putStringArrayList("values", (ArrayList<String>) values.clone());
		savedInstanceState.putStringArrayList("mins", (ArrayList<String>) mins.clone());
		savedInstanceState.putStringArrayList("maxs", (ArrayList<String>) maxs.clone());
		savedInstanceState.putStringArrayList("switchables", (ArrayList<String>) switchables.clone());
		// The vario value is not saved; restoring sets it to 0 as well.
		savedInstanceState.putInt("vario_value", 0);
		// Times exist only with a gatherer; connect and simulate read them back from this key.
		if (connectedThread != null) savedInstanceState.putLongArray("times", connectedThread.getTimes().clone());
		return savedInstanceState;
	}

	/**
	 * @param savedInstanceState
	 * set the current state of the blutooth data gatherer
	 */
	void setDataGathererState(final Bundle savedInstanceState) {
		ordinals.clear();
		// This expects a bundle from getDataGathererValues: a missing list key yields null and
		// addAll throws.
		ordinals.addAll(savedInstanceState.getStringArrayList("ordinals"));
		values.clear();
		values.addAll(savedInstanceState.getStringArrayList("values"));
		mins.clear();
		mins.addAll(savedInstanceState.getStringArrayList("mins"));
		maxs.clear();
		maxs.addAll(savedInstanceState.getStringArrayList("maxs"));
		switchables.clear();
		switchables.addAll(savedInstanceState.getStringArrayList("switchables"));
		varioValue = 0;
		if (HottDataViewer.VERBOSE) Log.v(CLASS, "call updateDataInView in setBlutoothGathererState()");
		updateDataInView();
	}

	/**
	 * @return list of switchable which announcement is switchable for
	 */
	ArrayList<String> getAnnouncementSwitchables() {
		// This returns the shared static instance rather than a copy, so callers see later
		// changes.
		return DataGatheringService.switchables;
	}
}
