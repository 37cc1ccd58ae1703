package com.meltetor.hott.viewer2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import gde.GDE;
import gde.data.RecordSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does for a run what Android does for the app: a new process with mounted external storage, UsbService bound to a
 * created service, and HottDataViewer started through its lifecycle, with the main looper run.
 */
final class AndroidHost {

	static UsbService usbService;

	static ActivityController<HottDataViewer> startViewer() {
		Application application = RuntimeEnvironment.getApplication();
		// as in a new process: no data gatherer of an earlier run left
		for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().endsWith("DataGatherer")); i++)
			sleepAndIdle();
		// as in a new process: the measurement list database opens in this run's app data, not an earlier test's, and
		// device and record set are made anew
		ReflectionHelpers.setStaticField(ConfigurationSetDataBase.class, "instance", null);
		ReflectionHelpers.setStaticField(RecordSet.class, "instance", null);
		GDE.device = null;
		ReflectionHelpers.setStaticField(HottDataViewer.class, "isUsbServiceBound", false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		usbService = Robolectric.setupService(UsbService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, UsbService.class), usbService.onBind(null));
		ActivityController<HottDataViewer> controller = Robolectric.buildActivity(HottDataViewer.class).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private static void sleepAndIdle() {
		try {
			Thread.sleep(50);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ShadowLooper.idleMainLooper();
	}

	/** What a user does before simulating: the sample stubs/HottSimulation.csv in external storage, the simulation preference on. */
	static File placeSimulationFile() throws IOException {
		File file = new File(Environment.getExternalStoragePublicDirectory(""), HottDataViewer.HOTT_SIMULATION_CSV);
		file.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs", HottDataViewer.HOTT_SIMULATION_CSV), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("is_simulation", "true").commit();
		return file;
	}
}
