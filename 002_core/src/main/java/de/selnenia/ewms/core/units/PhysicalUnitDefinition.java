/*
 * Persistable counterpart of PhysicalUnit, mapped by JPA through its getters and backed by JavaFX
 * properties so UI controls can bind to the key, name and aggregation. PhysicalUnit.toDefinition
 * fills it, including the per-domain measuring-unit ids. The domain map is marked transient, so
 * this mapping does not store it. Identity rests on the generated id once one is present.
 */
package de.selnenia.ewms.core.units;

import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * The unique constraint makes each key appear at most once in the table.
 */
@Entity
@Table(name = "ewms_units_physicalunit",
	   uniqueConstraints=
        @UniqueConstraint(columnNames={"key"}) 
       )
@Access(AccessType.PROPERTY)
public class PhysicalUnitDefinition implements UIModelElement, IdObject {
	
	/** Static Dao registration constants **/
	public static final String DAO_NAMESPACE = "units/physical_unit";
	
	
	// Stays null until a sequence value is assigned or the int constructor is used; equals and
	// hashCode switch behavior on this.
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final StringProperty key = new SimpleStringProperty();
	private final StringProperty name = new SimpleStringProperty();
	private final ObjectProperty<Aggregation> aggregation = new SimpleObjectProperty<>();
	private final Map<UsageDomain, String> domainMeasurementUnits = new HashMap<>();

	
	public PhysicalUnitDefinition() {
	}
	
	public PhysicalUnitDefinition(int id) {
		setId(id);
	}
	
	@Override
	@Id
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="ewms_units_physicalunit_sequence")
	@SequenceGenerator(name="ewms_units_physicalunit_sequence", sequenceName="ewms_units_physicalunit_sequence")
	public Integer getId() {
		return id.get();
	}
	
	// Package-private so that only same-package code and the persistence layer set ids.
	void setId(int id) {
		this.id.set(id);
	}
	 
	public final ObjectProperty<Integer> idProperty() {
		return this.id;
	}
	@Column(name="key", nullable=false)
	public String getKey() {
		return key.get();
	}
	
	public void setKey(String key) {
		this.key.set(key);
	}
	
	public final StringProperty keyProperty() {
		return this.key;
	}
	
	
	@Column(name="name", nullable=false)
	public String getName() {
		return name.get();
	}
	
	public void setName(String name) {
		this.name.set(name);
	}
	
	public final StringProperty nameProperty() {
		return this.name;
	}
	
	@Column(name="aggregation", nullable=false)
	public Aggregation getAggregation() {
		return aggregation.get();
	}
	
	public void setAggregation(Aggregation aggregation) {
		this.aggregation.set(aggregation);
	}
	
	public final ObjectProperty<Aggregation> aggregationProperty() {
		return this.aggregation;
	}	
	
	@Transient
	public Map<UsageDomain, String> getDomainMeasurementUnitsIds() {
		return domainMeasurementUnits;
	}
		

	@Override
	public String toString() {
		// Returns the key, which may be null before setKey is called.
		return this.getKey();
	}
	
	@Override
	@Transient
	public Node getGraphic() {
		// A new Label is built on each call, so the node can be placed in a scene graph without
		// being shared.
		Label label = new Label();
		label.setText(this.getName());
		label.setStyle("-fx-font-weight: bold; -fx-text-fill: cornflowerblue; -fx-font-style: italic;");
		label.setPadding(new Insets(0,5,0,5));
		return label;
	}	
	
	
	
	@Override
	public boolean equals(Object obj) {
		
		// Before an id exists, equality is identity.
		if (this.getId() == null) return super.equals(obj);
		
		if (obj == null) return false;
		
		// With an id, equality is decided only by matching hash codes, so any object whose
		// hashCode matches counts as equal.
		if (this.hashCode() == obj.hashCode())
			return true;
		else
			return false;
	}
	
	@Override
	public int hashCode() {
		if (this.getId() == null) return super.hashCode();
		// Derived from the id, e.g. id 3 gives PhysicalUnit.class.hashCode() + 51.
		return PhysicalUnit.class.hashCode() + 17*this.getId();
	}	
	

}
