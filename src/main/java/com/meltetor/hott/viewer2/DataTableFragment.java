package com.meltetor.hott.viewer2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Only inflates data_table_view. The table is registered for the context menu, so a long press
 * reaches HottDataViewer.onCreateContextMenu through this fragment's default handler.
 */
public class DataTableFragment extends Fragment {
	private final static String	CLASS_NAME	= "DataTableFragment";

	/**
	 * The system recreates fragments through this public no-argument constructor, so it must stay
	 * without arguments.
	 */
	public DataTableFragment() {
		if (HottDataViewer.DEBUG) Log.d(CLASS_NAME, "Constructor: "+CLASS_NAME);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (HottDataViewer.INFO) Log.i(CLASS_NAME, "++ onAttach ++");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (HottDataViewer.INFO) Log.i(CLASS_NAME, "++ onCreate ++");
		//retain this fragment instance across configuration changes
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (HottDataViewer.INFO) Log.i(CLASS_NAME, "++ onCreateView ++");
		View view = inflater.inflate(R.layout.data_table_view, container, false);
		registerForContextMenu(view);
		return view;
	}
}
