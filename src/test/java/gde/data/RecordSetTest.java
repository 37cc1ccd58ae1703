/*
 * Each test fills a record set of the HoTTAdapter device through add, which sets the chosen
 * records of a point and leaves the rest 0. It then switches scope, zoom, shift or clear and
 * checks the displayed window, the scale ends, the GPS indices, the IGC lines, the OSD file or the
 * restored configuration. The @Before method builds a viewer and sets it as GDE.context before the
 * record set is created. assertWindow and assertScale read the window and the scale ends of a
 * single record.
 */
package gde.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;

import com.meltetor.hott.viewer2.HottDataViewer;

import gde.GDE;
import gde.device.IDevice;
import gde.device.meltetor.HoTTAdapter;
import gde.utils.GPSHelper;
import gde.utils.IGCWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the record set the pages and files rest on: the displayed window, the scale ends, GPS start points,
 * IGC records, the OSD file and the saved measurement configuration. Each test works on a record set of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordSetTest {
	private HottDataViewer	viewer;
	private RecordSet				recordSet;

	@Before
	public void newRecordSet() throws Exception {
		this.viewer = Robolectric.buildActivity(HottDataViewer.class).get();
		GDE.context = this.viewer;
		this.recordSet = create();
	}

	@Test
	public void displayWindowFollowsScopeZoomAndShift() {
		// Twenty points 100 ms apart, with record 1 holding i * 1000, so point 12 is 12000 and
		// point 19 is 19000.
		for (int i = 0; i < 20; i++)
			add(i * 100, 1, i * 1000);
		Record record = this.recordSet.get(1);
		// the graphics page shows the last 8 points in scope mode
		this.recordSet.setScopeModeOffset(12);
		this.recordSet.setScopeMode(true);
		assertWindow(record, 12000, 8);
		// Index 30 lies past both the window and the data, and the read gives the last value.
		assertEquals(19000, (int) record.get(30));
		// The window starts at point 12, 1200 ms, and spans 1900 - 1200 = 700 ms, while
		// getRecordDataSize(true) still counts all 20 points.
		assertEquals(1200, this.recordSet.getStartTime(), 0);
		assertEquals(700, record.getDrawTimeWidth_ms(), 0);
		assertEquals(20, this.recordSet.getRecordDataSize(true));

		// zoom starts from the scope window and keeps 4 points at least; shifts stop at both ends
		this.recordSet.setDrawAreaBounds(new Rect(0, 0, 100, 100));
		this.recordSet.setZoomMode(true);
		// A quarter of the 100 px width would be 2 of the 8 scope points, so the minimum of 4
		// applies from 12000.
		this.recordSet.setDisplayZoomBounds(new Rect(0, 0, 25, 100));
		assertWindow(record, 12000, 4);
		// Far shifts stop at point 0 and at point 16, which is 20 - 4, the last window of 4
		// points.
		this.recordSet.shift(-1000, 0);
		assertWindow(record, 0, 4);
		this.recordSet.shift(1000, 0);
		assertWindow(record, 16000, 4);
		this.recordSet.setZoomMode(false);
		assertWindow(record, 12000, 8);

		// After clear, the window has size 0 and get(0) gives 0.
		this.recordSet.clear();
		assertWindow(record, 0, 0);
	}

	@Test
	public void scaleEndsRoundOutStartAtZeroOrAreDefinedAndZoomNarrowsThem() {
		for (int value : new int[] { 3140, 17800, 5000 })
			add(0, 1, value, 2, value, 3, value, 4, 5000);
		this.recordSet.get(2).setStartpointZero(true);
		this.recordSet.get(3).setRoundOut(false);
		this.recordSet.get(3).setStartEndDefined(true, -5, 25);
		this.recordSet.updateSyncRecordScale();
		// Record 1 rounds its range of 3.14 to 17.8 out to 3..18, record 2 starts at 0, and record
		// 3 keeps its defined -5..25 unrounded.
		assertScale(1, 3, 18);
		assertScale(2, 0, 18);
		assertScale(3, -5, 25);
		// A flat 5 is widened to 4..6.
		assertScale(4, 4, 6); // equal values

		// the scale covers the displayed window only
		this.recordSet.setScopeModeOffset(2);
		this.recordSet.setScopeMode(true);
		this.recordSet.updateSyncRecordScale();
		assertScale(1, 4, 6);

		this.recordSet.setScopeMode(false);
		this.recordSet.updateSyncRecordScale();
		this.recordSet.setDrawAreaBounds(new Rect(0, 0, 100, 100));
		this.recordSet.setZoomMode(true);
		// the band from 20 to 60 px below the top of the 3..18 scale
		this.recordSet.setDisplayZoomBounds(new Rect(0, 20, 100, 40));
		// 15 units over 100 px are 0.15 per px, so 18 - 20 * 0.15 = 15 and 18 - 60 * 0.15 = 9 give
		// 9..15.
		this.recordSet.updateSyncRecordScale();
		assertScale(1, 9, 15);
	}

	@Test
	public void gpsStartsAtTheFirstStablePositionAndIgcWritesEachFixOnce() throws Exception {
		add(0, 22, 0, 23, 0);
		// Point 0 has no position, point 1 is at 48123456, and points 2 to 4 repeat 48123466.
		add(1000, 22, 48123456, 23, 11345600, 6, 123000);
		for (int i = 0; i < 3; i++)
			add(2000 + i * 1000, 22, 48123466, 23, 11345600, 6, 123000);
		// A run of 3 equal positions begins at index 2, and no run of 4 exists among the 5 points,
		// so the second call gives -1.
		assertEquals(2, GPSHelper.getStableIndexGPS(this.recordSet, 22, 23, 3));
		assertEquals(-1, GPSHelper.getStableIndexGPS(this.recordSet, 22, 23, 4));
		// The first point with a position is 1; with scope offset 1 the same point is index 0 of
		// the window.
		assertEquals(1, GPSHelper.getStartIndexGPS(this.recordSet, 22, 23));
		this.recordSet.setScopeModeOffset(1);
		this.recordSet.setScopeMode(true);
		assertEquals(0, GPSHelper.getStartIndexGPS(this.recordSet, 22, 23));

		this.recordSet.setStartTimeStamp(1500000000000L); // 2017-07-14 02:40:00 UTC
		StringWriter igc = new StringWriter();
		BufferedWriter writer = new BufferedWriter(igc);
		IGCWriter.getHeader(this.viewer, 1);
		IGCWriter.write(writer, this.recordSet);
		// Point 0 gives no B record, so the lines are the points at 1 s to 4 s. Positions drop
		// their last raw digit, so 48123456 gives 4812345N and 48123466 gives 4812346N. Record 6,
		// 123000, appears as 00123 twice.
		assertEquals("B0240014812345N01134560EA0012300123\r\nB0240024812346N01134560EA0012300123\r\n"
				+ "B0240034812346N01134560EA0012300123\r\nB0240044812346N01134560EA0012300123\r\n", igc.toString());
		igc.getBuffer().setLength(0);
		add(5000, 22, -33865432, 23, -151212345, 6, 45000);
		// Only the new point is written, since points already written are not repeated. Negative
		// values turn into S and W, so -33865432 gives 3386543S.
		IGCWriter.write(writer, this.recordSet);
		assertEquals("B0240053386543S15121234WA0004500045\r\n", igc.toString());

		// a cleared record set starts again with its first point
		igc.getBuffer().setLength(0);
		this.recordSet.clear();
		add(0, 22, 48123456, 23, 11345600, 6, 123000);
		this.recordSet.setStartTimeStamp(1500000000000L);
		IGCWriter.write(writer, this.recordSet);
		// After the clear, the point at time 0 is written, as 024000.
		assertEquals("B0240004812345N01134560EA0012300123\r\n", igc.toString());
	}

	@Test
	public void osdFileHoldsEveryPointNotOnlyTheDisplayedOnes() throws Exception {
		add(0, 1, 4900);
		// The fractional times appear rounded in the file, 500.4 as 500 and 1000.6 as 1001.
		add(500.4, 1, 5000);
		add(1000.6, 1, 5100);
		// Offset 2 displays one point, yet the file must hold all 3.
		this.recordSet.setScopeModeOffset(2);
		this.recordSet.setScopeMode(true);
		this.recordSet.setRecordSetDescription("first\nsecond");
		File dir = new File(Environment.getExternalStoragePublicDirectory(""), "rules");

		// The file is written below /rules/ on public external storage. Its name starts with a
		// date and time, and the slash in the configuration name becomes an underscore.
		this.recordSet.performSaveOsdFile("/rules/", "Glider/2");
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_Glider_2\\.osd"));
		String osd = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		// The description's newline is kept escaped, and each of the 27 records is listed as
		// ordinal;name;unit followed by three numbers.
		assertTrue(osd, osd.startsWith("Device : HoTTViewerAdapter\nConfiguration : Glider/2\nStartTimeStamp : " + this.recordSet.getStartTimeStamp()
				+ "\nDescription : first\\nsecond\nRecords : 27\n00;Rx strength;%;1.0;0.0;0.0\n01;Rx voltage;V;1.0;0.0;0.0\n"));
		assertTrue(osd, osd.contains("\nPoints : 3\n0;0;4900;0;"));
		assertTrue(osd, osd.contains("\n500;0;5000;0;"));
		// Each point line is its rounded time followed by all 27 raw values: 0, 5100 and 25 zeros.
		assertTrue(osd, osd.endsWith("\n1001;0;5100" + ";0".repeat(25) + "\n"));
		// Saving the OSD file also marks the record set as saved.
		assertTrue(this.recordSet.isSaved());
	}

	@Test
	public void savedMeasurementConfigurationIsUsedWhenItIsComplete() throws Exception {
		List<String> configuration = this.recordSet.getMeasurementConfig();
		// Entry 1, for record 1, is set hidden with colour 0,0,255, which is expected back as
		// Color.BLUE.
		configuration.set(1, "01;false;0,0,255");
		gde.config.Preferences.setDeviceMeasurementConfiguration(this.viewer, this.recordSet.getDevice(), configuration);
		// A new record set reads its device's saved configuration when it is created.
		RecordSet restored = create();
		assertFalse(restored.get(1).isVisible());
		assertEquals(Color.BLUE, restored.get(1).getColor());
		assertEquals(configuration, restored.getMeasurementConfig());

		// one saved while the device had a measurement less
		gde.config.Preferences.setDeviceMeasurementConfiguration(this.viewer, this.recordSet.getDevice(), configuration.subList(0, 26));
		assertTrue(create().get(1).isVisible());
	}

	/** a record set of the app's device, as RecordSet.getInstance builds it, without replacing the app's own */
	private RecordSet create() throws Exception {
		Constructor<RecordSet> constructor = RecordSet.class.getDeclaredConstructor(IDevice.class);
		constructor.setAccessible(true);
		return constructor.newInstance(new HoTTAdapter(this.viewer));
	}

	/** adds a point at time_ms with the raw values given as ordinal, value pairs, 0 for the other records */
	private void add(double time_ms, int... ordinalValues) {
		// The array is sized by the record count, so an ordinal past it throws, and an odd
		// argument count fails at ordinalValues[i + 1].
		int[] values = new int[this.recordSet.size()];
		for (int i = 0; i < ordinalValues.length; i += 2)
			values[ordinalValues[i]] = ordinalValues[i + 1];
		this.recordSet.addPoints(values, time_ms);
	}

	private static void assertWindow(Record record, int first, int size) {
		// get(0) is the first displayed value, and the window size must match both the record and
		// the record set's displayed data size.
		assertEquals(first, (int) record.get(0));
		assertEquals(size, record.size());
		assertEquals(size, record.getParent().getRecordDataSize(false));
	}

	private void assertScale(int ordinal, double min, double max) {
		assertEquals(min, this.recordSet.get(ordinal).getMinScaleValue(), 1e-9);
		assertEquals(max, this.recordSet.get(ordinal).getMaxScaleValue(), 1e-9);
	}
}
