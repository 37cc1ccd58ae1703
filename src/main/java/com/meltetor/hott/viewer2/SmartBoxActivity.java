/*
 * Shows the receiver's eight-line text screen and sends the screen's button presses to HoTTAdapter
 * as one-shot text-button commands. onCreate reads which sensors were detected, and
 * onCreateOptionsMenu uses that to hide menu items. onResume binds the views and hands
 * SmartBoxTextUpdateHandler to the connection thread. It then switches that thread into text mode
 * on the receiver screen. Each message the handler receives is passed to updateText, which splits
 * it into lines and highlights the lines being edited. onStop switches text mode off again, and
 * menu selections choose which sensor's text screen the thread requests.
 */
package com.meltetor.hott.viewer2;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import gde.device.meltetor.HoTTAdapter;

import java.lang.ref.WeakReference;

public class SmartBoxActivity extends AppCompatActivity {
	private final static String			CLASS_NAME				= "SmartBoxActivity";

	/**
	 * Minimum gap between two accepted touch-downs on the up and down buttons. For example, a
	 * press at 1000 ms is accepted, one at 1200 ms is ignored (1000 + 250 - 1200 = 50 is not below
	 * zero), and one at 1300 ms is accepted.
	 */
	final private static int			ON_TOUCH_REPETITION_TIME_MS	= 250;

	/** GUI text lines */
	private TextView[]									lines;
	private int											fontSizeValue;
	/**
	 * One flag per sensor menu item; flag i controls the menu item at position i. Every flag
	 * starts false, so all six items stay hidden unless the starting intent supplies the
	 * detected-sensor flags.
	 */
	private final boolean[]					sensorTypes				= new boolean[6];
	private ImageButton								buttonUp, buttonDown, buttonBack, buttonNext;
	private Button										buttonSet;
	/**
	 * Set by updateText from the last received screen; it swaps whether up and down send INC or
	 * DEC.
	 */
	private boolean										isLineInEditMode	= false ;
	/**
	 * Zero means no touch has been accepted yet, so the first press always goes through.
	 */
	private long											lastOnTouchEvent_ms			= 0L;
	/**
	 * Created once per activity and handed to the connection thread in onResume.
	 */
	private final SmartBoxTextUpdateHandler	handlerSmartBoxView	= new SmartBoxTextUpdateHandler(this);

	/**
	 * called when the activity is first created. This is where you used to lay out the user interface and bind it to data
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, "+ ON CREATE +");//$NON-NLS-1$

		super.onCreate(savedInstanceState);

		//lock screen orientation
		setRequestedOrientation(Preferences.getScreenOrientation(HottDataViewer.context));

		// initialize the layout
		setContentView(R.layout.smart_box);

		// Eight slots for the eight 21-character lines that updateText cuts from each message; the
		// views themselves are looked up in onResume.
		lines = new TextView[8];
	
		//get detected sensors information from intent
		if(getIntent().getExtras() != null && getIntent().getExtras().getBooleanArray(HottDataViewer.MESSAGE_DETECTED_SENSORS) != null) {
			// Copies at most six flags (see updateSensorTypes).
			updateSensorTypes(getIntent().getExtras().getBooleanArray(HottDataViewer.MESSAGE_DETECTED_SENSORS));
		}
	}

	/**
	 * get called after the ON CREATE and each time the activity comes to front again.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onResume() {
		if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, "++ ON RESUME ++");//$NON-NLS-1$
		// Read again on every resume, so a font size changed in the preferences takes effect when
		// the user returns to this screen.
		fontSizeValue = Preferences.getFontSizeValueTextMode(HottDataViewer.context);
		
		// A monospace face keeps the fixed 21-character lines aligned as columns; the size is in
		// points, taken from the preference.
		lines[0] = (TextView) findViewById(R.id.line_0); lines[0].setTypeface(Typeface.MONOSPACE); lines[0].setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSizeValue * 1.0f);
		lines[1] = (TextView) findViewById(R.id.line_1); lines[1].setTypeface(Typeface.MONOSPACE); lines[1].setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSizeValue * 1.0f);
		lines[2] = (TextView) findViewById(R.id.line_2); lines[2].setTypeface(Typeface.MONOSPACE); lines[2].setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSizeValue * 1.0f);
		lines[3] = (TextView) findViewById(R.id.line_3); lines[3].setTypeface(Typeface.MONOSPACE); lines[3].setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSizeValue * 1.0f);
		lines[4] = (TextView) findViewById(R.id.line_4); lines[4].setTypeface(Typeface.MONOSPACE); lines[4].setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSizeValue * 1.0f);
		lines[5] = (TextView) findViewById(R.id.line_5); lines[5].setTypeface(Typeface.MONOSPACE); lines[5].setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSizeValue * 1.0f);
		lines[6] = (TextView) findViewById(R.id.line_6); lines[6].setTypeface(Typeface.MONOSPACE); lines[6].setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSizeValue * 1.0f);
		lines[7] = (TextView) findViewById(R.id.line_7); lines[7].setTypeface(Typeface.MONOSPACE); lines[7].setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSizeValue * 1.0f);

		// Up and down use touch listeners so the command goes out on the press itself, throttled
		// by ON_TOUCH_REPETITION_TIME_MS.
		buttonUp = (ImageButton) findViewById(R.id.button_up);
		buttonUp.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// suppress repeated touch events within the repetition time
				if (event.getAction() == MotionEvent.ACTION_DOWN && (lastOnTouchEvent_ms == 0 || lastOnTouchEvent_ms + ON_TOUCH_REPETITION_TIME_MS - System.currentTimeMillis() < 0)) {
					// While a line is being edited, up sends INC; otherwise it sends DEC to move
					// the cursor. The down button does the reverse.
					if (isLineInEditMode)
						HoTTAdapter.setTextButtonToUseOnce(HoTTAdapter.TEXT_BUTTON_INC_19200);
					else
						HoTTAdapter.setTextButtonToUseOnce(HoTTAdapter.TEXT_BUTTON_DEC_19200);

					// This timestamp is shared with the down button, so one 250 ms window covers
					// both buttons. Only the touch down of a tap sends, move and up do not.
					lastOnTouchEvent_ms = System.currentTimeMillis();
				}
				// Returning true consumes every event of the gesture, including the ignored ones.
				return true;
			}
		});

		buttonDown = (ImageButton) findViewById(R.id.button_down);
		buttonDown.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// suppress repeated touch events within the repetition time
				if (event.getAction() == MotionEvent.ACTION_DOWN && (lastOnTouchEvent_ms == 0 || lastOnTouchEvent_ms + ON_TOUCH_REPETITION_TIME_MS - System.currentTimeMillis() < 0)) {
					// Mirror of the up button: DEC while editing, INC otherwise.
					if (isLineInEditMode)
						HoTTAdapter.setTextButtonToUseOnce(HoTTAdapter.TEXT_BUTTON_DEC_19200);
					else
						HoTTAdapter.setTextButtonToUseOnce(HoTTAdapter.TEXT_BUTTON_INC_19200);

					lastOnTouchEvent_ms = System.currentTimeMillis();
				}
				return true;
			}
		});

		// Back, next and set send one command per click, with no repetition throttle.
		buttonBack = (ImageButton) findViewById(R.id.button_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HoTTAdapter.setTextButtonToUseOnce(HoTTAdapter.TEXT_BUTTON_ESC_19200);
			}
		});

		buttonNext = (ImageButton) findViewById(R.id.button_next);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HoTTAdapter.setTextButtonToUseOnce(HoTTAdapter.TEXT_BUTTON_INC_DEC_19200);
			}
		});

		buttonSet = (Button) findViewById(R.id.button_set);
		buttonSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HoTTAdapter.setTextButtonToUseOnce(HoTTAdapter.TEXT_BUTTON_SET_19200);
			}
		});
		
		//activate smart box view data update handler
		if(HottDataViewer.context.getDataGatheringService() != null && HottDataViewer.context.getDataGatheringService().connectedThread != null) {
			// The connection thread is set up only when both the service and its thread exist.
			// Otherwise the lines stay empty and the buttons still queue commands in HoTTAdapter.
			HottDataViewer.context.getDataGatheringService().connectedThread.setSmartBoxTextUpdateHandler(handlerSmartBoxView);
			HottDataViewer.context.getDataGatheringService().connectedThread.switchToTextMode(true);
			// Each resume starts on the receiver's own text screen, whatever sensor screen was
			// chosen before.
			HottDataViewer.context.getDataGatheringService().connectedThread.setSensorType(HoTTAdapter.TEXT_RECEIVER_DATA_19200);
		}
		// The base-class onResume is called only after all views and listeners are set up.
		super.onResume();
	}

	private void updateText(String textData) {
		int lineLength = 21;
		if (textData.length() > 0){
			int subStart = 0, subEnd = 0;
			boolean isLineWithEditSign = false;
			for (int i = 0; i < lines.length; i++) {
				subStart = i * lineLength;
				subEnd = subStart + lineLength;
				StringBuilder textLine = new StringBuilder(textData.substring(subStart, subEnd));
				boolean hasEditSign = false;
				// characters with the high bit set mark the line in edit mode
				for (int j = 0; j < textLine.length(); j++) {
					// A character with the high bit set is shown with that bit cleared, for
					// example 0xC1 becomes 0x41, and the mark makes the whole line count as
					// edited.
					if (textLine.charAt(j) >= 0x80) {
						textLine.setCharAt(j, (char) (textLine.charAt(j) & 0x7F));
						hasEditSign = true;
					}
				}
				if (hasEditSign) {
					isLineInEditMode = true;
					lines[i].setBackgroundColor(Color.RED);
					lines[i].setTextColor(Color.WHITE);
					isLineWithEditSign = true;
				}
				else {
					lines[i].setBackgroundColor(Color.WHITE);
					lines[i].setTextColor(Color.BLACK);
				}
				lines[i].setText(textLine.toString());
				// Once any line has been marked, isLineWithEditSign stays true for the rest of the
				// loop. After all eight lines, isLineInEditMode is therefore true only if at least
				// one line in this message carried a mark.
				if (!isLineWithEditSign) isLineInEditMode = false;
				if (HottDataViewer.INFO) Log.i(CLASS_NAME, "!" + textLine.toString() + "!");
			}
		}
	}
	
	/**
	 * Copies up to the shorter of the two lengths; extra incoming flags are ignored, and missing
	 * ones keep their current value.
	 */
	private void updateSensorTypes(boolean[] sensors) {
		for (int i = 0; i < sensors.length && i < this.sensorTypes.length; i++) {
			sensorTypes[i] = sensors[i];
		}
	}

	/**
	 * this is called when another activity is in front
	 */
	@Override
	protected void onPause() {
		if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, "-- ON PAUSE --");//$NON-NLS-1$
		super.onPause();
	}

	/**
	 * this is called when the activity is no longer visible, switches text mode off
	 */
	@Override
	public void onStop() {
		if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, "-- ON STOP --");//$NON-NLS-1$
		// Pairs with the switch to text mode in onResume, so the thread leaves text mode whenever
		// this screen is not visible.
		if(HottDataViewer.context.getDataGatheringService() != null && HottDataViewer.context.getDataGatheringService().connectedThread != null) {
			HottDataViewer.context.getDataGatheringService().connectedThread.switchToTextMode(false);
		}
		super.onStop();
	}

	/**
	 * called before the activity gets destroyed
	 */
	@Override
	protected void onDestroy() {
		if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, "- ON DESTROY -");//$NON-NLS-1$
		super.onDestroy();
	}

	/**
	 * inflate the select menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.smart_box_menu, menu);

		// hide menu items of sensors not detected
		for (int i = 0; i < sensorTypes.length; i++) {
			// Position i in the inflated menu corresponds to sensorTypes[i], so the order of the
			// items in smart_box_menu must match the order of the detected-sensors array.
			if (!sensorTypes[i]) {
				menu.getItem(i).setVisible(false);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * handle menu item selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// As on resume, the sensor selection goes only to a running connection thread.
		if (HottDataViewer.context.getDataGatheringService() == null || HottDataViewer.context.getDataGatheringService().connectedThread == null) return super.onOptionsItemSelected(item);
		// Each sensor item makes the thread request that sensor's text screen; the two connect
		// items are consumed here without any action.
		switch (item.getItemId()) {
		case R.id.bt_request_connect_start_data_gathering:
		case R.id.bt_request_connect_start_data_gathering_action:
			break;

		case R.id.gps:
			HottDataViewer.context.getDataGatheringService().connectedThread.setSensorType(HoTTAdapter.TEXT_GPS_DATA_19200);
			break;
				
		case R.id.eam:
			HottDataViewer.context.getDataGatheringService().connectedThread.setSensorType(HoTTAdapter.TEXT_ELECTRIC_DATA_19200);
			break;
		
		case R.id.gam:
			HottDataViewer.context.getDataGatheringService().connectedThread.setSensorType(HoTTAdapter.TEXT_GENERAL_DATA_19200);
			break;
			
		case R.id.esc:
	    HottDataViewer.context.getDataGatheringService().connectedThread.setSensorType(HoTTAdapter.TEXT_SPEED_CONTROL_19200);
			break;
			
		case R.id.vario:
	    HottDataViewer.context.getDataGatheringService().connectedThread.setSensorType(HoTTAdapter.TEXT_VARIO_DATA_19200);
			break;
			
		// Any other item, including the receiver entry, goes back to the receiver's text screen.
		default: //display current data screen
			HottDataViewer.context.getDataGatheringService().connectedThread.setSensorType(HoTTAdapter.TEXT_RECEIVER_DATA_19200);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Static, and holds the activity only through a WeakReference, so the handler held by the
	 * connection thread does not keep the activity reachable on its own.
	 */
	public static class SmartBoxTextUpdateHandler extends Handler {
		private final  WeakReference<SmartBoxActivity> parentRef;

		SmartBoxTextUpdateHandler(final SmartBoxActivity thisParent) {
			this.parentRef = new WeakReference<SmartBoxActivity>(thisParent);
		}

		@Override
		public void handleMessage(Message msg) {
			if (HottDataViewer.INFO) Log.i("SmartBoxTextUpdateHandler", "handler update " + msg.what);//$NON-NLS-1$
			// msg.obj carries the text screen as posted by the connection thread; its string form
			// is what updateText slices.
			String data = msg.obj.toString();
			if (HottDataViewer.INFO) Log.i("SerialDataGatherer", data);
			//update smart box view
			this.parentRef.get().updateText(data);
		}
	}
}
