// Stand-in for the AirMap SDK's AirMapFlight: the flight made when a plan is submitted.
package com.airmap.airmapsdk.models.flight;

import com.airmap.airmapsdk.models.Coordinate;

import java.util.Date;
import java.util.UUID;

public class AirMapFlight {
	private final String						flightId	= UUID.randomUUID().toString();
	private final AirMapFlightPlan	plan;

	public AirMapFlight(AirMapFlightPlan plan) {
		this.plan = plan;
		plan.flightId = this.flightId;
	}

	/** @return the take-off coordinate of the plan */
	public Coordinate getCoordinate() {
		return this.plan.takeoffCoordinate;
	}

	/** @return true while now is within the plan's start and end */
	public boolean isActive() {
		Date now = new Date();
		return this.plan.startsAt != null && this.plan.endsAt != null && !now.before(this.plan.startsAt) && !now.after(this.plan.endsAt);
	}

	/** @return true when the plan has an area and a take-off point */
	public boolean isValid() {
		return this.plan.geometry != null && this.plan.takeoffCoordinate != null;
	}

	@Override
	public String toString() {
		return "AirMapFlight [flightId=" + this.flightId + ", planId=" + this.plan.getPlanId() + ", coordinate=" + this.plan.takeoffCoordinate + "]";
	}
}
