/*
 * Shows and edits the free-text description of the current record set. onCreateView inflates the
 * layout into a static view that the static helpers below read, so setRecordSetDescriptionText
 * must not run before onCreateView. The editor listener writes the text back to the record set
 * when the keyboard's done action fires. setRecordSetDescriptionText fills the header and text
 * from the record set, or shows the device name when there is no record set.
 */
package gde.ui.tab;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import gde.GDE;
import gde.data.RecordSet;
import gde.lib.R;

/**
 * Application Fragment implementation for setting comments / annotation.
 */
public class CommentActivity extends Fragment {
	final private static String					$CLASS_NAME		= CommentActivity.class.getSimpleName();

	/**
	 * Static and shared by every instance of this fragment; each onCreateView replaces it, so the
	 * static helpers always read the most recently inflated layout.
	 */
	private static View											commentView;

	public CommentActivity() {
		// required (default) empty constructor
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.content.Context)
	 */
	@Override
	public void onAttach(Context act) {
		super.onAttach(act);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		commentView = inflater.inflate(R.layout.comments_view, container, false);
		getRecordSetDescriptionText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the done action stores the text; other editor actions leave the record set
				// unchanged.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					RecordSet recordSet = RecordSet.getInstance(null);
					if (recordSet != null) recordSet.setRecordSetDescription(v.getText().toString());
				}
				// Returning false marks the action as not consumed, so the keyboard's default
				// handling for done still runs.
				return false;
			}
		});
		return commentView;
	}
	
	private static TextView getRecordSetDescriptionHeader()  {
		return (TextView) commentView.findViewById(R.id.commentHeader);
	}

	private static EditText getRecordSetDescriptionText()  {
		return (EditText) commentView.findViewById(R.id.commentText);
	}

	public static void setRecordSetDescriptionText()  {
		RecordSet recordSet = RecordSet.getInstance(null);
		if (getRecordSetDescriptionHeader() != null) getRecordSetDescriptionHeader().setText(R.string.comment_header_text);
		if (getRecordSetDescriptionText() != null) {
			if (recordSet != null) 
				getRecordSetDescriptionText().setText(recordSet.getRecordSetDescription());
			else {
				// Without a record set the field shows the device name, or stays empty when no
				// device is selected either.
				getRecordSetDescriptionText().setText(GDE.device != null ? GDE.device.getName() : "");
			}
		}
	}

}
