/*
 * Stores one property's string value for one structure object as a JPA entity, along with the user
 * and the timestamp of the entry. Its fields live in JavaFX properties, so the annotated getters
 * drive persistence while the property accessors allow UI binding. The structure object and the
 * property together form the identity, and equals and hashCode use only those two. getTypeValue
 * turns the stored string into a typed value through the IPropertyType registered for the
 * property's type id.
 */
package de.selnenia.ewms.core.structure;

import de.selnenia.ewms.core.auth.User;

import java.io.Serializable;
import java.time.Instant;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="ewms_structure_property_value")
@Access(AccessType.PROPERTY)
public class PropertyValue implements Serializable {
	/** DAO namespace */
	public static final String	DAO_NAMESPACE			= "structure/property_value";
	

	private static final long serialVersionUID = 6267129455593957528L;

	/**
	 * Each persisted field is held in a JavaFX property; with property access, JPA reads and
	 * writes it through the getter and setter pair.
	 */
	private final ObjectProperty<StructureObject> structureObject = new SimpleObjectProperty<>();
	private final ObjectProperty<Property> property = new SimpleObjectProperty<>();
	private final StringProperty value = new SimpleStringProperty();
	private final ObjectProperty<User> user = new SimpleObjectProperty<>();
	private final ObjectProperty<Instant> timestamp = new SimpleObjectProperty<>();

	
	/**
	 * No-argument constructor for JPA to instantiate the entity.
	 */
	protected PropertyValue() {}
	
	public PropertyValue(StructureObject structureObject, Property property) {
		this(structureObject, property, null);
	}
	
	public PropertyValue(StructureObject structureObject, Property property, String value) {
		setStructureObject(structureObject);
		setProperty(property);
		setValue(value);
	}

	/**
	 * Together with the property, this forms the composite primary key, so each structure object
	 * has one value row per property.
	 */
	@Id @ManyToOne
	@JoinColumn(name="structure_object")
	public StructureObject getStructureObject() {
		return structureObject.get();
	}
	
	protected void setStructureObject(StructureObject structureObject) {
		this.structureObject.set(structureObject);
	}

	@Id @ManyToOne
	@JoinColumn(name="property")
	public Property getProperty() {
		return property.get();
	}
	
	protected void setProperty(Property property) {
		this.property.set(property);
	}
	
	@Column(name="value", columnDefinition="TEXT", nullable=false)
	public String getValue() {
		return value.get();
	}
	
	public void setValue(String value) {
		this.value.set(value);
	}
	
	public final StringProperty valueProperty() {
		return value;
	}	
	
    @SuppressWarnings("unchecked")
	@Transient
    public <T> T getTypeValue() {
        // Looks up the type by the property's type id in PropertyTypes and lets its converter
        // parse the stored string; T is not checked, so the caller's expected type must match the
        // converter's output.
        final IPropertyType<T, ?> type = (IPropertyType<T, ?>) PropertyTypes.getPropertyType(getProperty().getTypeId());
        return type.getValueConverter().fromString(getValue());
    }
    
	@ManyToOne
	@JoinColumn(name="user_id", nullable=false)
	public User getUser() {
		return user.get();
	}
	
	public void setUser(User user) {
		this.user.set(user);
	}

	public final ObjectProperty<User> userProperty() {
		return user;
	}
	
	@Column(name="timestamp", nullable=false)
	public Instant getTimestamp() {
		return timestamp.get();
	}
	
	public void setTimestamp(Instant timestamp) {
		this.timestamp.set(timestamp);
	}

	public final ObjectProperty<Instant> timestampProperty() {
		return timestamp;
	}
	
	@Override
	public String toString() {
		return getProperty()+"="+getValue();
	}
	
	@Override
	public int hashCode() {
		// Uses only the two key fields, matching equals; for example, two instances for the same
		// object and property hash alike whatever their value, user or timestamp.
		return PropertyValue.class.hashCode() + 17 * getStructureObject().hashCode() + 7 * getProperty().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		// A null or foreign-type argument fails instanceof and yields false.
		if (obj instanceof PropertyValue == false) return false;
		PropertyValue otherPV = (PropertyValue) obj;
		if (this.getStructureObject().equals(otherPV.getStructureObject()) && this.getProperty().equals(otherPV.getProperty())) {
			return true;
		} else {
			return false;
		}
	}
	
}
