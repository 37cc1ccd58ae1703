/*
 * onCreate builds a table of fixed color swatches, four per row, each a square TextView. The
 * swatch whose RGB bits match the initial color gets a check mark. A click on a swatch hands the
 * selection given at construction and that swatch's color to the listener, then dismisses the
 * dialog.
 */
package gde.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import gde.lib.R;

/**
 * Dialog showing a grid of colors to pick a curve color from; the current color is checked.
 * A picked color is handed to the listener together with the unchanged selection.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int selection, int color);
	}

	/**
	 * Twenty colors, so the loop fills exactly five rows of four.
	 */
	final private static int[]						COLORS	= new int[] { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY,
			Color.rgb(128, 0, 0), Color.RED, Color.rgb(255, 128, 0), Color.rgb(128, 64, 0),
			Color.rgb(128, 128, 0), Color.YELLOW, Color.rgb(0, 128, 0), Color.GREEN,
			Color.rgb(0, 128, 128), Color.CYAN, Color.BLUE, Color.rgb(0, 0, 128),
			Color.rgb(128, 0, 128), Color.MAGENTA, Color.rgb(255, 128, 192), Color.WHITE };

	private final OnColorChangedListener	listener;
	private final int											selection;
	private final int											initialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int selection, int initialColor) {
		super(context);
		this.listener = listener;
		this.selection = selection;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.curve_color);
		// 48 dp turned into pixels, e.g. density 2.0 gives 96 px per swatch side.
		int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
		TableLayout table = new TableLayout(getContext());
		TableRow row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// Indexes 0, 4, 8 and so on open a new row; index 0 creates the first one, so row is
			// set before any addView.
			if (i % 4 == 0) {
				row = new TableRow(getContext());
				table.addView(row);
			}
			// The final copy is captured by the click listener, so each swatch reports its own
			// color.
			final int color = COLORS[i];
			TextView colorView = new TextView(getContext());
			colorView.setBackgroundColor(color);
			TableRow.LayoutParams params = new TableRow.LayoutParams(size, size);
			params.setMargins(4, 4, 4, 4);
			colorView.setLayoutParams(params);
			// the current color gets a check mark, black on light and white on dark colors
			if ((color & 0xFFFFFF) == (this.initialColor & 0xFFFFFF)) {
				colorView.setText("\u2713");
				colorView.setGravity(Gravity.CENTER);
				// A channel sum above 384 counts as light, e.g. yellow 255+255+0 = 510 gets black,
				// blue 0+0+255 = 255 gets white.
				colorView.setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) > 384 ? Color.BLACK : Color.WHITE);
			}
			colorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selection is passed through unchanged; the dialog only carries it back
					// to the listener.
					ColorPickerDialog.this.listener.colorChanged(ColorPickerDialog.this.selection, color);
					dismiss();
				}
			});
			row.addView(colorView);
		}
		setContentView(table);
	}
}
