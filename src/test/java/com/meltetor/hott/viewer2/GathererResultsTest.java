package com.meltetor.hott.viewer2;

import static com.meltetor.hott.viewer2.AndroidHost.setPreferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.airmap.airmapsdk.AirMapException;
import com.airmap.airmapsdk.models.flight.AirMapFlight;
import com.airmap.airmapsdk.networking.callbacks.AirMapCallback;
import com.airmap.airmapsdk.networking.services.AirMap;
import com.meltetor.hott.receiver.ReceiverStandIn;

import gde.device.meltetor.HoTTAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the gatherer drives besides the table: voice ids, vario tone, music on a switch, laps, SmartBox pages and the
 * AirMap flight, each from the start item of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class GathererResultsTest {
	/**
	 * The address the test creates its socket for and hands back as the device picked in the
	 * device list.
	 */
	private static final String	MAC				= "00:11:22:33:44:55";
	/**
	 * Root of the shadow external storage, where voice files, the song and the simulation CSV are
	 * placed.
	 */
	private final File					external	= Environment.getExternalStoragePublicDirectory("");

	private HottDataViewer											viewer;
	private ReceiverStandIn											receiver;

	@After
	public void stopGathering() {
		if (viewer != null && viewer.getDataGatheringService().getState() != DataGatheringService.STATE_DISCONNECTED) startStop();
		if (receiver != null) receiver.stop();
	}

	@Test
	public void voiceAnnouncesStartTimeThenSpeed() throws Exception {
		File voiceDir = new File(external, HottDataViewer.MELTETOR_VOICE_FILES_DIR);
		voiceDir.mkdirs();
		List<DataSource> voiceFiles = new ArrayList<>();
		// Creates empty files 0 up to MINIMUM_AVAILABLE_VOICE_FILES inclusive, one more than that
		// constant; their list index equals the file id.
		for (int id = 0; id <= HottDataViewer.MINIMUM_AVAILABLE_VOICE_FILES; id++) {
			File file = new File(voiceDir, id + ".wav");
			file.createNewFile();
			voiceFiles.add(DataSource.toDataSource(file.getPath()));
		}
		List<Integer> played = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Records the id of every file the players load, through its index in the list.
			played.add(voiceFiles.indexOf(source));
			// A duration of 1 ms lets each clip end as soon as await moves the clock, so the next
			// one can play.
			return new MediaInfo(1, 0);
		});
		// The hour is taken before connecting; if the full hour passes meanwhile, the hour after
		// it is accepted too.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		connectReceiver(HottDataViewer.SwitchableAnnouncements.ANNOUNCEMENT_SPEED.value(), "1");
		receiver.speed = 42;
		// Speed 42 is played as file id 42 + 118 = 160; the hour uses the same offset, so 14 h
		// would be id 132.
		assertTrue(await(() -> played.contains(42 + 118)));
		// the start time's hour: the one before or, past the full hour, after the connection
		assertTrue(played.get(0) == hour + 118 || played.get(0) == Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 118);
		assertEquals(236, (int) played.get(1));
	}

	@Test
	public void climbRaisesTheVarioTone() throws Exception {
		connectReceiver();
		receiver.climb = 2;
		// Climb 2 must raise the tone's frequency to 540; the result of await is not checked, the
		// assert below does that.
		await(() -> varioFrequency() == 540);
		assertEquals(540, varioFrequency());
	}

	@Test
	public void musicSwitchPlaysItsSong() throws Exception {
		List<MediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		String song = new File(external, "song.mp3").getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new MediaInfo(60000, 0));
		connectReceiver("protocol_type", "2", "is_switch_3_music", true, "name_switch_3_music", "S03", "state_switch_3_music", "___", "music_switch_3", song);
		// switches only act 10 s after the first poll: let one second of it remain
		HoTTAdapter gatherer = viewer.getDataGatheringService().connectedThread;
		// Back-dating startTime by 9000 ms leaves one second of the 10 s before switches act.
		Field startTime = HoTTAdapter.class.getDeclaredField("startTime");
		startTime.setAccessible(true);
		startTime.set(gatherer, System.currentTimeMillis() - 9000);
		assertTrue(await(() -> get(gatherer, HoTTAdapter.class, "isSettled")));
		// Sets only bit 2 of the switch state.
		receiver.switchesS = 0b100;
		// Passes once any created player is playing with the song as its data source.
		assertTrue(await(() -> players.stream().anyMatch(player -> player.isPlaying() && DataSource.toDataSource(song).equals(shadowOf(player).getDataSource()))));
	}

	@Test
	public void crossingTheStartLineTwiceCountsALap() throws Exception {
		StringBuilder csv = new StringBuilder();
		// Two rows for each longitude: 11° 34.56' lies west of the line at 11.577° (11° 34.62')
		// and 11° 34.68' east of it, so the track crosses it out and back.
		for (String longitude : new String[] { "34.5600", "34.6800", "34.6800", "34.6800", "34.5600", "34.5600" })
			for (int i = 0; i < 2; i++)
				csv.append("100;5;24;0;0;0;10;20;0;12;0;0;0;0;0;4;22;21;12;5;0;90;48 12.3456;11 ").append(longitude).append(";8.2;0;-40\n");
		simulate(csv.toString(), "geo_points_line_list", "48.2065,11.577:48.205,11.577", "lap_min_time", "1");
		// The simulation ends by itself at the end of the file, which leaves the service
		// disconnected.
		assertTrue(await(() -> viewer.getDataGatheringService().getState() == DataGatheringService.STATE_DISCONNECTED));
		assertEquals(1, LapDetails.getInstance().size());
		// The lap entry starts with "01" and a time of 1 or 2 seconds and two decimals; the
		// assertion message shows the entry.
		assertTrue(LapDetails.getInstance().get(0), LapDetails.getInstance().get(0).matches("01 +[12]\\.\\d\\d"));
	}

	@Test
	public void smartBoxShowsTheReceiverPagesAndSendsItsKeys() throws Exception {
		// Protocol type 1 enables the SmartBox menu item.
		connectReceiver("protocol_type", "1");
		assertTrue(shadowOf(viewer).getOptionsMenu().findItem(R.id.smart_box).isEnabled());
		shadowOf(viewer).clickMenuItem(R.id.smart_box);
		// The SmartBox activity is built from the intent the viewer started.
		SmartBoxActivity smartBox = Robolectric.buildActivity(SmartBoxActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
		TextView title = smartBox.findViewById(R.id.line_0), key = smartBox.findViewById(R.id.line_1);
		assertTrue(await(() -> title.getText().toString().startsWith("RECEIVER")));
		smartBox.findViewById(R.id.button_next).performClick();
		// the stand-in's page shows the key byte it received
		assertTrue(await(() -> key.getText().toString().startsWith("KEY E")));
	}

	@Test
	public void smartBoxWithoutAConnectionTakesItsSensorItemAndSendsATapOnce() throws Exception {
		start();
		// Built without an intent and without a connection; its gps menu item picks the sensor.
		SmartBoxActivity smartBox = Robolectric.buildActivity(SmartBoxActivity.class).setup().get();
		shadowOf(smartBox).clickMenuItem(R.id.gps);
		// a tap held longer than the repetition time
		View up = smartBox.findViewById(R.id.button_up);
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(get(null, HoTTAdapter.class, "isButtonChanged"));
		// The flag is cleared by hand so that a second send while holding or on release would show
		// as true again.
		ReflectionHelpers.setStaticField(HoTTAdapter.class, "isButtonChanged", false);
		Thread.sleep(300);
		up.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 0, 0, 0));
		assertFalse(get(null, HoTTAdapter.class, "isButtonChanged"));
	}

	@Test
	public void westernLongitudeWithinADegreeOfZeroIsSavedWithItsSign() throws Exception {
		// Four equal rows whose longitude has degree part "-0", which as a number alone would lose
		// its sign.
		simulate("100;5;24;0;0;0;10;20;0;12;0;0;0;0;0;4;22;21;12;5;0;90;48 12.3456;-0 12.3456;8.2;0;-40\n".repeat(4));
		assertTrue(await(() -> viewer.getDataGatheringService().getState() == DataGatheringService.STATE_DISCONNECTED));
		assertEquals("-0 12.3456", PreferenceManager.getDefaultSharedPreferences(viewer).getString("gps_longitude", null));
	}

	@Test
	public void airMapFlightIsSubmittedAtTheFirstFixTrackedAndEnded() throws Exception {
		// Telemetry count before the run; more than one report must follow.
		int telemetry = AirMap.getTelemetryService().getCount();
		// Reading and writing with ISO-8859-1 keeps the sample's bytes unchanged.
		simulate(new String(Files.readAllBytes(Paths.get("stubs", HottDataViewer.HOTT_SIMULATION_CSV)), StandardCharsets.ISO_8859_1), "airmap_usage_kind", "1");
		assertTrue(await(() -> AirMap.getTelemetryService().getCount() > telemetry + 1));
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(viewer).getString("flight_plan_id_extra", null));
		// 48° 12.3456' is 48.20576° in decimal degrees.
		assertEquals(48.20576, AirMap.getTelemetryService().getLastPosition()[0], 1e-4);
		assertFalse(SerialDataGatherer.getAirSpacePolygon().isEmpty());
		assertNull(SerialDataGatherer.getAirMapAirspaceStatusColor());
		// Stopping the simulation must end the active AirMap flight.
		startStop();
		assertFalse(AirMapUtils.isActiveFlight());
		CompletableFuture<AirMapFlight> flight = new CompletableFuture<>();
		AirMap.getCurrentFlight(new AirMapCallback<AirMapFlight>() {
			@Override
			protected void onSuccess(AirMapFlight response) {
				flight.complete(response);
			}

			@Override
			protected void onError(AirMapException e) {
			}
		});
		assertNull(flight.get(5, TimeUnit.SECONDS));
		// Clears the AirMap token so later tests start without one.
		AirMap.clearAuthToken();
	}

	/**
	 * starts the app and connects over Bluetooth to the receiver stand-in, the device picked in the device list
	 */
	private void connectReceiver(Object... preferences) throws Exception {
		setPreferences(preferences);
		start();
		// The app needs BLUETOOTH_CONNECT granted before it may connect.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothSocket socket = adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
		receiver = new ReceiverStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()).start();
		startStop();
		shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("device_address", MAC));
		assertTrue(await(() -> viewer.getDataGatheringService().getState() == DataGatheringService.STATE_CONNECTED));
	}

	/**
	 * starts the app and a simulation of the CSV text
	 */
	private void simulate(String csv, Object... preferences) throws Exception {
		external.mkdirs();
		Files.write(new File(external, HottDataViewer.HOTT_SIMULATION_CSV).toPath(), csv.getBytes(StandardCharsets.ISO_8859_1));
		setPreferences(preferences);
		// Simulation is switched on after the caller's preferences, so the start item simulates
		// the CSV.
		setPreferences("is_simulation", "true");
		start();
		startStop();
		assertEquals(DataGatheringService.STATE_SIMULATION, viewer.getDataGatheringService().getState());
	}

	private void start() {
		viewer = AndroidHost.startViewer().get();
	}

	private void startStop() {
		shadowOf(viewer).clickMenuItem(R.id.bt_request_connect_start_data_gathering);
		// Runs the tasks posted by the click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int varioFrequency() {
		Object varioService = get(viewer, HottDataViewer.class, "varioService");
		// The frequency field is read from the vario service's own runtime class.
		return get(varioService, varioService.getClass(), "frequency");
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(Object owner, Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * waits up to 30 s for the condition, running the main looper and its clock on (the voice and music players end
	 * their files by the clock)
	 */
	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		// At most 300 steps of 100 ms, 30 s; unlike waitFor it checks before the first sleep,
		// moves the looper clock so timed players finish, and returns the result instead of
		// asserting.
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) return true;
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return condition.getAsBoolean();
	}
}
