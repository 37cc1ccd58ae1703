/*
 * Draws a round gauge's needle as a three-point path, plus an optional numeric readout, from
 * geometry precomputed out of a bounding Rect and an integer scale range. The constructor stores
 * the center, radius, needle sizes and degrees per scale unit once. drawIndicator can then be
 * called on every frame with the current value. Its left and top arguments multiply every x and y
 * coordinate, so one configuration can be drawn at different zoom factors. The points and path are
 * fields reused on each draw.
 */
package com.meltetor.hott.viewer2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import gde.GDE;

class TachometerConfiguration {
	private int											graphCenterX, graphCenterY;
	private int											startOffsetAngle, rangeScaleValue, displayOffsetY;
	/**
	 * stepAnglePerValue is in degrees per scale unit. For example, a scale of 0 to 100 spread over
	 * 270 degrees gives 2.7.
	 */
	private float										maxScaleValue, minScaleValue, stepAnglePerValue, indicatorLength, indicatorWidth, inicatorOutsideRadius;
	private boolean									isDisplayDecimal, isReverse						= false;
	private String                  valueFormatString;
	private float                   fontSize; 

	/**
	 * Reused on every draw, so drawIndicator allocates no points or path of its own.
	 */
	private final Point							pt_1													= new Point();
	private final Point							pt_2													= new Point();
	private final Point							pt_3													= new Point();
	private final Point							pt_4													= new Point();

	private final Path							path													= new Path();

	public TachometerConfiguration(Rect rect, int startScaleValue, int endScaleValue, int rangeAngle, int startOffsetAngle, boolean reverse, boolean displayDecimal, int displayOffsetY, float fontSize, String valueFormatString) {
		initialize(rect, startScaleValue, endScaleValue, rangeAngle, startOffsetAngle, reverse, displayDecimal, displayOffsetY, fontSize, valueFormatString);
	}

	/**
	 * initialize all configuration values
	 */
	private void initialize(Rect rect, int startScaleValue, int endScaleValue, int rangeAngle, int startOffsetAngle, boolean reverse, boolean displayDecimal, int displayOffsetY, float fontSize, String valueFormatString) {
		graphCenterX = rect.centerX();
		graphCenterY = rect.centerY();
		// The needle tip sits on the outer radius, its base at 67% of that radius, and each side
		// of the base is offset by radius/15. For example, a 300 px wide rect gives radius 150,
		// base 100.5 and offset 10.
		inicatorOutsideRadius = rect.width() / 2;
		indicatorLength = inicatorOutsideRadius * 0.67f;
		indicatorWidth = inicatorOutsideRadius / 15.0f;
		minScaleValue = startScaleValue;
		maxScaleValue = endScaleValue;
		rangeScaleValue = endScaleValue - startScaleValue;
		// rangeScaleValue is an int, and rangeAngle is multiplied by 1.0f, so the division is done
		// in floating point.
		stepAnglePerValue = (rangeAngle * 1.0f) / rangeScaleValue;
		this.startOffsetAngle = startOffsetAngle;
		this.isReverse = reverse;
		this.isDisplayDecimal = displayDecimal;
		this.displayOffsetY = displayOffsetY;
		// Scaled once here by the screen density multiplier; drawIndicator uses the result as is.
		this.fontSize = fontSize * GDE.densityMultiplier;
		this.valueFormatString = valueFormatString;
	}

	/**
	 * draw indicator optimized e.g. tacho indicator need to have square zooming in order to cover area
	 * not to use canvas clipping
	 * @param canvas
	 * @param paint
	 * @param left
	 * @param top
	 * @param actualValue
	 */
	public void drawIndicator(Canvas canvas, Paint paint, float left, float top, float actualValue) {
		if (this.isDisplayDecimal) {
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(this.fontSize);
			// The text is centered on the gauge center, moved down by displayOffsetY, and shifted
			// by half the font size because drawText positions text by its baseline.
			canvas.drawText(String.format(this.valueFormatString, actualValue), this.graphCenterX * left, (this.graphCenterY + this.displayOffsetY) * top + this.fontSize/2f, paint);
		}

		paint.setColor(Color.RED);

		//format the value to be within the indicator range
		if (actualValue > this.maxScaleValue) actualValue = (actualValue - 1) % this.maxScaleValue;
		if (actualValue < this.minScaleValue) actualValue = this.minScaleValue;

		//calculate indicator angle
		float angle = this.stepAnglePerValue * actualValue + this.startOffsetAngle;

		//draw indicator value marker
		path.reset();

		// Mirrors the angle about the vertical axis, so the needle turns the other way.
		if (isReverse) angle = 180.0f - angle;
		// degree to radian
		float radian = 0.017452778f * angle;
		//draw indicator
		pt_1.x = (int) (this.graphCenterX * left - this.inicatorOutsideRadius * left * Math.cos(radian));
		pt_1.y = (int) (this.graphCenterY * top - this.inicatorOutsideRadius * top * Math.sin(radian));

		pt_2.x = (int) (this.graphCenterX * left - this.indicatorLength * left * Math.cos(radian));
		pt_2.y = (int) (this.graphCenterY * top - this.indicatorLength * top * Math.sin(radian));

		// pt_3 and pt_4 lie on either side of the needle base, perpendicular to the needle, at -90
		// and +90 degrees from its direction.
		radian = 0.017452778f * (angle - 90.0f);
		pt_3.x = (int) (pt_2.x - this.indicatorWidth * left * Math.cos(radian));
		pt_3.y = (int) (pt_2.y - this.indicatorWidth * top * Math.sin(radian));

		radian = 0.017452778f * (angle + 90.0f);
		pt_4.x = (int) (pt_2.x - this.indicatorWidth * left * Math.cos(radian));
		pt_4.y = (int) (pt_2.y - this.indicatorWidth * top * Math.sin(radian));

		// The path runs from one base corner through the tip to the other base corner, forming the
		// needle triangle.
		path.moveTo(pt_3.x, pt_3.y);
		path.lineTo(pt_1.x, pt_1.y);
		path.lineTo(pt_4.x, pt_4.y);

		canvas.drawPath(path, paint);
	}
}
