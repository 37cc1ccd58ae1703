// Stand-in for the AirMap SDK's AirMapFlightFeature (a question a ruleset asks about a flight).
package com.airmap.airmapsdk.models.flight;

public class AirMapFlightFeature {
}
