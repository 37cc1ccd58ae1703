/*
 * Tests what a user sees on starting, leaving and being spoken to. Each test first calls
 * AndroidHost.startViewer, which clears the static state a new process would not have and runs
 * HottDataViewer through its lifecycle. It then reads the outcome through Robolectric shadows:
 * pager and action bar, the stored default measurement list, toasts, the permission dialog and
 * request, started activities, finishing and released players, and the text-to-speech shadow. The
 * info screen test starts the viewer twice in one run, so the second start sees the preferences
 * and database the first one left.
 */
package com.meltetor.hott.viewer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 1, 2, 3, 10 and 19: start and main screen, permission request, info screen, leaving, spoken messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startShowsTheDataTablePageWithTheDefaultList() {
		HottDataViewer viewer = AndroidHost.startViewer().get();
		ViewPager pager = viewer.findViewById(R.id.pager);
		// The pager has four pages and opens on index 1, the second page, not the first.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("HoTT - Default", viewer.getSupportActionBar().getTitle());
		ConfigurationSetDataBase.MeasurementList list = ConfigurationSetDataBase.getInstance(viewer).getMeasurementList(Preferences.getID(viewer));
		assertEquals("Default", list.title);
		// Each measurement line begins with a three-character ordinal such as "24;", so joining
		// the first three characters of every line gives the list's order: ten entries, 24 and 25
		// first, then 00 to 03, 06, 07, 22 and 23.
		StringBuilder ordinals = new StringBuilder();
		for (String line : list.measurements.split("\n"))
			ordinals.append(line, 0, 3);
		assertEquals("24;25;00;01;02;03;06;07;22;23;", ordinals.toString());
		// No voice files were placed in external storage here, so the start reports them as
		// missing.
		assertTrue(ShadowToast.showedToast(viewer.getString(R.string.voice_files_not_available)));
	}

	@Test
	public void permissionsAreAskedForAndARefusalIsTold() {
		HottDataViewer viewer = AndroidHost.startViewer().get();
		AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(viewer.getString(R.string.title_request_all_permission), shadowOf(reason).getTitle().toString());
		// The rationale dialog comes before the system request; its positive button starts the
		// request, and idling the looper lets that click handler run.
		reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
		assertEquals(99, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION }, request.requestedPermissions);
		// Storage granted but location denied; the result must carry the same request code 99 that
		// the viewer asked with.
		viewer.onRequestPermissionsResult(99, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertEquals(viewer.getString(R.string.stop_permission_reason), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void infoScreenOpensOnStartUntilRead() throws Exception {
		HottDataViewer viewer = AndroidHost.startViewer().get();
		// On a first start the viewer opens InfoText by itself.
		Intent intent = shadowOf(viewer).getNextStartedActivity();
		assertEquals(InfoText.class.getName(), intent.getComponent().getClassName());
		InfoText info = Robolectric.buildActivity(InfoText.class, intent).setup().get();
		assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.info_version)).getText().toString());
		assertEquals(Html.fromHtml(viewer.getString(R.string.info_text)).toString(), ((TextView) info.findViewById(R.id.info_text)).getText().toString());

		HottDataViewer next = AndroidHost.startViewer().get();
		// The second start opens no info screen, but its menu item still does.
		assertNull(shadowOf(next).getNextStartedActivity());
		shadowOf(next).clickMenuItem(R.id.info);
		assertEquals(InfoText.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void twoBackPressesWithinTwoSecondsLeave() {
		ActivityController<HottDataViewer> controller = AndroidHost.startViewer();
		HottDataViewer viewer = controller.get();
		viewer.onBackPressed();
		assertEquals(viewer.getString(R.string.exit_press_back_twice_message), ShadowToast.getTextOfLatestToast());
		// Moving the main looper clock on by two seconds lets the first press's window lapse, so
		// the next press again only warns and the third one, within the window, finishes.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		viewer.onBackPressed();
		assertFalse(viewer.isFinishing());
		viewer.onBackPressed();
		assertTrue(viewer.isFinishing());
		// Both are taken before the lifecycle ends so they can be checked after destroy.
		Thread vario = ReflectionHelpers.getField(viewer, "varioService");
		MediaPlayer voice = ReflectionHelpers.getField(viewer, "mediaPlayer");
		controller.pause().stop().destroy();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
		// without voice files too, the vario tone ends and the voice player is released
		assertFalse(vario.isAlive());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
	}

	@Test
	public void speechMessagesAreSpokenOnceTheEngineIsReady() {
		HottDataViewer viewer = AndroidHost.startViewer().get();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The shadow does not call onInit by itself; calling it with SUCCESS marks the engine
		// ready.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		viewer.getDataGatheringService().sendMessageConnectionStateHandler(HottDataViewer.MESSAGE_TEXT_TO_SPEECH, HottDataViewer.SPEECH, "Traffic direction north");
		// The message goes through the gathering service's handler, so the looper must run before
		// anything is spoken.
		ShadowLooper.idleMainLooper();
		assertEquals("Traffic direction north", tts.getLastSpokenText());
		// QUEUE_FLUSH means the new text replaces whatever was still queued.
		assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
	}
}
