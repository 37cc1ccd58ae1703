/*
 * Draws a live telemetry dashboard. A background image for the current orientation is copied into
 * an offscreen bitmap, then the latest values of numbered records from the shared RecordSet are
 * drawn over it as text, gauge needles and bar masks. The finished bitmap is scaled onto the view.
 * onDraw creates the offscreen bitmap for an orientation the first time it is needed and sets the
 * design-to-bitmap scale factors from it; the two update methods then place everything at fixed
 * design coordinates multiplied by those factors. One Paint is shared by all drawing, and each
 * update step resets its color, alignment and size before use.
 */
package com.meltetor.hott.viewer2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import gde.GDE;
import gde.data.RecordSet;

public class TachometerView extends View {
	private final static String		CLASS					= "TachoView";
	
	/**
	 * Holds the most recently constructed instance, since every constructor overwrites it.
	 */
	public static TachometerView tachoView;
	/**
	 * Each background is decoded once, the first time onDraw runs in that orientation, and is
	 * copied again at the start of every frame to erase the previous frame's values.
	 */
	private Bitmap					backgroundBitmap_portrait, backgroundBitmap_landscape;
	/**
	 * These offscreen targets match their backgrounds in size. RGB_565 has no alpha channel, which
	 * is enough because the background covers every pixel.
	 */
	private Bitmap					bufferedBitmap_portrait, bufferedBitmap_landscape;
	private Canvas					bufferedCanvas_portrait, bufferedCanvas_landscape;
	/**
	 * Reused each frame to receive the canvas clip bounds, so onDraw allocates no Rect while
	 * drawing.
	 */
	private final Rect				clipRectangle			= new Rect();

	private BitmapFactory.Options	options;
	private Paint					paint;
	
	/**
	 * Each portrait/landscape pair is built with identical settings and differs only in its
	 * rectangle, which is given in the design coordinates of that orientation's background.
	 */
	private TachometerConfiguration displayRPM_portrait, displayRPM_landscape;
	private TachometerConfiguration displayVolt_portrait, displayVolt_landscape;
	private TachometerConfiguration displayCurrent_portrait, displayCurrent_landscape;
	private TachometerConfiguration displayCapacity_portrait, displayCapacity_landscape;
	private TachometerConfiguration displayClimb1_portrait, displayClimb1_landscape;
	private TachometerConfiguration displayClimb3_portrait, displayClimb3_landscape;
	
	/**
	 * Ratio of the real background size to the design size the coordinates below were laid out on.
	 * Both orientations share these fields, and each pair of values is set when an orientation's
	 * buffer is created.
	 */
	private float xScale =1.0f, yScale=1.0f;
	
	public TachometerView(Context context) {
		super(context);
		TachometerView.tachoView = this;
		this.init();
	}

	public TachometerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TachometerView.tachoView = this;
		this.init();
	}

	public TachometerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TachometerView.tachoView = this;
		this.init();
	}

	/**
	 * Builds the shared Paint and the twelve gauge configurations. Nothing here touches bitmaps or
	 * resources, so it can run from any constructor.
	 */
	private void init() {
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setStrokeWidth(1);
		this.paint.setColor(Color.WHITE);
		this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.paint.setTextAlign(Paint.Align.RIGHT);
		this.paint.setTypeface(Typeface.SERIF);

		this.options = new BitmapFactory.Options();

		// init indicators
		Rect r = new Rect(268, 487, 463, 682);
		this.displayRPM_portrait = new TachometerConfiguration(r, 0, 10000, 360, -90, false, true, 20, 27f, "%.0f");
		r = new Rect(66, 59, 261, 254);
		this.displayRPM_landscape = new TachometerConfiguration(r, 0, 10000, 360, -90, false, true, 20, 27f, "%.0f");
		
		r = new Rect(202, 74, 524, 396);
		this.displayVolt_portrait = new TachometerConfiguration(r, 0, 60, 288, -90, false, true, 27, 54f, "%.1f");
		r = new Rect(437, 74, 759, 396);
		this.displayVolt_landscape = new TachometerConfiguration(r, 0, 60, 288, -90, false, true, 27, 54f, "%.1f");
		
		r = new Rect(23, 268, 251, 496);
		this.displayCurrent_portrait = new TachometerConfiguration(r, 0, 100, 180, -90, false, true, 20, 27f, "%.0f");
		r = new Rect(258, 268, 486, 496);
		this.displayCurrent_landscape = new TachometerConfiguration(r, 0, 100, 180, -90, false, true, 20, 27f, "%.0f");
		
		r = new Rect(476, 266, 704, 494);
		this.displayCapacity_portrait = new TachometerConfiguration(r, 0, 1000, 180, -90, true, true, 20, 27f, "%.0f");
		r = new Rect(712, 266, 940, 494);
		this.displayCapacity_landscape = new TachometerConfiguration(r, 0, 1000, 180, -90, true, true, 20, 27f, "%.0f");
		
		r = new Rect(484, 731, 620, 867);
		this.displayClimb1_portrait = new TachometerConfiguration(r, -40, 40, 180, 0, false, false, 20, 0f, "");
		r = new Rect(982, 173, 1118, 309);
		this.displayClimb1_landscape = new TachometerConfiguration(r, -40, 40, 180, 0, false, false, 20, 0f, "");
		
		r = new Rect(594, 731, 730, 867);
		this.displayClimb3_portrait = new TachometerConfiguration(r, -120, 120, 180, 0, false, false, 20, 0f, "");
		r = new Rect(1090, 173, 1226, 309);
		this.displayClimb3_landscape = new TachometerConfiguration(r, -120, 120, 180, 0, false, false, 20, 0f, "");
	}

	/**
	 * Each frame repaints the whole offscreen bitmap and then stretches it into the clip bounds,
	 * which does not keep the background's aspect ratio.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (HottDataViewer.DEBUG) Log.d(TachometerView.CLASS , "* ON DRAW * ");

		int orientation = this.getResources().getConfiguration().orientation;
		canvas.getClipBounds(this.clipRectangle);

		// Configuration.orientation is 1 for portrait and 2 for landscape. The odd/even test
		// therefore sends portrait to the first branch, and sends both landscape and the undefined
		// value 0 to the second.
		if (this.bufferedBitmap_portrait == null && (orientation % 2) == 1) {
			this.backgroundBitmap_portrait = BitmapFactory.decodeResource(this.getResources(), R.drawable.tachometer_portrait, this.options);
			if (HottDataViewer.DEBUG) Log.d(TachometerView.CLASS , "backgroundBitmap_portrait bounds = " + this.backgroundBitmap_portrait.getWidth() + " - " + this.backgroundBitmap_portrait.getHeight());
			this.bufferedBitmap_portrait = Bitmap.createBitmap(this.backgroundBitmap_portrait.getWidth(), this.backgroundBitmap_portrait.getHeight(), Bitmap.Config.RGB_565);
			this.bufferedCanvas_portrait = new Canvas(this.bufferedBitmap_portrait);

			// Portrait coordinates were laid out for a 724x1142 background. For example, a decoded
			// 1086x1713 bitmap gives an xScale and yScale of 1.5.
			this.xScale = this.backgroundBitmap_portrait.getWidth() / 724f;
			this.yScale = this.backgroundBitmap_portrait.getHeight() / 1142f;
		}

		if (this.bufferedBitmap_landscape == null && (orientation % 2) == 0) {
			this.backgroundBitmap_landscape = BitmapFactory.decodeResource(this.getResources(), R.drawable.tachometer_landscape, this.options);
			if (HottDataViewer.DEBUG) Log.d(TachometerView.CLASS , "backgroundBitmap_landscape bounds = " + this.backgroundBitmap_landscape.getWidth() + " - " + this.backgroundBitmap_landscape.getHeight());
			this.bufferedBitmap_landscape = Bitmap.createBitmap(this.backgroundBitmap_landscape.getWidth(), this.backgroundBitmap_landscape.getHeight(), Bitmap.Config.RGB_565);
			this.bufferedCanvas_landscape = new Canvas(this.bufferedBitmap_landscape);

			// The landscape design size is 1200x600. The buffer has the background's dimensions,
			// so dividing its size gives the same result as dividing the background's.
			this.xScale = this.bufferedBitmap_landscape.getWidth() / 1200f;
			this.yScale = this.bufferedBitmap_landscape.getHeight() / 600f;
		}

		// The update methods read the last entry of each record by index, so every record they use
		// must hold at least one value.
		RecordSet recordSet = RecordSet.getInstance(null);
		if ((orientation % 2) == 1) {
			// Copying the background first wipes the previous frame's needles, text and masks
			// before the new values are drawn.
			this.bufferedCanvas_portrait.drawBitmap(this.backgroundBitmap_portrait, 0, 0, this.paint);
			this.updateData_portrait(this.bufferedCanvas_portrait, recordSet);
			// The black fill clears the view. The offscreen bitmap is then drawn with a null
			// source rectangle, so the whole bitmap is stretched over the clip bounds.
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(this.bufferedBitmap_portrait, null, this.clipRectangle, null);
		}
		else {
			this.bufferedCanvas_landscape.drawBitmap(this.backgroundBitmap_landscape, 0, 0, this.paint);
			this.updateData_landscape(this.bufferedCanvas_landscape, recordSet);
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(this.bufferedBitmap_landscape, null, this.clipRectangle, null);
		}

		return;
	}

	/**
	 * Each value is the last stored entry of a record index divided by 1000. Text shown with %d
	 * uses integer division, while gauges use float division, so a raw 12345 shows as 12 but
	 * drives a needle at 12.345.
	 */
	private void updateData_portrait(Canvas canvas, RecordSet recordSet) {
		this.paint.setColor(Color.WHITE);

		this.paint.setTextAlign(Paint.Align.RIGHT);
		// Text size scales with GDE.densityMultiplier, while text positions scale with xScale and
		// yScale, so size and position follow different factors.
		this.paint.setTextSize(27f * GDE.densityMultiplier);
		canvas.drawText(String.format("%d %s", recordSet.get(0).get(recordSet.get(0).realSize() - 1).intValue() / 1000, recordSet.get(0).getUnit()), 175f * this.xScale, 45f * this.yScale, this.paint);
		// Dividing by 1000.0 keeps a fractional part for the one-decimal format; for example, raw
		// 11840 prints as 11.8.
		canvas.drawText(String.format("%.1f %s", (recordSet.get(1).get(recordSet.get(1).realSize() - 1).intValue() / 1000.0), recordSet.get(1).getUnit()), 175f * this.xScale, 80f * this.yScale, this.paint);
		canvas.drawText(String.format("%d %s", recordSet.get(2).get(recordSet.get(2).realSize() - 1).intValue() / 1000, recordSet.get(2).getUnit()), 175f * this.xScale, 115f * this.yScale,	this.paint);
		// Kept in a local because it feeds both the text label and the first bar mask below.
		int barValue = recordSet.get(13).get(recordSet.get(13).realSize() - 1).intValue() / 1000;
		canvas.drawText(String.format("%d %s", barValue, recordSet.get(13).getUnit()), 375f * this.xScale, 947f * this.yScale, this.paint);

		// The single large readout uses four times the base text size.
		this.paint.setTextSize((27f * GDE.densityMultiplier) * 4);
		canvas.drawText(String.format("%d", recordSet.get(6).get(recordSet.get(6).realSize() - 1).intValue() / 1000), 310f * this.xScale, 836f * this.yScale, this.paint);
		
		// drawIndicator receives the scale factors so that each gauge can map its own design-space
		// rectangle.
		this.displayRPM_portrait.drawIndicator(canvas, this.paint, this.xScale, this.yScale, recordSet.get(8).get(recordSet.get(8).realSize() - 1).intValue()/1000f);
		this.displayVolt_portrait.drawIndicator(canvas, this.paint, this.xScale, this.yScale, recordSet.get(9).get(recordSet.get(9).realSize() - 1).intValue()/1000f);
		this.displayCurrent_portrait.drawIndicator(canvas, this.paint, this.xScale, this.yScale, recordSet.get(10).get(recordSet.get(10).realSize() - 1).intValue()/1000f);
		this.displayCapacity_portrait.drawIndicator(canvas, this.paint, this.xScale, this.yScale, recordSet.get(11).get(recordSet.get(11).realSize() - 1).intValue()/1000f);
		this.displayClimb1_portrait.drawIndicator(canvas, this.paint, this.xScale, this.yScale, recordSet.get(3).get(recordSet.get(3).realSize() - 1).intValue()/1000f);
		this.displayClimb3_portrait.drawIndicator(canvas, this.paint, this.xScale, this.yScale, recordSet.get(4).get(recordSet.get(4).realSize() - 1).intValue()/1000f);

		// Each mask is filled black from the computed left edge to the bar's right end, so only
		// the part of the bar left of that edge stays visible.
		this.paint.setColor(Color.BLACK);

		// cover the unused part of each bar, starting at the left edge computed from the value
		float left = calcLeftAndCheck(barValue, 220, 502, 500);
		// This bar spans 220..502 for values 0..500. For example, barValue 250 gives left = 220 +
		// 282*250/500 = 361, masking 361..502.
		canvas.drawRect(left * this.xScale, 976f * this.yScale, 502f * this.xScale, 1010f * this.yScale, this.paint);
		left = calcLeftAndCheck(recordSet.get(14).get(recordSet.get(14).realSize() - 1).intValue()/1000, 19, 176, 100);
		canvas.drawRect(left * this.xScale, 1094f * this.yScale, 176f * this.xScale, 1118f * this.yScale, this.paint);
		// This record is divided by 10 and offset by 300 before being mapped onto 0..120. For
		// example, raw 3600 gives 60 and left = 19 + 157*60/120, which truncates to 97. A raw
		// value of 3000 or less masks the whole bar.
		left = calcLeftAndCheck(recordSet.get(15).get(recordSet.get(15).realSize() - 1).intValue()/10 - 300, 19, 176, 120);
		canvas.drawRect(left * this.xScale, 1000f * this.yScale, 176f * this.xScale, 1024f * this.yScale, this.paint);
		// The last four bars share the same 544..708 span over 0..100 and differ only in row.
		left = calcLeftAndCheck(recordSet.get(18).get(recordSet.get(18).realSize() - 1).intValue()/1000, 544, 708, 100);
		canvas.drawRect(left * this.xScale, 979f * this.yScale, 708f * this.xScale, 998f * this.yScale, this.paint);
		left = calcLeftAndCheck(recordSet.get(19).get(recordSet.get(19).realSize() - 1).intValue()/1000, 544, 708, 100);
		canvas.drawRect(left * this.xScale, 1018f * this.yScale, 708f * this.xScale, 1040f * this.yScale, this.paint);
		left = calcLeftAndCheck(recordSet.get(16).get(recordSet.get(16).realSize() - 1).intValue()/1000, 544, 708, 100);
		canvas.drawRect(left * this.xScale, 1061f * this.yScale, 708f * this.xScale, 1082f * this.yScale, this.paint);
		left = calcLeftAndCheck(recordSet.get(17).get(recordSet.get(17).realSize() - 1).intValue()/1000, 544, 708, 100);
		canvas.drawRect(left * this.xScale, 1103f * this.yScale, 708f * this.xScale, 1124f * this.yScale, this.paint);
	}

	/**
	 * Follows the same steps as the portrait update but uses positions in the 1200x600 landscape
	 * design space. Record indices, divisors and ranges match, so both layouts show the same
	 * values.
	 */
	private void updateData_landscape(Canvas canvas, RecordSet recordSet) {
		this.paint.setColor(Color.WHITE);

		this.paint.setTextAlign(Paint.Align.RIGHT);
		this.paint.setTextSize(27f * GDE.densityMultiplier);
		canvas.drawText(String.format("%d %s", recordSet.get(0).get(recordSet.get(0).realSize() - 1).intValue() / 1000, recordSet.get(0).getUnit()), 445f * this.xScale, 54f * this.yScale, this.paint);
		canvas.drawText(String.format("%.1f %s", (recordSet.get(1).get(recordSet.get(1).realSize() - 1).intValue() / 1000.0), recordSet.get(1).getUnit()), 675f * this.xScale, 488f * this.yScale, this.paint);
		canvas.drawText(String.format("%d %s", recordSet.get(2).get(recordSet.get(2).realSize() - 1).intValue() / 1000, recordSet.get(2).getUnit()), 675f * this.xScale, 522f * this.yScale,	this.paint);
		int barValue = recordSet.get(13).get(recordSet.get(13).realSize() - 1).intValue() / 1000;
		canvas.drawText(String.format("%d %s", barValue, recordSet.get(13).getUnit()), 397f * this.xScale, 582f * this.yScale, this.paint);

		this.paint.setTextSize((27f * GDE.densityMultiplier) * 4);
		canvas.drawText(String.format("%d", recordSet.get(6).get(recordSet.get(6).realSize() - 1).intValue() / 1000), 1120f * this.xScale, 125f * this.yScale, this.paint);
		
		this.displayRPM_landscape.drawIndicator(canvas, this.paint, this.xScale, this.yScale, recordSet.get(8).get(recordSet.get(8).realSize() - 1).intValue()/1000f);
		this.displayVolt_landscape.drawIndicator(canvas, this.paint, this.xScale, this.yScale, recordSet.get(9).get(recordSet.get(9).realSize() - 1).intValue()/1000f);
		this.displayCurrent_landscape.drawIndicator(canvas, this.paint, this.xScale, this.yScale, recordSet.get(10).get(recordSet.get(10).realSize() - 1).intValue()/1000f);
		this.displayCapacity_landscape.drawIndicator(canvas, this.paint, this.xScale, this.yScale, recordSet.get(11).get(recordSet.get(11).realSize() - 1).intValue()/1000f);
		this.displayClimb1_landscape.drawIndicator(canvas, this.paint, this.xScale, this.yScale, recordSet.get(3).get(recordSet.get(3).realSize() - 1).intValue()/1000f);
		this.displayClimb3_landscape.drawIndicator(canvas, this.paint, this.xScale, this.yScale, recordSet.get(4).get(recordSet.get(4).realSize() - 1).intValue()/1000f);

		this.paint.setColor(Color.BLACK);

		// cover the unused part of each bar, starting at the left edge computed from the value
		float left = calcLeftAndCheck(barValue, 428, 710, 500);
		canvas.drawRect(left * this.xScale, 557f * this.yScale, 710f * this.xScale, 583f * this.yScale, this.paint);

		left = calcLeftAndCheck(recordSet.get(14).get(recordSet.get(14).realSize() - 1).intValue()/1000, 36, 193, 100);
		canvas.drawRect(left * this.xScale, 550f * this.yScale, 193f * this.xScale, 574f * this.yScale, this.paint);
		// Uses the same /10 - 300 offset and 0..120 range as the portrait layout.
		left = calcLeftAndCheck(recordSet.get(15).get(recordSet.get(15).realSize() - 1).intValue()/10 - 300, 36, 193, 120);
		canvas.drawRect(left * this.xScale, 456f * this.yScale, 193f * this.xScale, 480f * this.yScale, this.paint);
		left = calcLeftAndCheck(recordSet.get(18).get(recordSet.get(18).realSize() - 1).intValue()/1000, 1003, 1164, 100);
		canvas.drawRect(left * this.xScale, 434f * this.yScale, 1165f * this.xScale, 454f * this.yScale, this.paint);
		left = calcLeftAndCheck(recordSet.get(19).get(recordSet.get(19).realSize() - 1).intValue()/1000, 1003, 1164, 100);
		canvas.drawRect(left * this.xScale, 475f * this.yScale, 1165f * this.xScale, 495f * this.yScale, this.paint);
		left = calcLeftAndCheck(recordSet.get(16).get(recordSet.get(16).realSize() - 1).intValue()/1000, 1003, 1164, 100);
		canvas.drawRect(left * this.xScale, 518f * this.yScale, 1165f * this.xScale, 538f * this.yScale, this.paint);
		left = calcLeftAndCheck(recordSet.get(17).get(recordSet.get(17).realSize() - 1).intValue()/1000, 1003, 1164, 100);
		canvas.drawRect(left * this.xScale, 559f * this.yScale, 1165f * this.xScale, 579f * this.yScale, this.paint);
	}

	/**
	 * Maps data linearly from 0..range onto the pixel span start..end and clamps the result into
	 * that span. Negative data therefore hides the whole bar, and data above range shows all of
	 * it.
	 */
	private int calcLeftAndCheck(int data, int start, int end, int range) {
		// Computed in double and then truncated toward zero; for example, data 50, start 544, end
		// 708 and range 100 give 544 + 164*0.5 = 626.
		int left = (int) (start + (end-start) * data * 1.0 / range);
		if (left < start) left = start;
		if (left > end) left = end;
		return left;
	}

}
