package com.meltetor.hott.viewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gatherer's rules for warnings and laps, each from a simulation file the gatherer reads sample by sample.
 */
@RunWith(RobolectricTestRunner.class)
public class GathererRulesTest {
	private final List<Integer> spoken = new ArrayList<>();

	@Test
	public void lowRxVoltageIsWarnedOnceWhenItFallsBelowItsLimit() throws Exception {
		// no receiver yet (0), then 4.4 V twice, recovered, at the limit and below it again
		gather(new String[] { "5.0", "0", "4.4", "4.4", "5.0", "4.5", "4.3" }, "11 34.5600", "announcement_voltage_rx_low", "45");
		Integer[] n = HottDataViewer.numbers;
		assertEquals(Arrays.asList(n[4], n[4], n[4], n[3]), this.spoken);
	}

	@Test
	public void crossingsBeforeTheMinimumLapTimeAndLapsAfterTheMaximumDoNotCount() throws Exception {
		// the start line lies between the longitudes A and B; a sample takes 500 ms
		String a = "11 34.5600", b = "11 34.6800";
		gather(new String[] { "5.0" }, String.join(",", a, b, a, a, b, a, a, b, a, a, b), "geo_points_line_list", "48.2065,11.577:48.205,11.577", "lap_min_time", "1",
				"lap_count_max", "2");
		assertEquals(2, LapDetails.getInstance().size());
		for (String lap : LapDetails.getInstance())
			assertTrue(lap, Double.parseDouble(lap.substring(3)) >= 1.5);
	}

	/**
	 * starts the app and runs a gatherer over the sample rows of each Rx voltage and longitude, keeping the voice ids
	 * it hands to the view
	 */
	private void gather(String[] voltages, String longitudes, Object... preferences) throws Exception {
		AndroidHost.setPreferences(preferences);
		HottDataViewer viewer = AndroidHost.startViewer().get();
		String[] longitude = longitudes.split(",");
		StringBuilder csv = new StringBuilder();
		for (int i = 0; i < Math.max(voltages.length, longitude.length); i++)
			for (int line = 0; line < 2; line++)
				csv.append("100;").append(voltages[Math.min(i, voltages.length - 1)]).append(";24;0;0;0;10;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;48 12.3456;")
						.append(longitude[Math.min(i, longitude.length - 1)]).append(";0;0;-40\n");
		File file = new File(Environment.getExternalStoragePublicDirectory(""), "rules.csv");
		Files.write(file.toPath(), csv.toString().getBytes(StandardCharsets.ISO_8859_1));
		new SerialDataGatherer(viewer.getDataGatheringService(), file.getPath(), viewer, null, new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message message, long uptimeMillis) {
				GathererRulesTest.this.spoken.addAll(message.getData().getIntegerArrayList(HottDataViewer.MESSAGE_ANNOUNCEMENTS));
				return true;
			}
		}).run();
	}
}
