/*
 * Holds the display settings for one variable value: the Variable, its unit and number format, a
 * suffix text and a flag to hide the physical unit, each kept in a JavaFX property. The fields
 * match those of ObjectValue without the realtime ones, and copy produces a new instance with the
 * same settings.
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

public class ObjectInputValue {

	/**
	 * The flag starts false and the suffix and all three references start null.
	 */
	private final BooleanProperty hidePhysicalUnit = new SimpleBooleanProperty();
	private final StringProperty suffix = new SimpleStringProperty();
	private final ObjectProperty<Variable> variable = new SimpleObjectProperty<Variable>();
	private final ObjectProperty<MeasuringUnit> unit = new SimpleObjectProperty<MeasuringUnit>();
	private final ObjectProperty<MeasuringUnitFormat> format = new SimpleObjectProperty<MeasuringUnitFormat>();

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

	/**
	 * Stores the text as given, null included.
	 */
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

	/**
	 * Shallow copy: the new instance owns its own properties, so edits and bindings on one do not
	 * touch the other, but both refer to the same Variable, MeasuringUnit and MeasuringUnitFormat
	 * objects.
	 */
	public ObjectInputValue copy() {
		ObjectInputValue ov = new ObjectInputValue();

		ov.setHidePhysicalUnit(isHidePhysicalUnit());
		ov.setSuffix(getSuffix());
		ov.setVariable(getVariable());
		ov.setMeasuringUnit(getMeasuringUnit());
		ov.setFormat(getFormat());

		return ov;
	}
}
