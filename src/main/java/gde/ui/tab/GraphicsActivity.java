package gde.ui.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gde.lib.R;
import gde.ui.tab.view.CurveSelectorView;

/**
 * Graphics page: the curves (GraphicsView) above the curve selector and the record set comment,
 * which graphics_view holds as the child fragments CurveSelectorActivity and CommentActivity.
 */
public class GraphicsActivity extends Fragment {

	public GraphicsActivity() {
		// required (default) empty constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//retain this fragment instance across configuration changes
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.graphics_view, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// the comment shows the description of the current record set
		CommentActivity.setRecordSetDescriptionText();
	}

	/**
	 * The pager keeps this page attached, but the curve selector builds its rows when attached: attach it again, empty,
	 * each time the page is shown, so it lists the records holding data by now.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		ViewGroup parent = CurveSelectorView.selectorView != null ? (ViewGroup) CurveSelectorView.selectorView.getParent() : null;
		if (isVisibleToUser && parent != null) {
			parent.removeView(CurveSelectorView.selectorView);
			CurveSelectorView.selectorView.removeAllViews();
			parent.addView(CurveSelectorView.selectorView);
		}
	}
}
