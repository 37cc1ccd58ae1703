// Stand-in for the AirMap SDK's AirMapRuleset.
package com.airmap.airmapsdk.models.rules;

import java.util.List;

public class AirMapRuleset {
	private final String					id;
	private final List<AirMapRule>	rules;

	public AirMapRuleset(String id, List<AirMapRule> rules) {
		this.id = id;
		this.rules = rules;
	}

	public String getId() {
		return this.id;
	}

	public List<AirMapRule> getRules() {
		return this.rules;
	}
}
