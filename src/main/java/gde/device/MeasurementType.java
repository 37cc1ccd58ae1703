/*
 * Holds the settings of one measurement in boxed fields that stay null until their setter runs,
 * and the getters turn null into defaults: inactive, factor 1.0, offset 0.0, reduction 0.0 and
 * sync scale reference -1. getProperty creates its list on first call, so it never returns null
 * and later calls return that same list.
 */
package gde.device;

import java.util.ArrayList;
import java.util.List;

/**
 * One measurement of a device: name, unit, active state, calibration and scale synchronization.
 */
public class MeasurementType {
	private String							name;
	private String							unit;
	private Boolean							active;
	private Double							factor;
	private Double							offset;
	private Double							reduction;
	private Integer							syncScaleReference;
	private List<PropertyType>	property;

	public void setName(String name) {
		this.name = name;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * A null active flag counts as inactive, as does false.
	 */
	public boolean isActive() {
		return this.active != null && this.active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public double getFactor() {
		return this.factor != null ? this.factor : 1.0;
	}

	public void setFactor(Double factor) {
		this.factor = factor;
	}

	public double getOffset() {
		return this.offset != null ? this.offset : 0.0;
	}

	public void setOffset(Double offset) {
		this.offset = offset;
	}

	public double getReduction() {
		return this.reduction != null ? this.reduction : 0.0;
	}

	public void setReduction(Double reduction) {
		this.reduction = reduction;
	}

	/**
	 * @return the ordinal of the measurement whose scale this one shares, -1 for none
	 */
	public int getSyncScaleReference() {
		// With -1, Record.getSyncScaleRecord asks RecordSet.get for ordinal -1, gets null and the
		// record keeps its own scale.
		return this.syncScaleReference != null ? this.syncScaleReference : -1;
	}

	public void setSyncScaleReference(Integer syncScaleReference) {
		this.syncScaleReference = syncScaleReference;
	}

	public List<PropertyType> getProperty() {
		if (this.property == null) this.property = new ArrayList<>();
		return this.property;
	}
}
