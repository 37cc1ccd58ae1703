package com.meltetor.hott.viewer2;

import static com.meltetor.hott.viewer2.AndroidHost.tableValue;
import static com.meltetor.hott.viewer2.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.widget.ListView;

import com.felhr.usbserial.UsbSerialDevice;
import com.meltetor.hott.receiver.ReceiverStandIn;

import gde.data.RecordSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Gathering started and stopped with the start item: Bluetooth, USB, simulation, and the files it writes.
 */
@RunWith(RobolectricTestRunner.class)
public class GatheringTest {
	private ReceiverStandIn		receiver;

	@After
	public void stopReceiver() {
		if (this.receiver != null) this.receiver.stop();
		// Cleared after every case, whichever one set it, so the next case starts without a USB
		// device end.
		UsbSerialDevice.setDeviceEnd(null);
	}

	@Test
	public void bluetoothDevicePickedFromTheListShowsReceiverValues() throws Exception {
		HottDataViewer viewer = connectBluetooth();

		// Once a device is picked and gathering runs, the start item turns into the stop item.
		assertEquals(viewer.getString(R.string.request_connect_stop_data_gathering), startItem(viewer).getTitle());
		assertEquals(R.drawable.ic_bt_connected, shadowOf(startItem(viewer).getIcon()).getCreatedFromResId());
		assertEquals("4.9", tableValue(1));
		assertEquals("123", tableValue(6));
		// Selecting the item again stops gathering, so no gatherer runs on into the next case.
		viewer.onOptionsItemSelected(startItem(viewer));
	}

	@Test
	public void bluetoothSocketThatCannotBeMadeEndsTheAttemptWithItsMessage() throws Exception {
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Any exception escaping a thread is collected here instead of being lost, so a
		// SecurityException thrown on the connect thread would fail the check below.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			// without the nearby devices permission no socket is made
			BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
			shadowOf(device).setShouldThrowSecurityExceptions(true);
			HottDataViewer viewer = AndroidHost.startViewer().get();
			viewer.getDataGatheringService().connect(device, null);
			// Waits until no thread named ConnectThread is left, that is, until the attempt has
			// ended.
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("ConnectThread")));
			// The toast is posted to the main looper, so it must be idled before ShadowToast can
			// see it.
			ShadowLooper.idleMainLooper();

			assertTrue(uncaught.toString(), uncaught.isEmpty());
			assertTrue(ShadowToast.showedToast(viewer.getString(R.string.bt_msg_unable_to_connect)));
		}
		finally {
			// Restored even when an assert fails, so later cases keep the default handler.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void usbAdapterShowsReceiverValues() throws Exception {
		this.receiver = ReceiverStandIn.startOnUsb();
		this.receiver.altitude = 234;
		AndroidHost.plugInUsbDevice();
		HottDataViewer viewer = AndroidHost.startViewer().get();
		// Grants USB permission as the system broadcast would; the adapter is only usable after
		// the toast below appears.
		viewer.sendBroadcast(new Intent(UsbService.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		waitFor(() -> ShadowToast.showedToast("USB2Serial OK"));

		viewer.onOptionsItemSelected(startItem(viewer));
		waitFor(() -> tableValue(6).length() > 0);

		assertEquals(R.drawable.ic_usb_connected, shadowOf(startItem(viewer).getIcon()).getCreatedFromResId());
		assertEquals("234", tableValue(6));

		// unplugged: the gatherer ends and the state stays disconnected
		viewer.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		// Waits for the gatherer to end after the detach; the idle then lets the state change
		// reach the service and the menu.
		waitFor(() -> !AndroidHost.isGathering());
		ShadowLooper.idleMainLooper();
		assertEquals(DataGatheringService.STATE_DISCONNECTED, viewer.getDataGatheringService().getState());
		assertEquals(viewer.getString(R.string.request_connect_start_data_gathering), startItem(viewer).getTitle());
	}

	@Test
	public void simulationShowsTheFileValues() throws Exception {
		HottDataViewer viewer = startSimulation().get();

		assertEquals(viewer.getString(R.string.request_connect_stop_data_gathering), startItem(viewer).getTitle());
		assertEquals(R.drawable.ic_bt_simulation, shadowOf(startItem(viewer).getIcon()).getCreatedFromResId());
		assertEquals("5.0", tableValue(1));
		assertEquals("24.0", tableValue(2));
		viewer.onOptionsItemSelected(startItem(viewer));
	}

	@Test
	public void gatheringGoesOnAfterRotationAndStopsWithTheItem() throws Exception {
		ActivityController<HottDataViewer> controller = startSimulation();

		// Recreates the activity as a rotation does; gathering must carry on in the new instance.
		controller.recreate();
		HottDataViewer viewer = controller.get();
		waitFor(() -> tableValue(1).length() > 0);
		assertEquals(R.drawable.ic_bt_simulation, shadowOf(startItem(viewer).getIcon()).getCreatedFromResId());

		viewer.onOptionsItemSelected(startItem(viewer));
		// The stop is handled through the main looper before the title and icon can be checked.
		ShadowLooper.idleMainLooper();
		assertEquals(viewer.getString(R.string.request_connect_start_data_gathering), startItem(viewer).getTitle());
		assertEquals(R.drawable.ic_bt_not_connected, shadowOf(startItem(viewer).getIcon()).getCreatedFromResId());
	}

	@Test
	public void gathererOfTheReplacedServiceEndingLateLeavesTheNewOneGathering() throws Exception {
		// as after a rotation: the old activity's service is stopped while its gatherer still hangs in a view update
		File file = AndroidHost.placeSimulationFile();
		HottDataViewer viewer = AndroidHost.startViewer().get();
		CountDownLatch release = new CountDownLatch(1);
		CompletableFuture<Thread> oldGatherer = new CompletableFuture<>();
		// The second handler records the gatherer's thread at its first view update and blocks it
		// there until release is counted down (at most 30 s). This is what keeps the old gatherer
		// hanging while its service is stopped.
		DataGatheringService oldService = new DataGatheringService(viewer, new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message message, long uptimeMillis) {
				oldGatherer.complete(Thread.currentThread());
				try {
					return release.await(30, TimeUnit.SECONDS);
				}
				catch (InterruptedException e) {
					return false;
				}
			}
		});
		oldService.simulate(file.getPath(), null);
		Thread oldThread = oldGatherer.get(30, TimeUnit.SECONDS);
		// The old service is stopped while its gatherer is still blocked in the view update.
		oldService.stop();

		// the new activity's gathering has set the flags before the old gatherer ends
		viewer.onOptionsItemSelected(startItem(viewer));
		waitFor(() -> tableValue(1).length() > 0);
		// Only now may the old gatherer end, after the new one is already gathering.
		release.countDown();
		oldThread.join(30000);
		// The record set is one shared instance. Growth by more than one point after the old
		// thread has ended shows the new gatherer is still adding points.
		int points = RecordSet.getInstance(null).getRecordDataSize(true);
		waitFor(() -> RecordSet.getInstance(null).getRecordDataSize(true) > points + 1);
		assertEquals(DataGatheringService.STATE_SIMULATION, viewer.getDataGatheringService().getState());
		viewer.onOptionsItemSelected(startItem(viewer));
	}

	@Test
	public void connectionWithGpsWritesTheIgcFileAndOnDisconnectTheOsdFile() throws Exception {
		// Preferences are given as key, value pairs.
		AndroidHost.setPreferences("igc_files", "true", "igc_pilot", "Pilot A", "osd_files", "true");
		HottDataViewer viewer = connectBluetooth();
		// an OSD file needs more than 50 points
		waitFor(() -> RecordSet.getInstance(null).getRecordDataSize(true) > 50);
		// The IGC file is already written while gathering runs, before the disconnect.
		String igc = igcText();
		assertTrue(igc.contains("HFPLTPILOTINCHARGE:Pilot A\r\n"));
		assertTrue(igc.contains("4812345N01134567EA0012300123\r\n"));

		viewer.onOptionsItemSelected(startItem(viewer));
		ShadowLooper.idleMainLooper();
		// The OSD file appears only after the stop; exactly one must have been written.
		File[] files = fileDir().listFiles((dir, name) -> name.endsWith(".osd"));
		assertEquals(1, files.length);
		String osd = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(osd.contains("Description : HoTTViewerAdapter(1.0) - HoTT: "));
		// The points line must read 50 to 59, so the stop has to follow the wait for more than 50
		// points closely. The data line carries the shown values scaled, as 4.9 to 4900 and 123 to
		// 123000.
		assertTrue(osd.matches("(?s).*\nPoints : 5\\d\n.*;100000;4900;25000;0;0;0;123000;.*"));
	}

	/** a paired receiver stand-in picked in the device list after the start item, its values shown */
	private HottDataViewer connectBluetooth() throws Exception {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		// Bluetooth enabled with exactly one bonded device, so the device list has a single row at
		// position 0.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		this.receiver = new ReceiverStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()).start();
		this.receiver.altitude = 123;
		HottDataViewer viewer = AndroidHost.startViewer().get();

		viewer.onOptionsItemSelected(startItem(viewer));
		// The start item opens the device list for a result; its intent is used to build that
		// list.
		Intent picker = shadowOf(viewer).getNextStartedActivityForResult().intent;
		BluetoothDeviceList list = Robolectric.buildActivity(BluetoothDeviceList.class, picker).setup().get();
		ListView devices = list.findViewById(R.id.bt_paired_devices);
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		// The list's result goes back to the viewer as if the list had finished on its own.
		shadowOf(viewer).receiveResult(picker, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		waitFor(() -> tableValue(6).length() > 0);
		return viewer;
	}

	/** the viewer simulating from the sample file with the start item, its values shown */
	private static ActivityController<HottDataViewer> startSimulation() throws Exception {
		ActivityController<HottDataViewer> controller = AndroidHost.startSimulation();
		waitFor(() -> tableValue(1).length() > 0);
		return controller;
	}

	private static File fileDir() {
		// The folder where the IGC and OSD files are looked for.
		return new File(Environment.getExternalStoragePublicDirectory(""), "Documents/GraupnerHoTTViewer2");
	}

	private static String igcText() {
		File[] files = fileDir().listFiles((dir, name) -> name.endsWith(".IGC"));
		try {
			// With no IGC file yet the text is empty, so the contains checks fail instead of
			// throwing.
			return files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1);
		}
		catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static MenuItem startItem(Activity viewer) {
		// Looked up anew on every call, because a recreated activity has its own menu.
		return shadowOf(viewer).getOptionsMenu().findItem(R.id.bt_request_connect_start_data_gathering);
	}
}
