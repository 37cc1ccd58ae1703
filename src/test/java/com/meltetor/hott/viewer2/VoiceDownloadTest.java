/*
 * Drives the voice file download from the Basics preferences against a local HTTP server that
 * answers fixed bodies by request path, then checks what lands on external storage and what the
 * download row shows. download starts the server, points the download_base_url preference at it
 * with simulation on, opens the viewer and the preferences, touches the row's load button and
 * confirms the dialog. The download runs on its own, so each test then waits for a file, a
 * preference or a toast before asserting. The server field lets the @After method stop it after
 * every test.
 */
package com.meltetor.hott.viewer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceDownloadTest {

	/**
	 * The server root path at which the tests serve their archive bodies.
	 */
	private static final String	ARCHIVE	= "/media/archive/b1/d4/b7/Voice_EN_231017.zip";

	/**
	 * Where the voice files are expected, below the public external storage root.
	 */
	private final File					voiceFiles	= new File(Environment.getExternalStoragePublicDirectory(""), "MeltetorVoiceFiles");
	private HttpServer					server;

	@After
	public void stopServer() {
		if (this.server != null) this.server.stop(0);
	}

	@Test
	public void loadButtonDownloadsTheVoiceFilesAndTheSimulationFile() throws Exception {
		this.voiceFiles.mkdirs();
		// An old wav is placed first, so the exact file list checked below also shows that it is
		// removed.
		Files.write(new File(this.voiceFiles, "old.wav").toPath(), new byte[1]);
		// Served as the simulation file; the test checks only that it is copied byte for byte.
		byte[] csv = "0;1;2;3;4;5;6;7;8;9;10;11;12;13;14;15\n".getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> served = new TreeMap<>();
		served.put(ARCHIVE, zip("Voice_EN/1_one.wav", "RIFF one", "Voice_EN/2_two.wav", "RIFF two"));
		served.put("/media/unknown/e7/6e/ed/HottSimulation.csv", csv);
		View row = download(served, true);
		File noMedia = new File(this.voiceFiles, ".nomedia");
		// Waits for both the .nomedia marker and the simulation preference turning off. Idling the
		// main looper afterwards runs the posted UI updates, such as the progress bar, before the
		// checks.
		AndroidHost.waitFor(() -> noMedia.exists() && !Preferences.isSimulation(HottDataViewer.context));
		ShadowLooper.idleMainLooper();

		assertTrue(noMedia.exists());
		String[] wavs = this.voiceFiles.list((dir, name) -> name.endsWith(".wav"));
		Arrays.sort(wavs);
		// The entries arrive without their Voice_EN/ folder, and old.wav is gone.
		assertArrayEquals(new String[] { "1_one.wav", "2_two.wav" }, wavs);
		assertEquals("RIFF two", new String(Files.readAllBytes(new File(this.voiceFiles, "2_two.wav").toPath()), StandardCharsets.ISO_8859_1));
		// The simulation file goes next to the voice directory, not into it.
		assertArrayEquals(csv, Files.readAllBytes(new File(this.voiceFiles.getParentFile(), HottDataViewer.HOTT_SIMULATION_CSV).toPath()));
		assertEquals(false, Preferences.isSimulation(HottDataViewer.context));
		assertEquals(100, ((ProgressBar) row.findViewById(R.id.progressBarPrefBar)).getProgress());
	}

	@Test
	public void archiveServedWithoutItsLengthIsExtracted() throws Exception {
		// With isLengthSent false the server streams the body chunked, with no length; this zip
		// entry has no folder prefix.
		download(Collections.singletonMap(ARCHIVE, zip("1_one.wav", "RIFF one")), false);
		AndroidHost.waitFor(() -> new File(this.voiceFiles, ".nomedia").exists());

		assertEquals("RIFF one", new String(Files.readAllBytes(new File(this.voiceFiles, "1_one.wav").toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void archiveThatIsNoZipIsToldAndTheBarReset() throws Exception {
		// A body that is no zip must bring the failure toast and leave the bar at 0.
		View row = download(Collections.singletonMap(ARCHIVE, "no zip".getBytes(StandardCharsets.ISO_8859_1)), true);
		AndroidHost.waitFor(() -> HottDataViewer.context.getString(R.string.voice_files_download_failed).equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(0, ((ProgressBar) row.findViewById(R.id.progressBarPrefBar)).getProgress());
	}

	/**
	 * serves the paths' bodies, with or without their length, and touches the load button of the Basics preferences
	 * and Yes, as a user does
	 * @return the download row
	 */
	private View download(Map<String, byte[]> served, boolean isLengthSent) throws Exception {
		// Port 0 lets the system choose a free port, which is read back for the base URL.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			// For sendResponseHeaders, -1 means no body and 0 a chunked body of any length. A
			// known path with isLengthSent true sends its exact length, with false it sends 0 and
			// streams the body, and an unknown path gets 404 with no body.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body == null ? -1 : isLengthSent ? body.length : 0);
			if (body != null) try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			exchange.close();
		});
		this.server.start();
		// Simulation starts on, and the first test expects a finished download to turn it off. The
		// base URL ends in /media/, so the requested paths match the served keys.
		AndroidHost.setPreferences("is_simulation", "true", "download_base_url", "http://127.0.0.1:" + this.server.getAddress().getPort() + "/media/");
		HottDataViewer viewer = AndroidHost.startViewer().get();
		shadowOf(viewer).clickMenuItem(R.id.preferences);
		assertEquals(PreferencesTabActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		// After the menu item is checked to start PreferencesTabActivity, the Basics page is built
		// directly with its type in the intent.
		Preferences basics = Robolectric.buildActivity(Preferences.class, new Intent().putExtra("preference_type", Preferences.Type.BASICS.ordinal())).setup().get();
		PreferenceScreen screen = basics.getPreferenceScreen();
		// The download row is the last preference of the Basics screen; its view is built so its
		// button and progress bar can be found.
		View row = screen.getPreference(screen.getPreferenceCount() - 1).getView(null, basics.getListView());

		long now = SystemClock.uptimeMillis();
		// The load button gets an ACTION_DOWN touch event rather than a click, and the
		// confirmation dialog is then answered with its positive button.
		row.findViewById(R.id.progressBarPrefButtonLoad).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return row;
	}

	/** a zip of the given entry names and texts */
	private static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Arguments alternate name and text; an odd count fails at entries[i + 1]. Texts are
		// written as ISO-8859-1, the charset the tests read them back with.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return bytes.toByteArray();
	}
}
