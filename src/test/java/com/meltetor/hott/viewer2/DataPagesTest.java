/*
 * Checks the data table and graphics pages against the sample simulation that
 * AndroidHost.startSimulation starts. Most tests start it through the private startSimulation,
 * which waits until the row of ordinal 1 shows a value, then act on views through clicks, long
 * presses or touch events and read the results back from views, dialogs and the static RecordSet.
 * The @After method presses the start item once more if a gathering is still on, so the next
 * test's startViewer does not wait on a live gatherer thread. Native graphics mode makes drawing
 * into a bitmap give real pixels.
 */
package com.meltetor.hott.viewer2;

import static com.meltetor.hott.viewer2.AndroidHost.tableValue;
import static com.meltetor.hott.viewer2.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import gde.data.RecordSet;
import gde.ui.tab.view.CurveSelectorView;
import gde.ui.tab.view.GraphicsView;

/**
 * The data table and graphics pages while the sample simulation runs: table rows, curves, the curve name menu,
 * the comment and the table's announcement menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataPagesTest {

	private HottDataViewer viewer;

	@After
	public void stopSimulation() {
		// The same menu item starts and stops gathering, so pressing it while connected or
		// simulating ends it.
		if (this.viewer != null && !HottDataViewer.isDisconnectedState()) shadowOf(this.viewer).clickMenuItem(R.id.bt_request_connect_start_data_gathering);
	}

	@Test
	public void tableShowsARowPerListEntryWithValueMaxAndMin() throws Exception {
		startSimulation();
		View root = this.viewer.getWindow().getDecorView();
		// Lays the window out at a 720 x 1280 screen so that the widths checked below are
		// measured.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);

		// The table's parent holds one row per entry of the default list, ten in all.
		assertEquals(10, ((TableLayout) row(1).getParent()).getChildCount());
		assertEquals("Rx voltage [V]", ((TextView) row(1).getChildAt(0)).getText().toString());
		assertTrue(row(1).getChildAt(0).getWidth() > 0);
		// The third cell of a row is a nested table: its first row holds the maximum, its second
		// the minimum.
		TableLayout maxMin = (TableLayout) row(1).getChildAt(2);
		assertEquals("5.0", ((TextView) ((TableRow) maxMin.getChildAt(0)).getChildAt(0)).getText().toString());
		assertTrue(((TextView) ((TableRow) maxMin.getChildAt(1)).getChildAt(0)).getText().length() > 0);
		// The row of ordinal 22 has only name and value, no max/min table; its value reads as
		// degrees and decimal minutes, such as "48 12.3456".
		assertEquals(2, row(22).getChildCount());
		assertTrue(tableValue(22).matches("48 \\d+\\.\\d{4}"));
	}

	@Test
	public void graphicsPageDrawsTheVisibleCurves() throws Exception {
		startSimulation();
		// Waits until record 1 holds more than four values so there is a curve to draw.
		waitFor(() -> RecordSet.getInstance(null).get(1).realSize() > 4);
		AndroidHost.swipeTo(this.viewer, 2);
		Bitmap bitmap = Bitmap.createBitmap(720, 600, Bitmap.Config.ARGB_8888);
		// Draws the curves view off screen into a 720 x 600 bitmap.
		GraphicsView.curvesView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		GraphicsView.curvesView.layout(0, 0, 720, 600);
		GraphicsView.curvesView.draw(new Canvas(bitmap));

		// curve colours right of the scales; background and grid are pale or grey
		int[] pixels = new int[420 * 600];
		// Stride and width 420 starting at x 300 copy only the right 420 columns, past the scales.
		bitmap.getPixels(pixels, 0, 420, 300, 0, 420, 600);
		int curve = 0;
		for (int pixel : pixels)
			if (Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel))) - Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel))) > 150) curve++;
		assertTrue(curve > 300);

		// the default list's scales stand left of the curves; pinching open on the curves narrows the time window
		AndroidHost.stopGathering(this.viewer.getDataGatheringService());
		RecordSet recordSet = RecordSet.getInstance(null);
		pinchOpen(GraphicsView.curvesView, 590, 300);
		assertTrue(recordSet.isZoomMode());
		// In zoom mode the shown data size is below the full size.
		assertTrue(recordSet.getRecordDataSize(false) < recordSet.getRecordDataSize(true));
	}

	/** two fingers on the view at the focus, moving apart in steps */
	private static void pinchOpen(View view, int focusX, int focusY) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		// The two pointers need distinct ids, 0 and 1.
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// First finger down, the second finger down with pointer index 1 shifted into the action,
		// then four moves.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE };
		for (int step = 0; step < actions.length; step++) {
			// The spread runs 40, 40, 70, 100, 130, 160, so the fingers, at focus minus and plus
			// spread, move from 80 to 320 px apart.
			int spread = 40 + 30 * Math.max(0, step - 1);
			coords[0].x = focusX - spread;
			coords[1].x = focusX + spread;
			coords[0].y = coords[1].y = focusY;
			// One pointer in the first event, two after it; event times step by 20 ms.
			view.onTouchEvent(MotionEvent.obtain(0, step * 20, actions[step], step == 0 ? 1 : 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	@Test
	public void colourPickedInTheMenuOfALongPressedCurveName() throws Exception {
		startSimulation();
		waitFor(() -> RecordSet.getInstance(null).get(1).isDisplayable());
		AndroidHost.swipeTo(this.viewer, 2);

		// Curve name views carry the id offset plus the ordinal, here ordinal 1.
		AlertDialog menu = longPress(this.viewer.findViewById(CurveSelectorView.MEASUREMENT_NAME_ID_OFFSET + 1));
		assertEquals(this.viewer.getString(R.string.curve_color), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		ViewGroup colours = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		((TableRow) colours.getChildAt(3)).getChildAt(2).performClick();

		assertEquals(Color.BLUE, RecordSet.getInstance(null).get(1).getColor());
		assertEquals(Color.BLUE, ((TextView) this.viewer.findViewById(CurveSelectorView.MEASUREMENT_NAME_ID_OFFSET + 1)).getCurrentTextColor());
	}

	@Test
	public void clearedEndValueKeepsTheEndValuesDialogOpen() throws Exception {
		startSimulation();
		waitFor(() -> RecordSet.getInstance(null).get(1).isDisplayable());
		AndroidHost.swipeTo(this.viewer, 2);

		// Item 3 of the curve name menu opens the end values dialog.
		shadowOf(longPress(this.viewer.findViewById(CurveSelectorView.MEASUREMENT_NAME_ID_OFFSET + 1))).clickOnItem(3);
		ShadowLooper.idleMainLooper();
		Dialog endValues = ShadowDialog.getLatestDialog();
		((EditText) endValues.findViewById(R.id.maxScaleValue)).setText("");
		// With the maximum field cleared, the dismiss button keeps the dialog showing and leaves
		// no start and end values defined.
		endValues.findViewById(R.id.dialogdismiss).performClick();

		assertTrue(endValues.isShowing());
		assertFalse(RecordSet.getInstance(null).get(1).isStartEndDefined());
	}

	@Test
	public void commentDoneBecomesTheRecordSetDescription() {
		// No simulation is needed; the comment field is on page 2 from the start.
		this.viewer = AndroidHost.startViewer().get();
		AndroidHost.swipeTo(this.viewer, 2);
		EditText comment = this.viewer.findViewById(R.id.commentText);
		comment.setText("second flight, gusty");
		// The Done action of the keyboard is what stores the text as the record set description.
		comment.onEditorAction(EditorInfo.IME_ACTION_DONE);

		assertEquals("second flight, gusty", RecordSet.getInstance(null).getRecordSetDescription());
	}

	@Test
	public void announcementSwitchedOffAndOnInTheTableMenu() throws Exception {
		// Setting announcement_speed to "2" makes speed a switchable announcement, so the table
		// menu lists it.
		AndroidHost.setPreferences("announcement_speed", "2");
		startSimulation();
		waitFor(() -> DataGatheringService.switchables.size() > 0);

		AlertDialog menu = longPress(DataTableView.dataTable.getChildAt(0));
		MenuItem speed = (MenuItem) menu.getListView().getAdapter().getItem(0);
		assertEquals("Speed", speed.getTitle());
		assertTrue(speed.isChecked());
		shadowOf(menu).clickOnItem(0);
		// The click switches the announcement off; the entry's text then begins with "Speed;2;"
		// and the menu shows it unchecked.
		waitFor(() -> DataGatheringService.switchables.get(0).startsWith("Speed;2;"));
		assertFalse(((MenuItem) longPress(DataTableView.dataTable.getChildAt(0)).getListView().getAdapter().getItem(0)).isChecked());
	}

	private void startSimulation() throws Exception {
		this.viewer = AndroidHost.startSimulation().get();
		// A value in the row of ordinal 1 means the first sample is shown.
		waitFor(() -> tableValue(1).length() > 0);
	}

	private static AlertDialog longPress(View view) {
		view.performLongClick();
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static TableRow row(int ordinal) {
		// Rows are tagged with a Short; findViewWithTag compares with equals, and an Integer tag
		// would never equal a Short.
		return DataTableView.dataTable.findViewWithTag((short) ordinal);
	}
}
