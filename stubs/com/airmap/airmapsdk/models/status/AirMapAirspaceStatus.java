// Stand-in for the AirMap SDK's AirMapAirspaceStatus: the advisories for an area and their worst colour.
package com.airmap.airmapsdk.models.status;

import java.util.ArrayList;
import java.util.List;

public class AirMapAirspaceStatus {
	public enum StatusColor {
		Red, Green, Orange, Yellow
	}

	private final StatusColor						advisoryColor;
	private final List<AirMapAdvisory>	advisories;

	public AirMapAirspaceStatus(StatusColor advisoryColor, List<AirMapAdvisory> advisories) {
		this.advisoryColor = advisoryColor;
		this.advisories = new ArrayList<>(advisories);
	}

	public StatusColor getAdvisoryColor() {
		return this.advisoryColor;
	}

	/** @return the advisories, a list that may be sorted in place */
	public List<AirMapAdvisory> getAdvisories() {
		return this.advisories;
	}
}
