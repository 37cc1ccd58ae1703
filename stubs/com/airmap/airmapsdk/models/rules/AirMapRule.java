// Stand-in for the AirMap SDK's AirMapRule.
package com.airmap.airmapsdk.models.rules;

import com.airmap.airmapsdk.models.flight.AirMapFlightFeature;

import java.util.List;

public class AirMapRule {
	private final List<AirMapFlightFeature>	flightFeatures;

	public AirMapRule(List<AirMapFlightFeature> flightFeatures) {
		this.flightFeatures = flightFeatures;
	}

	public List<AirMapFlightFeature> getFlightFeatures() {
		return this.flightFeatures;
	}
}
