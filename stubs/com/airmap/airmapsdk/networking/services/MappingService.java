// Stand-in for the AirMap SDK's MappingService: only its enums are used.
package com.airmap.airmapsdk.networking.services;

import java.util.Locale;

public class MappingService {
	public enum AirMapAirspaceType {
		Airport, Heliport, ControlledAirspace, SpecialUse, TFR, Wildfires, Park, PowerPlant, School, Hospital, Prison;

		/** @return the name in lower snake case, e.g. controlled_airspace: the name of its string resource */
		@Override
		public String toString() {
			return name().replaceAll("(?<=[a-z])(?=[A-Z])", "_").toLowerCase(Locale.ROOT);
		}
	}

	/** Odd ordinals are dark themes. */
	public enum AirMapMapTheme {
		Standard, Dark, Light, Satellite
	}
}
