/*
 * Connects a flight-data viewer to the AirMap service and supplies map geometry helpers. Creating
 * a flight is a chain of asynchronous callbacks. createSaveSubmitFlightPlan fetches the pilot's
 * aircraft and fills the shared flightPlan. saveAndSubmitFlightPlan creates or patches that plan,
 * removes any existing current flight and submits the plan, and getCurrentFlight then stores
 * currentFlight and enables traffic alerts. updateCurrentFlight, showTrafficAlert and endFlight
 * depend on that stored currentFlight, and showTrafficAlert keeps per-aircraft closest distances
 * so it announces only approaching traffic. The other static methods convert record values and
 * units, build circle, arc, rounded-triangle and bounding-box coordinate lists for Mapbox, and
 * read edge points from preferences.
 */
package com.meltetor.hott.viewer2;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;

import com.airmap.airmapsdk.AirMapException;
import com.airmap.airmapsdk.models.Coordinate;
import com.airmap.airmapsdk.models.aircraft.AirMapAircraft;
import com.airmap.airmapsdk.models.flight.AirMapFlight;
import com.airmap.airmapsdk.models.flight.AirMapFlightFeature;
import com.airmap.airmapsdk.models.flight.AirMapFlightPlan;
import com.airmap.airmapsdk.models.rules.AirMapRule;
import com.airmap.airmapsdk.models.rules.AirMapRuleset;
import com.airmap.airmapsdk.models.traffic.AirMapTraffic;
import com.airmap.airmapsdk.networking.callbacks.AirMapCallback;
import com.airmap.airmapsdk.networking.services.AirMap;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.commons.utils.TextUtils;

import gde.data.Record;
import gde.data.RecordSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static state and methods, so the flight plan, current flight, alert timer, traffic
 * distances and cached toolbar height are shared by every caller in the process.
 */
public class AirMapUtils {
	public static final double								degree2radian			= Math.PI / 180;
	private static final double								radian2degree			= 180 / Math.PI;
	/**
	 * Mean earth radius in metres, used by the circle and arc helpers; getOrthodrome uses its own
	 * radius in km instead.
	 */
	private static final double								earthRadius_m			= 6371000d;											//mean radius
	/**
	 * Sixteen compass-point string ids in clockwise order starting at north, 22.5 degrees apart;
	 * directionFromBearing picks an entry by its rounded sector index.
	 */
	private static final int								compassDirections[]	= new int[] {R.string.cardinal_direction_n, R.string.cardinal_direction_nnne, R.string.cardinal_direction_ne,
			R.string.cardinal_direction_ene, R.string.cardinal_direction_e, R.string.cardinal_direction_ese, R.string.cardinal_direction_se, R.string.cardinal_direction_sse,
			R.string.cardinal_direction_s, R.string.cardinal_direction_ssw, R.string.cardinal_direction_sw, R.string.cardinal_direction_wsw, R.string.cardinal_direction_w,
			R.string.cardinal_direction_wnw, R.string.cardinal_direction_nw, R.string.cardinal_direction_nnw};
	/**
	 * The same sixteen clockwise compass points as compassDirections, but resource ids for the
	 * spoken form used in text-to-speech alerts.
	 */
	private static final int								compassDirectionsForSpeech[]	= new int[] {R.string.direction_n, R.string.direction_nnne, R.string.direction_ne, R.string.direction_ene, R.string.direction_e, R.string.direction_ese,
			R.string.direction_se, R.string.direction_sse, R.string.direction_s, R.string.direction_ssw, R.string.direction_sw, R.string.direction_wsw, R.string.direction_w,
			R.string.direction_wnw, R.string.direction_nw, R.string.direction_nnw};
	/**
	 * Plan under construction; it is set in the aircraft callback of createSaveSubmitFlightPlan
	 * and read by saveAndSubmitFlightPlan, which therefore must run only after it is set.
	 */
	private static AirMapFlightPlan						flightPlan;
	/**
	 * Set by getCurrentFlight and cleared by endFlight, or when the service returns no current
	 * flight; while it is null no telemetry is sent.
	 */
	private static AirMapFlight							currentFlight;
	/**
	 * Starts at class-load time, so the first spoken alert can only come after one alert interval
	 * has passed since then.
	 */
	private static long										lastTrafficAlert_ms	= System.currentTimeMillis();
	/**
	 * Maps each traffic aircraft id to the smallest distance in km seen so far; an alert needs the
	 * new distance to be below this value, so an aircraft's first report never alerts.
	 */
	private static final Map<String, Double>			trafficMap				= new HashMap<>();
	/**
	 * -1 marks the cached height as not yet computed; getToolBarHeight returns any positive value
	 * directly.
	 */
	private static int										toolBarHeight			= -1;
	/**
	 * Fallback toolbar height in dp, converted to pixels when the platform dimension is missing.
	 */
	private static final int								DEFAULT_TOOLBAR_HEIGHT	= 56;

	/**
	 * True only when a flight is stored and that flight reports itself both active and valid.
	 */
	public static boolean isActiveFlight() {
		return currentFlight != null && currentFlight.isActive() && currentFlight.isValid();
	}

	/**
	 * Starts the asynchronous flight-plan chain and returns before the plan exists. The plan is
	 * built in the aircraft callback from the geometry json, buffer, takeoff point and rulesets,
	 * and is then handed to saveAndSubmitFlightPlan.
	 */
	public static void createSaveSubmitFlightPlan(JSONObject json, float buffer, Coordinate takeoffCoordinate, List<AirMapRuleset> rulesets, RecordSet recordSet,
			DataGatheringService dataServiceRef) {
		final RecordSet usedRecordSet = recordSet;
		final DataGatheringService finalDataService = dataServiceRef;
		final List<String> selectedRulesetIds = new ArrayList<>();
		final List<AirMapFlightFeature> featureList = new ArrayList<>();
		Map<AirMapFlightFeature, List<AirMapRule>> featureRuleMap = new HashMap<>();
		final List<AirMapAircraft> aircrafts = new ArrayList<>();
		// Ruleset ids are collected in input order for the plan. Rule flight features are also
		// gathered into a flat list and into a map from each feature to the rules that reference
		// it; a repeated feature appends to its existing list.
		for (AirMapRuleset ruleset : rulesets) {
			selectedRulesetIds.add(ruleset.getId());
			if (ruleset != null && ruleset.getRules() != null) {
				for (AirMapRule rule : ruleset.getRules()) {
					if (rule.getFlightFeatures() != null && !rule.getFlightFeatures().isEmpty()) {
						featureList.addAll(rule.getFlightFeatures());
						for (AirMapFlightFeature feature : rule.getFlightFeatures()) {
							List<AirMapRule> rules = new ArrayList<>();
							if (featureRuleMap.containsKey(feature)) {
								rules = featureRuleMap.get(feature);
							}
							rules.add(rule);
							featureRuleMap.put(feature, rules);
						}
					}
				}
			}
		}
		// Runs once the pilot's aircraft list arrives; the plan is only created here, so nothing
		// is saved if the aircraft request fails.
		AirMapCallback<List<AirMapAircraft>> aircraftCallback = new AirMapCallback<List<AirMapAircraft>>() {
			@Override
			protected void onSuccess(List<AirMapAircraft> models) {
				String modelName = usedRecordSet.getDevice().getName();
				aircrafts.addAll(models);
				for (AirMapAircraft airMapAircraft : aircrafts) {
					if (HottDataViewer.INFO) Log.i("AirMapUtils", "available plane = " + airMapAircraft.getNickname());
					// Any aircraft nicknamed exactly "Asw" is deleted from the account, with no
					// callback to report the outcome.
					if(airMapAircraft.getNickname().equals("Asw")) {
						AirMap.deleteAircraft(airMapAircraft, null);
					}
				}
				flightPlan = new AirMapFlightPlan();
				flightPlan.setPilotId(AirMap.getUserId());
				// The aircraft id comes from the aircraft nicknamed "ASW-27"; if several match,
				// the last one wins, and if none match, no aircraft id is set.
				for (AirMapAircraft airMapAircraft : aircrafts) {
					if(airMapAircraft.getNickname().equals("ASW-27")) {
						if (HottDataViewer.INFO) Log.i("AirMapUtils", "selected plane = " + airMapAircraft.getNickname());
						flightPlan.setAircraftId(airMapAircraft.getAircraftId());
					}
				}
				flightPlan.setGeometry(json.toString());
				flightPlan.setBuffer(buffer);
				flightPlan.setTakeoffCoordinate(takeoffCoordinate);
				flightPlan.setRulesetIds(selectedRulesetIds);
				flightPlan.setMaxAltitude(Preferences.getAnnouncementHeightLevelMax(HottDataViewer.context)); //TODO: fix max altitude
				// The duration comes from preferences in milliseconds and also fixes the end time;
				// for example, 1800000 ms gives a window ending 30 minutes after now.
				long mSecs = Preferences.getAirMapFlightDuration(HottDataViewer.context);
				flightPlan.setDurationInMillis(mSecs);
				flightPlan.setStartsAt(new Date(System.currentTimeMillis()));
				flightPlan.setEndsAt(new Date(System.currentTimeMillis()+mSecs));
				saveAndSubmitFlightPlan(finalDataService);
			}

			@Override
			protected void onError(AirMapException e) {
				Log.e("AirMapUtils", "failed retrieving aircrafts " + e.getMessage(), e);
			}
		};
		AirMap.getAircraft(aircraftCallback);
	}

    /**
     * Saves the shared flightPlan, then continues on success: it stores the returned plan id,
     * looks up and deletes any existing current flight, submits the saved plan, and finally
     * refreshes currentFlight. Each step starts only from the success callback of the step before
     * it.
     */
    private static void saveAndSubmitFlightPlan(DataGatheringService dataService) {
        final DataGatheringService dataServiceRef = dataService;
        AirMapCallback<AirMapFlightPlan> callback = new AirMapCallback<AirMapFlightPlan>() {
            @Override
            protected void onSuccess(final AirMapFlightPlan response) {
				if(HottDataViewer.INFO) {
					dataServiceRef.sendMessageConnectionStateHandler(HottDataViewer.MESSAGE_TOAST_STRING, "toast", "Flight plan successfully saved");
				}
				// Persists the saved plan id in the default shared preferences under the key
				// flight_plan_id_extra, using apply, which writes asynchronously.
				PreferenceManager.getDefaultSharedPreferences(HottDataViewer.context).edit().putString("flight_plan_id_extra", response.getPlanId()).apply();
				if (HottDataViewer.INFO) Log.i("AirMapUtils", "saved flightPlan " + response.toString());
				final AirMapFlightPlan savedFlightPlan = response;
				AirMap.getCurrentFlight(new AirMapCallback<AirMapFlight>() {
					@Override
					protected void onSuccess(AirMapFlight flightToDelete) {
						if (flightToDelete != null) {
							if (HottDataViewer.INFO) Log.i("AirMapUtils", "cleanup outdated flightPlan " + flightToDelete.toString());
							AirMap.deleteFlight(flightToDelete, null);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Submits by the plan id taken from the save response, not from the local
						// flightPlan object.
						AirMap.submitFlightPlan(savedFlightPlan.getPlanId(), new AirMapCallback<AirMapFlightPlan>() {
							@Override
							protected void onSuccess(AirMapFlightPlan response) {
								if (response != null) {
									if (HottDataViewer.INFO) Log.i("AirMapUtils", "submitted flightPlan " + response.toString());
									if(HottDataViewer.INFO) {
										dataServiceRef.sendMessageConnectionStateHandler(HottDataViewer.MESSAGE_TOAST_STRING, "toast", "Flight plan submitted");
									}
									// A half-second blocking pause before asking for the current
									// flight, so the lookup comes after the submission.
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									getCurrentFlight(dataServiceRef);
								} else {
									if (HottDataViewer.INFO) Log.i("AirMapUtils", "submitted flightPlan invalid");
									if(HottDataViewer.INFO) {
										dataServiceRef.sendMessageConnectionStateHandler(HottDataViewer.MESSAGE_TOAST_STRING, "toast", "Flight plan not accepted");
									}
								}
							}

							@Override
							protected void onError(AirMapException e) {
								Log.e("AirMapUtil", "Failed submitting flight plan - " + e.getMessage(), e);
							}
						});
					}

					@Override
					protected void onError(AirMapException e) {
						Log.e("AirMapUtil", "Get current flight failed", e);
					}
				});
			}

            @Override
            protected void onError(AirMapException e) {
				dataServiceRef.sendMessageConnectionStateHandler(HottDataViewer.MESSAGE_TOAST_STRING, "toast", "Flight plan failed to save");
            }
        };

		// A plan that already carries a flight id is patched; otherwise a new plan is created.
		// Both paths share the same callback chain.
		if (!TextUtils.isEmpty(flightPlan.getFlightId())) {
			// update an existing flight plan
			AirMap.patchFlightPlan(flightPlan, callback);
		} else {
			AirMap.createFlightPlan(flightPlan, callback);
		}
	}

    /**
     * Stores the service's current flight, or null if there is none, and enables traffic alerts
     * only when a flight is returned; a failed request leaves currentFlight unchanged.
     */
    private static void getCurrentFlight(DataGatheringService dataService) {
		final DataGatheringService dataServiceRef = dataService;
        AirMap.getCurrentFlight(new AirMapCallback<AirMapFlight>() {
            @Override
            protected void onSuccess(AirMapFlight response) {
                if (response != null) {
					currentFlight = response;
					if (HottDataViewer.INFO) Log.i("AirMapUtils", "current flight = " + currentFlight.toString());
					AirMap.enableTrafficAlerts(HottDataViewer.context);
					if(HottDataViewer.INFO) {
						Log.i("AirMapUtils", "enableTrafficAlerts");
						dataServiceRef.sendMessageConnectionStateHandler(HottDataViewer.MESSAGE_TOAST_STRING, "toast", "Enabling traffic alerts");
					}
                } else {
					currentFlight = null;
					if (HottDataViewer.INFO) Log.i("AirMapUtils", "current flight invalid");
					if(HottDataViewer.INFO) {
						dataServiceRef.sendMessageConnectionStateHandler(HottDataViewer.MESSAGE_TOAST_STRING, "toast", "No active flight. Please create a flight first.");
                    }
                }
            }

            @Override
            protected void onError(AirMapException e) {
              Log.e("AirMapUtil", "Get current flight failed", e);
            }
        });
    }

	/**
	 * Sends one telemetry position for the stored flight; calls made before a flight is known or
	 * after endFlight are silently ignored.
	 */
	public static void updateCurrentFlight(double latitude, double longitude, float altitude, float groundSpeed, float heading) {
		if (currentFlight != null) {
			AirMap.getTelemetryService().sendPositionMessage(currentFlight, latitude, longitude, altitude, groundSpeed, heading);
		}
	}

	/**
	 * Traffic alerts are disabled before the flight is ended. The reference is cleared afterwards
	 * so later telemetry updates stop, and the end request has no callback, so its outcome is not
	 * checked.
	 */
	public static void endFlight() {
		if (currentFlight != null) {
			AirMap.disableTrafficAlerts();
			if (HottDataViewer.INFO) Log.i("AirMapUtils", "disableTrafficAlerts");
			AirMap.endFlight(currentFlight, null);
			if (HottDataViewer.INFO) Log.i("AirMapUtils", "endFlight " + currentFlight.toString());
			currentFlight = null;
		} else {
			if (HottDataViewer.INFO) Log.i("AirMapUtils", "endFlight - no current flight");
		}
	}

	/**
	 * Decides whether a traffic report is announced. The aircraft must be closer than its closest
	 * earlier distance, heading within a distance-dependent cone, within the configured distance
	 * in km and below the configured altitude in metres. The last alert must also be at least the
	 * configured interval old. Requires a stored currentFlight.
	 */
	public static void showTrafficAlert(AirMapTraffic traffic, DataGatheringService service) {
		// Distance between the own flight's coordinate and the traffic position, converted from
		// metres to km.
		double distance_km = getLatLngFromCoordinate(currentFlight.getCoordinate()).distanceTo(getLatLngFromCoordinate(traffic.getCoordinate())) / 1000;
		double trafficAltititude_m = fromFeetToMeter(traffic.getAltitude());
		// Estimated minutes until the traffic covers that distance at its ground speed; for
		// example, 3 km at 100 kt (185.2 km/h) gives about 0.97 minutes.
		double trafficTime_min = distance_km  / ktsToKmh(traffic.getGroundSpeedKt()) * 60;
		int alertAltitude = Preferences.getAirMapTrafficAltitude(HottDataViewer.context);
		int alertDistance = Preferences.getAirMapTrafficDistance(HottDataViewer.context);
		int alertInterval = Preferences.getAirMapTrafficInterval(HottDataViewer.context);
		// Negative directions are mapped into 0..360, so -90 becomes 270; this value is only
		// logged.
		double trafficBearing = traffic.getDirection() < 0d ? 360d + traffic.getDirection() : traffic.getDirection();
		// The reported direction turned by 180 degrees, so 30 becomes 210 and 200 becomes 20; the
		// traffic's true heading minus this value gives trafficHeadingAngle.
		double trafficDirection = traffic.getDirection()-180 < 0d ? 180d + traffic.getDirection() : traffic.getDirection()-180d;
		double trafficHeadingAngle = traffic.getTrueHeading()-trafficDirection;
		// Half-width of the heading cone in degrees, wider for nearer traffic: at 2 km, atan(1.1)
		// gives about 47.7, and at 10 km, atan(0.3) gives about 16.7.
		double alertAngle = Math.atan(2 / distance_km + 0.1) * radian2degree;

		// The first report of an aircraft records its current distance as the baseline, which is
		// why that report cannot trigger an alert.
		if (trafficMap.get(traffic.getProperties().getAircraftId()) == null) {
			trafficMap.put(traffic.getProperties().getAircraftId(), distance_km);
		}
		if (HottDataViewer.INFO)
			Log.i("AirMapUtils", String.format("%10s - traffic heading %3d° direction %3.0f°(%3.0f°) delta %3.0f° %s %s alert %b", traffic.getProperties().getAircraftId(), (int)traffic.getTrueHeading(),
					trafficDirection, trafficBearing, trafficHeadingAngle, HottDataViewer.context.getString(R.string.distance_in_kilometers, distance_km), HottDataViewer.context.getString(R.string.altitude_m, trafficAltititude_m),
					distance_km < trafficMap.get(traffic.getProperties().getAircraftId()) && Math.abs(trafficHeadingAngle) <= alertAngle));
		if (distance_km < trafficMap.get(traffic.getProperties().getAircraftId()) && Math.abs(trafficHeadingAngle) <= alertAngle && distance_km <= alertDistance && trafficAltititude_m <= alertAltitude) {
			if (HottDataViewer.INFO)
				Log.e("AirMapUtils", String.format("%10s - traffic heading %3d° direction %3.0f°(%3.0f°) delta %3.0f° %s %s time %s", traffic.getProperties().getAircraftId(), (int)traffic.getTrueHeading(),
						trafficDirection, trafficBearing, trafficHeadingAngle, HottDataViewer.context.getString(R.string.distance_in_kilometers, distance_km), HottDataViewer.context.getString(R.string.altitude_m, trafficAltititude_m),
						minutesToMinSec(HottDataViewer.context, trafficTime_min)));

			// Rate limit: an alert is sent only once alertInterval, added to a millisecond
			// timestamp, has elapsed since the previous alert.
			if (lastTrafficAlert_ms + alertInterval - System.currentTimeMillis() <= 0) {
				// Toast text holds the localized traffic and direction words with the compass
				// point, then the time as minutes and seconds, then the altitude, one item per
				// line.
				StringBuilder sb = new StringBuilder();
				sb.append(HottDataViewer.context.getString(R.string.traffic)).append(" ").append(HottDataViewer.context.getString(R.string.direction)).append(" ")
						.append(directionFromBearing(HottDataViewer.context, traffic.getDirection())).append("\n").append(minutesToMinSec(HottDataViewer.context, trafficTime_min)).append("\n")
						.append(HottDataViewer.context.getString(R.string.altitude_m, trafficAltititude_m));
				if(HottDataViewer.INFO) {
					Log.i("AirMapUtils", "showTrafficAlert - " + sb.toString());
					service.sendMessageConnectionStateHandler(HottDataViewer.MESSAGE_TOAST_STRING, "toast", sb.toString());
				}
				// The spoken message is sent whatever the INFO flag is, and uses the speech
				// variant of the compass point.
				service.sendMessageConnectionStateHandler(HottDataViewer.MESSAGE_TEXT_TO_SPEECH, "speech", HottDataViewer.context.getString(R.string.traffic) + " " + HottDataViewer.context.getString(R.string.direction) + " "
						+ directionFromBearingForSpeech(HottDataViewer.context, traffic.getDirection()) + "\n" + minutesToMinSec(HottDataViewer.context, trafficTime_min) + "\n"
						+ HottDataViewer.context.getString(R.string.altitude_m, trafficAltititude_m));

				// The timestamp is updated only when an alert was actually sent, so suppressed
				// alerts do not extend the interval.
				lastTrafficAlert_ms = System.currentTimeMillis();
			}
		}
		else {
			if (HottDataViewer.INFO) Log.i("AirMapUtils", "skipped traffic alert");
		}
		// Keeps the stored value at the minimum distance seen, so the next alert again requires
		// the aircraft to come closer than ever before.
		if (trafficMap.get(traffic.getProperties().getAircraftId()) != null && distance_km < trafficMap.get(traffic.getProperties().getAircraftId())) {
			trafficMap.put(traffic.getProperties().getAircraftId(), distance_km);
		}
	}

	/**
	 * Returns null for a null coordinate.
	 */
	private static LatLng getLatLngFromCoordinate(Coordinate coordinate) {
		return coordinate != null ? new LatLng(coordinate.getLatitude(), coordinate.getLongitude()) : null;
	}

	/**
	 * Uses 3.28084 feet per metre, so 1000 ft gives about 304.8 m.
	 */
	private static double fromFeetToMeter(double feet) {
		return feet/3.28084d;
	}
	public static double fromMeterToFeet(double metres) {
		return metres * 3.28084d;
	}


	/**
	 * Maps a bearing in degrees to one of sixteen compass points by rounding to the nearest
	 * 22.5-degree sector. A bearing of 100 gives 4.94, index 4 (east); 350 gives 16.06, which
	 * wraps modulo 16 to north. Negative bearings are shifted by 360 first.
	 */
	static String directionFromBearing(Context context, double bearing) {
		if (bearing < 0) bearing = 360+bearing;
		int direc = (int)( bearing / 22.5 + 0.5) % 16; // +0.5 for rounding later when cast as int
		return context.getResources().getString(compassDirections[direc]);
	}


	/**
	 * Same rounding as directionFromBearing, but returns the spoken form.
	 */
	private static String directionFromBearingForSpeech(Context context, double bearing) {
		if (bearing < 0) bearing = 360+bearing;
		int direc = (int)( bearing / 22.5 + 0.5) % 16; // +0.5 for rounding later when cast as int
		return context.getResources().getString(compassDirectionsForSpeech[direc]);
	}
	/**
	 * @param minutes in float format to convert to minutes and seconds
	 * @return minute and seconds string first minutes, seconds
	 */
	private static String minutesToMinSec(Context context, double minutes) {
		// Splits fractional minutes and truncates both parts, so 2.75 gives 2 minutes and 45
		// seconds.
		int min = (int) minutes;
		double sec = (minutes - min) * 60;
		return context.getString(R.string.minutes_seconds, min, (int) sec);
	}


	@NonNull
	public static LatLng getLatLngFromDegreeDecimalDegree(int recordPointIndex, Record recordLatitude, Record recordLongitude) {
		// Record values hold degrees times one million, so 47123456 gives 47.123456.
		return new LatLng(recordLatitude.get(recordPointIndex) / 1000000., recordLongitude.get(recordPointIndex) / 1000000.);
	}

	@NonNull
	public static LatLng getLatLngFromDegreeDecimalMinutes(int recordPointIndex, Record recordLatitude, Record recordLongitude) {
		// Record values use the degrees-and-minutes encoding that translate2degree decodes.
		return new LatLng(translate2degree(recordLatitude.get(recordPointIndex)), translate2degree(recordLongitude.get(recordPointIndex)));
	}

	@NonNull
	public static LatLng getRealLatLngFromDegreeDecimalDegree(int recordPointIndex, Record recordRealLatitude, Record recordRealLongitude) {
		// Same as getLatLngFromDegreeDecimalDegree, but reads through realGet instead of get.
		return new LatLng(recordRealLatitude.realGet(recordPointIndex) / 1000000., recordRealLongitude.realGet(recordPointIndex) / 1000000.);
	}

	@NonNull
	public static LatLng getRealLatLngFromDegreeDecimalMinutes(int recordPointIndex, Record recordRealLatitude, Record recordRealLongitude) {
		return new LatLng(translate2degree(recordRealLatitude.realGet(recordPointIndex)), translate2degree(recordRealLongitude.realGet(recordPointIndex)));
	}

	/**
	 * Decodes degrees times one million plus minutes times ten thousand. Integer division splits
	 * 47123456 into 47 and 0.123456, which is 12.3456 minutes; 0.123456 / 0.6 adds 0.20576, giving
	 * 47.20576 degrees. For negative input both parts truncate toward zero, so the sign is kept.
	 */
	public static double translate2degree(int rawDegree) {
		double integer = rawDegree / 1000000;
		double fraction = rawDegree / 1000000. - integer;
		return integer + fraction / 0.6;
	}

	/**
	 * Draws an outline circle with a radius in metres as a polyline, using the closed 37-point
	 * ring from getRadiusPoints.
	 */
	public static Polyline addCircle(MapboxMap mapBox, LatLng point, int color, double radius, float width, float alpha) {
		PolylineOptions options = new PolylineOptions();
		options.color(color);
		options.width(width);
		options.alpha(alpha);
		options.addAll(getRadiusPoints(point, radius));
		return mapBox.addPolyline(options);
	}

	/**
	 * Filled version of addCircle, drawn as a polygon over the same ring.
	 */
	public static Polygon addBullet(MapboxMap mapBox, LatLng point, int color, double radius, float alpha) {
		return mapBox.addPolygon(new PolygonOptions().addAll(getRadiusPoints(point, radius * 1.0)).fillColor(color).alpha(alpha));
	}

	/**
	 * Builds a closed ring of 36 points, one every 10 degrees clockwise from north, using the
	 * spherical destination-point formula with angular radius radius/earthRadius_m. The first
	 * point is appended again, giving 37 entries.
	 */
	private static ArrayList<LatLng> getRadiusPoints(LatLng center, double radiusInMeter) {
		int nPoints = (int) Math.floor(36);// number of points : 36 - one every ten degrees
		double radius = radiusInMeter / earthRadius_m;
		double cLatitude = center.getLatitude() * degree2radian;
		double cLongitude = center.getLongitude() * degree2radian;
		ArrayList<LatLng> list = new ArrayList<>();
		for (int i = 0; i < nPoints; i++) {
			double angle = i * 10 * degree2radian;
			double pointLatitude = Math.asin(Math.sin(cLatitude) * Math.cos(radius) + Math.cos(cLatitude) * Math.sin(radius) * Math.cos(angle));
			double pointLongitude = cLongitude + Math.atan2(Math.sin(angle) * Math.sin(radius) * Math.cos(cLatitude), Math.cos(radius) - Math.sin(cLatitude) * Math.sin(pointLatitude));
			list.add(new LatLng(pointLatitude * radian2degree, pointLongitude * radian2degree));
		}
		list.add(list.get(0));
		return list;
	}

	/**
	 * Approximates a circle with flat degree offsets: the radius in degrees of latitude is scaled
	 * by 1/cos(latitude) for longitude. Index i maps to angle i / (maxAngle/2) * pi, so maxAngle
	 * is one full turn, with i = 0 pointing east and angles growing counterclockwise. With step 1
	 * the points run from 0 to maxAngle inclusive, so maxAngle 360 gives 361 points that close on
	 * the start. Any other step starts at maxAngle+1 and runs while i stays above 0, which ends
	 * only for a negative step.
	 */
	public static List<Coordinate> calculateCirclePolyline(Coordinate point, double radiusM, int step, int maxAngle) {
		Double dRadiusInLatitude = (radiusM / earthRadius_m * radian2degree);
		Double dRadiusInLongitude = dRadiusInLatitude / Math.cos(point.getLatitude() * degree2radian);
		List<Coordinate> ret = new ArrayList<>();
		int start = step == 1 ? 0 : maxAngle + 1;
		int end = 0;
		if (step == 1) end = maxAngle + 1;
		for (int i = start; step == 1 ? i < end : i > end; i += step) {
			Double radian = (i / (maxAngle / 2d)) * Math.PI;
			Double lat = (point.getLatitude() + Math.sin(radian) * dRadiusInLatitude);
			double lon = (point.getLongitude() + Math.cos(radian) * dRadiusInLongitude);
			ret.add(new Coordinate(lat, lon));
		}
		return ret;
	}

	/**
	 * Same construction as the Coordinate overload, but returns Mapbox LatLng points.
	 */
	public static List<LatLng> calculateCirclePolyline(LatLng point, double radiusM, int step, int maxAngle) {
		Double dRadiusInLatitude = (radiusM / earthRadius_m * radian2degree);
		Double dRadiusInLongitude = dRadiusInLatitude / Math.cos(point.getLatitude() * degree2radian);
		List<LatLng> ret = new ArrayList<>();
		int start = step == 1 ? 0 : maxAngle + 1;
		int end = 0;
		if (step == 1) end = maxAngle + 1;
		for (int i = start; step == 1 ? i < end : i > end; i += step) {
			Double radian = (i / (maxAngle / 2d)) * Math.PI;
			Double lat = (point.getLatitude() + Math.sin(radian) * dRadiusInLatitude);
			double lon = (point.getLongitude() + Math.cos(radian) * dRadiusInLongitude);
			ret.add(new LatLng(lat, lon));
		}
		return ret;
	}

	/**
	 * Builds a closed outline around the first three points (at least three are required) at a
	 * distance of radius metres. It is made of one arc per corner, from the arc overload of
	 * getRadiusPoints, joined by straight segments. Location.bearingTo gives signed bearings in
	 * -180..180, and the branch conditions compare their relative order to pick one angle per edge
	 * in the arc convention (0 east, counterclockwise).
	 */
	public static List<LatLng> calculateTrianglePolyline(MapboxMap mapboxMap, List<LatLng> points, int radius) {
		int orientation = mapboxMap.getCameraPosition().bearing > 180 ? Double.valueOf(180d - mapboxMap.getCameraPosition().bearing % 180).intValue(): Double.valueOf(-1 * (mapboxMap.getCameraPosition().bearing % 180)).intValue();
		Location corner0 = new Location(LocationManager.GPS_PROVIDER);
		Location corner1 = new Location(LocationManager.GPS_PROVIDER);
		Location corner2 = new Location(LocationManager.GPS_PROVIDER);
		corner0.setLatitude(points.get(0).getLatitude());
		corner0.setLongitude(points.get(0).getLongitude());
		corner1.setLatitude(points.get(1).getLatitude());
		corner1.setLongitude(points.get(1).getLongitude());
		corner2.setLatitude(points.get(2).getLatitude());
		corner2.setLongitude(points.get(2).getLongitude());

		int bearing0_1 = (int) corner0.bearingTo(corner1); // corner0->corner1
		int bearing1_2 = (int) corner1.bearingTo(corner2); // corner1->corner2
		int bearing2_0 = (int) corner2.bearingTo(corner0); // corner2->corner0
		int bearing1_0 = (int) corner1.bearingTo(corner0); // corner1->corner0
		int bearing2_1 = (int) corner2.bearingTo(corner1); // corner2->corner1
		int bearing0_2 = (int) corner0.bearingTo(corner2); // corner0->corner2

		int angle0_1;
		int angle1_2;
		int angle2_0;
		List<LatLng> ret = new ArrayList<>();
		//calculate the apex angles
		if(bearing1_2 < bearing0_1 && bearing2_0 > bearing0_1 && bearing2_0 < bearing1_2 || // 0->1 n >s 2->0 n > 1->2
		   bearing1_2 > bearing0_1 && bearing2_0 > bearing0_1 && bearing2_0 < bearing1_2 || // 0->1 s > s 2->0 n > 1->2
				bearing1_2 < bearing0_1 && bearing2_0 > bearing0_1 && bearing2_0 > bearing1_2) { // 0->1 n > s 2->0 n < 1->2
			angle0_1 = Math.abs(bearing0_1) + 90 - 90;
		}
		else {
			angle0_1 = Math.abs(bearing0_1) - 90 - 90;
		}

		if(bearing1_2 > bearing0_1 && bearing2_0 > bearing0_1 && bearing2_0 < bearing1_2 && bearing1_0 > bearing2_1 && bearing2_1 < bearing0_2 && bearing1_0 < bearing0_2 ||
		   bearing1_2 > bearing0_1 && bearing2_0 > bearing0_1 && bearing2_0 < bearing1_2 && bearing1_0 > bearing2_1 && bearing2_1 > bearing0_2 && bearing1_0 > bearing0_2 ){ // 1->2 s > s 2->0 n < 0->1 n < 1->0
			angle1_2 = 90 - Math.abs(bearing1_2) - 90;
		}
		else if(bearing1_2 > bearing0_1 && bearing2_0 > bearing0_1 && bearing2_0 > bearing1_2 && bearing1_0 < bearing2_1 && bearing2_1 > bearing0_2 && bearing1_0 > bearing0_2 ) { // 1->2 s > s 2->0 n < 0->1 n < 1->0
			angle1_2 = Math.abs(bearing1_2) + 90 + 90;
		}
		else if(bearing1_2 < bearing0_1 && bearing2_0 > bearing0_1 && bearing2_0 > bearing1_2 && bearing1_0 > bearing2_1 && bearing2_1 > bearing0_2 && bearing1_0 > bearing0_2 ) { // 1->2 n > s 2->0 n > 0->1 s > 1->0
			angle1_2 = 180 - bearing2_1;
		}
		else {
			angle1_2 = 90 - Math.abs(bearing1_2) + 90;
		}

		if(bearing1_2 > bearing0_1 && bearing2_0 < bearing0_1 && bearing2_0 < bearing1_2 && bearing1_0 > bearing2_1 && bearing2_1 < bearing0_2 && bearing1_0 > bearing0_2 ) {
			angle2_0 = Math.abs(bearing2_0) + 180;
		}
		else if(bearing1_2 > bearing0_1 && bearing2_0 > bearing0_1 && bearing2_0 < bearing1_2 && bearing1_0 > bearing2_1 && bearing2_1 < bearing0_2 && bearing1_0 < bearing0_2 ) {
			angle2_0 = Math.abs(bearing2_0) - 90 + 90;
		}
		else if(bearing1_2 > bearing0_1 && bearing2_0 > bearing0_1 && bearing2_0 < bearing1_2 && bearing1_0 > bearing2_1 && bearing2_1 > bearing0_2 && bearing1_0 > bearing0_2 ||
				bearing1_2 < bearing0_1 && bearing2_0 > bearing0_1 && bearing2_0 > bearing1_2 && bearing1_0 > bearing2_1 && bearing2_1 > bearing0_2 && bearing1_0 > bearing0_2 ) {
			angle2_0 = Math.abs(bearing0_2) + 180;
		}
		else {
			angle2_0 = 180 - bearing2_0;
		}
		if(HottDataViewer.INFO) Log.i("AirMapUtils", String.format("orig angle0_1 = %d, angle1_2 = %d, angle2_0 = %d", angle0_1, angle1_2, angle2_0));
		// Negative angles are moved into 0..360, so -30 becomes 330, which the wrap-around
		// differences below rely on.
		angle0_1 = angle0_1 < 0 ? 360 + angle0_1 : angle0_1;
		angle1_2 = angle1_2 < 0 ? 360 + angle1_2 : angle1_2;
		angle2_0 = angle2_0 < 0 ? 360 + angle2_0 : angle2_0;
		if(HottDataViewer.INFO) Log.i("AirMapUtils", String.format("mod  angle0_1 = %d, angle1_2 = %d, angle2_0 = %d", angle0_1, angle1_2, angle2_0));

		int deltaAngle;
		// Counterclockwise span from the edge 0-1 angle to the edge 2-0 angle, wrapping past 360,
		// so 350 to 20 gives 30. A span above 180 is replaced by its complement and the arc starts
		// from the other edge angle, keeping each corner arc at most 180 degrees.
		deltaAngle = angle2_0 > angle0_1 ? angle2_0 - angle0_1 : (360 - angle0_1) + angle2_0;
		if(deltaAngle > 180) {
			deltaAngle = 360 - deltaAngle;
			ret.addAll(getRadiusPoints(points.get(0), radius, angle2_0, deltaAngle));
		}
		else {
			ret.addAll(getRadiusPoints(points.get(0), radius, angle0_1, deltaAngle));
		}
		List<LatLng> retP1;
		List<LatLng> retP2;
		int startAngle_2;
		// Corner 2 arc between the edge 2-0 and edge 1-2 angles, using the same span and
		// complement rule.
		deltaAngle = angle1_2 > angle2_0 ? angle1_2 - angle2_0 : (360 - angle2_0) + angle1_2;
		if(deltaAngle > 180) {
			deltaAngle = 360 - deltaAngle;
			startAngle_2 = angle1_2;
		}
		else {
			startAngle_2 = angle2_0;
		}
		retP2 = (getRadiusPoints(points.get(2), radius, startAngle_2, deltaAngle));

		// Corner 1 arc between the edge 1-2 and edge 0-1 angles, using the same span and
		// complement rule.
		deltaAngle = angle0_1 > angle1_2 ? angle0_1 - angle1_2 : (360 - angle1_2) + angle0_1;
		int startAngle_1;
		if(deltaAngle > 180) {
			deltaAngle = 360 - deltaAngle;
			startAngle_1 = angle0_1;
		}
		else {
			startAngle_1 = angle1_2;
		}
		retP1 = (getRadiusPoints(points.get(1), radius, startAngle_1, deltaAngle));

		if(HottDataViewer.INFO) {
			double angle = getOrthodrome(ret.get(ret.size() - 1), retP2.get(0));
			double angle1 = getOrthodrome(points.get(0), points.get(2));
			Log.i("AirMapUtils", String.format("delta = %6.4f", (angle - angle1)));
		}

		// Chooses which corner arc follows corner 0. If the end of corner 0's arc is more than
		// 0.04 km farther from the start of corner 2's arc than corner 0 is from corner 2, corner
		// 1 comes next; otherwise corner 2 does.
		if (getOrthodrome(ret.get(ret.size() - 1), retP2.get(0)) - getOrthodrome(points.get(0), points.get(2)) > 0.04) {
			ret.addAll(retP1);
			ret.addAll(retP2);
		}
		else {
			ret.addAll(retP2);
			ret.addAll(retP1);
		}

		// Repeats the first point to close the outline.
		ret.add(ret.get(0));
		return ret;
	}

	@NonNull
	public static List<LatLng> getRadiusPoints(LatLng point, int radius, int startAngle, int deltaAngle) {
		if(HottDataViewer.INFO) {
			Log.i("AirMapUtils", String.format("getRadiusPoints: radius = %d startAngle = %d, deltaAngle = %d", radius, startAngle, deltaAngle));
		}
		List<LatLng> ret = new ArrayList<>();
		double dRadiusInLatitude = (radius / earthRadius_m * radian2degree);
		double dRadiusInLongitude = dRadiusInLatitude / Math.cos(point.getLatitude() * degree2radian);
		for (int i = startAngle; i <= startAngle + deltaAngle; ++i) {
			if(i == startAngle || i == startAngle + deltaAngle || i % 10 == 0) {//draw only every 10 deg
				Double radian = (i / (360 / 2d)) * Math.PI;
				double lat = (point.getLatitude() + Math.sin(radian) * dRadiusInLatitude);
				double lon = (point.getLongitude() + Math.cos(radian) * dRadiusInLongitude);
				ret.add(new LatLng(lat, lon));
			}
		}
		return ret;
	}

	/**
	 * A single point at the given angle in degrees on the same flat circle; angle 90 lies due
	 * north at radius metres.
	 */
	public static LatLng getLatLng(LatLng point, int radius, int angle) {
		double dRadiusInLatitude = (radius / earthRadius_m * radian2degree);
		double dRadiusInLongitude = dRadiusInLatitude / Math.cos(point.getLatitude() * degree2radian);
		Double radian = (double) angle / 180 * Math.PI;
		double lat = (point.getLatitude() + Math.sin(radian) * dRadiusInLatitude);
		double lon = (point.getLongitude() + Math.cos(radian) * dRadiusInLongitude);
		return new LatLng(lat, lon);
	}

	/**
	 * Copies each point's latitude and longitude into a new list, keeping the order.
	 */
	public static List<Coordinate> fromLatLng2Coordinate(List<LatLng> points) {
		List<Coordinate> ret = new ArrayList<>();
		for (LatLng point : points) {
			ret.add(new Coordinate(point.getLatitude(), point.getLongitude()));
		}
		return ret;
	}

	public static List<LatLng> fromCoordinate2LatLng(List<Coordinate> points) {
		List<LatLng> ret = new ArrayList<>();
		for (Coordinate point : points) {
			ret.add(new LatLng(point.getLatitude(), point.getLongitude()));
		}
		return ret;
	}

	/**
	 * @param p1
	 * @param p2
	 * @return direct (orthodrome) from p1 to p2
	 */
	public static double getOrthodrome(LatLng p1, LatLng p2) {
		double dLon = p2.getLongitude() * degree2radian - p1.getLongitude() * degree2radian;
		double a = Math.sin(p1.getLatitude() * degree2radian) * Math.sin(p2.getLatitude() * degree2radian) + Math.cos(p1.getLatitude() * degree2radian) * Math.cos(p2.getLatitude() * degree2radian) * Math.cos(dLon);
		a = Math.acos(a);
		double earthRadius = 6378.388; //in km
		return earthRadius * a;
	}

	/**
	 * Caches the first computed height in toolBarHeight. getIdentifier returns 0 when the platform
	 * dimension is absent, which triggers the 56 dp fallback.
	 */
	public static int getToolBarHeight(Context context) {
		if (toolBarHeight > 0) {
			return toolBarHeight; // don't make costly re-calculations
		}

		Resources res = context.getResources();
		int result = res.getIdentifier("action_bar_size", "dimen", "android");

		if (result > 0) {
			toolBarHeight = res.getDimensionPixelSize(result);
		} else {
			// we had an error on resource we were expecting, set it to common toolbar size
			toolBarHeight = convertDpToPixel(context, DEFAULT_TOOLBAR_HEIGHT);
		}
		return toolBarHeight;
	}

	/**
	 * Converts DP to PX
	 *
	 * @return the value in pixels
	 */
	public static int convertDpToPixel(Context context, float dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Adds 0.5 before truncating to round to the nearest pixel, so 56 dp at density 1.5 gives
		// 84.
		return (int) (dp * metrics.density + 0.5f);
	}

	/**
	 * retrieve the edge points of FlightData Map extend
	 *
	 * @return list of edge points in LatLng format
	 */
	public static List<LatLng> deserializeEdgePoints(Context context) {
		// The stored format is entries separated by ':', each holding latitude,longitude. Entries
		// of 10 characters or fewer, or without a comma, are skipped, and entries whose numbers do
		// not parse are dropped silently; an empty preference yields an empty list.
		String coordinatesArr[] = Preferences.getGeoPoints(context).split(":");
		List<LatLng> points = new ArrayList<>();
		if (coordinatesArr != null && coordinatesArr.length >= 1) {
			for (int i = 0; i < coordinatesArr.length; i++) {
				if (coordinatesArr[i].length() > 10 && coordinatesArr[i].contains(",")) {
					try {
						String[] coord = coordinatesArr[i].split(",");
						points.add(new LatLng(Double.valueOf(coord[0]), Double.valueOf(coord[1])));
					}
					catch (NumberFormatException e) {
					}
				}
			}
		}
		return points;
	}

	/**
	 * Returns a copy sorted by ascending latitude using pairwise exchanges, leaving the input list
	 * unchanged. If no exchange happens, the untouched second copy, in the same order, is
	 * returned.
	 */
	public static List<LatLng> sortArrayLat(final List<LatLng> arr) {
		List<LatLng> result1 = new ArrayList<>(arr.size());
		result1.addAll(arr);
		List<LatLng> result = new ArrayList<>(arr.size());
		result.addAll(arr);
		for (int ii = 0; ii <= result1.size(); ii++) {
			for (int jj = ii + 1; jj < result1.size(); jj++) {
				if (result1.get(ii).getLatitude() > result1.get(jj).getLatitude()) {
					LatLng temp = result1.get(ii);
					result1.set(ii, result1.get(jj));
					result1.set(jj, temp);
					result = result1;
				}
			}
		}
		return result;
	}

	/**
	 * Same exchange sort as sortArrayLat, but by ascending longitude.
	 */
	public static List<LatLng> sortArrayLng(final List<LatLng> arr) {
		List<LatLng> result1 = new ArrayList<>(arr.size());
		result1.addAll(arr);
		List<LatLng> result = new ArrayList<>(arr.size());
		result.addAll(arr);
		for (int ii = 0; ii <= result1.size(); ii++) {
			for (int jj = ii + 1; jj < result1.size(); jj++) {
				if (result1.get(ii).getLongitude() > result1.get(jj).getLongitude()) {
					LatLng temp = result1.get(ii);
					result1.set(ii, result1.get(jj));
					result1.set(jj, temp);
					result = result1;
				}
			}
		}
		return result;
	}

	/**
	 * mark the map extend around the flight path
	 *
	 * @param flightPoints
	 * @param startPoint
	 */
	public static List<LatLng> getFlightPathSurroundingPath(List<LatLng> flightPoints, LatLng startPoint) {
		// Returns the closed bounding box of the flight points plus the optional start point. Its
		// corners are (min lat, min lon), (max lat, min lon), (max lat, max lon) and (min lat, max
		// lon), then back to the first; at least one point is needed overall.
		List<LatLng> ret = new ArrayList<>();
		List<LatLng> tempCopy = new ArrayList<>();
		if (startPoint != null) tempCopy.add(startPoint); //additional start point
		tempCopy.addAll(flightPoints);
		List<LatLng> cloneLatLatList = AirMapUtils.sortArrayLat(tempCopy);
		List<LatLng> cloneLatLngList = AirMapUtils.sortArrayLng(tempCopy);
		LatLng swPoint = new LatLng(cloneLatLatList.get(0).getLatitude(), cloneLatLngList.get(0).getLongitude());
		LatLng seSPoint = new LatLng(cloneLatLatList.get(cloneLatLatList.size() - 1).getLatitude(), cloneLatLngList.get(0).getLongitude());
		LatLng nePoint = new LatLng(cloneLatLatList.get(cloneLatLatList.size() - 1).getLatitude(), cloneLatLngList.get(cloneLatLngList.size() - 1).getLongitude());
		LatLng nwPoint = new LatLng(cloneLatLatList.get(0).getLatitude(), cloneLatLngList.get(cloneLatLngList.size() - 1).getLongitude());
		ret.add(new LatLng(swPoint.getLatitude(), swPoint.getLongitude()));
		ret.add(new LatLng(seSPoint.getLatitude(), seSPoint.getLongitude()));
		ret.add(new LatLng(nePoint.getLatitude(), nePoint.getLongitude()));
		ret.add(new LatLng(nwPoint.getLatitude(), nwPoint.getLongitude()));
		ret.add(new LatLng(swPoint.getLatitude(), swPoint.getLongitude()));
		return ret;
	}

	private static double ktsToKmh(double ktsValue) {
		// Uses 1.852 km/h per knot, so 10 kt gives 18.52 km/h.
		return ktsValue * 1.852d;
	}

	public static double ktsToMph(double ktsValue) {
		// Uses 1.151 mph per knot, so 10 kt gives 11.51 mph.
		return ktsValue * 1.151d;
	}
}
