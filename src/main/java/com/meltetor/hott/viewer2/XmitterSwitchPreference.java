package com.meltetor.hott.viewer2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gde.device.meltetor.HoTTAdapter;

import java.lang.ref.WeakReference;

/**
 * implement a preference screen line to assign a transmitter switch to a function.
 * The key is the enable key, e.g. "is_switch_vario"; the switch name and its active state go to
 * "name_switch_vario" and "state_switch_vario". Ticking the check box lets the row learn the next
 * switch flipped on the transmitter; the position moved to becomes the active one.
 */
public class XmitterSwitchPreference extends Preference implements View.OnClickListener {
	final private static String						$CLASS_NAME					= "XmitterSwitchPreference";
	/**
	 * "___" means the function is active while the switch is on, anything else while it is off
	 * (HoTTAdapter.evaluateSwitch).
	 */
	final private static String						STATE_ON						= "___";
	final private static String						STATE_OFF						= "\u00AF\u00AF\u00AF";

	/**
	 * Receives the switch changes the gatherer posts while the preference screens are open. Bound to
	 * the main looper, because the gatherer thread has none.
	 */
	public static final Handler						switchChangeHandler	= new SwitchChangeHandler();
	/**
	 * The row waiting for a switch, set when its check box gets ticked and cleared once it learned one.
	 */
	private static WeakReference<XmitterSwitchPreference>	learningPreference	= new WeakReference<XmitterSwitchPreference>(null);

	protected static SharedPreferences		prefs;
	protected CheckBox										checkBox;
	protected TextView										switchStateText, switchNameText;
	protected String											isSwitchKey, switchStateKey, switchNameKey;
	protected boolean											isChecked						= false;

	public XmitterSwitchPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.init();
	}

	public XmitterSwitchPreference(Context context, AttributeSet attributeSet, int defaultStyle) {
		super(context, attributeSet, defaultStyle);
		this.init();
	}

	private void init() {
		XmitterSwitchPreference.prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		// "is_switch_vario" gives "name_switch_vario" and "state_switch_vario"
		this.isSwitchKey = this.getKey();
		this.switchNameKey = "name_" + this.isSwitchKey.substring(3);
		this.switchStateKey = "state_" + this.isSwitchKey.substring(3);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		RelativeLayout layout = null;
		try {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) inflater.inflate(R.layout.xmitter_switch_preference, parent, false);

			TextView title = (TextView) layout.findViewById(R.id.xmitSwitchPrefTitle);
			title.setText(this.getTitle());

			this.checkBox = (CheckBox) layout.findViewById(R.id.xmitSwitchPrefCheckBox);
			this.checkBox.setChecked(XmitterSwitchPreference.prefs.getBoolean(this.isSwitchKey, this.isChecked));
			this.checkBox.setOnClickListener(this);

			TextView summary = (TextView) layout.findViewById(R.id.xmitSwitchPrefSummary);
			summary.setText(this.getSummary());

			this.switchStateText = (TextView) layout.findViewById(R.id.xmitSwitchPrefState);
			this.switchStateText.setText(XmitterSwitchPreference.prefs.getString(this.switchStateKey, "   "));

			this.switchNameText = (TextView) layout.findViewById(R.id.xmitSwitchPrefValue);
			this.switchNameText.setText(XmitterSwitchPreference.prefs.getString(this.switchNameKey, "    "));
		}
		catch (Exception e) {
			Log.e(XmitterSwitchPreference.$CLASS_NAME, e.getMessage(), e);
		}
		return layout;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getBoolean(index, false);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		this.isChecked = restoreValue ? this.getPersistedBoolean(this.isChecked) : (Boolean) defaultValue;
		this.persistBoolean(this.isChecked);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.xmitSwitchPrefCheckBox) {
			this.isChecked = this.checkBox.isChecked();
			this.persistBoolean(this.isChecked);
			if (this.isChecked)
				XmitterSwitchPreference.learningPreference = new WeakReference<XmitterSwitchPreference>(this);
			else if (XmitterSwitchPreference.learningPreference.get() == this)
				XmitterSwitchPreference.learningPreference.clear();
			if (HoTTAdapter.isDataGatheringActive()) SerialDataGatherer.setPreferencesUpdateRequired(true);
		}
	}

	/**
	 * store and show a learned switch
	 * @param switchName e.g. "S03", "G01" or "L02"
	 * @param switchState STATE_ON or STATE_OFF
	 */
	private void setSwitch(String switchName, String switchState) {
		XmitterSwitchPreference.prefs.edit().putString(this.switchNameKey, switchName).putString(this.switchStateKey, switchState).commit();
		if (this.switchNameText != null) this.switchNameText.setText(switchName);
		if (this.switchStateText != null) this.switchStateText.setText(switchState);
		if (HoTTAdapter.isDataGatheringActive()) SerialDataGatherer.setPreferencesUpdateRequired(true);
	}

	/**
	 * handles the bundle keys "switch_changed" (e.g. "S03   changed") and "switch_state" (the new
	 * position) and passes the switch to the row waiting for one; without such a row it does nothing
	 */
	private static class SwitchChangeHandler extends Handler {

		SwitchChangeHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			String changedSwitch = msg.getData().getString(HottDataViewer.MESSAGE_SWITCH);
			XmitterSwitchPreference preference = XmitterSwitchPreference.learningPreference.get();
			if (preference != null && changedSwitch != null && changedSwitch.length() >= 3) {
				if (HottDataViewer.DEBUG) Log.d(XmitterSwitchPreference.$CLASS_NAME, preference.isSwitchKey + " <- " + changedSwitch);
				preference.setSwitch(changedSwitch.substring(0, 3), msg.getData().getBoolean(HottDataViewer.MESSAGE_SWITCH_STATE) ? STATE_ON : STATE_OFF);
				XmitterSwitchPreference.learningPreference.clear();
			}
		}
	}
}
