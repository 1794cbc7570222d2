/*
 * Persists a source as a JPA entity whose fields are JavaFX properties, so one object can be bound
 * in a UI and stored in the ewms_variables_source table. JPA reads and writes it through the
 * getters and setters, and each property accessor hands out the live property behind them. Besides
 * the key-part fields id, value and name, a source holds an optional default instance type and
 * supplement value strategy. Equality and hashing rest on the id alone once one is set.
 */
package de.selnenia.ewms.core.variable;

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
import javax.persistence.UniqueConstraint;

/**
 * Each value may appear in only one row, enforced by the unique constraint on that column.
 */
@Entity
@Table(name = "ewms_variables_source",
uniqueConstraints = @UniqueConstraint(columnNames = "value"))
@Access(AccessType.PROPERTY)
public class Source implements IVariableKeyPart
{
	public static final String DAO_NAMESPACE = "source";

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

	private final StringProperty value = new SimpleStringProperty();

	private final StringProperty name = new SimpleStringProperty();

	private final ObjectProperty<VariableInstanceType> defaultType = new SimpleObjectProperty<>();

	private final ObjectProperty<SupplementValueStrategy> defaultSupplementValueStrategy = new SimpleObjectProperty<>();

	public Source()
	{

	}

	/**
	 * Carries only an id, which is enough for equals and hashCode to match a loaded source with
	 * the same id.
	 */
	public Source(final int id)
	{
		this.setId(id);
	}

	public Source(final String value, final String name)
	{
		this.setValue(value);
		this.setName(name);
	}

	/**
	 * Null until set or assigned from the sequence when persisted; hashCode and equals switch
	 * behaviour on that null.
	 */
	@Override
	@Id
	@GeneratedValue(
	strategy = GenerationType.SEQUENCE,
	generator = "ewms_variables_source_sequence")
	@SequenceGenerator(
	name = "ewms_variables_source_sequence",
	sequenceName = "ewms_variables_source_sequence")
	public Integer getId()
	{
		return this.id.get();
	}

	@Override
	public void setId(final int id)
	{
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty()
	{
		return this.id;
	}

	@Override
	@Column(
	nullable = false)
	public String getValue()
	{
		return this.value.get();
	}

	@Override
	public void setValue(final String value)
	{
		this.value.set(value);
	}

	@Override
	public final StringProperty valueProperty()
	{
		return this.value;
	}

	@Override
	@Column(
	nullable = false)
	public String getName()
	{
		return this.name.get();
	}

	@Override
	public void setName(final String name)
	{
		this.name.set(name);
	}

	@Override
	public final StringProperty nameProperty()
	{
		return this.name;
	}

	/**
	 * Nullable column, so a source may have no default type.
	 */
	@Column(
	name = "default_instance_type",
	nullable = true)
	public VariableInstanceType getDefaultType()
	{
		return this.defaultType.get();
	}

	public void setDefaultType(final VariableInstanceType defaultType)
	{
		this.defaultType.set(defaultType);
	}

	public final ObjectProperty<VariableInstanceType> defaultTypeProperty()
	{
		return this.defaultType;
	}

	@Column(
	name = "default_supplement_value_strategy",
	nullable = true)
	public SupplementValueStrategy getDefaultSupplementValueStrategy()
	{
		return this.defaultSupplementValueStrategy.get();
	}

	public void setDefaultSupplementValueStrategy(final SupplementValueStrategy defaultSupplementValueStrategy)
	{
		this.defaultSupplementValueStrategy.set(defaultSupplementValueStrategy);
	}

	public final ObjectProperty<SupplementValueStrategy> defaultSupplementValueStrategyProperty()
	{
		return this.defaultSupplementValueStrategy;
	}

	@Override
	public String toString()
	{
		// Shows the display name, which is null when no name was set.
		return this.name.get();
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Objects count as equal when their hash codes match, so two sources with ids compare by
		// id, and without an id it falls back to the identity hash.
		if (obj == null)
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
		if (this.getId() == null)
		{
			return super.hashCode();
		}
		else
		{
			// With id 3 this yields Source.class.hashCode() + 51.
			return Source.class.hashCode() + 17 * this.getId();
		}
	}
}
