/*
 * Persists a specialization as a JPA entity in ewms_variables_specialization, built like Source
 * but without a default type or supplement strategy: JavaFX properties hold id, value and name,
 * JPA reaches them through getters and setters, and equality follows the id once it is set.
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

@Entity
@Table(name = "ewms_variables_specialization",
uniqueConstraints = @UniqueConstraint(columnNames = "value"))
@Access(AccessType.PROPERTY)
public class Specialization implements IVariableKeyPart
{
	public static final String DAO_NAMESPACE = "specialization";

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

	private final StringProperty value = new SimpleStringProperty();

	private final StringProperty name = new SimpleStringProperty();

	public Specialization()
	{

	}

	/**
	 * Carries only an id, enough to compare equal with a stored specialization of the same id.
	 */
	public Specialization(final int id)
	{
		this.setId(id);
	}

	public Specialization(final String value, final String name)
	{
		this.setValue(value);
		this.setName(name);
	}

	/**
	 * Null until set or assigned from the sequence when persisted.
	 */
	@Override
	@Id
	@GeneratedValue(
	strategy = GenerationType.SEQUENCE,
	generator = "ewms_variables_specialization_sequence")
	@SequenceGenerator(
	name = "ewms_variables_specialization_sequence",
	sequenceName = "ewms_variables_specialization_sequence")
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

	@Override
	public String toString()
	{
		// Shows the name, null if unset.
		return this.name.get();
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		// Any object whose hash code matches counts as equal; for two specializations with ids
		// that means equal ids.
		if (this.hashCode() == obj.hashCode())
		{
			return true;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// With id 2 this gives Specialization.class.hashCode() + 34; without an id the identity
		// hash from Object is used.
		if (this.getId() == null)
		{
			return super.hashCode();
		}
		else
		{
			return Specialization.class.hashCode() + 17 * this.getId();
		}
	}
}
