package gde.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import gde.GDE;
import gde.data.Record;

import java.util.Locale;
import java.util.Vector;

/**
 * draws the scale and the curve of a record
 */
public class CurveUtils {

	/**
	 * draw the scale of the record in its column left of x0 or right of x0 + width: axis, numbered ticks and
	 * the rotated name and unit; the scale of the horizontal grid record also fills the grid positions
	 * @param record
	 * @param canvas
	 * @param paint
	 * @param x0 left edge of the curve area
	 * @param y0 bottom edge of the curve area
	 * @param width of the curve area
	 * @param height of the curve area
	 * @param scaleWidth width of one scale column
	 */
	public static void drawScale(Record record, Canvas canvas, Paint paint, int x0, int y0, int width, int height, int scaleWidth) {
		Paint.Align align = paint.getTextAlign();
		float textSize = paint.getTextSize(), tickLength = textSize / 3;
		boolean isLeft = record.isPositionLeft();
		int direction = isLeft ? -1 : 1;
		float xAxis = isLeft ? x0 - 1 - record.getScalePositionIndex() * scaleWidth : x0 + width + 1 + record.getScalePositionIndex() * scaleWidth;
		double min = record.getMinScaleValue(), max = record.getMaxScaleValue();

		// numbered ticks at 1, 2 or 5 times a power of ten, at least 2.5 text heights apart
		double rawStep = (max - min) / Math.max(1, (int) (height / (textSize * 2.5f)));
		double step = Math.pow(10, Math.floor(Math.log10(rawStep)));
		step *= rawStep <= step ? 1 : rawStep <= 2 * step ? 2 : rawStep <= 5 * step ? 5 : 10;
		String format = "%." + Math.max(0, (int) -Math.floor(Math.log10(step))) + "f";

		Vector<Integer> grid = record.getParent().getHorizontalGrid();
		boolean isGridRecord = record.getOrdinal() == record.getParent().getHorizontalGridRecordOrdinal();
		if (isGridRecord) grid.clear();

		paint.setColor(record.getColor());
		canvas.drawLine(xAxis, y0, xAxis, y0 - height, paint);
		paint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
		for (double value = Math.ceil(min / step) * step; value <= max + step / 1000; value += step) {
			float y = (float) (y0 - (value - min) * height / (max - min));
			canvas.drawLine(xAxis, y, xAxis + direction * tickLength, y, paint);
			canvas.drawText(String.format(Locale.getDefault(), format, value), xAxis + direction * (tickLength + 2), y + textSize / 3, paint);
			if (isGridRecord) grid.add((int) y);
		}

		float xName = isLeft ? xAxis - scaleWidth + textSize : xAxis + scaleWidth - textSize / 4;
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.save();
		canvas.rotate(-90, xName, y0 - height / 2f);
		canvas.drawText(record.getNameAndUnit(), xName, y0 - height / 2f, paint);
		canvas.restore();
		paint.setTextAlign(align);
	}

	/**
	 * draw the displayed points of the record as line from the first to the last point over the width of the curve area
	 * @param record
	 * @param canvas
	 * @param paint
	 * @param bounds the curve area
	 * @param isCompareSet not used, all records are drawn alike
	 */
	public static void drawCurve(Record record, Canvas canvas, Paint paint, Rect bounds, boolean isCompareSet) {
		int size = record.size();
		double min = record.getMinScaleValue(), max = record.getMaxScaleValue();
		double startTime_ms = record.getTime_ms(0), timeWidth_ms = record.getDrawTimeWidth_ms();
		float[] points = new float[(size - 1) * 4];
		float lastX = 0, lastY = 0;
		for (int i = 0; i < size; i++) {
			float x = (float) (bounds.left + (record.getTime_ms(i) - startTime_ms) * bounds.width() / timeWidth_ms);
			float y = (float) (bounds.bottom - (GDE.device.translateValue(record, record.get(i) / 1000.0) - min) * bounds.height() / (max - min));
			if (i > 0) {
				points[i * 4 - 4] = lastX;
				points[i * 4 - 3] = lastY;
				points[i * 4 - 2] = x;
				points[i * 4 - 1] = y;
			}
			lastX = x;
			lastY = y;
		}
		paint.setColor(record.getColor());
		canvas.drawLines(points, paint);
	}
}
