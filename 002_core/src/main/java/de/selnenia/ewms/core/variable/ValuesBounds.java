/*
 * Stores a named range of values in a measuring unit as a JPA entity backed by JavaFX properties,
 * persisted through its getters and setters in ewms_variables_valuesbounds. Either limit may be
 * null, which toString renders as an open end, while the unit column is required and toString
 * needs the unit to format the limits and unit text. Equality follows the id once it is set, as in
 * Source.
 */
package de.selnenia.ewms.core.variable;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import java.text.DecimalFormat;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "ewms_variables_valuesbounds")
@Access(AccessType.PROPERTY)
public class ValuesBounds implements UIModelElement, IdObject
{
	public static final String DAO_NAMESPACE = "valuesbounds";

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

	private final StringProperty name = new SimpleStringProperty();

	private final ObjectProperty<MeasuringUnit> measuringUnit = new SimpleObjectProperty<>();

	private final ObjectProperty<Double> highLimit = new SimpleObjectProperty<>();

	private final ObjectProperty<Double> lowLimit = new SimpleObjectProperty<>();

	private final StringProperty description = new SimpleStringProperty();

	public ValuesBounds()
	{

	}

	public ValuesBounds(final int id)
	{
		this();

		this.setId(id);
	}

	/**
	 * Leaves name and description null; either limit may be null to leave that side open.
	 */
	public ValuesBounds(final Double lowLimit, final Double highLimit, final MeasuringUnit measuringUnit)
	{
		this();

		this.setLowLimit(lowLimit);
		this.setHighLimit(highLimit);
		this.setMeasuringUnit(measuringUnit);
	}

	@Override
	@Id
	@GeneratedValue(
	strategy = GenerationType.SEQUENCE,
	generator = "ewms_variables_valuesbounds_sequence")
	@SequenceGenerator(
	name = "ewms_variables_valuesbounds_sequence",
	sequenceName = "ewms_variables_valuesbounds_sequence")
	public Integer getId()
	{
		return this.id.get();
	}

	/**
	 * Takes an Integer, so unlike Source the id can be set back to null.
	 */
	public void setId(final Integer id)
	{
		this.id.set(id);
	}

	@Column(
	name = "name")
	public String getName()
	{
		return this.name.get();
	}

	public void setName(final String name)
	{
		this.name.set(name);
	}

	public final StringProperty nameProperty()
	{
		return this.name;
	}

	/**
	 * Not nullable in the table, and toString reads it without a null check, so a bounds object
	 * needs a unit before it is stored or printed.
	 */
	@Column(
	name = "measuringunitid",
	nullable = false)
	public MeasuringUnit getMeasuringUnit()
	{
		return this.measuringUnit.get();
	}

	public void setMeasuringUnit(final MeasuringUnit measuringUnit)
	{
		this.measuringUnit.set(measuringUnit);
	}

	public final ObjectProperty<MeasuringUnit> measuringUnitProperty()
	{
		return this.measuringUnit;
	}

	@Column
	public Double getHighLimit()
	{
		return this.highLimit.get();
	}

	public void setHighLimit(final Double highLimit)
	{
		this.highLimit.set(highLimit);
	}

	public final ObjectProperty<Double> highLimitProperty()
	{
		return this.highLimit;
	}

	@Column
	public Double getLowLimit()
	{
		return this.lowLimit.get();
	}

	public void setLowLimit(final Double lowLimit)
	{
		this.lowLimit.set(lowLimit);
	}

	public final ObjectProperty<Double> lowLimitProperty()
	{
		return this.lowLimit;
	}

	/**
	 * Declared with column type TEXT instead of the provider's default string type.
	 */
	@Column(
	name = "description",
	columnDefinition = "TEXT")
	public String getDescription()
	{
		return this.description.get();
	}

	public void setDescription(final String description)
	{
		this.description.set(description);
	}

	public final StringProperty descriptionProperty()
	{
		return this.description;
	}

	@Override
	public boolean equals(final Object obj)
	{
		// The instanceof test also rejects null; after it, matching hash codes decide, which
		// compares ids when both sides have one and identity otherwise.
		if (obj instanceof ValuesBounds == false)
		{
			return false;
		}
		if (this.hashCode() == obj.hashCode())
		{
			return true;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		if (this.getId() != null)
		{
			// With id 4 this gives ValuesBounds.class.hashCode() + 68.
			return ValuesBounds.class.hashCode() + 17 * this.getId();
		}
		else
		{
			return super.hashCode();
		}
	}

	@Override
	public String toString()
	{
		// A name gets a trailing space so it stands apart from the bracketed range; no name adds
		// nothing.
		final String text = this.getName() == null ? "" : new StringBuilder(this.getName()).append(" ").toString();
		final DecimalFormat format = this.getMeasuringUnit().getValueFormat(MeasuringUnitFormats.SIMPLE);

		// Null limits print as -Inf. and +Inf., so name Temp, low 0 and high null give "Temp [",
		// the formatted 0, " : +Inf.] " and then the unit's simple display text.
		final String lowLimitText = this.getLowLimit() != null ? format.format(this.getLowLimit()) : "-Inf.";
		final String highLimitText = this.getHighLimit() != null ? format.format(this.getHighLimit()) : "+Inf.";

		return new StringBuilder(text)
		.append(String.format("[%s : %s] %s",
		lowLimitText,
		highLimitText,
		this.getMeasuringUnit().getDisplayUnitText(DisplayUnitFormat.SIMPLE)))
		.toString();
	}
}
