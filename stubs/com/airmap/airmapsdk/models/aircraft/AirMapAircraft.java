// Stand-in for the AirMap SDK's AirMapAircraft, an aircraft of the pilot's AirMap profile.
package com.airmap.airmapsdk.models.aircraft;

public class AirMapAircraft {
	private final String	aircraftId;
	private final String	nickname;

	public AirMapAircraft(String aircraftId, String nickname) {
		this.aircraftId = aircraftId;
		this.nickname = nickname;
	}

	public String getAircraftId() {
		return this.aircraftId;
	}

	public String getNickname() {
		return this.nickname;
	}
}
