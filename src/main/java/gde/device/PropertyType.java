package gde.device;

/**
 * A named property of a measurement.
 */
public class PropertyType {
	private String	name;
	private String	value;

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}
}
