/*
 * A retained fragment whose view is just the tachometer_view layout; apart from that it only logs
 * its lifecycle steps.
 */
package com.meltetor.hott.viewer2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TachometerFragment extends Fragment {
	private final static String	CLASS_NAME	= "TachoFragment";

	public TachometerFragment() {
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

	/**
	 * The layout is inflated fresh on each call, but because the instance is retained, the same
	 * fragment object survives configuration changes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (HottDataViewer.INFO) Log.i(CLASS_NAME, "++ onCreateView ++");
		//this will not attach the inflated layout to the parent view now, but later. 
		return inflater.inflate(R.layout.tachometer_view, container, false);
	}
}
