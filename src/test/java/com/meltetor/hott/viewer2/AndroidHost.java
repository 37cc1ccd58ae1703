package com.meltetor.hott.viewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import gde.GDE;
import gde.data.RecordSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does for a run what Android does for the app: a new process with mounted external storage, UsbService bound to a
 * created service, and HottDataViewer started through its lifecycle, with the main looper run. Also the steps of a
 * user and of the phone that several tests take.
 */
final class AndroidHost {

	static UsbService usbService;

	static ActivityController<HottDataViewer> startViewer() {
		Application application = RuntimeEnvironment.getApplication();
		// as in a new process: no data gatherer of an earlier run left
		waitFor(() -> !isGathering());
		// as in a new process: the measurement list database opens in this run's app data, not an earlier test's, and
		// device, record set and the announcements' lists are made anew
		ReflectionHelpers.setStaticField(ConfigurationSetDataBase.class, "instance", null);
		ReflectionHelpers.setStaticField(RecordSet.class, "instance", null);
		GDE.device = null;
		DataGatheringService.switchables.clear();
		DataGatheringService.announcements.clear();
		ReflectionHelpers.setStaticField(HottDataViewer.class, "isUsbServiceBound", false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		usbService = Robolectric.setupService(UsbService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, UsbService.class), usbService.onBind(null));
		ActivityController<HottDataViewer> controller = Robolectric.buildActivity(HottDataViewer.class).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	static boolean isGathering() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().endsWith("DataGatherer"));
	}

	/** runs the main looper every 100 ms until the condition holds, 30 s at most, and asserts it */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** stops the gathering and waits until its gatherer has ended and its last sample is shown */
	static void stopGathering(DataGatheringService service) {
		service.stop();
		waitFor(() -> !isGathering());
		ShadowLooper.idleMainLooper();
	}

	/** commits the preferences given as key, value pairs, each value a String or a Boolean */
	static void setPreferences(Object... keyValues) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < keyValues.length; i += 2)
			if (keyValues[i + 1] instanceof Boolean)
				editor.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
			else
				editor.putString((String) keyValues[i], (String) keyValues[i + 1]);
		editor.commit();
	}

	/** What a user does before simulating: the sample stubs/HottSimulation.csv in external storage, the simulation preference on. */
	static File placeSimulationFile() throws IOException {
		File file = new File(Environment.getExternalStoragePublicDirectory(""), HottDataViewer.HOTT_SIMULATION_CSV);
		file.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs", HottDataViewer.HOTT_SIMULATION_CSV), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		setPreferences("is_simulation", "true");
		return file;
	}

	/** What a user does to simulate: the sample file placed, the app started and its start item pressed (Bluetooth off). */
	static ActivityController<HottDataViewer> startSimulation() throws IOException {
		placeSimulationFile();
		ActivityController<HottDataViewer> controller = startViewer();
		shadowOf(controller.get()).clickMenuItem(R.id.bt_request_connect_start_data_gathering);
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** as the user swipes to the page */
	static void swipeTo(HottDataViewer viewer, int page) {
		((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(page, false);
		ShadowLooper.idleMainLooper();
	}

	/** @return the value text of the data table's row of the ordinal */
	static String tableValue(int ordinal) {
		return ((TextView) ((TableRow) DataTableView.dataTable.findViewWithTag((short) ordinal)).getChildAt(1)).getText().toString();
	}

	/** @return the last estimate of the flight plan's distance and time that the map page logged */
	static String lastEstimate() {
		String estimate = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MapViewFragment"))
			if (item.msg.startsWith("distance = ")) estimate = item.msg;
		return estimate;
	}

	/** a USB serial adapter plugged in, for which the app will ask permission */
	static void plugInUsbDevice() {
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
		shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
	}

	/** runs the edit dialog the viewer started for a result, which must be of the given type: input, OK, result handed back */
	static <T extends Activity> void edit(HottDataViewer viewer, Class<T> type, Consumer<T> input) {
		ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		T dialog = Robolectric.buildActivity(type, started.intent).setup().get();
		input.accept(dialog);
		dialog.findViewById(R.id.gp_button_ok).performClick();
		shadowOf(viewer).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		ShadowLooper.idleMainLooper();
	}
}
