// Stand-in for the AirMap SDK's AirMapFlightPlan.
package com.airmap.airmapsdk.models.flight;

import com.airmap.airmapsdk.models.Coordinate;

import java.util.Date;
import java.util.List;

public class AirMapFlightPlan {
	private String			planId;
	String							flightId;
	private String			pilotId;
	private String			aircraftId;
	String							geometry;
	private float				buffer;
	Coordinate					takeoffCoordinate;
	private List<String>	rulesetIds;
	private float				maxAltitude;
	private long				durationInMillis;
	Date								startsAt;
	Date								endsAt;

	public String getPlanId() {
		return this.planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	/** @return the id of the flight made from this plan, null before it was submitted */
	public String getFlightId() {
		return this.flightId;
	}

	public void setPilotId(String pilotId) {
		this.pilotId = pilotId;
	}

	public void setAircraftId(String aircraftId) {
		this.aircraftId = aircraftId;
	}

	/** @param geometry GeoJSON of the flight area */
	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

	public void setBuffer(float buffer) {
		this.buffer = buffer;
	}

	public void setTakeoffCoordinate(Coordinate takeoffCoordinate) {
		this.takeoffCoordinate = takeoffCoordinate;
	}

	public void setRulesetIds(List<String> rulesetIds) {
		this.rulesetIds = rulesetIds;
	}

	public void setMaxAltitude(float maxAltitude) {
		this.maxAltitude = maxAltitude;
	}

	public void setDurationInMillis(long durationInMillis) {
		this.durationInMillis = durationInMillis;
	}

	public void setStartsAt(Date startsAt) {
		this.startsAt = startsAt;
	}

	public void setEndsAt(Date endsAt) {
		this.endsAt = endsAt;
	}

	@Override
	public String toString() {
		return "AirMapFlightPlan [planId=" + this.planId + ", flightId=" + this.flightId + ", pilotId=" + this.pilotId + ", aircraftId=" + this.aircraftId + ", takeoff=" + this.takeoffCoordinate
				+ ", buffer=" + this.buffer + ", maxAltitude=" + this.maxAltitude + ", rulesetIds=" + this.rulesetIds + ", startsAt=" + this.startsAt + ", durationInMillis=" + this.durationInMillis + "]";
	}
}
