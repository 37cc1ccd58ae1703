// Stand-in for the AirMap SDK's AirMap service facade. Its server is gone, so it keeps local state and answers
// from it: session (user id), flight plans and the current flight; pilot sign-in is not available. Callbacks
// come later on one background thread, in the order of the requests.
// A run delivers traffic with deliverTraffic(...), as the traffic service pushed it.
package com.airmap.airmapsdk.networking.services;

import android.app.Activity;
import android.content.Context;

import com.airmap.airmapsdk.AirMapException;
import com.airmap.airmapsdk.models.aircraft.AirMapAircraft;
import com.airmap.airmapsdk.models.flight.AirMapFlight;
import com.airmap.airmapsdk.models.flight.AirMapFlightPlan;
import com.airmap.airmapsdk.models.traffic.AirMapTraffic;
import com.airmap.airmapsdk.networking.callbacks.AirMapCallback;
import com.airmap.airmapsdk.networking.callbacks.AirMapTrafficListener;
import com.airmap.airmapsdk.networking.callbacks.LoginCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AirMap {
	private static final Executor										answers						= Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "AirMap");
		thread.setDaemon(true);
		return thread;
	});
	private static final Map<String, AirMapFlightPlan>	plans							= new ConcurrentHashMap<>();
	private static final TelemetryService						telemetryService	= new TelemetryService();
	private static final Set<String>								trafficIds				= new HashSet<>();
	private static volatile boolean									initialized;
	private static volatile String									userId;
	private static volatile AirMapFlight						currentFlight;
	private static AirMapTrafficListener						trafficListener;

	private static <T> void answer(AirMapCallback<T> callback, T response) {
		if (callback != null) answers.execute(() -> callback.success(response));
	}

	public static boolean hasBeenInitialized() {
		return initialized;
	}

	public static void init(Context context) {
		initialized = true;
	}

	/** Ends the session. */
	public static void clearAuthToken() {
		userId = null;
	}

	/** Ends the session. */
	public static void clearRefreshToken() {
		userId = null;
	}

	/** @return the user id of the session, null without one */
	public static String getUserId() {
		return userId;
	}

	/** @return true for a signed-in pilot, which needs the sign-in service */
	public static boolean hasValidAuthenticatedUser() {
		return userId != null && !userId.startsWith("anon");
	}

	/** Starts an anonymous session: the user id becomes "anon|" + the given id. */
	public static void performAnonymousLogin(String userId, AirMapCallback<Void> callback) {
		AirMap.userId = "anon|" + userId;
		answer(callback, null);
	}

	/** Pilot sign-in is a service that is not available here: answers onError. */
	public static void showLogin(Activity activity, LoginCallback callback) {
		answers.execute(() -> callback.onError(new AirMapException("not available")));
	}

	/** @param callback gets the pilot's aircraft: none, as no profile is kept here */
	public static void getAircraft(AirMapCallback<List<AirMapAircraft>> callback) {
		answer(callback, new ArrayList<>());
	}

	public static void deleteAircraft(AirMapAircraft aircraft, AirMapCallback<Void> callback) {
		answer(callback, null);
	}

	/** Gives the plan a new plan id and keeps it. */
	public static void createFlightPlan(AirMapFlightPlan plan, AirMapCallback<AirMapFlightPlan> callback) {
		plan.setPlanId(UUID.randomUUID().toString());
		patchFlightPlan(plan, callback);
	}

	public static void patchFlightPlan(AirMapFlightPlan plan, AirMapCallback<AirMapFlightPlan> callback) {
		plans.put(plan.getPlanId(), plan);
		answer(callback, plan);
	}

	/** Makes the current flight from the kept plan; the callback gets the plan, null for an unknown plan id. */
	public static void submitFlightPlan(String planId, AirMapCallback<AirMapFlightPlan> callback) {
		AirMapFlightPlan plan = plans.get(planId);
		if (plan != null) currentFlight = new AirMapFlight(plan);
		answer(callback, plan);
	}

	/** @param callback gets the current flight, null without one */
	public static void getCurrentFlight(AirMapCallback<AirMapFlight> callback) {
		answer(callback, currentFlight);
	}

	public static void deleteFlight(AirMapFlight flight, AirMapCallback<Void> callback) {
		endFlight(flight, callback);
	}

	public static void endFlight(AirMapFlight flight, AirMapCallback<Void> callback) {
		if (currentFlight == flight) currentFlight = null;
		answer(callback, null);
	}

	public static TelemetryService getTelemetryService() {
		return telemetryService;
	}

	public static synchronized void enableTrafficAlerts(AirMapTrafficListener listener) {
		trafficListener = listener;
		trafficIds.clear();
	}

	public static synchronized void disableTrafficAlerts() {
		trafficListener = null;
	}

	/**
	 * Delivers traffic as the traffic service pushed it: aircraft seen since alerts were enabled go to onUpdateTraffic,
	 * the others to onAddTraffic; nothing while alerts are disabled. Runs on the calling thread.
	 */
	public static synchronized void deliverTraffic(List<AirMapTraffic> traffic) {
		if (trafficListener == null) return;
		List<AirMapTraffic> added = new ArrayList<>();
		List<AirMapTraffic> updated = new ArrayList<>();
		for (AirMapTraffic aircraft : traffic)
			(trafficIds.add(aircraft.getProperties().getAircraftId()) ? added : updated).add(aircraft);
		if (!added.isEmpty()) trafficListener.onAddTraffic(added);
		if (!updated.isEmpty()) trafficListener.onUpdateTraffic(updated);
	}
}
