/*
 * An Android view that plots the curves of the record set from RecordSet.getInstance(null) into an
 * off-screen bitmap, one per screen orientation, then copies that bitmap to the screen. Touch
 * events go to a pinch detector and to a pan calculation, which change the record set's zoom
 * bounds or shift and then call invalidate so onDraw repaints. drawCurves lays out the scale
 * columns, curve area, time line, grids, scales and curves, and stores the curve area bounds that
 * the pan and zoom code later read. The colours are static, so every instance shares them;
 * updateColorSchema sets them from preferences.
 */
package gde.ui.tab.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import gde.GDE;
import gde.config.Preferences;
import gde.data.Record;
import gde.data.RecordSet;
import gde.utils.CurveUtils;
import gde.utils.TimeLine;

import java.util.Vector;

public class GraphicsView extends View {
	static final String CLASS = "GraphicsView";

	/**
	 * Each constructor overwrites this with the instance it builds, so it holds the most recently
	 * created view.
	 */
	public static GraphicsView	curvesView;

	final private Rect 					rect 					= new Rect();
	final private Paint					paint 				= new Paint();

	int angle = 0;
	int movementAngle = 0;
	Vector<Integer> curve = new Vector<Integer>();
	final private TimeLine timeLine = new TimeLine();

	/**
	 * Starts as a 1x1 rectangle so the zoom math never divides by zero before the first draw;
	 * drawCurves replaces it on every draw.
	 */
	private Rect 					curveAreaBounds = new Rect(0, 0, 1, 1);
	/**
	 * Accumulated pinch scale, clamped to the range from 1 to 5 times the density multiplier;
	 * lastScaleFactor holds its value at the last zoom step that was applied.
	 */
	private float currentScaleFactor = 1.0f;
	private float lastScaleFactor = 1.0f;
	/**
	 * Pointer position from the previous touch event, used to turn finger movement into a shift.
	 */
	private float lastShiftX = 0.0f;
	private float lastShiftY = 0.0f;

	/**
	 * Static, so a colour-scheme change affects every instance; filled in by updateColorSchema.
	 */
	public static int	tickMarkColor;
	private static int 	timeGridColor;
	private static int 	backgroundColor;
	private static int 	canvasBaseColor;

	private final ScaleGestureDetector scaleDetector;
	/**
	 * One buffer per orientation, created on the first draw in that orientation at the view width
	 * and the clip height, and never resized afterwards.
	 */
	private Bitmap	bufferedBitmap_landscape;
	private Canvas	bufferedCanvas_landscape;
	private Bitmap	bufferedBitmap_portrait;
	private Canvas	bufferedCanvas_portrait;


	public GraphicsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);

		// set paint defaults
		this.paint.setAntiAlias(true);

		// text size and line thickness
		float textSize = this.paint.getTextSize();
		// The default text size is scaled by screen density and reduced by a factor of 1.2; stroke
		// width scales the preferred curve width the same way.
		this.paint.setTextSize(textSize * GDE.densityMultiplier / 1.2f);
		this.paint.setStrokeWidth(GDE.densityMultiplier * Preferences.getCurveStrokeWidth(context.getApplicationContext()));

		this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		GraphicsView.curvesView = this;

		// The static colours must be filled before the background call below reads
		// backgroundColor.
		updateColorSchema();
		setBackgroundColor(GraphicsView.backgroundColor);
	}

	/**
	 * Same setup as the attribute-set constructor.
	 */
	public GraphicsView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);

		// set paint defaults
		this.paint.setAntiAlias(true);

		// text size and line thickness
		float textSize = this.paint.getTextSize();
		this.paint.setTextSize(textSize * GDE.densityMultiplier / 1.2f);
		this.paint.setStrokeWidth(GDE.densityMultiplier * Preferences.getCurveStrokeWidth(context.getApplicationContext()));

		this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		GraphicsView.curvesView = this;

		updateColorSchema();
		setBackgroundColor(GraphicsView.backgroundColor);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event reaches the pinch detector first. Only events with action index 0 pan, so a
		// second finger going down or up does not shift the curves. Returning true keeps the move
		// events arriving.
		this.scaleDetector.onTouchEvent(event);

		if (event.getActionIndex() == 0) {
			this.calculatePanShift(event);
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// An odd orientation value selects the portrait buffer and an even value selects the
		// landscape buffer.
		int orientation = this.getResources().getConfiguration().orientation; // 1 = portrait, 2 = landscape
		canvas.getClipBounds(this.rect);
		this.paint.setColor(GraphicsView.backgroundColor);

		if (this.bufferedBitmap_portrait == null && orientation % 2 == 1) {
			this.bufferedBitmap_portrait = Bitmap.createBitmap(this.getWidth(), this.rect.height(), Bitmap.Config.ARGB_8888);
			this.bufferedCanvas_portrait = new Canvas();
			this.bufferedCanvas_portrait.setBitmap(this.bufferedBitmap_portrait);
		}
		if (this.bufferedBitmap_landscape == null && orientation % 2 == 0) {
			this.bufferedBitmap_landscape = Bitmap.createBitmap(this.getWidth(), this.rect.height(), Bitmap.Config.ARGB_8888);
			this.bufferedCanvas_landscape = new Canvas();
			this.bufferedCanvas_landscape.setBitmap(this.bufferedBitmap_landscape);
		}

		final RecordSet recordSet = RecordSet.getInstance(null);
		// Drawing needs an active device, a record set with a nonzero start time, and more than
		// two values in its first record. Otherwise nothing is copied, and only the view
		// background shows.
		if (GDE.device != null && recordSet != null && recordSet.getStartTimeStamp() != 0 && recordSet.get(0).realSize() > 2) {
			if (orientation % 2 == 1) {
				// Filling with the background colour wipes the previous frame from the reused
				// buffer before the curves are redrawn.
				this.bufferedCanvas_portrait.drawRect(this.rect, this.paint);
				drawCurves(RecordSet.getInstance(null), this.rect, this.bufferedCanvas_portrait, this.paint);
				canvas.drawBitmap(this.bufferedBitmap_portrait, 0, 0, null);
			}
			else { // orientation % 2 == 0
				this.bufferedCanvas_landscape.drawRect(this.rect, this.paint);
				drawCurves(RecordSet.getInstance(null), this.rect, this.bufferedCanvas_landscape, this.paint);
				canvas.drawBitmap(this.bufferedBitmap_landscape, 0, 0, null);
			}
		}
	}
	/**
	 * shift the displayed curves by the pan movement, large jumps only reset the start position
	 * @param event
	 */
	private void calculatePanShift(MotionEvent event) {
		// The jump threshold is 25 px times the density, so 50 px at density 2. Movement beyond it
		// on either axis counts as a new touch start: the position is stored but nothing shifts.
		// Otherwise, with the last point at (100,200) and the new point at (110,195),
		// shift(-10,-5) is applied.
		if (GDE.device != null && this.curveAreaBounds != null && RecordSet.getInstance(null) != null) {
			if (Math.abs(this.lastShiftX - event.getX()) > 25 * GDE.densityMultiplier || Math.abs(event.getY() - this.lastShiftY) > 25 * GDE.densityMultiplier) {
				this.lastShiftX = event.getX();
				this.lastShiftY = event.getY();
			}
			else {
				RecordSet.getInstance(null).shift((int) (this.lastShiftX - event.getX()), (int) (event.getY() - this.lastShiftY));
				this.lastShiftX = event.getX();
				this.lastShiftY = event.getY();
			}
			invalidate();
		}
	}

	/**
	 * calculate zoom bound rectangle
	 * @param focusX
	 * @param focusY
	 */
	private void calculateZoomBounds(float focusX, float focusY) {
		if (this.curveAreaBounds != null && RecordSet.getInstance(null) != null) {
			float boundWidthAspectRatio = this.curveAreaBounds.width() * 1.0f / this.curveAreaBounds.height();
			// The focus ratios, taken from the curve area's left and top edges, run from 0 to 2, with 1 at
			// the centre; e.g. an 800x400 area with focus 400 right of its left edge gives ratio 1 and
			// aspect 2, so zooming in moves left to 100 and right 100 in from the area's right edge.
			float focusXPercentage = (focusX - this.curveAreaBounds.left) / this.curveAreaBounds.width() * 2;
			float focusYPercentage = (focusY - this.curveAreaBounds.top) / this.curveAreaBounds.height() * 2;
			// Steps smaller than 0.01 are ignored. Because lastScaleFactor changes only when a
			// step is applied, small pinches add up until they cross that limit.
			if (Math.abs(this.currentScaleFactor - this.lastScaleFactor) > 0.01) {
				int left, right, top, bottom;
				// A falling scale factor pushes the bounds outside the area, with negative left
				// and top, to zoom out. A rising factor pulls them inward. For height 400 and a Y
				// ratio of 1, that gives top 25 and bottom 375. The bounds are relative to the
				// area's own origin, not to its screen position.
				if (this.currentScaleFactor - this.lastScaleFactor < 0) {
					left = (int) (((-50.0f * boundWidthAspectRatio) * focusXPercentage));
					right = (int) ((this.curveAreaBounds.width() + (50.0f * boundWidthAspectRatio) * (2 - focusXPercentage)));
					top = (int) ((-25f * (2-focusYPercentage)));
					bottom = (int) ((this.curveAreaBounds.height() + 25f * focusYPercentage));
				}
				else {
					float compressXStep = ((50.0f * boundWidthAspectRatio) );
					left = (int) ((compressXStep * focusXPercentage));
					right = (int) ((this.curveAreaBounds.width() - (compressXStep) * (2 - focusXPercentage)));
					top = (int) ((25f * (2-focusYPercentage)));
					bottom = (int) ((this.curveAreaBounds.height() - 25f * focusYPercentage));
				}
				// The new bounds are applied only when both width and height stay above 5 px.
				if ((right - left) > 5 && (bottom - top) > 5)
					RecordSet.getInstance(null).setDisplayZoomBounds(new Rect(left, top, right - left, bottom - top));

				this.lastScaleFactor = this.currentScaleFactor;
			}
		}
	}


	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// With density 2, the factor stays between 1 and 10.
			GraphicsView.this.currentScaleFactor *= detector.getScaleFactor();
			GraphicsView.this.currentScaleFactor = Math.max(1.0f, Math.min(GraphicsView.this.currentScaleFactor, 5.0f * GDE.densityMultiplier));
			// zoom only supported if a device is active and a record set exists
			if (GDE.device != null && RecordSet.getInstance(null) != null) {
				// Zoom mode is on only while the factor is above 1; at exactly 1 it is turned off
				// and no bounds are calculated.
				RecordSet.getInstance(null).setZoomMode(GraphicsView.this.currentScaleFactor > 1.0);
				if (GraphicsView.this.currentScaleFactor > 1.0) {
					calculateZoomBounds(detector.getFocusX(), detector.getFocusY());
				}
			}
			invalidate();
			return true;
		}
	}

	/**
	 *  draw time line, scales, grids and curves of the record set,
	 *  curve area width is reduced by the width of the left and right scales
	 * @param recordSet
	 * @param r is the area where to draw the complete curve
	 * @param canvas
	 * @param paint
	 */
	private void drawCurves(RecordSet recordSet, Rect r, Canvas canvas, Paint paint) {
		// adjust scope mode offset to the current number of values
		if (recordSet.isScopeMode() || recordSet.getScopeModeSize() > 0) {
			// With 500 values and a scope size of 200, the offset is 300 and scope mode is on. An
			// offset below 1 turns scope mode off.
			int offset = recordSet.getScopeModeSize() > 0 ? recordSet.get(0).realSize() - recordSet.getScopeModeSize() : 0;
			if (offset < 1) {
				recordSet.setScopeModeOffset(0);
				recordSet.setScopeMode(false);
			}	else {
				recordSet.setScopeModeOffset(offset);
				recordSet.setScopeMode(true);
			}
		}

		double drawTimeWidth_ms = recordSet.get(0).getDrawTimeWidth_ms();
		// The returned array holds the time span, the number of divisions and the time format, in
		// that order.
		int[] maxScaleTimeNumber = this.timeLine.getScaleMaxTimeNumber(drawTimeWidth_ms);
		int timeSpan = maxScaleTimeNumber[0];
		int timeDevisions = maxScaleTimeNumber[1];
		int timeFormat = maxScaleTimeNumber[2];

		Record[] activeRecordsSortedByOrdinal = recordSet.getRecordsVisibleScaleSortedForDisplay();
		int leftScaleWidth = 0, rightScaleWidth = 0;
		int numberLeftScales = 0, numberRightScales = 0;
		// Counts the visible scales on each side, stopping once six have been counted in total.
		for (Record record : activeRecordsSortedByOrdinal) {
			if (record.isScaleVisible()) {
				if(record.isPositionLeft()) {
					numberLeftScales++;
				}
				else {
					numberRightScales++;
				}
			}
			if (numberLeftScales + numberRightScales == 6) break;
		}
		float measuredScale = paint.measureText("-000,00"); // width of a scale value text
		float textHeight = paint.getTextSize();
		// Each scale column is the width of a sample value label plus a fifth of that width.
		int scaleWidth = (int) (measuredScale + measuredScale/5);
		rightScaleWidth = numberRightScales*scaleWidth;
		leftScaleWidth = numberLeftScales*scaleWidth;

		//determine left position x coordinate
		int startPointAdjust = (numberLeftScales > 0 ? 5 : 10);
		int leftX0 = leftScaleWidth + startPointAdjust;
		int rightX0 = r.width() - rightScaleWidth - (numberRightScales > 0 ? 5 : 10);
		// The bottom reserves 15 px plus 2.3 text heights for the time line labels.
		int yBottom = (int)(r.height()- 15f - textHeight*2.3f);
		int xDIF = rightX0 - leftX0;
		// The width is held at a minimum of 1 so that later divisions by it stay valid.
		xDIF = xDIF <= 0f ? 1 : xDIF;
		int yDIF = (int)(yBottom - 15f);
		// The area top works out to y = 15.
		this.curveAreaBounds = new Rect(leftX0, yBottom - yDIF, leftX0+xDIF, yBottom);
		recordSet.setDrawAreaBounds(this.curveAreaBounds);
		paint.setColor(canvasBaseColor);
		canvas.drawRect(this.curveAreaBounds, paint);

		int startTimeDevisions = TimeLine.convertTimeInFormatNumber(recordSet.getStartTime(), timeFormat);
		this.timeLine.drawTimeLine(recordSet, canvas, paint, leftX0, yBottom, xDIF, startTimeDevisions, startTimeDevisions + timeSpan, timeDevisions, timeFormat, (long) drawTimeWidth_ms, tickMarkColor);
		// The grey frame sits one pixel outside the area on the left, right and top; the time line
		// forms the bottom edge.
		int leftX0Grey=leftX0-1, rightX0Grey=rightX0+1, topY0Grey=14, bottomY0Grey=yBottom;
		paint.setColor(Color.GRAY);
		//3 outlines of time frame
		canvas.drawLine(leftX0Grey, topY0Grey, rightX0Grey, topY0Grey, paint);
		canvas.drawLine(leftX0Grey, topY0Grey, leftX0Grey, bottomY0Grey, paint);
		canvas.drawLine(rightX0Grey, topY0Grey, rightX0Grey, bottomY0Grey, paint);
		if (recordSet.getTimeGridType() > 0) {
			// The dash pattern is scaled by density.
			drawTimeGrid(recordSet, canvas, paint, this.curveAreaBounds, new DashPathEffect(new float[]{10 * GDE.densityMultiplier, 20 * GDE.densityMultiplier}, 0));
		}
		//paint curves, scales are drawn on left or right side if configured

		boolean isHorizontalGridAlreadyDrawn = false,  isHorizontalGridNeeded = recordSet.getHorizontalGridType() > 0;

		// Synchronized scales are updated before any scale is drawn from them.
		recordSet.updateSyncRecordScale();

		int drawCount = 1;
		for (Record record : activeRecordsSortedByOrdinal) {
			//draw next scale, synchronized or individual
			if(drawCount++ <= 6 && record.isScaleVisible()) {
				CurveUtils.drawScale(record, canvas, paint, leftX0, yBottom, xDIF, yDIF, scaleWidth);
			}
			//draw individual curve
			if (record.size() > 3) {
				// The horizontal grid is drawn once, before the first curve with more than three
				// values, so the curves lie on top of it.
				if (isHorizontalGridNeeded && !isHorizontalGridAlreadyDrawn) {
					drawCurveGrid(recordSet, canvas, paint, this.curveAreaBounds, new DashPathEffect(new float[] { 10, 20 }, 0));
					isHorizontalGridAlreadyDrawn = true;
				}
				// Clipping limits the curve to the area. restore removes the clip so the next
				// scale is drawn unclipped.
				canvas.save();
				canvas.clipRect(this.curveAreaBounds);
				if (record.isVisible() && record.isDisplayable()) {
					CurveUtils.drawCurve(record, canvas, paint, this.curveAreaBounds, false);
				}
				canvas.restore();
			}
		}
		if (recordSet.isZoomMode() || recordSet.isScopeMode() ) {
			// The start time is drawn in red, 2.5 text heights below the area, while zoom or scope
			// mode is active.
			int timePosY = (int) (yBottom + (paint.getTextSize() * 2.5f));
			paint.setColor(Color.RED);
			canvas.drawText(TimeLine.getFomatedTimeWithUnit(recordSet.getStartTime()),5, timePosY, paint);
		}
	}

	/**
	 * draw vertical time grid lines
	 * @param recordSet
	 * @param canvas
	 * @param paint
	 * @param r
	 * @param effect
	 */
	private void drawTimeGrid(RecordSet recordSet, Canvas canvas, Paint paint, Rect r, DashPathEffect effect) {
		// The dash effect is cleared at the end so later lines on the shared paint are solid.
		paint.setPathEffect(effect);
		paint.setColor(timeGridColor);
		// The x positions of the grid lines come from the record set.
		for (Integer x : recordSet.getTimeGrid())
			canvas.drawLine(x, r.top, x, r.top + r.height(), paint);

		paint.setPathEffect(null);
	}

	/**
	 * draw horizontal grid lines
	 * @param recordSet
	 * @param canvas
	 * @param paint
	 * @param r
	 * @param effect
	 */
	private void drawCurveGrid(RecordSet recordSet, Canvas canvas, Paint paint, Rect r, DashPathEffect effect) {
		paint.setPathEffect(effect);
		paint.setColor(timeGridColor);
		Vector<Integer> gridList = recordSet.getHorizontalGrid();
		// Steps through the grid list by the grid type value, so type 2 draws every second line.
		// Lines on or outside the area's top and bottom edges are skipped.
		for (int j = 0; j <gridList.size(); j+= recordSet.getHorizontalGridType()) {
			int y = gridList.get(j);
			if (y > r.top && y < r.top + r.height()) canvas.drawLine(r.left, y, r.left + r.width(), y, paint);
		}

		paint.setPathEffect(null);
	}

	public void resetScaleFactor() {
		// Only the accumulated factor is reset; lastScaleFactor keeps its value, and the next zoom
		// step compares against it.
		this.currentScaleFactor = 1.0f;
	}

	public void updateStrokeWidth() {
		// Re-reads the preference; the new width shows from the next draw onward.
		this.paint.setStrokeWidth(GDE.densityMultiplier * Preferences.getCurveStrokeWidth(getContext()));
	}

	public void updateColorSchema() {
		int colorSchemaIndex = Preferences.getCurveViewColorSchema(getContext());
		// Index 1 selects a dark scheme, and any other value selects the light one. Both write the
		// static colours shared by every instance.
		if (colorSchemaIndex == 1) {
			GraphicsView.backgroundColor =  Color.BLACK;
			GraphicsView.canvasBaseColor =  Color.BLACK;
			
			GraphicsView.timeGridColor = Color.GRAY;
			GraphicsView.tickMarkColor = Color.WHITE;
		}
		else {
			GraphicsView.backgroundColor = Color.rgb(255, 250, 188);
			GraphicsView.canvasBaseColor = Color.rgb(250, 249, 211);
			
			GraphicsView.timeGridColor = Color.rgb(220, 220, 220);
			GraphicsView.tickMarkColor = Color.BLACK;
		}
		setBackgroundColor(GraphicsView.backgroundColor);
	}
}
