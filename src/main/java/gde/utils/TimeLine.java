package gde.utils;

import android.graphics.Canvas;
import android.graphics.Paint;

import gde.data.RecordSet;

import java.util.Locale;
import java.util.Vector;

/**
 * time axis below the curve area: format 1 counts seconds, 2 minutes, 3 hours
 */
public class TimeLine {
	static final int[]		TIME_STEPS	= { 1, 2, 5, 10, 15, 30, 60 };
	static final String[]	UNITS				= { "", "[s]", "[min]", "[h]" };

	/**
	 * @param timeFormat 1 seconds, 2 minutes, 3 hours
	 * @return milliseconds of one time unit
	 */
	static long getUnit_ms(int timeFormat) {
		return timeFormat == 1 ? 1000L : timeFormat == 2 ? 60000L : 3600000L;
	}

	/**
	 * up to 120 seconds are counted in seconds, up to 120 minutes in minutes, more in hours
	 * @param timeWidth_ms
	 * @return time span in time units, distance of the numbered ticks in time units, time format
	 */
	public int[] getScaleMaxTimeNumber(double timeWidth_ms) {
		int timeFormat = timeWidth_ms <= 120000 ? 1 : timeWidth_ms <= 7200000 ? 2 : 3;
		int timeSpan = (int) Math.ceil(timeWidth_ms / getUnit_ms(timeFormat));
		int timeDivisions = (timeSpan + 9) / 10;
		for (int i = TIME_STEPS.length - 1; i >= 0 && timeSpan <= TIME_STEPS[i] * 10; i--)
			timeDivisions = TIME_STEPS[i];
		return new int[] { timeSpan, timeDivisions, timeFormat };
	}

	/**
	 * @param time_ms
	 * @param timeFormat
	 * @return the time in whole units of the time format
	 */
	public static int convertTimeInFormatNumber(double time_ms, int timeFormat) {
		return (int) (time_ms / getUnit_ms(timeFormat));
	}

	/**
	 * draw the time axis at y0 with numbered ticks every timeDivisions units and the unit below its right end,
	 * the x positions of the ticks are the time grid of the record set
	 */
	public void drawTimeLine(RecordSet recordSet, Canvas canvas, Paint paint, int x0, int y0, int width, int startTimeValue, int endTimeValue, int timeDivisions,
			int timeFormat, long timeWidth_ms, int color) {
		Paint.Align align = paint.getTextAlign();
		float textSize = paint.getTextSize(), tickLength = textSize / 3;
		long unit_ms = getUnit_ms(timeFormat);
		Vector<Integer> timeGrid = recordSet.getTimeGrid();
		timeGrid.clear();
		paint.setColor(color);
		canvas.drawLine(x0, y0, x0 + width, y0, paint);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int value = startTimeValue - startTimeValue % timeDivisions; value <= endTimeValue; value += timeDivisions) {
			double x = x0 + (value * unit_ms - recordSet.getStartTime()) * width / timeWidth_ms;
			if (x >= x0 && x <= x0 + width) {
				canvas.drawLine((float) x, y0, (float) x, y0 + tickLength, paint);
				canvas.drawText(Integer.toString(value), (float) x, y0 + tickLength + textSize, paint);
				timeGrid.add((int) x);
			}
		}
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(UNITS[timeFormat], x0 + width, y0 + textSize * 2.3f, paint);
		paint.setTextAlign(align);
	}

	/**
	 * @param time_ms
	 * @return e.g. "12.5 s", "4:05 min" or "1:04:05 h"
	 */
	public static String getFomatedTimeWithUnit(double time_ms) {
		long seconds = (long) (time_ms / 1000);
		if (time_ms < 60000) return String.format(Locale.getDefault(), "%.1f s", time_ms / 1000);
		if (time_ms < 3600000) return String.format(Locale.getDefault(), "%d:%02d min", seconds / 60, seconds % 60);
		return String.format(Locale.getDefault(), "%d:%02d:%02d h", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
