/*
 * JPA entity for a location key part, mapped through its getters, with a unique value and a
 * display name held in JavaFX properties for UI binding. The id comes from a database sequence.
 * Both the display text and the compareTo ordering from IVariableKeyPart come from the name.
 * Equality is derived from the id through hashCode.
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
 * Each location value may occur at most once in the table.
 */
@Entity
@Table(name = "ewms_variables_location",
	   uniqueConstraints=
       @UniqueConstraint(columnNames={"value"}) 
      )
@Access(AccessType.PROPERTY)
public class Location implements IVariableKeyPart {
	
	/** Static Dao registration constants **/
	public static final String DAO_NAMESPACE = "location";
	
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final StringProperty value = new SimpleStringProperty();
	private final StringProperty name = new SimpleStringProperty();

	public Location() {
	}

	public Location(int id) {
		setId(id);
	}
		
	// Leaves the id null, so until an id is set the instance equals only itself.
	public Location(String value, String name) {
		setValue(value);
		setName(name);
	}		
	
	@Override
	@Id
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="ewms_variables_location_sequence")
	@SequenceGenerator(name="ewms_variables_location_sequence", sequenceName="ewms_variables_location_sequence")
	public Integer getId() {
		return id.get();
	}
	
	@Override
	public void setId(int id) {
		this.id.set(id);
	}
	 
	public final ObjectProperty<Integer> idProperty() {
		return this.id;
	}
	
	@Override
	@Column(nullable=false)
	public String getValue() {
		return value.get();
	}
	
	@Override
	public void setValue(String value) {
		this.value.set(value);
	}	
	
	@Override
	@Column(nullable=false)
	public String getName() {
		return name.get();
	}
	
	@Override
	public void setName(String name) {
		this.name.set(name);
	}
	
	@Override
	public String toString() {
		// Returns the name, which is what IVariableKeyPart.compareTo sorts by.
		return this.getName();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality is decided only by matching hash codes, so an unsaved location equals only
		// itself and a saved one equals any object with the same hash.
		if (obj == null) return false;
		if (this.hashCode() == obj.hashCode())
			return true;
		else
			return false;
	}
	
	@Override
	public int hashCode() {
		if (this.getId() == null) return super.hashCode();
		// Derived from the id, e.g. id 2 gives Location.class.hashCode() + 34.
		return Location.class.hashCode() + 17*this.getId();
	}

	@Override
	public final StringProperty valueProperty() {
		return this.value;
	}

	@Override
	public final StringProperty nameProperty() {
		return this.name;
	}



	
}
