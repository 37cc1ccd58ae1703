// Stand-in for the AirMap SDK's map view (a Mapbox map view that showed airspace): a plain view that hands out the
// MapboxMap stand-in, and a map load once getMapAsync was called. The airspace status of its server is gone: a run
// delivers one with deliverAdvisoryStatus(...), as the server pushed it.
package com.airmap.airmapsdk.ui.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.airmap.airmapsdk.models.rules.AirMapRuleset;
import com.airmap.airmapsdk.models.status.AirMapAirspaceStatus;
import com.airmap.airmapsdk.networking.services.MappingService;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.List;

public class AirMapMapView extends FrameLayout {
	public enum MapFailure {
		NETWORK_CONNECTION_FAILURE, INACCURATE_DATE_TIME_FAILURE
	}

	public interface OnMapLoadListener {
		void onMapLoaded();

		void onMapFailed(MapFailure failure);
	}

	public interface OnMapDataChangeListener {
		void onRulesetsChanged(List<AirMapRuleset> oldRulesets, List<AirMapRuleset> newRulesets);

		void onAdvisoryStatusLoading();

		void onAdvisoryStatusChanged(AirMapAirspaceStatus status);
	}

	private final MapboxMap												mapboxMap						= new MapboxMap();
	private final List<OnMapLoadListener>				loadListeners				= new ArrayList<>();
	private final List<OnMapDataChangeListener>	dataChangeListeners	= new ArrayList<>();

	public AirMapMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMapTheme(MappingService.AirMapMapTheme.Standard);
	}

	public void addOnMapLoadListener(OnMapLoadListener listener) {
		this.loadListeners.add(listener);
	}

	public void addOnMapDataChangedListener(OnMapDataChangeListener listener) {
		this.dataChangeListeners.add(listener);
	}

	/**
	 * Calls back later on the main looper, never at once.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (OnMapLoadListener listener : this.loadListeners)
				listener.onMapLoaded();
			callback.onMapReady(this.mapboxMap);
		});
	}

	/**
	 * The theme shows as a plain background, dark for the dark themes (odd ordinals).
	 */
	public void setMapTheme(MappingService.AirMapMapTheme theme) {
		setBackgroundColor(theme.ordinal() % 2 != 0 ? 0xFF303840 : 0xFFE8EEE0);
	}

	/**
	 * Delivers an airspace status with its advisories to the data change listeners; call on the main thread.
	 */
	public void deliverAdvisoryStatus(AirMapAirspaceStatus status) {
		for (OnMapDataChangeListener listener : this.dataChangeListeners)
			listener.onAdvisoryStatusChanged(status);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onLowMemory() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
