/*
 * Adds to the inherited transmitter-switch row a second check box and a text, used to pick and
 * show one music title from the device's media store. Clicking that check box clears the current
 * choice and queries MediaStore for all entries marked as music. The results go into a
 * title-to-path map, and the sorted titles are offered in a list dialog. An item click records the
 * title; onDismiss then stores the matching path, or an empty string, under the key given by the
 * music_key attribute. choosenFile is the state shared by these steps, and onSetInitialValue seeds
 * it from the stored path.
 */
package com.meltetor.hott.viewer2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gde.device.meltetor.HoTTAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.TreeMap;

/**
 * implement a preference screen line to select a music file from the SD card
 */
public class MusicSelectPreference extends XmitterSwitchPreference implements View.OnClickListener, DialogInterface.OnDismissListener {
	final private static String	$CLASS_NAME				= "MusicSelectPreference";
	
	/**
	 * The only id onCreateDialog fills with a title and list; any other id shows an empty dialog.
	 */
	private static final int		DIALOG_LOAD_FILE	= 1000;

	/**
	 * Sorted titles taken from musicList; the position of an item in the dialog indexes this
	 * array.
	 */
	private String[]						mediaFileList;
	private final Context				appContext;
	private CheckBox						musicCheckBox;
	private TextView						choosenMusicFileText;
	/**
	 * Name shown for the music choice: a media title after a pick, or the file name without
	 * directory and extension after a restore.
	 */
	private String							choosenFile				= "";
	/**
	 * Preference key, read from the music_key attribute, under which the full path of the chosen
	 * file is stored.
	 */
	private String							musicSwitchKey		= "";
	private String							musicTitleNum			= "";
	/**
	 * Maps each media title to its file path; as a TreeMap it yields the titles in sorted order,
	 * and a repeated title keeps the path read last.
	 */
	private TreeMap<String, String>	musicList					= new TreeMap<String, String>();

	public MusicSelectPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.appContext = context;
		// The default shared preferences go into the static prefs field, so every instance reads
		// and writes the same store.
		MusicSelectPreference.prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		this.setMusicValuesFromXml(context, attributeSet);
	}

	public MusicSelectPreference(Context context, AttributeSet attributeSet, int defaultStyle) {
		super(context, attributeSet, defaultStyle);
		this.appContext = context;
		MusicSelectPreference.prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		this.setMusicValuesFromXml(context, attributeSet);
	}

	/**
	 * get external xml values
	 * @param context
	 * @param attributeSet
	 */
	private void setMusicValuesFromXml(Context context, AttributeSet attributeSet) {
		try {
			// Both attributes are looked up in the app's own XML namespace; getAttributeValue
			// returns null for a missing attribute rather than throwing.
			this.musicSwitchKey = attributeSet.getAttributeValue("http://hott.meltetor.com", "music_key");
			this.musicTitleNum = attributeSet.getAttributeValue("http://hott.meltetor.com", "music_number");
		}
		catch (Exception e) {
			Log.e(MusicSelectPreference.$CLASS_NAME, "Check value definitions!", e);
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		RelativeLayout layout = null;
		try {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) inflater.inflate(R.layout.music_select_preference, parent, false);

			TextView title = (TextView) layout.findViewById(R.id.xmitSwitchPrefTitle);
			// The music_number attribute text is appended directly to the title.
			title.setText(this.getTitle() + MusicSelectPreference.this.musicTitleNum);

			// The inherited check box and the state and name texts are filled from the inherited
			// preference keys, with blank padding as defaults.
			this.checkBox = (CheckBox) layout.findViewById(R.id.xmitSwitchPrefCheckBox);
			this.checkBox.setChecked(MusicSelectPreference.prefs.getBoolean(this.isSwitchKey, this.isChecked));
			this.checkBox.setOnClickListener(this);

			TextView summary = (TextView) layout.findViewById(R.id.xmitSwitchPrefSummary);
			summary.setText(this.getSummary());

			this.switchStateText = (TextView) layout.findViewById(R.id.xmitSwitchPrefState);
			this.switchStateText.setText(MusicSelectPreference.prefs.getString(this.switchStateKey, "   "));
			this.switchStateText.setMinimumWidth(4);

			this.switchNameText = (TextView) layout.findViewById(R.id.xmitSwitchPrefValue);
			this.switchNameText.setText(MusicSelectPreference.prefs.getString(this.switchNameKey, "    "));
			this.switchNameText.setMinimumWidth(5);

			TextView musicSelectPrefSummary = (TextView) layout.findViewById(R.id.musicSelectPrefSummary);
			musicSelectPrefSummary.setText(R.string.prefs_summary_music_select);

			// This second check box only shows whether a music file is chosen; clicking it opens
			// the selection dialog.
			this.musicCheckBox = (CheckBox) layout.findViewById(R.id.musicSelectCheckBox);
			// An empty name counts as no selection, the same rule onDismiss applies.
			this.musicCheckBox.setChecked(MusicSelectPreference.this.choosenFile.length() > 0 ? true : false);
			this.musicCheckBox.setOnClickListener(this);

			this.choosenMusicFileText = (TextView) layout.findViewById(R.id.musicSelectedTitle);
			this.choosenMusicFileText.setText(MusicSelectPreference.this.choosenFile);
		}
		catch (Exception e) {
			Log.e(MusicSelectPreference.$CLASS_NAME, e.getMessage(), e);
		}

		// On any failure the error is only logged, and the returned layout may be null or partly
		// filled.
		return layout;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);

		if (restoreValue) {
			try {
				MusicSelectPreference.this.choosenFile = MusicSelectPreference.prefs.getString(this.musicSwitchKey, "");
				// Cuts the stored path down to the file name without extension, so
				// "/music/song.mp3" gives "song". For an empty stored value, substring(0, -1)
				// throws; the catch logs it, and choosenFile stays empty from the line above.
				MusicSelectPreference.this.choosenFile = MusicSelectPreference.this.choosenFile.substring(MusicSelectPreference.this.choosenFile.lastIndexOf("/") + 1, MusicSelectPreference.this.choosenFile.lastIndexOf("."));
				if (HottDataViewer.DEBUG) Log.d(MusicSelectPreference.$CLASS_NAME, "retrieved file = " + MusicSelectPreference.this.choosenFile);
			}
			catch (Exception e) {
				Log.e(MusicSelectPreference.$CLASS_NAME, e.getMessage(), e);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The superclass gets every click first; only the music check box is handled here.
		super.onClick(v);

		if (v.getId() == R.id.musicSelectCheckBox) {
			if (HottDataViewer.DEBUG) Log.d(MusicSelectPreference.$CLASS_NAME, v.toString());

			// The choice is cleared before the dialog opens, so closing it without picking an item
			// makes onDismiss uncheck the box and store an empty path.
			this.choosenFile = "";
			this.loadFileList(HottDataViewer.MusicHandler.MNT_SDCARD_MEDIA_AUDIO);
			// The returned dialog is not kept; it is shown inside onCreateDialog and reports back
			// through onDismiss.
			this.onCreateDialog(MusicSelectPreference.DIALOG_LOAD_FILE);
		}
	}

	private void loadFileList(File path) {
		try {
			// The path argument only appears in this debug log; the titles always come from the
			// external audio table of MediaStore.
			if (HottDataViewer.DEBUG) Log.d(MusicSelectPreference.$CLASS_NAME, "MusicHandler.MNT_SDCARD_MEDIA_AUDIO = " + path.getAbsolutePath());
			final String[] cursor_cols = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE };
			final String where = MediaStore.Audio.Media.IS_MUSIC + " != 0";
			Cursor cursor = this.appContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor_cols, where, null, null);
			int count = cursor.getCount();
			if (HottDataViewer.DEBUG) Log.d(MusicSelectPreference.$CLASS_NAME, "found " + count + " music titles to play");

			// A fresh map on each call drops the titles from an earlier load.
			this.musicList = new TreeMap<String, String>();
			int columnIndex_DATA = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			int columnIndex_TITLE = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				this.musicList.put(cursor.getString(columnIndex_TITLE), cursor.getString(columnIndex_DATA));
			}
			cursor.close();
			// If any step throws, the catch below only logs, and mediaFileList keeps its earlier
			// value, which is null before the first successful load.
			this.mediaFileList = this.musicList.keySet().toArray(new String[0]);
		}
		catch (Exception e) {
			Log.e(MusicSelectPreference.$CLASS_NAME, "unable to write on the sd card " + e.toString());
		}
	}

	private Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

		if (id == MusicSelectPreference.DIALOG_LOAD_FILE) {
			builder.setTitle(R.string.choose_file);
			// Without a list, the dialog is created but neither shown nor given the dismiss
			// listener, so onDismiss does not run and the stored path stays as it was.
			if (this.mediaFileList == null) {
				Log.e(MusicSelectPreference.$CLASS_NAME, "failed loading the file list");
				dialog = builder.create();
				return dialog;
			}
			// A list dialog closes itself after an item click, which then runs onDismiss with the
			// chosen title.
			builder.setItems(this.mediaFileList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The 'which' argument contains the index position of the selected item
					MusicSelectPreference.this.choosenFile = MusicSelectPreference.this.mediaFileList[which];
				}
			});
		}
		dialog = builder.show();
		// The listener, set right after show, fires on every later close, whether by an item click
		// or by the back key.
		dialog.setOnDismissListener(this);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		SharedPreferences.Editor editor = MusicSelectPreference.prefs.edit();

		// An empty choice and a title missing from the current map both count as no selection: the
		// box is unchecked and an empty path is stored.
		if (MusicSelectPreference.this.choosenFile.length() > 0 && this.musicList.containsKey(this.choosenFile)) {
			this.musicCheckBox.setChecked(true);
			MusicSelectPreference.this.choosenMusicFileText.setText(MusicSelectPreference.this.choosenFile);
			// The stored value is the full file path, not the title shown.
			editor.putString(this.musicSwitchKey, this.musicList.get(this.choosenFile));
		}
		else {
			this.musicCheckBox.setChecked(false);
			MusicSelectPreference.this.choosenMusicFileText.setText("");
			editor.putString(this.musicSwitchKey, "");
		}

		// commit writes synchronously, so the path is stored before the gatherer flag below is
		// raised.
		editor.commit();
		// Flags the running data gatherer to reread the preferences; when gathering is off,
		// nothing is flagged.
		if (HoTTAdapter.isDataGatheringActive()) SerialDataGatherer.setPreferencesUpdateRequired(true);
	}

	/**
	 * file filter helper class to allow wav, ogg and mp3 files only
	 */
	private class FileExtensionFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return (name.endsWith(".mp3") || name.endsWith(".MP3") || name.endsWith(".wav") || name.endsWith(".WAV") || name.endsWith(".ogg") || name.endsWith(".OGG"));
		}
	}

}
