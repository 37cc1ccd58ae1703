// Stand-in for the AirMap SDK's AirMapAdvisory: one airspace element of a status.
package com.airmap.airmapsdk.models.status;

import com.airmap.airmapsdk.networking.services.MappingService;

public class AirMapAdvisory {
	private String																id;
	private String																name;
	private final MappingService.AirMapAirspaceType	type;
	private final int															color;

	/**
	 * @param color severity, higher is more severe
	 */
	public AirMapAdvisory(String id, String name, MappingService.AirMapAirspaceType type, int color) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.color = color;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MappingService.AirMapAirspaceType getType() {
		return this.type;
	}

	public int getColor() {
		return this.color;
	}
}
