package com.meltetor.hott.viewer2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does for a run what Android does for the app: binds UsbService to a created service and starts HottDataViewer
 * through its lifecycle, with the main looper run.
 */
final class AndroidHost {

	static UsbService usbService;

	static ActivityController<HottDataViewer> startViewer() {
		Application application = RuntimeEnvironment.getApplication();
		// as in a new process: the measurement list database opens in this run's app data, not an earlier test's
		ReflectionHelpers.setStaticField(ConfigurationSetDataBase.class, "instance", null);
		usbService = Robolectric.setupService(UsbService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, UsbService.class), usbService.onBind(null));
		ActivityController<HottDataViewer> controller = Robolectric.buildActivity(HottDataViewer.class).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}
}
