/*
 * Shows the live telemetry track on a map and lets the user build three kinds of plan there:
 * simple waypoint loops with an optional start line, flight plans made of move, circle, turn and
 * wait elements, and back-and-forth scan plans generated from a polygon of edge points. Map clicks
 * go to whichever edit listener the last menu action installed. That listener changes the plan or
 * point list and calls update(), which removes markers and redraws the plan, the airspace polygon
 * and the track read from the current record set. drawFlightPlan and addTimeTextMarker estimate
 * distance and flight time from bearing changes, acceleration ramps, cruise legs, turns and waits.
 * Plans, edge points, the start line and the last-used dialog values are loaded from preferences
 * in onStart and written back in onStop and editStopSave, and dialog results come back through the
 * editUpdate methods.
 */
package com.meltetor.hott.viewer2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.airmap.airmapsdk.models.rules.AirMapRuleset;
import com.airmap.airmapsdk.models.status.AirMapAdvisory;
import com.airmap.airmapsdk.models.status.AirMapAirspaceStatus;
import com.airmap.airmapsdk.networking.services.MappingService;
import com.airmap.airmapsdk.ui.adapters.ExpandableAdvisoriesAdapter;
import com.airmap.airmapsdk.ui.views.AirMapMapView;
import com.airmap.airmapsdk.util.Utils;
import com.meltetor.hott.plan.data.FlightPlan;
import com.meltetor.hott.plan.data.FlightPlanElement;
import com.meltetor.hott.plan.data.MoveCircleElement;
import com.meltetor.hott.plan.data.MoveToElement;
import com.meltetor.hott.plan.data.TurnByElement;
import com.meltetor.hott.plan.data.TurnToElement;
import com.meltetor.hott.plan.data.WaitElement;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.services.android.telemetry.location.LocationEngine;
import com.mapbox.services.android.telemetry.location.LostLocationEngine;

import gde.GDE;
import gde.data.Record;
import gde.data.RecordSet;
import gde.utils.GPSHelper;
import gde.utils.StringHelper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Implements OnMapReadyCallback, so the map only arrives later in onMapReady, and the AirMap
 * data-change listener, so advisory status updates can fill the advisories list. mapboxMap stays
 * null until that callback, which is why update() and cleanMarkers test it.
 */
@SuppressWarnings("deprecation")
public class MapViewFragment extends Fragment implements OnMapReadyCallback, AirMapMapView.OnMapDataChangeListener {
		private final static String			$CLASS_NAME									= "MapViewFragment";

		/**
		 * The product is added to millisecond totals, so a 90° heading change adds 90 * 70 = 6300
		 * ms of estimated flight time.
		 */
		private final static int				TURN_TIME_DERGREE						= 70;		//delay caused by bearing turn of 1°
		/**
		 * At 10 km/h (2.78 m/s), calculateTime_msec gives 2.78 / 0.6 ≈ 4.63 s to reach speed; the
		 * estimators double it for the matching deceleration.
		 */
		private final static double			ACCELERATION								= 0.6; 	//acceleration m/s2, incl. deceleration
		/**
		 * Drawable of the aircraft marker that update() places on the newest track point while
		 * data gathering is active, rotated to the direction of travel.
		 */
		private final int			plane										= R.drawable.plane;
						
//layout elements
	private TextView										mapsText1;
	private TextView										mapsText2;
	private TextView										editflightPlanButton;
//MapBox
	MapboxMap								mapboxMap;
	private AirMapMapView										mapboxView;

//AirMap
	private RecyclerView									advisoriesRecyclerView;
	private ExpandableAdvisoriesAdapter						advisoriesAdapter;

//LocationEngine
	private LocationEngine								locationEngine;
	
//options
	private boolean												isZoomSet												= false;
	/**
	 * Starts true so the first update() draws the stored plan even outside edit mode; update()
	 * clears it after drawing, and editUpdateScanMoveTo, editExecCorrection and setRedrawOnce set
	 * it again. While it is true, the plan is not empty and there is no stable start fix,
	 * getCurrentLocation returns the first plan point instead of the device position.
	 */
	private boolean												isRedrawOnce										= true;

//canvas objects - text bitmap markers
	private Bitmap												bm																	= null;
	private Canvas												canvas															= null;
	private Paint													paint																= null;
	private RecordSet											activeRecordSet											= null;

//MapBox drawings
	private Polyline											wayPathOrBounds											= null;
	/**
	 * Filled scan-area polygon; update() removes it before drawFlightPlan may create a new one in
	 * scan mode.
	 */
	private Polygon												scanAreaBounds											= null;
	private Polyline											startLine														= null;
	private Polygon												airSpacePolygon											= null;
	private final List<Polygon>						bullets															= new ArrayList<Polygon>();
	private Polyline											flightPath;
	/**
	 * Kept so that the previous track polyline can be removed through getPolyline() before a new
	 * one is built from geoCoordinates.
	 */
	private PolylineOptions								polyLineOptions;
	/**
	 * Total-distance label at the first waypoint in waypoint mode; update() removes it before each
	 * plan redraw.
	 */
	private Marker												distanceMarker;
	private double												orthodrome													= 0.0;
	/**
	 * Waypoint-mode total in km, summed by drawFlightPlan; the flight-plan and scan branches use a
	 * local variable of the same name instead.
	 */
	private double												distance														= 0.0;

//multiple point on MapClickListeners, used by flightPlan and scanArea
	private TurnToElementOnMapClickListener				editTurnToElementListener						= null;
	/**
	 * Each editAdd and lineAdd method removes every other listener in this group before installing
	 * its own, so at most one of them reacts to map clicks at a time; editStopSave removes all of
	 * them except the real-start listener.
	 */
	private MoveToElementOnMapClickListener					editMoveToElementListener						= null;
	private StartPointOnMapClickListener					editStartPointListener							= null;
	private EndPointOnMapClickListener 						editEndPointListener								= null;
	private EdgePointOnMapClickListener 					editAddEdgePointListener						= null;
	private RealStartPositionOnMapClickListener	editRealStartPositionListener						= null;
	
//flight plan
	private boolean												isGeoPointEdit											= false;
	/**
	 * In waypoint mode only its geo points are used; in scan mode editUpdateScanParameter
	 * regenerates it from the edge points, and deserializeFlightPlan replaces the instance on each
	 * start.
	 */
	private FlightPlan 										flightPlan 													= new FlightPlan();	// hold all way points incl. altitude and velocity
	/**
	 * Scan polygon vertices in click order; editUpdateScanParameter walks the edges in this list
	 * order and needs at least three points.
	 */
	private List<LatLng> 									scanAreaPoints 											= new ArrayList<LatLng>();
	/**
	 * Start-line points; drawFlightPlan places markers for the first two and draws the line only
	 * when exactly two exist.
	 */
	private List<LatLng> 									linePoints 													= new ArrayList<LatLng>();
	/**
	 * Track points of the current record set with the start correction applied; update() clears
	 * and refills the list on every call.
	 */
	private final List<LatLng> 						geoCoordinates 											= new ArrayList<LatLng>();
	/**
	 * These four Location objects are scratch state shared by drawFlightPlan, addTimeTextMarker,
	 * the scan generator and the two distance helpers, so calling one of them overwrites what
	 * another left there; the flight-plan branch treats latitude 0 as "no previous point".
	 */
	private final Location								lastLocation 												= new Location("gps");		// last point of the way
	private final Location								currentLocation 										= new Location("gps");		// current point of the way
	private final Location								nextLocation 												= new Location("gps");
	/**
	 * Set by a TurnToElement and reset by each move or circle; while its latitude is non-zero, the
	 * next MoveCircleElement circles around it.
	 */
	private final Location								poiLocation 												= new Location("gps");  	//point of interest location
	/**
	 * Null until the first leg has been measured, so the first leg adds no turn time;
	 * drawFlightPlan resets it for each redraw and addTimeTextMarker overwrites it.
	 */
	private Float													lastBearing													=	null;  									//last used bearing
	/**
	 * Ordinal of the theme last applied; update() compares it with the preference and only sets
	 * the theme again when the two differ.
	 */
	private int 													mapThemeOrdinal 										= 0;
	/**
	 * The lastUsed values prefill the edit dialogs and survive restarts through
	 * storeLastUsedParameter and restoreLastUsedParameter, which keep them as 13
	 * semicolon-separated fields in this declaration order.
	 */
	private	int															lastUsedDelay_sec										= 30;
	private	int															lastUsedAltitude_m									= 20;
	private int 													lastUsedVelocity_kmh								= 10;
	private double												lastUsedAngle_degree								= 120.0;
	private int														lastUsedRadius_m										= 150;
	private int														lastUsedDistance_m									= 10;
	/**
	 * Spacing in metres between neighbouring scan paths, as returned by the scan dialog; half of
	 * it is the offset of the first path from the leftmost edge point.
	 */
	private double												lastUsedDistProposal_m							= 10.0;
	private int														lastUsedDistProposalIndex						= 0;
	/**
	 * Metres by which each scan path is extended at both ends: added to the top offset and taken
	 * off the bottom one.
	 */
	private int														lastUsedOverrun_m										= 0;
	private boolean												lastUsedIsFlipHorizontal						= false;
	private boolean												lastUsedIsFlipVertical							= false;
	/**
	 * When true, the scan generator inserts a MoveTo and Wait pair every lastUsedDelayStep_m
	 * metres along each path.
	 */
	private boolean												lastUsedIsDelayStep									= false;
	private int														lastUsedDelayStep_m									= 10;

//real start position
	private LatLng												stableStartLatLng										= null;
	/**
	 * Position picked by RealStartPositionOnMapClickListener; editExecCorrection turns its
	 * difference to stableStartLatLng into correctionLatLng.
	 */
	private LatLng												updateStartLatLng										= null;
	/**
	 * Latitude and longitude offset that getCorrectedLatLng adds to every track point and to the
	 * start marker; null means no correction.
	 */
	private LatLng												correctionLatLng										= null;
	/**
	 * Start point used by addTimeTextMarker for the take-off and landing legs: the stable fix, or
	 * the picked point once a correction has been executed.
	 */
	private LatLng												startPointLatLng										= null;	// possible with correction

// AirMap
	private boolean												isAirMapUsed												= false;
	/**
	 * Also keeps onAdvisoryStatusChanged from replacing the advisories once the polygon is drawn;
	 * update() resets it whenever the gatherer holds no status colour.
	 */
	private boolean												isAirMapStatusChecked								= false; //back ground computation done

//helper
	private Location											location;

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public MapViewFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (HottDataViewer.INFO) Log.i($CLASS_NAME, "++ onCreate ++");
		super.onCreate(savedInstanceState);
		// Mapbox has to be initialised with the access token before onCreateView inflates the map
		// view.
		if (getContext() != null) Mapbox.getInstance(this.getContext(), getString(R.string.access_token));
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (HottDataViewer.INFO) Log.i($CLASS_NAME, "++ onCreateView ++");

		View rootView;
		
		rootView = inflater.inflate(R.layout.scrollview_map_layout, container, false);
		
		mapboxView = (AirMapMapView) rootView.findViewById(R.id.map);
		mapboxView.addOnMapDataChangedListener(this);
		mapsText1 = (TextView) rootView.findViewById(R.id.mapsText1);
		mapsText2 = (TextView) rootView.findViewById(R.id.mapsText2);
		editflightPlanButton = (TextView) rootView.findViewById(R.id.mapsButton);
		setFlightPlanEditButtonText();
		registerForContextMenu(this.editflightPlanButton);
		
		// A mutable ARGB copy of the text background is needed so the canvas can draw on it;
		// getTextBitmap builds a fresh one for every label.
		bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.text_space).copy(Bitmap.Config.ARGB_8888, true);
		canvas = new Canvas(bm);
		this.paint = new Paint();
		this.paint.setColor(Color.CYAN);
		this.paint.setTextSize(15 * GDE.densityMultiplier);
		
		ViewGroup.LayoutParams params = this.mapboxView.getLayoutParams();
		// Sets the map height to the screen height in pixels, less 69 dp and the toolbar height;
		// the map shares the surrounding ScrollView with the advisories list.
		params.height = getResources().getDisplayMetrics().heightPixels - AirMapUtils.convertDpToPixel(getContext(), 69) - AirMapUtils.getToolBarHeight(getContext()) ;
		this.mapboxView.setLayoutParams(params);
		Log.i($CLASS_NAME, "heightPixels = " + getResources().getDisplayMetrics().heightPixels + " params.height " + params.height);
		
		advisoriesRecyclerView = (RecyclerView) rootView.findViewById(R.id.advisories_recycler_view);
		advisoriesRecyclerView.setHasFixedSize(true);
		advisoriesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		// Starts with an empty advisories map; setAdvisoryStatus swaps in a new adapter when a
		// status arrives.
		advisoriesAdapter = new ExpandableAdvisoriesAdapter(new LinkedHashMap<MappingService.AirMapAirspaceType, List<AirMapAdvisory>>());
		advisoriesRecyclerView.setAdapter(advisoriesAdapter);

		final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		// A drag on the map would otherwise be taken by the surrounding ScrollView. During a move
		// the parent is told not to intercept, and on up or cancel it may scroll again.
		this.mapboxView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					scrollView.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Allow ScrollView to intercept touch events once again.
					scrollView.requestDisallowInterceptTouchEvent(false);
					break;
				}

				// Handle MapView's touch events.
				return mapboxView.onTouchEvent(event);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity receives the map view reference.
		if (getActivity() != null) ((HottDataViewer) getActivity()).setMapView(this.mapboxView);
	
		// onMapReady runs later with the map; until then mapboxMap is null.
		mapboxView.getMapAsync(this);
	}
		
	@Override
	public void onStart() {
		if (HottDataViewer.INFO) Log.i($CLASS_NAME, "+  onStart  +");
		super.onStart();
		
		if (getActivity() != null) {
			// Every start reloads the plan, the edge points and the start line from preferences;
			// onStop saves them again before the map is cleared.
			deserializeFlightPlan();
			deserializeEdgePoints();
			deserializeGeoPointsLine();
			if (Preferences.getAirMapUsage(getContext()) != 0) isAirMapUsed = true;
		}		
		
		// Asks for position updates every 5000 ms, and no more often than every 1000 ms;
		// activate() here pairs with deactivate() in onStop.
		this.locationEngine = LostLocationEngine.getLocationEngine(this.getContext());
		this.locationEngine.setPriority(3);
		this.locationEngine.setInterval(5000);
		this.locationEngine.setFastestInterval(1000);
		this.locationEngine.activate();
		
		// Replaces the dialog defaults with stored values when all 13 stored fields are present.
		restoreLastUsedParameter();
	}

	@Override
	public void onStop() {
		if (HottDataViewer.INFO) Log.i($CLASS_NAME, "+  onStop  +");
		// Lets the next update after a restart move the camera to the newest track point again.
		isZoomSet = false;

		if (getActivity() != null) {
			// Saving happens before mapboxMap.clear(), so only the drawings are dropped, not the
			// plan or the points.
			Preferences.setSerializedFlightPlan(this.getContext(), serializeFlightPlan());
			Preferences.setGeoPoints(this.getContext(), serializeLatLngPoints(scanAreaPoints));
			Preferences.setGeoPointsLine(this.getContext(), serializeGeoPointsLine());
		}
		if (mapboxMap!=null) mapboxMap.clear();
		
		this.locationEngine.deactivate();
		storeLastUsedParameter();
		
		super.onStop();
	}

	@Override
	public void onMapReady(MapboxMap mapboxMap) {
		if (HottDataViewer.INFO) Log.i($CLASS_NAME, "+  onMapReady  +");
		this.mapboxMap = mapboxMap;
		// The theme preference is stored as an enum ordinal and mapped back through values().
		this.mapboxView.setMapTheme(MappingService.AirMapMapTheme.values()[Preferences.getMapsViewThemeOrdinal(HottDataViewer.context)]);
		// First draw: isRedrawOnce is still true, so update() draws the stored plan, and then the
		// camera moves to the current position or the first plan point.
		update();
		adjustMapLocationAndZoom();
		// Outside edit mode every click redraws and recentres the map; during editing the edit
		// listener handles the click, and this one only returns focus to the edit button.
		this.mapUpdateLocationAnZoomListener = new MapboxMap.OnMapClickListener() {
			@Override
			public void onMapClick(@NonNull LatLng point) {
				if (!isGeoPointEdit) {
					update();
					adjustMapLocationAndZoom();
				}
				if (editflightPlanButton != null) editflightPlanButton.requestFocus();
			}
		};
		mapboxMap.addOnMapClickListener(mapUpdateLocationAnZoomListener);		
	}
	
	/**
	 * drawFlightPlan switches on the same preference with the same cases: 1 is a flight plan, 2 a
	 * scan area, and any other value means waypoints.
	 */
	public void setFlightPlanEditButtonText() {
		if (editflightPlanButton != null) {
			switch (Preferences.getFlightPlanEditType(HottDataViewer.context)) {
			case 1: //flight plan
				editflightPlanButton.setText(R.string.fp_edit);
				break;
			case 2: //scan area
				editflightPlanButton.setText(R.string.scan_edit_menu);
				break;
			default: //way points
				editflightPlanButton.setText(R.string.wp_edit);
				break;
			}	
		}
	}

	/**
	 * Redraw-and-recentre click listener created in onMapReady.
	 */
	private MapboxMap.OnMapClickListener mapUpdateLocationAnZoomListener;
	
	/**
	 * Needs both fine and coarse location permission; without them the location from the previous
	 * call, null at first, is returned. While the first redraw is pending, the plan is not empty
	 * and no stable start fix exists, the first plan point replaces the device position so the
	 * camera opens on the plan.
	 */
	public Location getCurrentLocation() {
		if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationEngine.requestLocationUpdates();
			location = locationEngine.getLastLocation();
		}
		
		if (isRedrawOnce && flightPlan.size() > 0 && stableStartLatLng == null) {
			location = new Location("gps");
			LatLng latLng = flightPlan.getGeoPoints().get(0);
			location.setLatitude(latLng.getLatitude());
			location.setLongitude(latLng.getLongitude());
		}
		
		return location;
	}
	
	/**
	 * Moves the camera to getCurrentLocation() at the preferred initial zoom and drops a red
	 * marker there; a null location shows the permission toast instead.
	 */
	public void adjustMapLocationAndZoom() {
		if (getActivity() != null && getContext() != null) {
			location = getCurrentLocation();
 		
			if (location != null) {
				try {
					LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
					CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, Preferences.getMapsInitialZoom(HottDataViewer.context));
					mapboxMap.animateCamera(cu);
					addPositionMarker(latLng, R.drawable.red_marker);
				} catch (Exception e) {
					Log.e($CLASS_NAME, e.getMessage(), e);
					// The context is cast to Activity so isFinishing can be checked before a toast
					// is shown.
					if (getContext() != null && !((Activity) getContext()).isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(getContext(), R.string.current_location_invalid, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				try {
					if (getContext() != null && !((Activity) getContext()).isFinishing())
						me.drakeet.support.toast.ToastCompat.makeText(getContext(), R.string.location_not_found_permission_not_granted, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Log.e($CLASS_NAME, "app context invalid");
				}
			}
		}
	}
	
	/**
	 * MarkerViewOptions supports rotation; the centre anchor (0.5, 0.5) turns the icon about its
	 * middle, which the plane marker needs.
	 */
	private void addPlanMarker(LatLng position, int iconResourcenId, float bearing) {
		if (getActivity() != null) {
			Icon icon = IconFactory.getInstance(getActivity().getBaseContext()).fromResource(iconResourcenId);
			mapboxMap.addMarker(new MarkerViewOptions()
		    .position(position)
		    .icon(icon)
		    .alpha(1.0f)
		    .rotation(bearing)
		    .anchor(0.5f, 0.5f));
		}
	}

	/**
	 * The anchor (0, 0.9) puts the bitmap's left edge on the point, near its bottom, so the text
	 * extends to the right of the position.
	 */
	private Marker addTextMarker(LatLng position, String text) {
		if (getActivity() != null) {
			Icon icon = IconFactory.getInstance(getActivity().getBaseContext()).fromBitmap(getTextBitmap(text));
			return mapboxMap.addMarker(new MarkerViewOptions()
		    .position(position)
		    .anchor(0, 0.9f)
		    .icon(icon));
		}
		return null;
	}

	/**
	 * Same as the text overload, but the label shows a distance in km rendered by
	 * getTextBitmap(double).
	 */
	private Marker addTextMarker(LatLng position, double distance) {
		if (getActivity() != null) {
			Icon icon = IconFactory.getInstance(getActivity().getBaseContext()).fromBitmap(getTextBitmap(distance));
			return mapboxMap.addMarker(new MarkerViewOptions()
		    .position(position)
		    .anchor(0, 0.9f)
		    .icon(icon));
		}
		return null;
	}

	/**
	 * The distance is in km. With metric units, 1.234 is drawn as "1.23 km" after six leading
	 * spaces; otherwise it is converted to metres and then to miles. Odd theme ordinals get white
	 * text and even ones black, matching the bullet colours used elsewhere.
	 */
	private Bitmap getTextBitmap(double distance) {
		this.bm = BitmapFactory.decodeResource(getResources(), R.drawable.text_space).copy(Bitmap.Config.ARGB_8888, true);
		this.canvas = new Canvas(this.bm);
		this.paint = new Paint();
		this.paint.setColor(Color.CYAN);
		this.paint.setTextSize(15 * GDE.densityMultiplier);
		this.paint.setColor(Preferences.getMapsViewThemeOrdinal(HottDataViewer.context) % 2 != 0 ? Color.WHITE : Color.BLACK);

		// Clears the copied background to full transparency before the text is drawn.
		this.canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		boolean isMeterUnit = Preferences.getMeasurementSystem(HottDataViewer.context) == 0;
		double value = isMeterUnit ? distance : Utils.metersToMiles(distance * 1000);
		// The text baseline sits on the bitmap's bottom edge.
		this.canvas.drawText(String.format(Locale.getDefault(), "      %.2f %s", value, isMeterUnit ? "km" : "mi"), 0, this.bm.getHeight(), this.paint);

		return new BitmapDrawable(getResources(), this.bm).getBitmap();
	}

	/**
	 * Renders any label text at 14 scaled pixels, with the colour chosen by the same theme parity
	 * as the distance label.
	 */
	private Bitmap getTextBitmap(String text) {
		this.bm = BitmapFactory.decodeResource(getResources(), R.drawable.text_space).copy(Bitmap.Config.ARGB_8888, true);
		this.canvas = new Canvas(this.bm);
		this.paint = new Paint();
		this.paint.setColor(Color.CYAN);
		this.paint.setTextSize(14 * GDE.densityMultiplier);
		this.paint.setColor(Preferences.getMapsViewThemeOrdinal(HottDataViewer.context) % 2 != 0 ? Color.WHITE : Color.BLACK);

		this.canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		if (HottDataViewer.INFO) Log.i($CLASS_NAME, text);
		this.canvas.drawText(text, 0, this.bm.getHeight(), this.paint);

		return new BitmapDrawable(getResources(), this.bm).getBitmap();
	}

	/**
	 * Adds the total distance and estimated time as a label. With a known start point, it also
	 * adds the take-off leg from the start point to the first waypoint and the landing leg,
	 * including the bearing changes at both ends. Without a start point, or with fewer than two
	 * plan points, a flat 120 s is added instead.
	 */
	private void addTimeTextMarker(double distance, long time) {
		// determine time consumption and distance for flight plan and add marker
		if (startPointLatLng == null || flightPlan.getGeoPoints().size() < 2) {
				time += 120000; //add normal 120 sec tolerance if no start point and landing point depending on the last(first) move to element orientation is calculated
		}
		else {
			//bearing adjustment at start point
			LatLng latLng = flightPlan.getGeoPoints().get(0); //start point
			this.nextLocation.setLatitude(latLng.getLatitude());
			this.nextLocation.setLongitude(latLng.getLongitude());
			latLng = flightPlan.getGeoPoints().get(1); //second wp
			this.currentLocation.setLatitude(latLng.getLatitude());
			this.currentLocation.setLongitude(latLng.getLongitude());
			// Heading from the first to the second plan point; below it is compared with the
			// heading from the start point to the first plan point.
			lastBearing = this.nextLocation.bearingTo(this.currentLocation);//new wp to old wp
			//start point
			this.currentLocation.setLatitude(startPointLatLng.getLatitude());
			this.currentLocation.setLongitude(startPointLatLng.getLongitude());
			//add extra time depending on the bearing change
			float bearingAdjustment = Math.abs(lastBearing- this.currentLocation.bearingTo(this.nextLocation));
			// Location.bearingTo returns degrees in (-180, 180], so the absolute difference can
			// reach 360, and values over 180 are mapped to the smaller angle 360 - d. For example,
			// 170° and -170° give 340, which becomes 20°.
			if (!(bearingAdjustment >= 0.0f && bearingAdjustment <= 180.0f)) bearingAdjustment = 180f - (bearingAdjustment - 180f); 

			// A 20° change adds 20 * 70 = 1400 ms.
			float delay = bearingAdjustment*TURN_TIME_DERGREE;
			time += delay;
				Log.d($CLASS_NAME, String.format("start point to MoveToElement adjustment time (%3.1f°) = %3.1f sec", bearingAdjustment, delay/1000));
				
			MoveToElement moveToElement = null; //start position: the first MoveToElement, which two plan points imply
			for (int i = 0; moveToElement == null; ++i)
				if (flightPlan.get(i) instanceof MoveToElement) moveToElement = (MoveToElement) flightPlan.get(i);
			// Velocity in km/h of the first MoveToElement; it is used for the take-off leg.
			int velocity = moveToElement.getVelocity();
			double waypointDistance = AirMapUtils.getOrthodrome(new LatLng(this.nextLocation.getLatitude(), this.nextLocation.getLongitude()), new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude()));
			// For 10 km/h and a 0.1 km leg: crosstime is 2 * 4630 = 9259 ms, the ramps cover
			// 0.0257 km, and the remaining 0.0743 km at cruise add 0.0743 / 10 h = 26.7 s, about
			// 36 s in total. A 0.02 km leg is shorter than the ramps, so
			// calculateAccelerationTime_msec gives 8000 ms instead.
			double crosstime_msec = 2*calculateTime_msec(velocity, ACCELERATION); //acceleration, deceleration
			double crossDistance_km = calculateDistance_km(crosstime_msec, ACCELERATION); //acceleration, deceleration
			double crossDistance = waypointDistance - crossDistance_km;
			double totalCrossTime_msec = crossDistance>0.0 ? crosstime_msec : calculateAccelerationTime_msec(waypointDistance, ACCELERATION);
			distance += waypointDistance;
			time += totalCrossTime_msec; //acceleration and deceleration in msec
				Log.d($CLASS_NAME, String.format("start point to MoveToElement (start/stop)acceleration time = %8.1f sec", totalCrossTime_msec / 1000));

			if (crossDistance > 0.0) { //time up to const velocity after acceleration
				// Kilometres divided by km/h give hours, and * 60 * 60 * 1000 turns them into
				// milliseconds.
				double constVelocityTime = (crossDistance / velocity) * 60 * 60 * 1000;  // h in msec
				time += constVelocityTime;
					Log.d($CLASS_NAME, String.format("start point to MoveToElement time const speed = %8.1f sec", constVelocityTime / 1000));
			}
			
			//bearing adjustment at landing point
			latLng = flightPlan.getGeoPoints().get(flightPlan.getGeoPoints().size()-1); //last point
			// Landing leg: the same calculation from the last plan point back to the start point,
			// with the turn measured against the heading from the last point to the second last
			// one.
			this.lastLocation.setLatitude(latLng.getLatitude());
			this.lastLocation.setLongitude(latLng.getLongitude());
			latLng = flightPlan.getGeoPoints().get(flightPlan.getGeoPoints().size()-2); //second last wp
			this.currentLocation.setLatitude(latLng.getLatitude());
			this.currentLocation.setLongitude(latLng.getLongitude());
			lastBearing = this.lastLocation.bearingTo(this.currentLocation); //last wp to second last
			//start point
			this.currentLocation.setLatitude(startPointLatLng.getLatitude());
			this.currentLocation.setLongitude(startPointLatLng.getLongitude());
			//add extra time depending on the bearing change
			bearingAdjustment = Math.abs(lastBearing- this.lastLocation.bearingTo(this.currentLocation));
			if (!(bearingAdjustment >= 0.0f && bearingAdjustment <= 180.0f)) bearingAdjustment = 180f - (bearingAdjustment - 180f); 

			delay = bearingAdjustment*TURN_TIME_DERGREE;
			time += delay;
				Log.d($CLASS_NAME, String.format("landing point to MoveToElement adjustment time (%3.1f°) = %3.1f sec", bearingAdjustment, delay/1000));
		
			moveToElement = null;
			// Walks from the end towards index 1 and stops at the last MoveToElement above index
			// 0. If there is none, the velocity of the first MoveToElement stays in use.
			for (int i = flightPlan.size()-1; i > 0; --i) {
				if (flightPlan.get(i) instanceof MoveToElement) {
					moveToElement = (MoveToElement) flightPlan.get(i);
					break;
				}
			}
			// Without a later MoveToElement, the take-off velocity stays in use for landing.
			if (moveToElement != null) velocity = moveToElement.getVelocity(); 
			waypointDistance = AirMapUtils.getOrthodrome(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()), new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude()));
			crosstime_msec = 2*calculateTime_msec(velocity, ACCELERATION); //acceleration, deceleration
			crossDistance_km = calculateDistance_km(crosstime_msec, ACCELERATION); //acceleration, deceleration 
			crossDistance = waypointDistance - crossDistance_km;
			totalCrossTime_msec = crossDistance>0.0 ? crosstime_msec : calculateAccelerationTime_msec(waypointDistance, ACCELERATION);
			distance += waypointDistance;
			time += totalCrossTime_msec; //acceleration and deceleration in msec
				Log.d($CLASS_NAME, String.format("landing point to MoveToElement (start/stop)acceleration time = %8.1f sec", totalCrossTime_msec / 1000));

			if (crossDistance > 0.0) { //time up to const velocity after acceleration
				double constVelocityTime = (crossDistance / velocity) * 60 * 60 * 1000;  // h in msec
				time += constVelocityTime;
					Log.d($CLASS_NAME, String.format("landing point to MoveToElement time const speed = %8.1f sec", constVelocityTime / 1000));
			}
		}
	
		// The label goes at the last entry of the plan points sorted by longitude, 0.0001° of
		// latitude further south.
		LatLng position = AirMapUtils.sortArrayLng(flightPlan.getGeoPoints()).get(flightPlan.getGeoPoints().size()-1);
		
		// Plans longer than one hour use the hour resource string with an h:mm:ss pattern, shorter
		// ones use mm:ss. The time is formatted as a clock time, so the time zone's offset is taken
		// off first.
		long clockTime = time - TimeZone.getDefault().getOffset(time);
		// Example: 5,400,000 ms, which is 1 h 30 min, takes the hour branch.
		if (time > 3600000) { // > 1 hour
			addTextMarker(new LatLng(position.getLatitude()-0.0001, position.getLongitude()), getContext().getResources().getString(R.string.distance_time_hrs, distance, StringHelper.getFormatedTime("h:mm:ss", clockTime)));
				Log.i($CLASS_NAME, String.format("distance = %5.2f km, time = %s h:mm:ss", distance, StringHelper.getFormatedTime("h:mm:ss", clockTime)));
		}
		else {
			addTextMarker(new LatLng(position.getLatitude()-0.0001, position.getLongitude()), getContext().getResources().getString(R.string.distance_time_min, distance, StringHelper.getFormatedTime("mm:ss", clockTime)));
				Log.i($CLASS_NAME, String.format("distance = %5.2f km, time = %s m:ss", distance, StringHelper.getFormatedTime("mm:ss", clockTime)));
		}
	}
	
	public void update() {
		// Edit mode clears the whole map, which also drops the track, plan and airspace overlays;
		// the code below draws them again.
		if (isGeoPointEdit) {
			if (mapboxMap != null) { 
				mapboxMap.clear();
			}
			this.wayPathOrBounds = null; //removed before with mapboxMap.clear()
			this.startLine = null; //removed before with mapboxMap.clear()
			for (Polygon polygon : this.bullets) {
				mapboxMap.removePolygon(polygon);
			}
			// When the gatherer holds no status colour, the airspace polygon is removed so it can
			// be drawn again once a colour arrives.
			if (SerialDataGatherer.getAirMapAirspaceStatusColor() == null) {
				this.isAirMapStatusChecked = false;
				if (this.airSpacePolygon != null) this.airSpacePolygon.remove();
			}
		}
		// The track list is rebuilt from the record set on every call.
		this.geoCoordinates.clear();
		// Removes every marker, so the position, plane, label and bullet markers all have to be
		// placed again by the calls below.
		cleanMarkers();
		if (this.scanAreaBounds != null) mapboxMap.removePolygon(this.scanAreaBounds);
		if (SerialDataGatherer.getAirMapAirspaceStatusColor() == null) {
			this.isAirMapStatusChecked = false;
			if (this.airSpacePolygon != null) this.airSpacePolygon.remove();
		}
			
		if (mapboxMap != null) {
			// Only a changed theme preference triggers setMapTheme; the assignment inside the
			// index updates mapThemeOrdinal at the same time.
			if (mapThemeOrdinal != Preferences.getMapsViewThemeOrdinal(HottDataViewer.context))
				this.mapboxView.setMapTheme(MappingService.AirMapMapTheme.values()[mapThemeOrdinal = Preferences.getMapsViewThemeOrdinal(HottDataViewer.context)]);
			
			// Outside edit mode the plan is redrawn only when isRedrawOnce is set.
			if (isGeoPointEdit || this.isRedrawOnce) {
				if (distanceMarker != null) distanceMarker.remove();
				drawFlightPlan();
				this.isRedrawOnce = false;
			}
			
			// The polygon needs AirMap usage, a status colour and more than three polygon points;
			// isAirMapStatusChecked then blocks repeated drawing until the status colour goes
			// away.
			if (isAirMapUsed && !this.isAirMapStatusChecked && SerialDataGatherer.getAirMapAirspaceStatusColor() != null && SerialDataGatherer.getAirSpacePolygon() != null && SerialDataGatherer.getAirSpacePolygon().size() > 3) {
				this.isAirMapStatusChecked = true;
				// translateColor returns {fill, stroke}.
				int[] color = translateColor(SerialDataGatherer.getAirMapAirspaceStatusColor());
				this.airSpacePolygon = mapboxMap.addPolygon(new PolygonOptions()
				    .addAll(SerialDataGatherer.getAirSpacePolygon())
				    .fillColor(color[0])
				    .strokeColor(color[1])
				    .alpha(0.1f));
			}
			
			// All track handling below needs a device whose current record set contains GPS data.
			if (GDE.device != null && GDE.device.isActualRecordSetWithGpsData()) {
				RecordSet recordSet = RecordSet.getInstance(null);
				if (this.activeRecordSet == null || this.activeRecordSet != recordSet) this.activeRecordSet = recordSet;

				// When a scope size is set, the offset skips all but the newest scopeModeSize
				// values: 500 recorded values and a scope size of 200 give offset 300. If the
				// record holds no more values than the scope size, scope mode is switched off with
				// offset 0.
				if (recordSet.isScopeMode() || recordSet.getScopeModeSize() > 0) {
					int fileRecordsMinSize = 0;
					if (recordSet.getScopeModeSize() > 0) fileRecordsMinSize = recordSet.get(0).realSize() - recordSet.getScopeModeSize();
					
					if (fileRecordsMinSize < 1) {
						recordSet.setScopeModeOffset(0);
						recordSet.setScopeMode(false);
					} 
					else {
						recordSet.setScopeModeOffset(fileRecordsMinSize);
						recordSet.setScopeMode(true);
					}					
				}
						
				// Preferences choose which records feed the two text fields; the last raw value is
				// divided by 1000 before the device translates it, and the result is shown without
				// decimals.
				int lefthandValueOrdinal = Preferences.getMapsLeftHandValueOrdinal(HottDataViewer.context);
				double leftValue = GDE.device.translateValue(recordSet.get(lefthandValueOrdinal), recordSet.get(lefthandValueOrdinal).getLast()/1000.0);
				this.mapsText1.setText(String.format(Locale.getDefault(), "%.0f %s", leftValue, recordSet.get(lefthandValueOrdinal).getUnit()));

				int rightHandValueOrdinal = Preferences.getMapsRightHandValueOrdinal(HottDataViewer.context);
				double rightValue = GDE.device.translateValue(recordSet.get(rightHandValueOrdinal), recordSet.get(rightHandValueOrdinal).getLast()/1000.0);
				this.mapsText2.setText(String.format(Locale.getDefault(), "%s %.0f", recordSet.get(rightHandValueOrdinal).getUnit(), rightValue));

				// Record ordinals 22 and 23 are read as latitude and longitude here and in the
				// GPSHelper calls below.
				Record recordLongitude = recordSet.get(23);
				Record recordLatitude = recordSet.get(22);
				
				//determine stable real start point position, simulator needs 2, transmitter 3 stable GPS values
				int stableIndex = GPSHelper.getStableIndexGPS(recordSet, 22, 23, Preferences.isSimulation(HottDataViewer.context) ? 2 : 3);
						
				// A stable fix is only taken while no correction is applied, and its green marker
				// goes through getCorrectedLatLng, which then returns the position unchanged.
				if (stableIndex > -1 && correctionLatLng == null) {
					this.stableStartLatLng = GDE.device.isGpsDataDecimalDegree() 
																	? AirMapUtils.getRealLatLngFromDegreeDecimalDegree(stableIndex, recordLatitude, recordLongitude) 
																	: AirMapUtils.getRealLatLngFromDegreeDecimalMinutes(stableIndex, recordLatitude, recordLongitude);
					startPointLatLng = stableStartLatLng;
					addPositionMarker(getCorrectedLatLng(startPointLatLng), R.drawable.green_marker);
					// When no data is being gathered, the plan is drawn again so that
					// addTimeTextMarker can add the take-off and landing legs from the new start
					// point.
					if (!isDataGatheringActive()) drawFlightPlan();
				}
				else stableStartLatLng = null;
				
				// Track points start at the GPS start index; each point is corrected, and a point
				// that fails to convert is logged and skipped.
				int startIndex = GPSHelper.getStartIndexGPS(recordSet, 22, 23);
				int pointsCount = recordSet.getRecordDataSize(false);				
				if (GDE.device.isGpsDataDecimalDegree()) {
					for (int i = startIndex; i < pointsCount; i++)
						try {
							this.geoCoordinates.add(getCorrectedLatLng(AirMapUtils.getLatLngFromDegreeDecimalDegree(i, recordLatitude, recordLongitude)));
						} 
						catch (Exception e) {
							Log.e($CLASS_NAME, e.getMessage(), e);
						}				
				}
				else {	
					for (int i = startIndex; i < pointsCount; i++)
						try {
							this.geoCoordinates.add(getCorrectedLatLng(AirMapUtils.getLatLngFromDegreeDecimalMinutes(i, recordLatitude, recordLongitude)));
						} 
						catch (Exception e) {
							Log.e($CLASS_NAME, e.getMessage(), e);
						}
				}
				
				if (!this.geoCoordinates.isEmpty()) {
					if (Preferences.isShowWayPoint(HottDataViewer.context)) {
						// Removes the previous track polyline before the new one replaces it.
						if (this.polyLineOptions != null) this.polyLineOptions.getPolyline().remove();
	
						this.polyLineOptions = new PolylineOptions();
						this.polyLineOptions.color(gde.config.Preferences.getMapsTrackColor(HottDataViewer.context));
						this.polyLineOptions.width(gde.config.Preferences.getMapsTrackStrokeWidth(HottDataViewer.context));
						this.polyLineOptions.addAll(this.geoCoordinates);
						this.flightPath = mapboxMap.addPolyline(this.polyLineOptions);
					}
	
					// A heading needs at least two track points.
					if (this.geoCoordinates.size() >= 2 && isDataGatheringActive()) {
						this.lastLocation.setLatitude(this.geoCoordinates.get(this.geoCoordinates.size() - 2).getLatitude());
						this.lastLocation.setLongitude(this.geoCoordinates.get(this.geoCoordinates.size() - 2).getLongitude());
						this.currentLocation.setLatitude(this.geoCoordinates.get(this.geoCoordinates.size() - 1).getLatitude());
						this.currentLocation.setLongitude(this.geoCoordinates.get(this.geoCoordinates.size() - 1).getLongitude());
						//if camera overhead is turned then modify marker orientation
						int mapBearing = Double.valueOf(mapboxMap.getCameraPosition().bearing > 180 ? 180 - (mapboxMap.getCameraPosition().bearing%180) :  -1 * (mapboxMap.getCameraPosition().bearing%180)).intValue();
						int bearing = Double.valueOf(mapBearing + this.lastLocation.bearingTo(this.currentLocation)).intValue();
						if (HottDataViewer.INFO) Log.i($CLASS_NAME, mapboxMap.getCameraPosition().bearing + " mapBearing = " + mapBearing); 
						if (HottDataViewer.VERBOSE) Log.v($CLASS_NAME, "bearing = " + bearing);								
						addPlanMarker(this.geoCoordinates.get(this.geoCoordinates.size() - 1), plane, bearing);
					}
	
					// The camera jumps to the newest track point only once; onStop resets
					// isZoomSet.
					if (!this.isZoomSet) {
						mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.geoCoordinates.get(this.geoCoordinates.size() - 1), Preferences.getMapsInitialZoom(HottDataViewer.context)));
						this.isZoomSet = true;
					}
				}
			}
		}
	}

	/**
	 * Counts as active while the viewer context exists and the viewer is not in its disconnected
	 * state.
	 */
	private boolean isDataGatheringActive() {
		return HottDataViewer.context != null && !HottDataViewer.isDisconnectedState();
	}

	/**
	 * Marks flight-plan elements: green bullets for moves, red for turns, yellow for waits, plus
	 * text labels for altitude, velocity and circle parameters.
	 */
	private void drawFlightPlanCircleMarker() {
		//move to elements
		MoveToElement previousElement = null;
		LatLng previousPosition = null;
		for (FlightPlanElement element : this.flightPlan) {
			if (element instanceof MoveToElement) {
				MoveToElement moveToElement = ((MoveToElement) element);
				addPositionMarker(moveToElement.getGeoPoint(), R.drawable.green_bullet_small);
				// A label is added for the first MoveToElement and whenever altitude or velocity
				// differs from the previous move. The first one shows both values, a change of
				// velocity only shows "v=", a change of altitude only shows "h=", and a change of
				// both shows both; after h=20 v=10, a move with h=20 v=15 gets "v=15 km/h".
				if (previousElement == null || !Objects.equals(previousElement.getAltitude(), moveToElement.getAltitude()) || !Objects.equals(previousElement.getVelocity(), moveToElement.getVelocity())) {
					if (previousElement == null || Objects.equals(previousElement.getAltitude(), moveToElement.getAltitude()) && Objects.equals(previousElement.getVelocity(), moveToElement.getVelocity())) 
						addTextMarker(moveToElement.getGeoPoint(), String.format("     h=%d m v=%d km/h", moveToElement.getAltitude(), moveToElement.getVelocity()));
					else if (previousElement == null || Objects.equals(previousElement.getAltitude(), moveToElement.getAltitude())) 
						addTextMarker(moveToElement.getGeoPoint(), String.format("     v=%d km/h", moveToElement.getVelocity()));
					else if (previousElement == null || Objects.equals(previousElement.getVelocity(), moveToElement.getVelocity())) addTextMarker(moveToElement.getGeoPoint(), String.format("     h=%d m", moveToElement.getAltitude()));
					else addTextMarker(moveToElement.getGeoPoint(), String.format("     h=%d m v=%d km/h", moveToElement.getAltitude(), moveToElement.getVelocity()));
				}
				
				previousPosition = moveToElement.getGeoPoint();
				previousElement = moveToElement;
			}
			else if (element instanceof TurnToElement) {
				TurnToElement turnToElement = ((TurnToElement) element);
				addPositionMarker(turnToElement.getGeoPoint(), R.drawable.red_bullet_small);
				previousPosition = turnToElement.getGeoPoint();
			}
			else if (element instanceof TurnByElement) {
				// A TurnBy has no position of its own, so its red bullet marks the previous
				// position.
				if (previousPosition != null) addPositionMarker(previousPosition, R.drawable.red_bullet_small);
			}
			else if (element instanceof MoveCircleElement) {
				// A circle starts where the previous element ended, so that position gets a green
				// bullet; the label goes at the circle's last point and shows velocity only when
				// the element carries one.
				addPositionMarker(previousPosition, R.drawable.green_bullet_small);
				MoveCircleElement moveCircleElement = ((MoveCircleElement) element);
				if (moveCircleElement.getVelocity() != null) addTextMarker(moveCircleElement.getLastGeoPoint(), String.format("     r=%d m a=%4.1f° v=%d km/h", moveCircleElement.getRadius(), moveCircleElement.getAngle(), moveCircleElement.getVelocity()));
				else addTextMarker(moveCircleElement.getLastGeoPoint(), String.format("     r=%d m a=%4.1f°", moveCircleElement.getRadius(), moveCircleElement.getAngle()));
				previousPosition = moveCircleElement.getLastGeoPoint();
			}
			else if (element instanceof WaitElement) {
				// A wait is marked at the previous position in yellow.
				if (previousPosition != null) addPositionMarker(previousPosition, R.drawable.yellow_bullet_small);
			}
		}
	}
	
	/**
	 * Draws the plan according to the edit-type preference and computes the distance or time
	 * label. In flight-plan and scan modes it walks the elements in order, carrying position,
	 * bearing and velocity from each element to the next.
	 */
	private void drawFlightPlan() {
		List<LatLng> flightPlan;

		switch (Preferences.getFlightPlanEditType(HottDataViewer.context)) {
		default: //way points
			if (this.flightPlan.size() > 0) { //close the way point to the start point
				// The first element is appended only to draw the closed loop and is removed right
				// after, so the plan itself is unchanged.
				this.flightPlan.add(this.flightPlan.get(0));
				//draw way point track
				this.wayPathOrBounds = mapboxMap.addPolyline(new PolylineOptions()
					.addAll(this.flightPlan.getGeoPoints())
		    	.color(Color.BLUE)
		    	.width(2));
				this.flightPlan.remove(this.flightPlan.size() - 1);
			}
			flightPlan = this.flightPlan.getGeoPoints();
			// draw distance and start point circle markers
			distance = 0.0;
			// For points A, B and C, the loop sums A–B and B–C and then adds the closing leg C–A;
			// with only two points no closing leg is added. Every point but the first gets a green
			// bullet, and the first gets the theme-coloured start bullet and the distance label.
			if (flightPlan.size() >= 2) {
				for (int i = 1; i < flightPlan.size(); i++) {
					orthodrome = AirMapUtils.getOrthodrome(flightPlan.get(i - 1), flightPlan.get(i));
					distance += orthodrome;
					addPositionMarker(flightPlan.get(i), R.drawable.green_bullet_small);
				}
				if (flightPlan.size() > 2) {
					int last = flightPlan.size() - 1;
					orthodrome = AirMapUtils.getOrthodrome(flightPlan.get(0), flightPlan.get(last));
					distance += orthodrome;
				}
			}
			// draw start circle
			if (flightPlan.size() >= 1) {
				if ((Preferences.getMapsViewThemeOrdinal(HottDataViewer.context) % 2) != 0)
					addPositionMarker(flightPlan.get(0), R.drawable.white_bullet_small);
				else
					addPositionMarker(flightPlan.get(0), R.drawable.black_bullet_small);
				if (getActivity() != null)
					distanceMarker = addTextMarker(flightPlan.get(0), distance);
			}
	
			// Up to two start-line points get magenta bullets.
			if (this.linePoints.size() > 0) {
				for (int i = 0; i < this.linePoints.size() && i < 2; i++)
					addPositionMarker(this.linePoints.get(i), R.drawable.magenta_bullet_small);
				if (this.linePoints.size() == 2) this.startLine = mapboxMap.addPolyline(new PolylineOptions().addAll(this.linePoints).color(Color.MAGENTA).width(2));
			}

			break;
		case 1: //flight plan
			this.lastBearing = null;
			// Latitude zero marks "no previous position", so the first MoveToElement adds neither
			// a leg nor time.
			this.currentLocation.setLatitude(0.0f);
			this.currentLocation.setLongitude(0.0f);
			PolylineOptions polylineOptions = new PolylineOptions();
			// This local distance shadows the field; case 2 reuses it and the other locals
			// declared here, which stay in scope across the switch block.
			double distance = 0.0;
			long deltaTimeInMsec = 0;
			int count = 0;
			int velocity = 0;
			for (FlightPlanElement element : this.flightPlan) {
					Log.d($CLASS_NAME, String.format("====>>>> element # %d", ++count));
				if (element instanceof MoveToElement) {
					MoveToElement moveToElement = ((MoveToElement) element);
					polylineOptions.add(moveToElement.getGeoPoint()).color(Color.BLUE).width(2);
	
					this.lastLocation.set(this.currentLocation);
					// An element without its own velocity keeps the velocity of the previous one.
					if (moveToElement.getVelocity() != null) velocity = moveToElement.getVelocity();
					this.currentLocation.setLatitude(moveToElement.getGeoPoint().getLatitude());
					this.currentLocation.setLongitude(moveToElement.getGeoPoint().getLongitude());
					this.poiLocation.setLatitude(0.0f);
					this.poiLocation.setLongitude(0.0f);
	
					//add extra time depending on the bearing change
					if (this.lastLocation.getLatitude() != 0) {
						// Turn time compares the previous leg's heading with this leg's heading,
						// using the same wrap to at most 180° as addTimeTextMarker.
						if (this.lastBearing != null) {
							float bearingAdjustment = Math.abs(this.lastBearing.floatValue() - this.lastLocation.bearingTo(this.currentLocation));
							if (!(bearingAdjustment >= 0.0f && bearingAdjustment <= 180.0f)) bearingAdjustment = 180f - (bearingAdjustment - 180f); 
							float delay = bearingAdjustment*TURN_TIME_DERGREE;
							deltaTimeInMsec += delay;
								Log.d($CLASS_NAME, String.format("MoveToElement adjustment time (%3.1f°) = %3.1f sec", bearingAdjustment, delay/1000));
						}
						// Leg time works as in addTimeTextMarker: two ramps at ACCELERATION plus
						// cruise time for the distance the ramps leave, or the pure acceleration
						// time when the leg is shorter than the ramps.
						double waypointDistance = AirMapUtils.getOrthodrome(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()), new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude()));
						double crosstime_msec = 2*calculateTime_msec(velocity, ACCELERATION); //acceleration, deceleration
						double crossDistance_km = calculateDistance_km(crosstime_msec, ACCELERATION); //acceleration, deceleration 
						double crossDistance = waypointDistance - crossDistance_km;
						double totalCrossTime_msec = crossDistance>0.0 ? crosstime_msec : calculateAccelerationTime_msec(waypointDistance, ACCELERATION);
						distance += waypointDistance;
						deltaTimeInMsec += totalCrossTime_msec; //acceleration and deceleration in msec
							Log.d($CLASS_NAME, String.format("MoveToElement (start/stop)acceleration time = %8.1f sec", totalCrossTime_msec / 1000));
	
						if (crossDistance > 0.0) { //time up to const velocity after acceleration
							double constVelocityTime = (crossDistance / velocity) * 60 * 60 * 1000;  // to msec
							deltaTimeInMsec += constVelocityTime;
								Log.d($CLASS_NAME, String.format("MoveToElement time const speed = %8.1f sec", constVelocityTime / 1000));
						}
						// This leg's heading becomes the reference for the next turn.
						this.lastBearing = this.lastLocation.bearingTo(this.currentLocation);
					}
				}
				else if (element instanceof MoveCircleElement) {
					// After a TurnTo, the circle is flown around the point of interest. The radius
					// becomes the current distance to it, rounded to whole metres, and the start
					// heading is at right angles to the line towards it, on the side given by the
					// sign of the angle.
					if (this.poiLocation.getLatitude() != 0) {
						MoveCircleElement moveCircleElement = ((MoveCircleElement) element);
						// For a point due north (0°), a positive angle gives a start heading of
						// 90° and a negative one -90°.
						double poiBearing = (moveCircleElement.getAngle() < 0) 
								? this.currentLocation.bearingTo(this.poiLocation) - 90
								: this.currentLocation.bearingTo(this.poiLocation) + 90;
						moveCircleElement.setRadius((int) (this.currentLocation.distanceTo(this.poiLocation) + 0.5)); //without signum
						List<LatLng> movePoints = moveCircleElement.getGeoPoints(new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude()), poiBearing);
						polylineOptions.addAll(movePoints).color(Color.BLUE).width(2);
						if (moveCircleElement.getVelocity() != null) velocity = moveCircleElement.getVelocity();
						this.currentLocation.setLatitude(movePoints.get(movePoints.size()-1).getLatitude());
						this.currentLocation.setLongitude(movePoints.get(movePoints.size()-1).getLongitude());
						this.poiLocation.setLatitude(0.0f);
						this.poiLocation.setLongitude(0.0f);
						// Example: a radius of 150 m and an angle of 120° give 0.15 * 2π * 120 /
						// 360 ≈ 0.314 km. Circles add no turn time and leave lastBearing
						// unchanged.
						double arcDistance = moveCircleElement.getRadius()/1000. * 2 * Math.PI * Math.abs(moveCircleElement.getAngle())/360.; // km
						double crosstime_msec = 2*calculateTime_msec(velocity, ACCELERATION); //acceleration, deceleration
						double crossDistance_km = calculateDistance_km(crosstime_msec, ACCELERATION); //acceleration, deceleration 
						double crossDistance = arcDistance - crossDistance_km;
						double totalCrossTime_msec = crossDistance>0.0 ? crosstime_msec : calculateAccelerationTime_msec(arcDistance, ACCELERATION);
						distance += arcDistance;
						if (crossDistance > 0.0) { //time up to const velocity after acceleration
							double constVelocityTime = (crossDistance / velocity) * 60 * 60 * 1000;  // to msec
							deltaTimeInMsec += constVelocityTime;
						}
						deltaTimeInMsec += totalCrossTime_msec; //acceleration and deceleration in msec
					}
					else if (this.currentLocation.getLatitude() != 0 && this.lastLocation.getLatitude() != 0) {
						// Without a point of interest, the circle continues the heading from the
						// last position to the current one, which needs both; getCenterPoint gives
						// the centre, which gets a black bullet.
						MoveCircleElement moveCircleElement = ((MoveCircleElement) element);
						LatLng centerPoint = moveCircleElement.getCenterPoint(new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude()), this.lastLocation.bearingTo(this.currentLocation));
						addPositionMarker(centerPoint, R.drawable.black_bullet_small);
						List<LatLng> movePoints = moveCircleElement.getGeoPoints(new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude()), this.lastLocation.bearingTo(this.currentLocation));
						polylineOptions.addAll(movePoints).color(Color.BLUE).width(2);
						if (moveCircleElement.getVelocity() != null) velocity = moveCircleElement.getVelocity();
						this.currentLocation.setLatitude(movePoints.get(movePoints.size()-1).getLatitude());
						this.currentLocation.setLongitude(movePoints.get(movePoints.size()-1).getLongitude());
						this.poiLocation.setLatitude(0.0f);
						this.poiLocation.setLongitude(0.0f);
						// Same arc length as above, written as metres * 2π * |angle| / 360 / 1000.
						double arcDistance = moveCircleElement.getRadius() * 2 * Math.PI * Math.abs(moveCircleElement.getAngle())/360/1000; // km
						double crosstime_msec = 2*calculateTime_msec(velocity, ACCELERATION); //acceleration, deceleration
						double crossDistance_km = calculateDistance_km(crosstime_msec, ACCELERATION); //acceleration, deceleration 
						double crossDistance = arcDistance - crossDistance_km;
						double totalCrossTime_msec = crossDistance>0.0 ? crosstime_msec : calculateAccelerationTime_msec(arcDistance, ACCELERATION);
						distance += arcDistance;
						if (crossDistance > 0.0) { //time up to const velocity after acceleration
							double constVelocityTime = (crossDistance / velocity) * 60 * 60 * 1000;  // to msec
							deltaTimeInMsec += constVelocityTime;
						}
						deltaTimeInMsec += totalCrossTime_msec; //acceleration and deceleration in msec
					}
					else {
						// Without a point of interest or two known positions the circle cannot be
						// oriented, so it is skipped and a toast is shown.
						if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(HottDataViewer.context, R.string.error_missing_coordinate_reference_calculate_bearing, Toast.LENGTH_SHORT).show();
					}
				}
				else if (element instanceof TurnToElement) {
					// The red line joins the target and the current position; the target becomes
					// the point of interest for a following circle.
					if (this.currentLocation.getLatitude() != 0) {
						PolylineOptions lineOptions = new PolylineOptions();
						TurnToElement turnToElement = ((TurnToElement) element);
						lineOptions.add(turnToElement.getGeoPoint()).color(Color.RED).width(1);
						lineOptions.add(new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude())).color(Color.RED).width(1);
						mapboxMap.addPolyline(lineOptions);
						this.poiLocation.setLatitude(turnToElement.getGeoPoint().getLatitude());
						this.poiLocation.setLongitude(turnToElement.getGeoPoint().getLongitude());
					}
					if (this.lastBearing != null) {
						// The turn time here is the absolute bearing from the last position to the
						// point of interest, times 70 ms per degree.
						float bearingAdjustment = Math.abs(this.lastLocation.bearingTo(this.poiLocation));
						float delay = bearingAdjustment*TURN_TIME_DERGREE;
							Log.d($CLASS_NAME, String.format("TurnToElement adjustment time (%3.1f°) = %3.1f sec", bearingAdjustment, delay/1000));
						deltaTimeInMsec += delay;
					}
				}
				else if (element instanceof TurnByElement) {
					TurnByElement turnByElement = ((TurnByElement) element);
					// The turn time grows linearly with the size of the angle, at 70 ms per degree.
					deltaTimeInMsec += Math.abs(turnByElement.getAngle())*TURN_TIME_DERGREE;
						Log.d($CLASS_NAME, String.format("TurnByElement adjustment time (%3.1f°) = %3.1f sec", turnByElement.getAngle(), turnByElement.getAngle()*TURN_TIME_DERGREE));
				}
				else if (element instanceof WaitElement) {
					WaitElement waitElement = ((WaitElement)element);
					// Wait durations are in seconds.
					deltaTimeInMsec += waitElement.getDuration()*1000;
						Log.d($CLASS_NAME, String.format("WaitElement delay time = %d sec", (waitElement.getDuration()*1000)/1000));
				}
			}

			// The whole route is one blue polyline.
			this.wayPathOrBounds = mapboxMap.addPolyline(polylineOptions);

			// The time label needs more than three elements; the first and last positions are
			// marked green and red when both are MoveToElements.
			if (getContext() != null && this.flightPlan.size() > 3) {
				addTimeTextMarker(distance, deltaTimeInMsec);
				if (this.flightPlan.get(0) instanceof MoveToElement && this.flightPlan.get(this.flightPlan.size()-1) instanceof MoveToElement) {
					addPositionMarker(((MoveToElement)this.flightPlan.get(0)).getGeoPoint(), R.drawable.green_bullet_small);
					addPositionMarker(((MoveToElement)this.flightPlan.get(this.flightPlan.size()-1)).getGeoPoint(), R.drawable.red_bullet_small);
				}
			}

			drawFlightPlanCircleMarker();
			
			break;
		// Scan mode draws the edge polygon, then the generated path and its estimate, then the
		// edge-point bullets.
		case 2: //scan area
			this.lastBearing = null;
			this.currentLocation.setLatitude(0.0f);
			this.currentLocation.setLongitude(0.0f);
			// As with waypoints, the first vertex is appended only while the polygon is built and
			// removed afterwards.
			if (this.scanAreaPoints.size() > 0) { //close the way point to the start point
				this.scanAreaPoints.add(scanAreaPoints.get(0));
				//draw way point track
				if ((Preferences.getMapsViewThemeOrdinal(HottDataViewer.context) % 2) != 0) {
					this.scanAreaBounds = mapboxMap.addPolygon(new PolygonOptions()
						.addAll(this.scanAreaPoints)
				    .fillColor(Color.WHITE)
				    .alpha(0.1f));
				}
				else {
					this.scanAreaBounds = mapboxMap.addPolygon(new PolygonOptions()
						.addAll(this.scanAreaPoints)
				    .fillColor(Color.BLACK)
				    .alpha(0.1f));
				}
				this.scanAreaPoints.remove(this.scanAreaPoints.size() - 1);
			}

			if (this.flightPlan.size() >= 2) {
				PolylineOptions polylineOptionsScan = new PolylineOptions();
				// The scan plan has to start with a MoveToElement, whose velocity is the starting
				// value.
				velocity = ((MoveToElement)this.flightPlan.get(0)).getVelocity();
				MoveToElement moveToElement = (MoveToElement)this.flightPlan.get(0); //start position
				deltaTimeInMsec = 0;
				distance = 0.0;
				// Only MoveTo and Wait elements count here; leg and turn timing match the
				// flight-plan branch.
				for (FlightPlanElement element : this.flightPlan) {
					if (element instanceof MoveToElement) {
						moveToElement = ((MoveToElement) element);
						polylineOptionsScan.add(moveToElement.getGeoPoint()).color(Color.BLUE).width(2);
			
						this.lastLocation.set(this.currentLocation);
						if (moveToElement.getVelocity() != null) velocity = moveToElement.getVelocity();
						this.currentLocation.setLatitude(moveToElement.getGeoPoint().getLatitude());
						this.currentLocation.setLongitude(moveToElement.getGeoPoint().getLongitude());
						this.poiLocation.setLatitude(0.0f);
						this.poiLocation.setLongitude(0.0f);
			
						//add extra time depending on the bearing change
						if (this.lastLocation.getLatitude() != 0) {
							if (this.lastBearing != null) {
								float bearingAdjustment = Math.abs(this.lastBearing.floatValue() - this.lastLocation.bearingTo(this.currentLocation));
							
								if (!(bearingAdjustment >= 0.0f && bearingAdjustment <= 180.0f)) bearingAdjustment = 180f - (bearingAdjustment - 180f); 
								float delay = bearingAdjustment*TURN_TIME_DERGREE;
								deltaTimeInMsec += delay;
									Log.d($CLASS_NAME, String.format("MoveToElement adjustment time (%3.1f°) = %3.1f sec", bearingAdjustment, delay/1000));
							}
							double waypointDistance = AirMapUtils.getOrthodrome(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()), new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude()));
							double crosstime_msec = 2*calculateTime_msec(velocity, ACCELERATION); //acceleration, deceleration
							double crossDistance_km = calculateDistance_km(crosstime_msec, ACCELERATION); //acceleration, deceleration 
							double crossDistance = waypointDistance - crossDistance_km;
							double totalCrossTime_msec = crossDistance>0.0 ? crosstime_msec : calculateAccelerationTime_msec(waypointDistance, ACCELERATION);
							distance += waypointDistance;
							deltaTimeInMsec += totalCrossTime_msec; //acceleration and deceleration in msec
								Log.d($CLASS_NAME, String.format("MoveToElement (start/stop)acceleration time = %8.1f sec", totalCrossTime_msec / 1000));
		
							if (crossDistance > 0.0) { //time up to const velocity after acceleration
								double constVelocityTime = (crossDistance / velocity) * 60 * 60 * 1000;  // h in msec
								deltaTimeInMsec += constVelocityTime;
									Log.d($CLASS_NAME, String.format("MoveToElement time const speed = %8.1f sec", constVelocityTime / 1000));
							}
							this.lastBearing = this.lastLocation.bearingTo(this.currentLocation);
						}
					}
					else if (element instanceof WaitElement) {
						// Each wait puts a yellow bullet on the first plan point, not at the
						// wait's own position.
						addPositionMarker(((MoveToElement)this.flightPlan.get(0)).getGeoPoint(), R.drawable.yellow_bullet_small);
						deltaTimeInMsec += ((WaitElement)element).getDuration()*1000;
					}
				}
				
				this.wayPathOrBounds = mapboxMap.addPolyline(polylineOptionsScan);
				// addTimeTextMarker adds the take-off and landing legs when a start point is
				// known.
				if (getContext() != null) addTimeTextMarker(distance, deltaTimeInMsec);
				if (this.flightPlan.get(0) instanceof MoveToElement && this.flightPlan.get(this.flightPlan.size()-1) instanceof MoveToElement) {
					addPositionMarker(((MoveToElement)this.flightPlan.get(0)).getGeoPoint(), R.drawable.green_bullet_small);
					addPositionMarker(((MoveToElement)this.flightPlan.get(this.flightPlan.size()-1)).getGeoPoint(), R.drawable.red_bullet_small);
				}
			}
			// Edge points are drawn after the path, white on odd themes and grey otherwise.
			for (LatLng bullet : this.scanAreaPoints) {
				if ((Preferences.getMapsViewThemeOrdinal(HottDataViewer.context) % 2) != 0) addPositionMarker(bullet, R.drawable.white_bullet_small);
				else addPositionMarker(bullet, R.drawable.gray_bullet_small);
			}
			
			break;
		}
	}
	
	/**
	 * Leaves edit mode, unregisters the edit listeners and saves the plan, the edge points and the
	 * start line, the same data onStop saves; it does not redraw.
	 */
	public void editStopSave() {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "wp_stop_edit");
		this.isGeoPointEdit = false;
		if (this.editMoveToElementListener != null) {
			mapboxMap.removeOnMapClickListener(this.editMoveToElementListener);
			this.editMoveToElementListener = null;
		}
		if (this.editTurnToElementListener != null) {
			mapboxMap.removeOnMapClickListener(this.editTurnToElementListener);
			this.editTurnToElementListener = null;
		}
		if (this.editAddEdgePointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editAddEdgePointListener);
			this.editAddEdgePointListener = null;
		}
		if (this.editStartPointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editStartPointListener);
			this.editStartPointListener = null;
		}
		if (this.editEndPointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editEndPointListener);
			this.editEndPointListener = null;
		}

		if (getActivity() != null) {
			Preferences.setSerializedFlightPlan(this.getContext(), serializeFlightPlan());
			Preferences.setGeoPoints(this.getContext(), serializeLatLngPoints(scanAreaPoints));
			Preferences.setGeoPointsLine(this.getContext(), serializeGeoPointsLine());
		}
	}
	
	/**
	 * Empties the plan and enters edit mode without redrawing; callers run update() themselves.
	 */
	public void editRemoveAll() {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "wp_remove_all");
		this.flightPlan.removeAllElements();
		this.flightPlan.clear();
		this.isGeoPointEdit = true;
	}
	
	/**
	 * Opens the move-to dialog for the last element, which must be a MoveToElement. Its position
	 * is prefilled, altitude and velocity come from the last-used values, and the result returns
	 * through editUpdateMoveTo.
	 */
	public void editManualMoveTo(HottDataViewer dataViewer) {
		if (this.flightPlan.size() > 0 && this.flightPlan.get(this.flightPlan.size()-1) instanceof MoveToElement) {
			Intent intent = new Intent(dataViewer, MoveToPointEdit.class);
			MoveToElement moveToElement = (MoveToElement) flightPlan.get(flightPlan.size() - 1);
			intent.putExtra("Latitude", moveToElement.getLatitude());
			intent.putExtra("Longitude", moveToElement.getLongitude());
			intent.putExtra("Altitude", this.lastUsedAltitude_m);
			intent.putExtra("Velocity", this.lastUsedVelocity_kmh);
			dataViewer.startActivityForResult(intent, HottDataViewer.EDIT_UPDATE_LAST_MOVE_TO);
		}
		else {
			if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(HottDataViewer.context, R.string.move_to_element_mismatch, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Removes the last element only when it has the expected type and shows a toast otherwise; in
	 * both cases edit mode is entered and the map redrawn. The other editRemoveLast methods up to
	 * editRemoveLastWait follow the same pattern for their types.
	 */
	public void editRemoveLastMoveTo() {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "editRemoveLastMoveTo");

		if (this.flightPlan.size() >= 1 && this.flightPlan.get(this.flightPlan.size()-1) instanceof MoveToElement)
				this.flightPlan.remove(flightPlan.size() - 1);
		else {
			if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(HottDataViewer.context, R.string.move_to_element_mismatch, Toast.LENGTH_SHORT).show();
		}
		this.isGeoPointEdit = true;
		update();
	}

	public void editRemoveLastMoveCircle() {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "editRemoveLastMoveCircle");

		if (this.flightPlan.size() >= 1 && this.flightPlan.get(this.flightPlan.size() - 1) instanceof MoveCircleElement)
			this.flightPlan.remove(flightPlan.size() - 1);
		else {
			if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(HottDataViewer.context, R.string.move_circle_element_mismatch, Toast.LENGTH_SHORT).show();
		}
		this.isGeoPointEdit = true;
		update();
	}

	public void editRemoveLastTurnTo() {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "editRemoveLastTurnTo");

		if (this.flightPlan.size() >= 1 && this.flightPlan.get(this.flightPlan.size()-1) instanceof TurnToElement)
			this.flightPlan.remove(flightPlan.size() - 1);
		else {
			if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(HottDataViewer.context, R.string.turn_to_element_mismatch, Toast.LENGTH_SHORT).show();
		}
		this.isGeoPointEdit = true;
		update();
	}

	public void editRemoveLastTurnBy() {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "editRemoveLastTurnBy");

		if (this.flightPlan.size() >= 1 && this.flightPlan.get(this.flightPlan.size()-1) instanceof TurnByElement)
			this.flightPlan.remove(flightPlan.size() - 1);
		else {
			if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(HottDataViewer.context, R.string.turn_by_element_mismatch, Toast.LENGTH_SHORT).show();
		}
		this.isGeoPointEdit = true;
		update();
	}

	public void editRemoveLastWait() {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "wp_remove_wait");
		if (this.flightPlan.size() >= 1 && this.flightPlan.get(this.flightPlan.size()-1) instanceof WaitElement)
				this.flightPlan.remove(flightPlan.size() - 1);
		else {
			if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(HottDataViewer.context, R.string.wait_mismatch, Toast.LENGTH_SHORT).show();
		}
		this.isGeoPointEdit = true;
		update();
	}

	/**
	 * Removes the last element whatever its type; an empty plan is left as it is.
	 */
	public void editRemoveLastElement() {
			if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "fp_remove_last_element");
			if (this.flightPlan.size() >= 1) this.flightPlan.remove(flightPlan.size() - 1);
			this.isGeoPointEdit = true;
			update();
	}

	/**
	 * When the plan is not empty, removes the first element and keeps removing until a
	 * MoveToElement leads or the plan is empty: [Move, Wait, TurnBy, Move2, ...] becomes [Move2,
	 * ...].
	 */
	public void editRemoveFirstElement() {
			if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "fp_remove_first_element");
			while (this.flightPlan.size() > 0) {
				this.flightPlan.remove(this.flightPlan.firstElement());
				if (flightPlan.size() > 0 && this.flightPlan.firstElement() instanceof MoveToElement) break;
			}
			this.isGeoPointEdit = true;
			update();		
	}

	public void editRemoveLastEdgePoint() {
			if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "wp_remove_edge_point");
			if (this.scanAreaPoints.size() >= 1) this.scanAreaPoints.remove(scanAreaPoints.size() - 1);
			this.isGeoPointEdit = true;
			update();	
	}

	/**
	 * Unlike the other edit actions, this one does not set edit mode.
	 */
	public void editRemoveAllEdgePoint() {
			if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "wp_remove_all_edge_point");
			this.scanAreaPoints.clear();
			update();	
	}

	/**
	 * Expects a non-empty plan. The result is applied only when the last element is a
	 * MoveToElement and altitude > 0, velocity ≠ 0 and both coordinates ≠ 0; any other combination
	 * throws InvalidParameterException, which the catch turns into a log entry and a toast.
	 */
	public void editUpdateMoveTo(Intent intent) {
		FlightPlanElement element = this.flightPlan.get(this.flightPlan.size() - 1);
		if (element instanceof MoveToElement && intent.getExtras() != null) {			
			// Logs the dialog coordinates, falling back to the element's own values when they are
			// missing.
			if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, String.format("old latitude = %10.7f old longitude = %10.7f", intent.getExtras().getDouble("Latitude", ((MoveToElement)element).getLatitude()), intent.getExtras().getDouble("Longitude", ((MoveToElement)element).getLongitude())));
			try {
				Integer altitude = intent.getExtras().get("Altitude")==null?null:intent.getExtras().getInt("Altitude");
				Integer velocity = intent.getExtras().get("Velocity")==null?null:intent.getExtras().getInt("Velocity");
				Double latitude = intent.getExtras().get("Latitude")==null?null:intent.getExtras().getDouble("Latitude");
				Double longitude = intent.getExtras().get("Longitude")==null?null:intent.getExtras().getDouble("Longitude");

				if (altitude != null && altitude>0 && velocity != null && velocity != 0 && latitude != null && latitude != 0.0 && longitude != null && longitude != 0.0) {
					((MoveToElement) element).setAltitude(altitude);
					((MoveToElement) element).setVelocity(velocity);
					((MoveToElement) element).setLatitude(latitude);
					((MoveToElement) element).setLongitude(longitude);
					this.lastUsedAltitude_m = altitude != null ? altitude : this.lastUsedAltitude_m;
					this.lastUsedVelocity_kmh = velocity != null ? velocity : this.lastUsedVelocity_kmh;
					this.isGeoPointEdit = true;
					update();
				} else
					throw new InvalidParameterException();

			} catch (Exception e) {
				Log.e($CLASS_NAME, e.getMessage(), e);
				if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(HottDataViewer.context, R.string.error_update_way_point, Toast.LENGTH_SHORT).show();
			}
		}
		if (this.editflightPlanButton != null) this.editflightPlanButton.requestFocus();
	}	
	
	/**
	 * Appends a MoveCircleElement when velocity, radius and angle are all present and non-zero.
	 */
	public void editUpdateMoveCircle(Intent intent) {
		if (intent.getExtras() != null) {
			try {
				Integer velocity = intent.getExtras().get("Velocity")==null?null:intent.getExtras().getInt("Velocity");
				Integer radius = intent.getExtras().get("Radius")==null?null:intent.getExtras().getInt("Radius");
				Double angle = intent.getExtras().get("Angle")==null?null:intent.getExtras().getDouble("Angle");

				if (velocity != null && velocity != 0 && radius != null && radius != 0 && angle != null && angle != 0.0) {
					// The assignments inside the arguments also store the three values as the
					// last-used ones.
					this.flightPlan.add(new MoveCircleElement(this.lastUsedRadius_m = intent.getExtras().getInt("Radius"), this.lastUsedAngle_degree = intent.getExtras().getDouble("Angle"), this.lastUsedVelocity_kmh = intent.getExtras().getInt("Velocity")));
					
					this.isGeoPointEdit = true;
					update();
				} 
				else {
					throw new InvalidParameterException();
				}
			} 
			catch (Exception e) {
				Log.e($CLASS_NAME, e.getMessage(), e);
				if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(HottDataViewer.context, R.string.error_update_way_point, Toast.LENGTH_SHORT).show();
			}
		}
		if (this.editflightPlanButton != null) this.editflightPlanButton.requestFocus();
	}	
	
	/**
	 * Any angle present in the result, including 0, becomes a new TurnByElement and the last-used
	 * angle.
	 */
	public void editUpdateTurnBy(Intent intent) {
		if (intent.getExtras() != null) {
			try {
				Double angle = intent.getExtras().get("Angle") == null ? null : intent.getExtras().getDouble("Angle");

				if (angle != null) {
					this.flightPlan.add(new TurnByElement(this.lastUsedAngle_degree = intent.getExtras().getDouble("Angle")));
					this.isGeoPointEdit = true;
					update();
				}
				else {
					throw new InvalidParameterException();
				}
			} 
			catch (Exception e) {
				Log.e($CLASS_NAME, e.getMessage(), e);
				if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(HottDataViewer.context, R.string.error_update_way_point, Toast.LENGTH_SHORT).show();
			}
		}
		if (this.editflightPlanButton != null) this.editflightPlanButton.requestFocus();
	}	
	
	/**
	 * A positive delay in seconds becomes a new WaitElement and the last-used delay.
	 */
	public void editUpdateWait(Intent intent) {
		if (intent.getExtras() != null) {
			try {
				Integer delay = intent.getExtras().get("Delay")==null?null:intent.getExtras().getInt("Delay");

				if (delay != null && delay > 0) {
					this.flightPlan.add(new WaitElement(this.lastUsedDelay_sec = intent.getExtras().getInt("Delay")));
					this.isGeoPointEdit = true;
					update();
				} 
				else {
					throw new InvalidParameterException();
				}
			} 
			catch (Exception e) {
				Log.e($CLASS_NAME, e.getMessage(), e);
				if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(HottDataViewer.context, R.string.error_update_wait_point, Toast.LENGTH_SHORT).show();
			}
		}
		if (this.editflightPlanButton != null) this.editflightPlanButton.requestFocus();
	}	
	
	/**
	 * Sets the dialog's altitude and velocity on every element. Elements that are not
	 * MoveToElements fail the cast, which is logged, and the loop goes on; isRedrawOnce makes
	 * update() draw the changed plan.
	 */
	public void editUpdateScanMoveTo(Intent intent) {
		if (intent.getExtras() != null) {
			this.lastUsedAltitude_m = intent.getExtras().getInt("Altitude");
			this.lastUsedVelocity_kmh = intent.getExtras().getInt("Velocity");
			for (FlightPlanElement element : this.flightPlan) {			
				try {
					((MoveToElement) element).setAltitude(this.lastUsedAltitude_m);
					((MoveToElement) element).setVelocity(this.lastUsedVelocity_kmh);
				} catch (Exception e) {
					Log.e($CLASS_NAME, e.getMessage());
				}
			}
		}
		this.isRedrawOnce = true;
		update();
	}	
	
	/**
	 * generating scan flight plan
	 */
	public void editUpdateScanParameter(Intent intent) {
		// Builds the scan plan: paths run north–south at fixed longitudes spaced
		// lastUsedDistProposal_m apart, starting half a spacing east of the leftmost vertex. For
		// each path, one walk forward and one backward through the vertex list from that vertex
		// find the two polygon edges it crosses, and the path runs between them, extended by the
		// overrun, changing direction from path to path.
		List<LatLng> sortedListLat, sortedListLng;
		double distanceLeftRight_m, distanceTopBottom_m, distanceHorFromEdge_degree;
		int horizontalPathCount;
		int indexNextLong, indexLastLong, indexLeftLong;
		double nextLong, lastLong, leftLong;
		double horizontalLongitude;
		//fly lines
		double distanceHorFromEdge_m;
		double toTop_m, toBot_m, edgeTop_m, edgeBot_m, nextBearing, lastBearing;
		double topLat, botLat;

		if (intent.getExtras() != null) {
			try {
				// Every dialog value is stored as last-used before the plan is generated, so a
				// failure further down still keeps them.
				this.lastUsedDistProposal_m = intent.getExtras().getDouble("distance");
				this.lastUsedDistProposalIndex = intent.getExtras().getInt("distance_array_index");
				this.lastUsedOverrun_m = intent.getExtras().getInt("overrun");
				this.lastUsedAltitude_m = intent.getExtras().getInt("altitude");
				this.lastUsedVelocity_kmh = intent.getExtras().getInt("velocity");
				if (HottDataViewer.DEBUG) Log.i($CLASS_NAME, String.format("distance = %f m, overrun = %d m, altitude = %d m, velocity = %d km/h", this.lastUsedDistProposal_m, this.lastUsedOverrun_m, this.lastUsedAltitude_m, this.lastUsedVelocity_kmh));

				this.lastUsedIsFlipHorizontal = intent.getExtras().getBoolean("is_flip_hor");
				this.lastUsedIsFlipVertical = intent.getExtras().getBoolean("is_flip_ver");				
				if (HottDataViewer.DEBUG) Log.i($CLASS_NAME, String.format("isFlipStartPositionHorizontal = %b, isFlipStartPositionVertical = %b", this.lastUsedIsFlipHorizontal, this.lastUsedIsFlipVertical));
			
				this.lastUsedIsDelayStep = intent.getExtras().getBoolean("is_step");				
				this.lastUsedDelayStep_m = intent.getExtras().getInt("step");
				this.lastUsedDelay_sec = intent.getExtras().getInt("delay");
				if (HottDataViewer.DEBUG) Log.i($CLASS_NAME, String.format("delay steps activated = %b, delayStep = %d m, delay = %d sec", this.lastUsedIsDelayStep, this.lastUsedDelayStep_m, this.lastUsedDelay_sec));
				
				// Needs at least three edge points; with fewer, only the dialog values are stored
				// and the plan stays unchanged.
				if (hasScanAreaPoints()) {
					//clean up flight plan
					editRemoveAll();
					//determine distance ratio
					lastLocation.setLatitude(scanAreaPoints.get(0).getLatitude());
					lastLocation.setLongitude(scanAreaPoints.get(0).getLongitude());
					// Metres per degree are measured at the first edge point by placing a second
					// point 1° further north, then 1° further east; around 48° latitude that is
					// about 111 km and 74 km.
					currentLocation.setLatitude(scanAreaPoints.get(0).getLatitude() + 1);
					currentLocation.setLongitude(scanAreaPoints.get(0).getLongitude());
					double distanceLat = lastLocation.distanceTo(currentLocation); //latitude distance of 1 degree
					currentLocation.setLatitude(scanAreaPoints.get(0).getLatitude());
					currentLocation.setLongitude(scanAreaPoints.get(0).getLongitude() + 1);
					double distanceLong = lastLocation.distanceTo(currentLocation); //longitude distance of 1 degree
					if (HottDataViewer.DEBUG) Log.i($CLASS_NAME, String.format("1° distanceLat = %4.2f m, 1° distanceLong = %4.2f m", distanceLat, distanceLong));

					//determine left and right
					sortedListLng = AirMapUtils.sortArrayLng(scanAreaPoints);
					if (HottDataViewer.DEBUG) Log.i($CLASS_NAME, String.format("mostLeftLatLng = %s", sortedListLng.get(0).toString()));
					if (HottDataViewer.DEBUG) Log.i($CLASS_NAME, String.format("mostRightLatLng = %s", sortedListLng.get(sortedListLng.size() - 1).toString()));
					// Width in metres between the smallest and the largest longitude, measured
					// along the latitude of the leftmost point.
					distanceLeftRight_m = getDistanceLeftRight_m(sortedListLng);
					
					//determine top and bottom
					sortedListLat = AirMapUtils.sortArrayLat(scanAreaPoints);
					// The height is only logged.
					distanceTopBottom_m = getDistanceTopBottom_m(sortedListLat);
					if (HottDataViewer.DEBUG) Log.i($CLASS_NAME, String.format("distanceLeftRight_m = %4.2f m, distanceTopBottom_m = %4.2f m", distanceLeftRight_m, distanceTopBottom_m));
					
					// The path count is the width divided by the spacing, rounded: 95 m at 10 m
					// gives 9.5 + 0.5, truncated to 10 paths at 5, 15, …, 95 m from the leftmost
					// vertex.
					horizontalPathCount = (int)((distanceLeftRight_m / lastUsedDistProposal_m) + 0.5);
					distanceHorFromEdge_m = lastUsedDistProposal_m / 2.0;
					// This degree value is only logged.
					distanceHorFromEdge_degree = distanceHorFromEdge_m / distanceLat;					
					if (HottDataViewer.DEBUG) Log.i($CLASS_NAME, String.format("numberParallelPathes = %d, horDistanceFromEdge_m = %4.2f m, distanceHorFromEdge_degree %8.6f°", horizontalPathCount, distanceHorFromEdge_m, distanceHorFromEdge_degree));					

					//determine neighbor edge points
					indexNextLong = 0; indexLeftLong = 0;
					// Finds the leftmost vertex; among equal longitudes the first one in the list
					// is kept.
					leftLong = scanAreaPoints.get(indexLeftLong).getLongitude();
					for (int i = 1; i<scanAreaPoints.size(); ++i) {
						if (scanAreaPoints.get(i).getLongitude() < leftLong) {
							leftLong = scanAreaPoints.get(i).getLongitude();
							indexNextLong = indexLeftLong = i;
						}
					}
					// Its neighbours in list order, wrapping at both ends, begin the two edge
					// walks: "next" moves forward through the list and "last" backward.
					indexLastLong = indexNextLong - 1;
					if (indexLastLong < 0) indexLastLong = scanAreaPoints.size() - 1;
					indexNextLong = indexLeftLong + 1;
					if (indexNextLong > scanAreaPoints.size() - 1) indexNextLong = 0;
					
					lastLocation.setLatitude(scanAreaPoints.get(indexLastLong).getLatitude());
					lastLocation.setLongitude(scanAreaPoints.get(indexLastLong).getLongitude());
					currentLocation.setLatitude(scanAreaPoints.get(indexLeftLong).getLatitude());
					currentLocation.setLongitude(scanAreaPoints.get(indexLeftLong).getLongitude());
					nextLocation.setLatitude(scanAreaPoints.get(indexNextLong).getLatitude());
					nextLocation.setLongitude(scanAreaPoints.get(indexNextLong).getLongitude());
					// 90 minus a compass bearing gives the edge's angle counter-clockwise from
					// east, so its tangent is metres north per metre east; an edge heading
					// north-east (45°) gives 45° and a rise of 1 m per metre.
					nextBearing = 90 - currentLocation.bearingTo(nextLocation);
					lastBearing = 90 - currentLocation.bearingTo(lastLocation);
					
					if (HottDataViewer.DEBUG) Log.i($CLASS_NAME, String.format("bearingNext = %4.2f°, bearingLast %4.2f°", nextBearing, lastBearing));
					
					// Longitudes of the current far ends of both walks; a path lying east of one
					// of them moves that walk on to the next edge.
					nextLong = scanAreaPoints.get(indexNextLong).getLongitude();
					lastLong = scanAreaPoints.get(indexLastLong).getLongitude();
					
					//add lines of the scan area
					Location locationNext = new Location("gps");
					Location locationLast = new Location("gps");
					// locationNext and locationLast hold the start vertex of the edge each walk is
					// on, and both begin at the leftmost vertex.
					locationNext.set(currentLocation);
					locationLast.set(currentLocation);
					// Adds 1 to the path index before the parity test, so a horizontal flip swaps
					// which paths run upwards and which downwards.
					int reverseDirection = this.lastUsedIsFlipHorizontal ? 1 : 0;

					//accumulated edge offsets of the passed edge points
					edgeTop_m = edgeBot_m = 0.0;
					for (int j = 0; j < horizontalPathCount; j++) {
						// Path j lies distanceHorFromEdge_m + j * spacing metres east of the
						// leftmost vertex, converted to degrees with the metres per degree of
						// longitude.
						horizontalLongitude = scanAreaPoints.get(indexLeftLong).getLongitude() + (distanceHorFromEdge_m + (j * lastUsedDistProposal_m))/distanceLong;
						if (HottDataViewer.DEBUG) Log.i($CLASS_NAME, String.format("horizontalLongitude = %9.6f°", horizontalLongitude));		
						
						//determine next edge point
						while (horizontalLongitude > nextLong) {
							// Before an edge is left, its whole north offset is added to
							// edgeTop_m; then the walk moves on to the following vertex and takes
							// that edge's angle.
							edgeTop_m += (Math.tan(nextBearing * Math.PI / 180) * ((nextLocation.getLongitude() - locationNext.getLongitude()) * distanceLong)); 
					
							locationNext.setLatitude(scanAreaPoints.get(indexNextLong).getLatitude());
							locationNext.setLongitude(scanAreaPoints.get(indexNextLong).getLongitude());
							//next index
							indexNextLong += 1;
							if (indexNextLong > (scanAreaPoints.size() - 1)) indexNextLong = 0;
							nextLocation.setLatitude(scanAreaPoints.get(indexNextLong).getLatitude());
							nextLocation.setLongitude(scanAreaPoints.get(indexNextLong).getLongitude());
							nextBearing = 90 - locationNext.bearingTo(nextLocation);
							if (HottDataViewer.DEBUG) Log.e($CLASS_NAME, String.format("bearingNext = %4.2f°, bearingLast %4.2f°", nextBearing, lastBearing));
							nextLong = scanAreaPoints.get(indexNextLong).getLongitude();
						}	
						// North offset of the forward walk at this path: the offsets of the
						// finished edges plus the rise along the current edge from its start
						// vertex to the path. With a first edge at 45° and path 0 at 5 m, toTop_m
						// is 5 m.
						toTop_m = edgeTop_m + Math.tan(nextBearing * Math.PI / 180) * ((j * lastUsedDistProposal_m + distanceHorFromEdge_m) - ((locationNext.getLongitude() - scanAreaPoints.get(indexLeftLong).getLongitude()) * distanceLong));
						if (HottDataViewer.DEBUG) Log.i($CLASS_NAME, String.format("nextIndex %d horDistanceFromEdge_m = %4.2f toTop_m = %4.2f°", indexNextLong, (j * lastUsedDistProposal_m + distanceHorFromEdge_m), toTop_m));

						//determine last edge point
						while (horizontalLongitude > lastLong) {
							// The backward walk does the same for the other side of the polygon.
							edgeBot_m += (Math.tan(lastBearing * Math.PI / 180) * ((lastLocation.getLongitude() - locationLast.getLongitude()) * distanceLong));
							
							locationLast.setLatitude(scanAreaPoints.get(indexLastLong).getLatitude());
							locationLast.setLongitude(scanAreaPoints.get(indexLastLong).getLongitude());
							//next index
							indexLastLong -= 1;
							if (indexLastLong < 0) indexLastLong = scanAreaPoints.size() - 1;
							lastLocation.setLatitude(scanAreaPoints.get(indexLastLong).getLatitude());
							lastLocation.setLongitude(scanAreaPoints.get(indexLastLong).getLongitude());
							lastBearing = 90 - locationLast.bearingTo(lastLocation);
							if (HottDataViewer.DEBUG) Log.e($CLASS_NAME, String.format("bearingNext = %4.2f°, bearingLast %4.2f°", nextBearing, lastBearing));
							lastLong = scanAreaPoints.get(indexLastLong).getLongitude();
						}	
						// toBot_m mirrors toTop_m for the backward walk; both are metres north of
						// the leftmost vertex.
						toBot_m = edgeBot_m + Math.tan(lastBearing * Math.PI / 180) * ((j * lastUsedDistProposal_m + distanceHorFromEdge_m) - ((locationLast.getLongitude() - scanAreaPoints.get(indexLeftLong).getLongitude()) * distanceLong));
						if (HottDataViewer.DEBUG) Log.i($CLASS_NAME, String.format("lastIndex %d horDistanceFromEdge_m = %4.2f toBot_m = %4.2f°", indexLastLong, (j * lastUsedDistProposal_m + distanceHorFromEdge_m), toBot_m));

						//transform to top/bottom up/down
						topLat = scanAreaPoints.get(indexLeftLong).getLatitude() + ((toTop_m + this.lastUsedOverrun_m) / distanceLat);
						// Both offsets become latitudes relative to the leftmost vertex; the
						// overrun moves the top end further north and the bottom end further
						// south.
						botLat = scanAreaPoints.get(indexLeftLong).getLatitude() + ((toBot_m - this.lastUsedOverrun_m) / distanceLat);

						// more detailed scan parameter
						if ((j + reverseDirection) % 2 == 0) {
							// Even paths, after the flip offset, run from the bottom end to the
							// top end and odd ones the other way, so each path starts where the
							// previous one ended its side.
							flightPlan.add(new MoveToElement(botLat, horizontalLongitude, lastUsedAltitude_m, lastUsedVelocity_kmh));
							// Intermediate stops need a step shorter than the path between the two
							// edges.
							if (lastUsedIsDelayStep && (lastUsedDelayStep_m < toTop_m-toBot_m)) {
								int delayStep = 2;
								double delayStepLatitude = scanAreaPoints.get(indexLeftLong).getLatitude() + ((toBot_m + lastUsedDelayStep_m) / distanceLat);
								double delayStepLatitudeLimit = scanAreaPoints.get(indexLeftLong).getLatitude() + (toTop_m / distanceLat);
								// Stops lie step, 2 * step, … metres from the starting end while
								// they stay within the far edge and the overrun end: toBot 0,
								// toTop 35 and step 10 give MoveTo and Wait pairs at 10, 20 and 30
								// m.
								while (delayStepLatitudeLimit >= delayStepLatitude && topLat >= delayStepLatitude) {
									flightPlan.add(new MoveToElement(delayStepLatitude, horizontalLongitude, lastUsedAltitude_m, lastUsedVelocity_kmh));
									flightPlan.add(new WaitElement(lastUsedDelay_sec));
									delayStepLatitude = scanAreaPoints.get(indexLeftLong).getLatitude() + ((toBot_m + delayStep*lastUsedDelayStep_m) / distanceLat);
									++delayStep;
								}
							}
							flightPlan.add(new MoveToElement(topLat, horizontalLongitude, lastUsedAltitude_m, lastUsedVelocity_kmh));
						}
						else {
							// In the other direction the stops count down from the top end.
							flightPlan.add(new MoveToElement(topLat, horizontalLongitude, lastUsedAltitude_m, lastUsedVelocity_kmh));
							if (lastUsedIsDelayStep && (lastUsedDelayStep_m < (toTop_m-toBot_m))) {
								int delayStep = 2;
								double delayStepLatitude = scanAreaPoints.get(indexLeftLong).getLatitude() + ((toTop_m - lastUsedDelayStep_m) / distanceLat);
								double delayStepLatitudeLimit = scanAreaPoints.get(indexLeftLong).getLatitude() + (toBot_m / distanceLat);
								while (delayStepLatitudeLimit <= delayStepLatitude && botLat <= delayStepLatitude) {
									flightPlan.add(new MoveToElement(delayStepLatitude, horizontalLongitude, lastUsedAltitude_m, lastUsedVelocity_kmh));
									flightPlan.add(new WaitElement(lastUsedDelay_sec));
									delayStepLatitude = scanAreaPoints.get(indexLeftLong).getLatitude() + ((toTop_m - delayStep*lastUsedDelayStep_m) / distanceLat);
									++delayStep;
								}
							}
							flightPlan.add(new MoveToElement(botLat, horizontalLongitude, lastUsedAltitude_m, lastUsedVelocity_kmh));
						}
						
					}
					
					// A vertical flip reverses the order of the moves: each MoveToElement is
					// inserted at index 0 and any other element at index 1, right behind the move
					// just inserted, so each wait stays after its own move. [M1, W1, M2, W2]
					// becomes [M2, W2, M1, W1].
					if (lastUsedIsFlipVertical) {
						FlightPlan clonePlan = (FlightPlan) this.flightPlan.clone();
						this.flightPlan.clear();
						for (FlightPlanElement element : clonePlan) {
							if (element instanceof MoveToElement) {
								this.flightPlan.add(0, element);
							} 
							else
								this.flightPlan.add(1, element);
						}
					}
					
					// editRemoveAll set edit mode, so update() clears the map and draws the new
					// plan.
					update();
				}
			} 
			catch (Exception e) {
				Log.e($CLASS_NAME, e.getMessage(), e);
				if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(HottDataViewer.context, R.string.error_update_scan_parameter, Toast.LENGTH_SHORT).show();
			}
		}
		if (this.editflightPlanButton != null) this.editflightPlanButton.requestFocus();
	}

	/**
	 * Uses lastLocation and currentLocation and so overwrites whatever a caller kept there; the
	 * distance runs along the longitude of the first entry.
	 */
	private double getDistanceTopBottom_m(List<LatLng> sortedListLat) {
		lastLocation.setLatitude(sortedListLat.get(0).getLatitude());
		lastLocation.setLongitude(sortedListLat.get(0).getLongitude());
		currentLocation.setLatitude(sortedListLat.get(sortedListLat.size() - 1).getLatitude()); //bot
		currentLocation.setLongitude(sortedListLat.get(0).getLongitude());
		return lastLocation.distanceTo(currentLocation);
	}

	/**
	 * Same for the width, measured along the latitude of the first, leftmost entry; it also
	 * overwrites the shared Locations.
	 */
	private double getDistanceLeftRight_m(List<LatLng> sortedListLng) {
		lastLocation.setLatitude(sortedListLng.get(0).getLatitude()); //left
		lastLocation.setLongitude(sortedListLng.get(0).getLongitude());
		currentLocation.setLongitude(sortedListLng.get(sortedListLng.size() - 1).getLongitude());//right
		currentLocation.setLatitude(sortedListLng.get(0).getLatitude());
		return lastLocation.distanceTo(currentLocation);
	}

	/**
	 * Switches map clicks to adding MoveToElements; choosing the action again while it is active
	 * starts a new point instead of moving the last one.
	 */
	public void editAddMoveTo() {
		if (HottDataViewer.DEBUG) {
			Log.d($CLASS_NAME, "add_move_to");
		}
		if (this.editTurnToElementListener != null) {
			mapboxMap.removeOnMapClickListener(this.editTurnToElementListener);
			this.editTurnToElementListener = null;
		}
		if (editAddEdgePointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editAddEdgePointListener);
			this.editAddEdgePointListener = null;
		}
		if (editStartPointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editStartPointListener);
			this.editStartPointListener = null;
		}
		if (editEndPointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editEndPointListener);
			this.editEndPointListener = null;
		}
		if (editRealStartPositionListener != null) {
			mapboxMap.removeOnMapClickListener(this.editRealStartPositionListener);
			this.editRealStartPositionListener = null;
		}
		this.isGeoPointEdit = true;
		if (this.editMoveToElementListener == null) {
			this.editMoveToElementListener = new MoveToElementOnMapClickListener();
			mapboxMap.addOnMapClickListener(editMoveToElementListener);
		}
		else
			this.editMoveToElementListener.resetIsOnePointAdded();
	}
	
	/**
	 * Switches map clicks to picking the real start position; isGeoPointEdit is left as it is, so
	 * outside edit mode the redraw-and-recentre listener also runs on each click.
	 */
	public void editAddStartPosition() {
		if (HottDataViewer.DEBUG) {
			Log.d($CLASS_NAME, "add_real_start_position");
		}
		if (this.editTurnToElementListener != null) {
			mapboxMap.removeOnMapClickListener(this.editTurnToElementListener);
			this.editTurnToElementListener = null;
		}
		if (editAddEdgePointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editAddEdgePointListener);
			this.editAddEdgePointListener = null;
		}
		if (editStartPointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editStartPointListener);
			this.editStartPointListener = null;
		}
		if (editEndPointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editEndPointListener);
			this.editEndPointListener = null;
		}
		if (this.editMoveToElementListener != null) {
			mapboxMap.removeOnMapClickListener(this.editMoveToElementListener);
			this.editMoveToElementListener = null;
		}
		if (this.editRealStartPositionListener == null) {
			this.editRealStartPositionListener = new RealStartPositionOnMapClickListener();
			mapboxMap.addOnMapClickListener(editRealStartPositionListener);
		}
	}

	/**
	 * Offers ten spacing proposals from 5 to 50 m in steps of 5, each widened so that the
	 * remainder of the width is spread over the paths: i + (width mod i) / (width / i). A width of
	 * 95 m and i = 10 give 10 + 5 / 9.5 = 10.53.
	 */
	public void editScanParameter(HottDataViewer dataViewer) {
		if (hasScanAreaPoints()) {
			double distanceLeftRight_m = getDistanceLeftRight_m(AirMapUtils.sortArrayLng(this.scanAreaPoints));
			StringBuilder sb = new StringBuilder();
			for (int i = 5; i < 51; i = i + 5) {
				// Locale.ENGLISH keeps a dot as decimal separator whatever the device locale, so
				// the ';' split below sees one number per proposal.
				sb.append(String.format(Locale.ENGLISH, "%4.2f", i + (distanceLeftRight_m % i) / (distanceLeftRight_m / i)));
				sb.append(";");
			}
			// Drops the trailing ';'.
			sb.deleteCharAt(sb.length() - 1);
			final ArrayList<String> distanceList = new ArrayList<String>();
			distanceList.addAll(Arrays.asList(sb.toString().split(";")));
	
			Intent intent = new Intent(dataViewer, ScanFlightPlanEdit.class);
			intent.putExtra("distance", lastUsedDistance_m);
			intent.putStringArrayListExtra("distance_array", distanceList);
			intent.putExtra("distance_array_index", lastUsedDistProposalIndex);
			intent.putExtra("overrun", lastUsedOverrun_m);
			intent.putExtra("altitude", lastUsedAltitude_m);
			intent.putExtra("velocity", lastUsedVelocity_kmh);
			intent.putExtra("is_flip_hor", lastUsedIsFlipHorizontal);
			intent.putExtra("is_flip_ver", lastUsedIsFlipVertical);
			intent.putExtra("is_step", lastUsedIsDelayStep);
			intent.putExtra("step", lastUsedDelayStep_m);
			intent.putExtra("delay", lastUsedDelay_sec);
			dataViewer.startActivityForResult(intent, HottDataViewer.EDIT_SCAN_PARAMETER);
		}
	}

	/**
	 * A stable fix at 48.0000, 9.0000 and a picked point at 48.0002, 9.0001 give a correction of
	 * 0.0002, 0.0001 degrees, which getCorrectedLatLng adds to every track point. The correction
	 * needs both points and a non-empty plan; in every case the picking listener is removed, both
	 * points are cleared and the map is redrawn.
	 */
	public void editExecCorrection() {
		if (stableStartLatLng != null && updateStartLatLng != null && flightPlan.size() > 0) {
			double lat = updateStartLatLng.getLatitude() - stableStartLatLng.getLatitude();
			double lng = updateStartLatLng.getLongitude() - stableStartLatLng.getLongitude();
			correctionLatLng = new LatLng(lat, lng);
			startPointLatLng = updateStartLatLng; 
		}
		if (editRealStartPositionListener != null) {
			mapboxMap.removeOnMapClickListener(editRealStartPositionListener);
			editRealStartPositionListener = null;
		}
		updateStartLatLng = null;
		stableStartLatLng = null;
		isRedrawOnce = true;
		update();
	}
	
	/**
	 * && binds tighter than ||, so stop-edit is hidden when both the plan and the line are empty,
	 * or when not editing.
	 */
	public void setSimpleWayPointMenu(Menu menu) {
		if (this.flightPlan.getGeoPoints().size() == 0 && this.linePoints.size() == 0 || !this.isGeoPointEdit) menu.findItem(R.id.wp_stop_edit).setVisible(false);
		if (this.flightPlan.getGeoPoints().size() == 0) {
			menu.findItem(R.id.wp_remove_point).setVisible(false);
			menu.findItem(R.id.wp_remove_all).setVisible(false);
		}
		if (this.linePoints.size() == 0) menu.findItem(R.id.start_line_remove).setVisible(false);
	}
	
	/**
	 * Export and transfer need at least three elements and no editing in progress, add actions
	 * depend on the last element (no turn after a turn, no wait after a wait), and import is
	 * offered only for an empty plan. Correction items need a stable fix, execution also a picked
	 * point, and while data is gathered with a stable fix all editing, import and export items are
	 * hidden.
	 */
	public void setFlightPlanMenu(Menu menu) {
		if (this.flightPlan.size() == 0 || !this.isGeoPointEdit) menu.findItem(R.id.fp_stop_edit).setVisible(false); 	
		if (this.isGeoPointEdit || this.flightPlan.size() < 3) {
			menu.findItem(R.id.fp_hfp_export).setVisible(false);
			menu.findItem(R.id.fp_hfp_transfer).setVisible(false);
		}
		if (this.flightPlan.size() == 0) {
			menu.findItem(R.id.fp_remove_all).setVisible(false);
			menu.findItem(R.id.fp_remove_last_element).setVisible(false);
			menu.findItem(R.id.fp_remove_first_element).setVisible(false);
			menu.findItem(R.id.fp_edit_move_to).setVisible(false);
			menu.findItem(R.id.fp_add_turn_to).setVisible(false);
			menu.findItem(R.id.fp_add_turn_by).setVisible(false);
			menu.findItem(R.id.fp_add_wait).setVisible(false);
		}
		if (this.flightPlan.size() > 0) {
			if (!(this.flightPlan.lastElement() instanceof MoveToElement)) menu.findItem(R.id.fp_edit_move_to).setVisible(false);
			if (this.flightPlan.lastElement() instanceof TurnToElement) {
				menu.findItem(R.id.fp_add_turn_to).setVisible(false);
				menu.findItem(R.id.fp_add_turn_by).setVisible(false);
			}
			if (this.flightPlan.lastElement() instanceof TurnByElement) {
				menu.findItem(R.id.fp_add_turn_to).setVisible(false);
				menu.findItem(R.id.fp_add_turn_by).setVisible(false);
			}
			if (this.flightPlan.lastElement() instanceof WaitElement) menu.findItem(R.id.fp_add_wait).setVisible(false);
			menu.findItem(R.id.fp_hfp_import).setVisible(false);
		}
		
		if (this.stableStartLatLng == null) {
			menu.findItem(R.id.fp_select_real_point).setVisible(false);
			menu.findItem(R.id.fp_exec_correction).setVisible(false);
		}		
		else {
			if (this.updateStartLatLng == null) {
				menu.findItem(R.id.fp_exec_correction).setVisible(false);
			}		
			if (isDataGatheringActive()) {
				menu.findItem(R.id.fp_add_move_to).setVisible(false);
				menu.findItem(R.id.fp_edit_move_to).setVisible(false);
				menu.findItem(R.id.fp_add_turn_to).setVisible(false);
				menu.findItem(R.id.fp_add_turn_by).setVisible(false);
				menu.findItem(R.id.fp_add_wait).setVisible(false);
				menu.findItem(R.id.fp_remove_all).setVisible(false);
				menu.findItem(R.id.fp_remove_last_element).setVisible(false);
				menu.findItem(R.id.fp_remove_first_element).setVisible(false);
				menu.findItem(R.id.fp_hfp_import).setVisible(false);
				menu.findItem(R.id.fp_hfp_export).setVisible(false);
				menu.findItem(R.id.fp_hfp_transfer).setVisible(false);
			}		
		}			
	}

	/**
	 * Scan parameters need three edge points, export and transfer need at least three plan
	 * elements outside editing, and imports need an empty plan. Adding edge points is hidden for
	 * plans with more than five elements and no edge points.
	 */
	public void setScanMenu(Menu menu) {
		if (this.flightPlan.size() == 0 || !this.isGeoPointEdit) menu.findItem(R.id.fp_stop_edit).setVisible(false); 
		if (this.scanAreaPoints.size() < 3) menu.findItem(R.id.scan_edit_parameter).setVisible(false); 
		
		if (this.flightPlan.size() == 0 || !this.isGeoPointEdit) {
			menu.findItem(R.id.fp_stop_edit).setVisible(false); 
			menu.findItem(R.id.scan_edit_altitude_velocity).setVisible(false); 
		}
		if (this.scanAreaPoints.size() < 1) {
			menu.findItem(R.id.scan_remove_edge_point).setVisible(false);
			menu.findItem(R.id.scan_remove_all_edge).setVisible(false);
		}
		if (this.flightPlan.size() < 1) {
			menu.findItem(R.id.fp_remove_all).setVisible(false);
			menu.findItem(R.id.fp_hfp_export).setVisible(false);
			menu.findItem(R.id.fp_hfp_transfer).setVisible(false);
		}
		if (this.isGeoPointEdit || this.flightPlan.size() < 3) {
			menu.findItem(R.id.fp_hfp_export).setVisible(false);
			menu.findItem(R.id.fp_hfp_transfer).setVisible(false);
		}
		if (this.flightPlan.size() != 0) {
			menu.findItem(R.id.fp_kml_import).setVisible(false);
			menu.findItem(R.id.fp_hfp_import).setVisible(false);
		}
		// This case covers a plan that exists without any edge points.
		if (this.flightPlan.size() > 5 && this.scanAreaPoints.size() < 1) menu.findItem(R.id.scan_add_edge_point).setVisible(false); 
			
		if (this.stableStartLatLng == null) {
			menu.findItem(R.id.fp_select_real_point).setVisible(false);
			menu.findItem(R.id.fp_exec_correction).setVisible(false);
		}		
		else {
			if (this.updateStartLatLng == null) {
				menu.findItem(R.id.fp_exec_correction).setVisible(false);
			}		
			if (isDataGatheringActive()) {
				menu.findItem(R.id.scan_add_edge_point).setVisible(false);
				menu.findItem(R.id.scan_remove_edge_point).setVisible(false);
				menu.findItem(R.id.scan_remove_all_edge).setVisible(false);
				menu.findItem(R.id.fp_remove_all).setVisible(false);
				menu.findItem(R.id.scan_edit_altitude_velocity).setVisible(false);
				menu.findItem(R.id.scan_edit_parameter).setVisible(false);
				menu.findItem(R.id.fp_kml_import).setVisible(false);
				menu.findItem(R.id.fp_hfp_import).setVisible(false);
				menu.findItem(R.id.fp_hfp_export).setVisible(false);
				menu.findItem(R.id.fp_hfp_transfer).setVisible(false);
			}		
		}			
	}

	private boolean hasScanAreaPoints() {
		return this.scanAreaPoints.size() >= 3;
	}

	/**
	 * Opens the circle dialog with the last-used values; the result returns through
	 * editUpdateMoveCircle.
	 */
	public void editAddMoveCircle(HottDataViewer dataViewer) {
		Intent intent = new Intent(dataViewer, MoveCircleEdit.class);

		intent.putExtra("Radius", this.lastUsedRadius_m);
		intent.putExtra("Angle", this.lastUsedAngle_degree);
		intent.putExtra("Velocity", this.lastUsedVelocity_kmh);
		dataViewer.startActivityForResult(intent, HottDataViewer.EDIT_MOVE_CIRCLE_WAY_POINT);
	}

	/**
	 * The turn-by dialog also receives radius and velocity, but editUpdateTurnBy reads back only
	 * the angle.
	 */
	public void editAddTurnBy(HottDataViewer dataViewer) {
		Intent intent = new Intent(dataViewer, TurnByPointEdit.class);

		intent.putExtra("Radius", this.lastUsedRadius_m);
		intent.putExtra("Angle", this.lastUsedAngle_degree);
		intent.putExtra("Velocity", this.lastUsedVelocity_kmh);
		dataViewer.startActivityForResult(intent, HottDataViewer.EDIT_TURN_BY_WAY_POINT);
	}

	/**
	 * Prefills altitude and velocity from the first element, which has to be a MoveToElement.
	 */
	public void editScanMoveTo(HottDataViewer dataViewer) {
		if (this.flightPlan.size() > 0) {
			Intent intent = new Intent(dataViewer, ScanMoveToEdit.class);
			intent.putExtra("Altitude", ((MoveToElement)this.flightPlan.get(0)).getAltitude());
			intent.putExtra("Velocity", ((MoveToElement)this.flightPlan.get(0)).getVelocity());
			dataViewer.startActivityForResult(intent, HottDataViewer.EDIT_SCAN_MOVE_TO_POINT);
		} else
			Log.e($CLASS_NAME, "scan flight plan can not modified, it lacks of elements!");
	}

	public void editAddTurnTo() {
		if (HottDataViewer.DEBUG) {
			Log.d($CLASS_NAME, "add_turn_to");
		}
		if (this.editMoveToElementListener != null) {
			mapboxMap.removeOnMapClickListener(this.editMoveToElementListener);
			this.editMoveToElementListener = null;
		}
		if (editAddEdgePointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editAddEdgePointListener);
			this.editAddEdgePointListener = null;
		}
		if (editStartPointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editStartPointListener);
			this.editStartPointListener = null;
		}
		if (editEndPointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editEndPointListener);
			this.editEndPointListener = null;
		}
		if (editRealStartPositionListener != null) {
			mapboxMap.removeOnMapClickListener(this.editRealStartPositionListener);
			this.editRealStartPositionListener = null;
		}
		// A TurnTo needs a position to turn from, so the last element has to carry coordinates;
		// otherwise a toast is shown and no listener is installed.
		if (!this.flightPlan.lastElementHasLatLng()) {
			if (getActivity().getBaseContext() != null && !getActivity().isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(getActivity().getBaseContext(), R.string.error_missing_coordinate_reference, Toast.LENGTH_SHORT).show();
			return;
		}
		this.isGeoPointEdit = true;
		if (this.editTurnToElementListener == null) {
			this.editTurnToElementListener = new TurnToElementOnMapClickListener();
			mapboxMap.addOnMapClickListener(editTurnToElementListener);
		}
		else
			this.editTurnToElementListener.resetIsOnePointAdded();
	}

	/**
	 * A wait needs at least one element before it.
	 */
	public void editAddWait(HottDataViewer dataViewer) {
		if (this.flightPlan.size() == 0) {
			if (getActivity().getBaseContext() != null && !getActivity().isFinishing()) me.drakeet.support.toast.ToastCompat.makeText(getActivity().getBaseContext(), R.string.error_add_wait_point, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(dataViewer, WaitPointEdit.class);
		intent.putExtra("Delay", lastUsedDelay_sec);
		dataViewer.startActivityForResult(intent, HottDataViewer.EDIT_DELAY_WAY_POINT);
	}

	/**
	 * Switches map clicks to adding scan edge points.
	 */
	public void editAddEdgePoint() {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "add_edge_point");

		if (this.editTurnToElementListener != null) {
			mapboxMap.removeOnMapClickListener(this.editTurnToElementListener);
			this.editTurnToElementListener = null;
		}
		if (this.editMoveToElementListener != null) {
			mapboxMap.removeOnMapClickListener(this.editMoveToElementListener);
			this.editMoveToElementListener = null;
		}
		if (editStartPointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editStartPointListener);
			this.editStartPointListener = null;
		}
		if (editEndPointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editEndPointListener);
			this.editEndPointListener = null;
		}
		if (editRealStartPositionListener != null) {
			mapboxMap.removeOnMapClickListener(this.editRealStartPositionListener);
			this.editRealStartPositionListener = null;
		}
		
		this.isGeoPointEdit = true;
		if (this.editAddEdgePointListener == null) {
			this.editAddEdgePointListener = new EdgePointOnMapClickListener();
			mapboxMap.addOnMapClickListener(editAddEdgePointListener);
		}
		else
			this.editAddEdgePointListener.resetIsOnePointAdded();
	}

	public TextView getEditflightPlanButton() {
		return this.editflightPlanButton;
	}
	
	/**
	 * Writes "lat,lng" pairs joined by ':', for example "48.123456,9.654321:47.1,8.2"; the
	 * trailing ':' is dropped only when the text is longer than 10 characters.
	 */
	private String serializeLatLngPoints(List<LatLng> geoPoints) {
		StringBuilder sb = new StringBuilder();
		for (LatLng latLng : geoPoints) {
			sb.append(latLng.getLatitude()).append(',').append(latLng.getLongitude()).append(':');
		}
		if (sb.length() > 10) sb.deleteCharAt(sb.length() - 1);
		
		return sb.toString();
	}

	/**
	 * Rebuilds the edge list from the stored text. Parts of 10 characters or fewer, parts without
	 * a comma and parts whose numbers fail to parse are skipped, and a new list instance replaces
	 * the old one.
	 */
	private void deserializeEdgePoints() {
		String[] wPoints = Preferences.getGeoPoints(getActivity().getBaseContext()).split(":");
		this.scanAreaPoints = new ArrayList<LatLng>();
		for (int i = 0; wPoints != null && wPoints.length >= 1 && i < wPoints.length; i++) {
			if(wPoints[i].length() > 10 && wPoints[i].contains(",")) {
				try {
					String[] points = wPoints[i].split(",");
					this.scanAreaPoints.add(new LatLng(Double.valueOf(points[0]), Double.valueOf(points[1])));
				} catch (NumberFormatException e) {
				}
			}
		}
	}
	
	/**
	 * Same format as serializeLatLngPoints, used for the start line.
	 */
	private String serializeGeoPointsLine() {
		StringBuilder sb = new StringBuilder();
		for (LatLng latLng : this.linePoints) {
			sb.append(latLng.getLatitude()).append(',').append(latLng.getLongitude()).append(':');
		}
		if (sb.length() > 10) sb.deleteCharAt(sb.length() - 1);
		
		return sb.toString();
	}

	/**
	 * Same parsing rules as deserializeEdgePoints; a part that fails to parse is logged.
	 */
	private void deserializeGeoPointsLine() {
		if (getActivity() != null) {
			String[] wPoints = Preferences.getGeoPointsLine(getContext()).split(":");
			this.linePoints = new ArrayList<LatLng>();
			for (int i = 0; wPoints.length >= 1 && i < wPoints.length; i++) {
				if(wPoints[i].length() > 10 && wPoints[i].contains(",")) {
					try {
						String[] points = wPoints[i].split(",");
						try {
							this.linePoints.add(new LatLng(Double.valueOf(points[0]), Double.valueOf(points[1])));
						} catch (NumberFormatException e) {
							Log.e($CLASS_NAME, e.getMessage(), e);
						}
					} catch (NumberFormatException e) {
					}
				}
			}
		}
	}

	/**
	 * Switches map clicks to setting start-line points.
	 */
	public void lineAddStartPoint() {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "line_add_start_point");
		
		this.isGeoPointEdit = true;				
		if (this.editMoveToElementListener != null) {
			mapboxMap.removeOnMapClickListener(this.editMoveToElementListener);
			this.editMoveToElementListener = null;
		}
		if (this.editTurnToElementListener != null) {
			mapboxMap.removeOnMapClickListener(this.editTurnToElementListener);
			this.editTurnToElementListener = null;
		}
		if (editAddEdgePointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editAddEdgePointListener);
			this.editAddEdgePointListener = null;
		}
		if (editEndPointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editEndPointListener);
			this.editEndPointListener = null;
		}
		if (editRealStartPositionListener != null) {
			mapboxMap.removeOnMapClickListener(this.editRealStartPositionListener);
			this.editRealStartPositionListener = null;
		}
		
		if (this.editStartPointListener == null) {
			this.editStartPointListener = new StartPointOnMapClickListener();
			mapboxMap.addOnMapClickListener(editStartPointListener);
		}
		else
			this.editStartPointListener.resetIsOnePointAdded();
	}

	/**
	 * Switches map clicks to setting start-line points through the end-point listener.
	 */
	public void lineAddEndPoint() {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "line_add_end_point");
		
		this.isGeoPointEdit = true;				
		if (this.editMoveToElementListener != null) {
			mapboxMap.removeOnMapClickListener(this.editMoveToElementListener);
			this.editMoveToElementListener = null;
		}
		if (this.editTurnToElementListener != null) {
			mapboxMap.removeOnMapClickListener(this.editTurnToElementListener);
			this.editTurnToElementListener = null;
		}
		if (this.editAddEdgePointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editAddEdgePointListener);
			this.editAddEdgePointListener = null;
		}
		if (this.editStartPointListener != null) {
			mapboxMap.removeOnMapClickListener(this.editStartPointListener);
			this.editStartPointListener = null;
		}
		if (editRealStartPositionListener != null) {
			mapboxMap.removeOnMapClickListener(this.editRealStartPositionListener);
			this.editRealStartPositionListener = null;
		}
		
		if (this.editEndPointListener == null) {
			this.editEndPointListener = new EndPointOnMapClickListener();
			mapboxMap.addOnMapClickListener(editEndPointListener);
		}
		else
			this.editEndPointListener.resetIsOnePointAdded();
	}

	/**
	 * Clears both start-line points and redraws in edit mode.
	 */
	public void lineEditRemoveAll() {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "line_remove_all");

		this.linePoints.clear();

		this.isGeoPointEdit = true;
		update();
	}

	/**
	 * The first click in a session appends a point; each later click clears the whole line list
	 * and starts it again with that point.
	 */
	private class EndPointOnMapClickListener implements MapboxMap.OnMapClickListener{
		boolean isOnePointAdded = false;
		void resetIsOnePointAdded() {this.isOnePointAdded = false;};

		@Override
		public void onMapClick(@NonNull LatLng point) {
			if (this.isOnePointAdded) {
				linePoints.clear();
			}
			linePoints.add(point);
			this.isOnePointAdded = true;
			update();
		}
		
	}

	/**
	 * Behaves exactly like the end-point listener.
	 */
	private class StartPointOnMapClickListener implements MapboxMap.OnMapClickListener{
		boolean isOnePointAdded = false;
		void resetIsOnePointAdded() {this.isOnePointAdded = false;};

		@Override
		public void onMapClick(@NonNull LatLng point) {
			if (this.isOnePointAdded) {
				linePoints.clear();
			}
			linePoints.add(point);
			this.isOnePointAdded = true;
			update();
		}
		
	}

	/**
	 * The first click appends an edge point; later clicks in the same session move it by replacing
	 * the last point, until resetIsOnePointAdded starts a new one.
	 */
	private class EdgePointOnMapClickListener implements MapboxMap.OnMapClickListener {
		boolean isOnePointAdded = false;
		void resetIsOnePointAdded() {this.isOnePointAdded = false;};

		@Override
		public void onMapClick(@NonNull LatLng point) {
			if (this.isOnePointAdded && scanAreaPoints.size() > 0) {
				scanAreaPoints.remove(scanAreaPoints.size()-1);
			}
			scanAreaPoints.add(point);
			this.isOnePointAdded = true;
			update();
		}
	}

	/**
	 * listener class takes latitude longitude points from click events on map view
	 */
	private class TurnToElementOnMapClickListener implements MapboxMap.OnMapClickListener {
		/**
		 * Later clicks in a session replace the TurnToElement added by the first one, as long as
		 * the plan is not empty.
		 */
		boolean isOnePointAdded = false;
		void resetIsOnePointAdded() {this.isOnePointAdded = false;};

		@Override
		public void onMapClick(@NonNull LatLng point) {
			if (this.isOnePointAdded && flightPlan.size() > 0) {
				flightPlan.remove(flightPlan.size()-1);
			}
			flightPlan.add(new TurnToElement(point.getLatitude(), point.getLongitude()));
			this.isOnePointAdded = true;
			update();
		}
	}

	/**
	 * listener class takes latitude longitude points from click events on map view
	 */
	private class MoveToElementOnMapClickListener implements MapboxMap.OnMapClickListener {
		/**
		 * Later clicks in a session replace the MoveToElement added by the first one; new moves
		 * take the last-used altitude and velocity.
		 */
		boolean isOnePointAdded = false;
		void resetIsOnePointAdded() {this.isOnePointAdded = false;};
		
		@Override
		public void onMapClick(@NonNull LatLng point) {
			if (this.isOnePointAdded && flightPlan.size() > 0) {
				flightPlan.remove(flightPlan.size()-1);
			}
			flightPlan.add(new MoveToElement(point.getLatitude(), point.getLongitude(), lastUsedAltitude_m, lastUsedVelocity_kmh));
			this.isOnePointAdded = true;
			update();
		}
	}

	private class RealStartPositionOnMapClickListener implements MapboxMap.OnMapClickListener {
		/**
		 * Only the latest pick keeps a yellow marker, because the previous one is removed; this
		 * listener does not call update().
		 */
		Marker marker = null;
		
		@Override
		public void onMapClick(@NonNull LatLng point) {
			updateStartLatLng = point;
			if (this.marker != null) removePositionMarker(marker);
			this.marker = addPositionMarker(point, R.drawable.yellow_marker);
		}
	}

	/**
	 * Maps a status colour to {fill, stroke}. The fill keeps the RGB but masks its alpha byte down
	 * to 0x0F, the stroke stays opaque, and unlisted colours give 0 for both.
	 */
	private int[] translateColor(AirMapAirspaceStatus.StatusColor statusColor) {
		int foreground = 0;
		int background = 0;
		
		switch (statusColor) {
		case Red:
			foreground = 0xFFFF5555 & 0x0FFFFFFF; background = 0xFFFF5555; break;
		case Green:
			foreground = 0xFF408000 & 0x0FFFFFFF; background = 0xFF408000; break;
		case Orange:
			foreground = 0xFFFFB700 & 0x0FFFFFFF; background = 0xFFFFB700; break;
		case Yellow:
			foreground = 0xFFFFFF7F & 0x0FFFFFFF; background = 0xFFFFFF7F; break;
		default:
			break;
		}

		return new int[] {foreground, background};
	}	
	
	/**
	 * Removes every marker on the map, including those that fields such as distanceMarker still
	 * reference.
	 */
	private void cleanMarkers() {
		if (mapboxMap != null) {
			for (Marker marker : mapboxMap.getMarkers()) {
				 marker.remove();         
			}
		}
	}
	
	/**
	 * The map view needs the fragment's lifecycle calls passed on to it, here and in the overrides
	 * below.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mapboxView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapboxView.onPause();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapboxView.onLowMemory();
	}
	
	/**
	 * The map view is destroyed together with the fragment's view, not in onDestroy.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mapboxView.onDestroy();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapboxView.onSaveInstanceState(outState);
	}
	
	/**
	 * Ruleset changes and the loading callback are not used.
	 */
	@Override
	public void onRulesetsChanged(List<AirMapRuleset> oldRulesets, List<AirMapRuleset> newRulesets) {
	}


	@Override
	public void onAdvisoryStatusLoading() {
		
	}

	@Override
	public void onAdvisoryStatusChanged(AirMapAirspaceStatus status) {
		// Advisories are only applied while no airspace status has been drawn and AirMap usage is
		// enabled; the gatherer keeps the status colour for the airspace polygon.
		if (!this.isAirMapStatusChecked && getContext() != null && Preferences.getAirMapUsage(getContext()) > 0) {
			setAdvisoryStatus(status);
			SerialDataGatherer.setAirMapAirspaceStatus(status);
		}
	}

	public String serializeFlightPlan() {
		return this.flightPlan.serialize();
	}
	
	/**
	 * The fragment itself is passed to FlightPlan.deserialize. A stored value that fails to load
	 * leads to a toast and an empty plan.
	 */
	private void deserializeFlightPlan() {
		try {
			this.flightPlan = new FlightPlan(FlightPlan.deserialize(Preferences.getSerializedFlightPlan(getActivity().getBaseContext()), this));
		} catch (Exception e) {
			if (getActivity().getBaseContext() != null && !getActivity().isFinishing()) {
				me.drakeet.support.toast.ToastCompat.makeText(getActivity().getBaseContext(), R.string.error_invalid_serialized_flightplan, Toast.LENGTH_SHORT).show();
			}
			this.flightPlan = new FlightPlan();
		}
	}

	/**
	 * @return the flightPlan
	 */
	public FlightPlan getFlightPlanElements() {
		return this.flightPlan;
	}

	/**
	 * @param flightPlan the flightPlan to set
	 */
	public void setFlightPlanElements(FlightPlan flightPlan) {
		// Replaces the plan contents in place and enters edit mode; it does not redraw.
		editRemoveAll();
		this.flightPlan.addAll(flightPlan);
	}
	
	/**
	 * Sorts advisories by colour value, highest first, then groups them by type in that order for
	 * the expandable list; a null status empties the list.
	 */
	private void setAdvisoryStatus(AirMapAirspaceStatus hazardStatus) {
		if (hazardStatus != null) {
			// Sorting happens in place on the status's own advisory list.
			Collections.sort(hazardStatus.getAdvisories(), new Comparator<AirMapAdvisory>() {
				@Override
				public int compare(AirMapAdvisory leftElement, AirMapAdvisory rightElement) {
					if(leftElement.getColor() > rightElement.getColor()) {
						return -1;
					}
					else if (rightElement.getColor() > leftElement.getColor()) {
						return 1;
					}
					else {
						return 0;
					}
				}
			});
			
			
			LinkedHashMap<MappingService.AirMapAirspaceType, List<AirMapAdvisory>> advisoriesMap = new LinkedHashMap<>();
			for (AirMapAdvisory advisory : hazardStatus.getAdvisories()) {
				if (HottDataViewer.INFO) Log.i($CLASS_NAME, "advisory type -> " + advisory.getType());
				// When the app has a string resource named after the advisory type, its id becomes
				// the advisory id, and a resource named after the lower-cased name replaces the
				// name text.
				int resID = getResources().getIdentifier(advisory.getType().toString(), "string", "com.meltetor.hott.viewer2");
				if (resID > 0) {
					if (HottDataViewer.INFO) Log.i($CLASS_NAME, "try to set resID for type " + advisory.getType());
					advisory.setId("" + resID);
					int altResID = getResources().getIdentifier(advisory.getName().toLowerCase(), "string", "com.meltetor.hott.viewer2");
					if (altResID > 0) advisory.setName(getResources().getString(altResID));
				}

				// The LinkedHashMap keeps types in the order they are first seen in the sorted
				// list.
				List<AirMapAdvisory> advisories = advisoriesMap.get(advisory.getType());
				if (advisories == null) advisories = new ArrayList<>();
				advisories.add(advisory);
				advisoriesMap.put(advisory.getType(), advisories);
			}
			
	    this.advisoriesAdapter = new ExpandableAdvisoriesAdapter(advisoriesMap);
		} else {
			this.advisoriesAdapter = new ExpandableAdvisoriesAdapter(new LinkedHashMap<MappingService.AirMapAirspaceType, List<AirMapAdvisory>>());
		}

		this.advisoriesRecyclerView.setAdapter(this.advisoriesAdapter);
	}
	
	/**
	 * Writes the 13 last-used values in the order restoreLastUsedParameter reads them back.
	 */
	private void storeLastUsedParameter() {
		if (this.getContext() != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.valueOf(this.lastUsedDelay_sec)).append(";");
			sb.append(this.lastUsedAltitude_m).append(";");
			sb.append(this.lastUsedVelocity_kmh).append(";");
			sb.append(this.lastUsedAngle_degree).append(";");
			sb.append(this.lastUsedRadius_m).append(";");
			sb.append(this.lastUsedDistance_m).append(";");
			sb.append(this.lastUsedDistProposal_m).append(";");
			sb.append(this.lastUsedDistProposalIndex).append(";");
			sb.append(this.lastUsedOverrun_m).append(";");
			sb.append(this.lastUsedIsFlipHorizontal).append(";");
			sb.append(this.lastUsedIsFlipVertical).append(";");
			sb.append(this.lastUsedIsDelayStep).append(";");
			sb.append(this.lastUsedDelayStep_m);
			
			Preferences.setLastUsedValues(this.getContext(), sb.toString());
		}
	}
	
	private void restoreLastUsedParameter() {
		if (this.getContext() != null) {
			String[] values = Preferences.getLastUsedValues(this.getContext()).split(";");
			// Any other field count leaves the current values in place.
			if (values.length == 13) {
				this.lastUsedDelay_sec = Integer.valueOf(values[0]);
				this.lastUsedAltitude_m = Integer.valueOf(values[1]);
				this.lastUsedVelocity_kmh = Integer.valueOf(values[2]);
				this.lastUsedAngle_degree = Double.valueOf(values[3]);
				this.lastUsedRadius_m = Integer.valueOf(values[4]);
				this.lastUsedDistance_m = Integer.valueOf(values[5]);
				this.lastUsedDistProposal_m = Double.valueOf(values[6]);
				this.lastUsedDistProposalIndex = Integer.valueOf(values[7]);
				this.lastUsedOverrun_m = Integer.valueOf(values[8]);
				this.lastUsedIsFlipHorizontal = Boolean.valueOf(values[9]);
				this.lastUsedIsFlipVertical = Boolean.valueOf(values[10]);
				this.lastUsedIsDelayStep = Boolean.valueOf(values[11]);
				this.lastUsedDelayStep_m = Integer.valueOf(values[12]);
			}
		}		
	}

	/**
	 * Setting it true makes the next update() draw the plan once more outside edit mode.
	 */
	public void setRedrawOnce(boolean isRedrawOnce) {
		this.isRedrawOnce = isRedrawOnce;
	}
	
	public void setLastUsedAltitude_m(int lastUsedAltitude_m) {
		this.lastUsedAltitude_m = lastUsedAltitude_m;
	}
	public int getLastUsedAltitude_m() {
		return this.lastUsedAltitude_m;
	}
	public void setLastUsedVelocity_kmh(int lastUsedVelocity_kmh) {
		this.lastUsedVelocity_kmh = lastUsedVelocity_kmh;
	}
	public int getLastUsedVelocity_kmh() {
		return this.lastUsedVelocity_kmh;
	}
	
	/**
	 * Distance covered while accelerating from rest for the given time, a * t² / 2, in km: 9259 ms
	 * at 0.6 m/s² give 0.6 * 9.259² / 2 ≈ 25.7 m, which is 0.0257 km.
	 */
	private double calculateDistance_km(double crosstime_msec, double acceleration_ms2) {
		return ((crosstime_msec/1000.)*(crosstime_msec/1000.)/2 * acceleration_ms2 / 1000);
	}

	/**
	 * Time to reach the velocity from rest: 10 km/h is 2.78 m/s, and 2.78 / 0.6 gives 4.63 s,
	 * which is 4630 ms.
	 */
	private double calculateTime_msec(double velocity_kmh, double acceleration_ms2) {
		return ((velocity_kmh*1000/3600) / acceleration_ms2) * 1000;
	}

	/**
	 * Time to cover the distance while accelerating from rest, sqrt(2 * s / a). The square root is
	 * truncated to whole seconds before scaling, so 0.02 km gives sqrt(66.7) = 8.16 and then 8000
	 * ms.
	 */
	private long calculateAccelerationTime_msec(double distance_km, double acceleration_ms2) {
		return ((long) Math.sqrt((distance_km*1000/acceleration_ms2)*2) * 1000);
	}

	///////////////////////// Marker on maps related function ///////////////////////
	private Marker addPositionMarker(LatLng point, int icon)	{
		// Plain marker with a drawable icon; it is returned so that callers such as the real-start
		// listener can remove it later.
		Icon markerIcon = IconFactory.getInstance(getActivity().getBaseContext())
				.fromResource(icon);
		return mapboxMap.addMarker(new MarkerOptions()
				.position(point)
				.icon(markerIcon));
	}
	private void removePositionMarker(Marker marker) {
		mapboxMap.removeMarker(marker);
	}
	
	/**
	 * With a correction of 0.0002, 0.0001, the position 48.0, 9.0 becomes 48.0002, 9.0001.
	 */
	private LatLng getCorrectedLatLng(LatLng rawValuePosition) {//apply the start position correction to the raw position
		if (correctionLatLng == null) return rawValuePosition;
		else {
			return new LatLng(rawValuePosition.getLatitude() + correctionLatLng.getLatitude(), rawValuePosition.getLongitude() + correctionLatLng.getLongitude());
		}
	}

	/**
	 * The stable GPS fix, or the picked point once a correction has been executed; null before
	 * either exists.
	 */
	public LatLng getStartPointLatLng() {
		return this.startPointLatLng;
	}
}
