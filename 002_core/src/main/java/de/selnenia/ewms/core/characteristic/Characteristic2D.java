/*
 * Persistent and observable definition of a two-dimensional characteristic: a structure class and
 * medium, an optional location and two optional specializations, plus input and output physical
 * and measuring units with optional value bounds. Every column value lives in a JavaFX property.
 * With property access, JPA reads and writes through the getters and setters, so the same object
 * can be bound in the UI and stored. Per-object data hang off it as Characteristic2DInstance rows,
 * found with findInstance. Identity follows the database id once one is assigned and falls back to
 * object identity before that.
 */
package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.variable.Location;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Specialization;
import de.selnenia.ewms.core.variable.ValuesBounds;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * 2D characteristic
 */
@Entity
@Table(name = "ewms_characteristic_2d",
	   uniqueConstraints = {@UniqueConstraint(columnNames = { 
			   "structure_class", "location", "medium", "input_pu_id", "output_pu_id", "specialization" })})
@Access(AccessType.PROPERTY)
public class Characteristic2D implements UIModelElement, IdObject {

	public static final String DAO_NAMESPACE = "characteristic/2d";

	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/characteristic2D.png");

	// Null until the sequence generator assigns an id on persist, and equals and hashCode switch
	// behaviour on that null.
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final StringProperty key = new SimpleStringProperty();
	private final ObjectProperty<StructureClass> structureClass = new SimpleObjectProperty<>();
	private final ObjectProperty<Location> location = new SimpleObjectProperty<>();
	private final ObjectProperty<Medium> medium = new SimpleObjectProperty<>();
	private final ObjectProperty<PhysicalUnit> inputPhysicalUnit = new SimpleObjectProperty<>();
	private final ObjectProperty<MeasuringUnit> inputMeasuringUnit = new SimpleObjectProperty<>();
	private final ObjectProperty<PhysicalUnit> outputPhysicalUnit = new SimpleObjectProperty<>();
	private final ObjectProperty<MeasuringUnit> outputMeasuringUnit = new SimpleObjectProperty<>();
	private final ObjectProperty<Specialization> specialization = new SimpleObjectProperty<>();
	private final ObjectProperty<Specialization> specialization2 = new SimpleObjectProperty<>();
	private final StringProperty description = new SimpleStringProperty();
	private final ObjectProperty<ValuesBounds> inputValuesBounds = new SimpleObjectProperty<>();
	private final ObjectProperty<ValuesBounds> outputValuesBounds = new SimpleObjectProperty<>();

	// Stored as strings in the ewms_characteristic_2d_roles collection table. The LinkedHashSet
	// keeps insertion order and drops duplicate ids.
	private Set<String> roleIds = new LinkedHashSet<>();

	// Inverse side, mapped by the characteristic property of Characteristic2DInstance. JPA writes
	// the link from that side.
	private Set<Characteristic2DInstance> instances = new LinkedHashSet<>();

	// cached result token of the structure class
	private final StringProperty structureClassToken = new SimpleStringProperty();


	// JPA needs this no-argument constructor to create instances when loading rows.
	public Characteristic2D() {
		super();
	}


	// With a known id, the new object equals any loaded characteristic that has the same id.
	public Characteristic2D(int id) {
		this();
		setId(id);
	}


	// Access is PROPERTY, so JPA reads the id through this getter, and the generator annotations
	// sit here rather than on the field.
	@Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_characteristic_2d_sequence")
    @SequenceGenerator(name = "ewms_characteristic_2d_sequence",
        sequenceName = "ewms_characteristic_2d_sequence")
    public Integer getId() {
        return id.get();
    }


    protected void setId(int id) {
        this.id.set(id);
    }


    public final ObjectProperty<Integer> idProperty() {
        return this.id;
    }


    // The key is optional, but a non-null key must be unique across all rows.
    @Column(name = "key", unique = true, nullable = true)
    public String getKey() {
        return keyProperty().get();
    }


    public void setKey(String key) {
        keyProperty().set(key);
    }


    public final StringProperty keyProperty() {
        return this.key;
    }


    // Required, and part of the table's unique constraint together with location, medium, both
    // physical units and specialization. Specialization2 and the measuring units are not in it, so
    // two rows that differ only in those collide.
    @ManyToOne
    @JoinColumn(name = "structure_class", nullable = false)
    public StructureClass getStructureClass() {
        return structureClass.get();
    }


    public void setStructureClass(StructureClass structureClass) {
        this.structureClass.set(structureClass);
    }


    public final ObjectProperty<StructureClass> structureClassProperty() {
        return this.structureClass;
    }


	/**
	 *  Token is an abbreviation of a structure class
	 *  @see StructureClass#getResultToken()
	 */
    @Transient
	public String getStructureResultClassToken() {
		// Computed once and then reused. Changing the structure class later does not refresh the
		// token unless setStructureClassResultToken(null) clears the cache.
		if(structureClassToken.get() == null) {
			if(getStructureClass() != null) {
				structureClassToken.set(getStructureClass().getResultToken());
			} else {
				// Without a structure class the token is cached as "unknown" and stays so even
				// after a class is set.
				structureClassToken.set("unknown");
			}
		}
		return structureClassToken.get();
	}


	/**
	 *  Token is an abbreviation of a structure class
	 *  @see StructureClass#getResultToken()
	 */
	public void setStructureClassResultToken(String token) {
		// Passing null clears the cache, so the next getStructureResultClassToken call derives the
		// token again.
		structureClassToken.set(token);
	}


	// Optional, yet part of the unique constraint; toString adds "_" and its value only when it is
	// present.
	@ManyToOne
    @JoinColumn(name = "location")
    public Location getLocation() {
        return location.get();
    }


    public void setLocation(Location classLocation) {
        this.location.set(classLocation);
    }


    public final ObjectProperty<Location> locationProperty() {
        return this.location;
    }


    @ManyToOne
    @JoinColumn(name = "medium", nullable = false)
    public Medium getMedium() {
        return medium.get();
    }


    public void setMedium(Medium medium) {
        this.medium.set(medium);
    }


    public final ObjectProperty<Medium> mediumProperty() {
        return this.medium;
    }


    // Mapped with @Column only, so the unit is kept in this row's input_pu_id column rather than
    // joined to another entity.
    @Column(name = "input_pu_id", nullable = false)
    public PhysicalUnit getInputPhysicalUnit() {
        return inputPhysicalUnit.get();
    }


    public void setInputPhysicalUnit(PhysicalUnit inputPhysicalUnit) {
        this.inputPhysicalUnit.set(inputPhysicalUnit);
    }


    public final ObjectProperty<PhysicalUnit> inputPhysicalUnitProperty() {
        return this.inputPhysicalUnit;
    }


    @Column(name = "input_mu_id", nullable = false)
    public MeasuringUnit getInputMeasuringUnit() {
        return inputMeasuringUnit.get();
    }


    public void setInputMeasuringUnit(MeasuringUnit inputMeasuringUnit) {
        this.inputMeasuringUnit.set(inputMeasuringUnit);
    }


    public final ObjectProperty<MeasuringUnit> inputMeasuringUnitProperty() {
        return this.inputMeasuringUnit;
    }


    @Column(name = "output_pu_id", nullable = false)
    public PhysicalUnit getOutputPhysicalUnit() {
        return outputPhysicalUnit.get();
    }


    public void setOutputPhysicalUnit(PhysicalUnit outputPhysicalUnit) {
        this.outputPhysicalUnit.set(outputPhysicalUnit);
    }


    public final ObjectProperty<PhysicalUnit> outputPhysicalUnitProperty() {
        return this.outputPhysicalUnit;
    }


    @Column(name = "output_mu_id", nullable = false)
    public MeasuringUnit getOutputMeasuringUnit() {
        return outputMeasuringUnit.get();
    }


    public void setOutputMeasuringUnit(MeasuringUnit outputMeasuringUnit) {
        this.outputMeasuringUnit.set(outputMeasuringUnit);
    }


    public final ObjectProperty<MeasuringUnit> outputMeasuringUnitProperty() {
        return this.outputMeasuringUnit;
    }


    @ManyToOne
    @JoinColumn(name = "specialization")
    public Specialization getSpecialization() {
        return specialization.get();
    }


    public void setSpecialization(Specialization specialization) {
        this.specialization.set(specialization);
    }


    public final ObjectProperty<Specialization> specializationProperty() {
        return this.specialization;
    }


    @ManyToOne
    @JoinColumn(name="specialization_2")
    public Specialization getSpecialization2() {
        return specialization2.get();
    }


    public void setSpecialization2(Specialization specialization2) {
        this.specialization2.set(specialization2);
    }


    public final ObjectProperty<Specialization> specialization2Property() {
        return this.specialization2;
    }


    @Column(name = "description", columnDefinition = "TEXT")
    public String getDescription() {
        return description.get();
    }


    public void setDescription(String description) {
        this.description.set(description);
    }


    public final StringProperty descriptionProperty() {
        return this.description;
    }


    @ManyToOne
    @JoinColumn(name="input_values_bounds")
    public ValuesBounds getInputValuesBounds() {
        return inputValuesBounds.get();
    }


    public void setInputValuesBounds(ValuesBounds inputValuesBounds) {
        this.inputValuesBounds.set(inputValuesBounds);
    }


    public final ObjectProperty<ValuesBounds> inputValuesBoundsProperty() {
        return this.inputValuesBounds;
    }


    @ManyToOne
    @JoinColumn(name="output_values_bounds")
    public ValuesBounds getOutputValuesBounds() {
        return outputValuesBounds.get();
    }


    public void setOutputValuesBounds(ValuesBounds outputValuesBounds) {
        this.outputValuesBounds.set(outputValuesBounds);
    }


    public final ObjectProperty<ValuesBounds> outputValuesBoundsProperty() {
        return this.outputValuesBounds;
    }


    @ElementCollection
    @CollectionTable(name="ewms_characteristic_2d_roles", joinColumns = @JoinColumn(name="characteristic_id"))
    @javax.persistence.Column(name="role_id")
    public Set<String> getRoleIds() {
        // Returns the live set rather than a copy, so callers change the mapped collection
        // directly.
        return roleIds;
    }


    protected void setRoleIds(Set<String> roleIds) {
        this.roleIds = roleIds;
    }


    @OneToMany(mappedBy = "characteristic")
    public Set<Characteristic2DInstance> getInstances() {
        return instances;
    }


    protected void setInstances(Set<Characteristic2DInstance> instances) {
        this.instances = instances;
    }


    // Scans the instances in order and returns the first one whose structure object equals the
    // argument, or null. Each instance's structure object is dereferenced, so each is expected to
    // have one.
    public Characteristic2DInstance findInstance(StructureObject object) {
        for (Characteristic2DInstance instance : getInstances()) {
            if (instance.getStructureObject().equals(object)) {
                return instance;
            }
        }
        return null;
    }


    @Transient
    public String getIconUri() {
        return DEFAULT_ICON.toString();
    }


    @Override
    public String toString() {
        // Needs the structure class, medium and both physical units, otherwise it returns
        // "undefined". Example: token "T", location "L1", medium "m", units "in" and "out",
        // specialization "s" and no specialization2 give "T_L1.m.in~out_s".
        if (getStructureClass() != null && getMedium() != null && getInputPhysicalUnit() != null && getOutputPhysicalUnit() != null) {
            return String.format("%s%s.%s.%s~%s%s%s",
            		getStructureResultClassToken(),
                    getLocation() != null ? "_" + getLocation().getValue() : "",
                    getMedium().getValue(),
                    getInputPhysicalUnit().getName(),
                    getOutputPhysicalUnit().getName(),
                    getSpecialization() != null ? "_" + getSpecialization().getValue() : "",
                    getSpecialization2() != null ? "_" + getSpecialization2().getValue() : "");
        }
        return "undefined";
    }


    @Override
    public boolean equals(Object other) {
        if (other instanceof Characteristic2D) {
            // Before an id exists, equality is Object identity, so two unsaved characteristics are
            // never equal, even field by field.
            if (getId() == null) {
                return super.equals(other);
            }
            Characteristic2D that = (Characteristic2D) other;
            // Equal ids decide equality regardless of every other field. A saved object never
            // equals an unsaved one, since the other's null id fails equals.
            if (getId().equals(that.getId())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public int hashCode() {
        // Mirrors equals: an identity hash before an id exists and an id-based hash afterwards, so
        // the value changes when the id is first set.
        if (getId() == null) {
            return super.hashCode();
        }
        final int prime = 17;
        // For id 3 this is the class object's hash plus 17 × 3 = 51. Large ids overflow int and
        // wrap without error.
        return Characteristic2D.class.hashCode() + prime * getId();
    }

}
