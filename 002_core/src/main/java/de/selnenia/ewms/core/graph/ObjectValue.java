/*
 * Holds the settings for one entry in an ObjectValues values list: a Variable with its unit and
 * number format, a second realtime Variable with its own unit and format, a suffix text and a flag
 * to hide the physical unit. The adapter in ObjectGroup writes these eight fields, references as
 * ids, and reads them back in the same fixed order, so a new field has to be added to both its
 * write and read halves there.
 */
package de.selnenia.ewms.core.graph;

import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.variable.Variable;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObjectValue {

	/**
	 * The flag starts false and the suffix and all six references start null, which ObjectGroup
	 * writes out as null ids.
	 */
	private final BooleanProperty hidePhysicalUnit = new SimpleBooleanProperty();
	private final StringProperty suffix = new SimpleStringProperty();
	private final ObjectProperty<Variable> variable = new SimpleObjectProperty<Variable>();
	private final ObjectProperty<MeasuringUnit> unit = new SimpleObjectProperty<MeasuringUnit>();
	private final ObjectProperty<MeasuringUnitFormat> format = new SimpleObjectProperty<MeasuringUnitFormat>();
	/**
	 * Realtime counterparts of variable, unit and format; they are set and read independently, and
	 * nothing here keeps the two sets in step.
	 */
	private final ObjectProperty<Variable> realtimeVariable = new SimpleObjectProperty<Variable>();
	private final ObjectProperty<MeasuringUnit> realtimeUnit = new SimpleObjectProperty<MeasuringUnit>();
	private final ObjectProperty<MeasuringUnitFormat> realtimeFormat = new SimpleObjectProperty<MeasuringUnitFormat>();

	public boolean isHidePhysicalUnit() {
		return hidePhysicalUnit.get();
	}

	public void setHidePhysicalUnit(boolean hidePhysicalUnit) {
		this.hidePhysicalUnit.set(hidePhysicalUnit);
	}

	public final BooleanProperty hidePhysicalUnitProperty() {
		return hidePhysicalUnit;
	}

	public String getSuffix() {
		return suffix.get();
	}

	public void setSuffix(String label) {
		suffix.set(label);
	}

	public final StringProperty suffixProperty() {
		return suffix;
	}

	public Variable getVariable() {
		return variable.get();
	}

	public void setVariable(Variable variable) {
		this.variable.set(variable);
	}

	public final ObjectProperty<Variable> variableProperty() {
		return variable;
	}

	public MeasuringUnit getMeasuringUnit() {
		return unit.get();
	}

	public void setMeasuringUnit(MeasuringUnit measuringUnit) {
		unit.set(measuringUnit);
	}

	public final ObjectProperty<MeasuringUnit> measuringUnitProperty() {
		return unit;
	}

	public MeasuringUnitFormat getFormat() {
		return format.get();
	}

	public void setFormat(MeasuringUnitFormat format) {
		this.format.set(format);
	}

	public final ObjectProperty<MeasuringUnitFormat> formatProperty() {
		return format;
	}

	public Variable getRealtimeVariable() {
		return realtimeVariable.get();
	}

	/**
	 * Accepts null, which the ObjectGroup adapter writes as a null realtime_variable_id and reads
	 * back as no variable.
	 */
	public void setRealtimeVariable(Variable variable) {
		realtimeVariable.set(variable);
	}

	public final ObjectProperty<Variable> realtimeVariableProperty() {
		return realtimeVariable;
	}

	public MeasuringUnit getRealtimeMeasuringUnit() {
		return realtimeUnit.get();
	}

	public void setRealtimeMeasuringUnit(MeasuringUnit measuringUnit) {
		realtimeUnit.set(measuringUnit);
	}

	public final ObjectProperty<MeasuringUnit> realtimeMeasuringUnitProperty() {
		return realtimeUnit;
	}

	public MeasuringUnitFormat getRealtimeFormat() {
		return realtimeFormat.get();
	}

	public void setRealtimeFormat(MeasuringUnitFormat format) {
		realtimeFormat.set(format);
	}

	public final ObjectProperty<MeasuringUnitFormat> realtimeFormatProperty() {
		return realtimeFormat;
	}

	/**
	 * Shallow copy of all eight fields: the copy owns new properties but shares the Variable, unit
	 * and format objects, so a change made inside one of those objects shows through both
	 * instances.
	 */
	public ObjectValue copy() {
		ObjectValue ov = new ObjectValue();

		ov.setHidePhysicalUnit(isHidePhysicalUnit());
		ov.setSuffix(getSuffix());
		ov.setVariable(getVariable());
		ov.setMeasuringUnit(getMeasuringUnit());
		ov.setFormat(getFormat());
		ov.setRealtimeVariable(getRealtimeVariable());
		ov.setRealtimeMeasuringUnit(getRealtimeMeasuringUnit());
		ov.setRealtimeFormat(getRealtimeFormat());

		return ov;
	}
}
