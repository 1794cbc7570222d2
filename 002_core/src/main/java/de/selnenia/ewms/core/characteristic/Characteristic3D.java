package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.variable.Location;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Specialization;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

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

import org.hibernate.annotations.SortNatural;

/**
 * <p>3D characteristic of a structure class.</p>
 * 
 * <p>Function that transforms two input numeric values 
 * (x and y axes) to an output value (z axis) and an optional 
 * second output value (w axis).</p>
 * 
 * <p>All these values are represented by fields with help of 
 * {@link ObjectProperty observable wrappers}:</p>
 * 
 * <ul>
 *   <li>Input x parameter measure units (both {@link PhysicalUnit physical} and {@link MeasuringUnit measuring} units)</li>
 *   <li>Input y parameter measure units (both {@link PhysicalUnit physical} and {@link MeasuringUnit measuring} units)</li>
 *   <li>Output z parameter measure units (both {@link PhysicalUnit physical} and {@link MeasuringUnit measuring} units)</li>
 *   <li>Optional output w parameter measure units (both {@link PhysicalUnit physical} and {@link MeasuringUnit measuring} units)</li>
 *   <li>Two {@link Specialization specializations}</li>
 * </ul>
 * <p>each 3D characteristic requires
 * <ul>
 * 	<li>{@link StructureClass Structure Class} reference - corresponding to the structure object</li>
 *  <li>{@link Medium Medium}</li>
 * </ul>
 * and may have a {@link Location Location} and
 * {@link Characteristic3DInstance instances}, i.e. values and
 * characteristic functions, that are distributed across
 * structure objects.</p>
 * 
 *
 */
@Entity
@Table(
		name = "ewms_characteristic_3d",
		uniqueConstraints = {
				@UniqueConstraint(columnNames = { "structure_class", "location", "medium",
						"input_x_axis_pu_id", "input_y_axis_pu_id", "output_z_axis_pu_id", "output_w_axis_pu_id",
						"specialization" }) })
@Access(AccessType.PROPERTY)
public class Characteristic3D implements UIModelElement, IdObject
{	
	public static final String DAO_NAMESPACE = "characteristic/3d";
	
	// Resolved once at class load; getIconUri calls toString on it, so a resource that is not
	// found leads to a NullPointerException there.
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/characteristic3D_V2.png");
	
	/**
	 * Characteristic data persistence identifier.
	 */
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	
	private final StringProperty key = new SimpleStringProperty();
	
	/**
	 * Effective structural class this characteristic is valid for.
	 */
	private final ObjectProperty<StructureClass> structureClass 
		= new SimpleObjectProperty<>();
	
	/**
	 * (Optional) structural class location 
	 * this characteristic is valid for.
	 * 
	 * @see Characteristic3D#structureClass
	 */
	private final ObjectProperty<Location> location 
		= new SimpleObjectProperty<>();
	
	/**
	 * Constraint parameter - {@link Medium} type 
	 * presented at structure object input, controlled by this 
	 * characteristic.
	 */
	private final ObjectProperty<Medium> medium 
		= new SimpleObjectProperty<>();
	
	/**
	 * Physical measure unit for x-axis input parameter.
	 */
	private final ObjectProperty<PhysicalUnit> inputXAxisPhysicalUnit
		= new SimpleObjectProperty<>();
	
	/**
	 * Exact measuring measure unit for x-axis input parameter.
	 * 
	 * @see #inputXAxisPhysicalUnit
	 */
	private final ObjectProperty<MeasuringUnit> inputXAxisMeasuringUnit
		= new SimpleObjectProperty<>();
	
	/**
	 * Physical measure unit for y-axis input parameter.
	 */
	private final ObjectProperty<PhysicalUnit> inputYAxisPhysicalUnit
		= new SimpleObjectProperty<>();

	/**
	 * Exact measuring measure unit for y-axis input parameter.
	 * 
	 * @see #inputYAxisPhysicalUnit
	 */
	private final ObjectProperty<MeasuringUnit> inputYAxisMeasuringUnit
		= new SimpleObjectProperty<>();
	
	/**
	 * Physical measure unit for z-axis output parameter.
	 */
	private final ObjectProperty<PhysicalUnit> outputZAxisPhysicalUnit
		= new SimpleObjectProperty<>();
	
	/**
	 * Exact measuring measure unit for z-axis output parameter.
	 * 
	 * @see #outputZAxisPhysicalUnit
	 */
	private final ObjectProperty<MeasuringUnit> outputZAxisMeasuringUnit
		= new SimpleObjectProperty<>();
	
	/**
	 * (Optional) physical measure unit for w-axis output parameter.
	 */
	private final ObjectProperty<PhysicalUnit> outputWAxisPhysicalUnit
		= new SimpleObjectProperty<>();
	
	/**
	 * (Optional) exact measuring measure unit for w-axis output parameter.
	 * 
	 * @see #outputWAxisPhysicalUnit
	 */
	private final ObjectProperty<MeasuringUnit> outputWAxisMeasuringUnit
		= new SimpleObjectProperty<>();
	
	/**
	 * Operands compatibility specialization.
	 */
	private final ObjectProperty<Specialization> specialization = new SimpleObjectProperty<>();
	
	/**
	 * Operands compatibility specialization.
	 */
	private final ObjectProperty<Specialization> specialization2 = new SimpleObjectProperty<>();
	
	/**
	 * Optional descriptive text.
	 */
	private final StringProperty description = new SimpleStringProperty();
	
	/**
	 * Set of identifiers of characteristic roles or 
	 * labels that are associated with that {@link Characteristic3D function}.
	 */
	private Set<String> roleIds = new LinkedHashSet<String>();
	
	/**
	 * Set of characteristic instances that 
	 * distribute values (i.e. tabulated functions) across
	 * structure objects.
	 */
	private SortedSet<Characteristic3DInstance> instances = new TreeSet<>();
	
	// Cache for getStructureResultClassToken; it is not persistent, so it starts out null again
	// for each loaded instance.
	private final StringProperty structureClassToken = new SimpleStringProperty();
	
	public Characteristic3D() 
	{
		
	}
	
	// Sets the persistence id directly, bypassing the sequence generator.
	public Characteristic3D(int id)
	{
		this();
		setId(id);
	}
	
	// Property access puts the JPA mapping on the getters; the id comes from the named sequence
	// when the entity is persisted.
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_characteristic_3d_sequence")
	@SequenceGenerator(name = "ewms_characteristic_3d_sequence", sequenceName = "ewms_characteristic_3d_sequence")
	public Integer getId() 
	{
		return this.id.get();
	}
	
	/**
	 * Sets value of the {@link #id} by given integer value.
	 * 
	 * @param id
	 *            value to be set.
	 */
	protected void setId(int id) 
	{
		this.id.set(id);
	}

	/**
	 * Provides {@link Property containing property}.
	 * 
	 * @return the id {@link Property}.
	 */
	public final ObjectProperty<Integer> idProperty() 
	{
		return id;
	}
	
	// Unique when present but nullable, so many characteristics may have no key.
	@Column(name = "key", unique = true, nullable = true)
	public String getKey() 
	{
		return this.keyProperty().get();
	}

	/**
	 * Sets value of the {@link #key} by given string value.
	 * 
	 * @param key
	 *            value to be set.
	 */
	public void setKey(String key) 
	{
		this.keyProperty().set(key);
	}

	/**
	 * Provides {@link Property containing property}.
	 * 
	 * @return the key {@link Property}.
	 */
	public final StringProperty keyProperty() 
	{
		return key;
	}

	@ManyToOne
	@JoinColumn(name = "structure_class", nullable = false)
	public StructureClass getStructureClass() 
	{
		return this.structureClass.get();
	}

	/**
	 * Sets value of the {@link #structureClass} by given {@link StructureClass structure class}.
	 * 
	 * @param structureClass
	 *            value to be set.
	 */
	public void setStructureClass(StructureClass structureClass) 
	{
		this.structureClass.set(structureClass);
	}

	/**
	 * Provides {@link Property containing property}.
	 * 
	 * @return the structure class {@link Property}.
	 */
	public final ObjectProperty<StructureClass> structureClassProperty() 
	{
		return structureClass;
	}
	
	// Computed once and cached: a later change of structure class does not update the token.
	// Without a class the cached value becomes "unknown" and stays so until
	// setStructureClassResultToken overwrites it.
	@Transient
	public String getStructureResultClassToken() 
	{
		if (this.structureClassToken.get() == null)
		{
			if (this.getStructureClass() != null)
			{
				this.structureClassToken.set(this.getStructureClass().getResultToken());
			}
			else
			{
				this.structureClassToken.set("unknown");
			}
		}
		return this.structureClassToken.get();
	}

	public void setStructureClassResultToken(String token) 
	{
		this.structureClassToken.set(token);
	}
	
	// Location is the only nullable reference in the unique constraint; databases usually treat
	// NULLs as distinct, so rows without a location may not collide.
	@ManyToOne
	@JoinColumn(name = "location")
	public Location getLocation() 
	{
		return this.location.get();
	}

	/**
	 * @see #location
	 */
	public void setLocation(Location location) 
	{
		this.location.set(location);
	}

	/**
	 * @see #location
	 */
	public final ObjectProperty<Location> locationProperty() 
	{
		return location;
	}
	
	@ManyToOne
	@JoinColumn(name = "medium", nullable = false)
	public Medium getMedium() 
	{
		return this.medium.get();
	}

	/**
	 * @see #medium
	 */
	public void setMedium(Medium medium) 
	{
		this.medium.set(medium);
	}

	/**
	 * @see #medium
	 */
	public final ObjectProperty<Medium> mediumProperty() 
	{
		return medium;
	}
	
	public ObjectProperty<PhysicalUnit> inputXAxisPhysicalUnitProperty() 
	{
		return inputXAxisPhysicalUnit;
	}
	
	// Part of the table's unique constraint, together with the structure class, location, medium,
	// specialization and the y, z and w physical units.
	@Column(name = "input_x_axis_pu_id", nullable = false)
	public PhysicalUnit getInputXAxisPhysicalUnit()
	{
		// TODO Cross axes units checking
		return this.inputXAxisPhysicalUnitProperty().get();
	}
	
	public void setInputXAxisPhysicalUnit(PhysicalUnit inputXAxisPhysicalUnit)
	{
		// TODO Cross axes units checking
		this.inputXAxisPhysicalUnitProperty().set(inputXAxisPhysicalUnit);
	}
	
	public ObjectProperty<MeasuringUnit> inputXAxisMeasuringUnitProperty() 
	{
		return inputXAxisMeasuringUnit;
	}
	
	@Column(name = "input_x_axis_mu_id", nullable = false)
	public MeasuringUnit getInputXAxisMeasuringUnit()
	{
		return this.inputXAxisMeasuringUnitProperty().get();
	}
	
	public void setInputXAxisMeasuringUnit(MeasuringUnit inputXAxisMeasuringUnit)
	{
		this.inputXAxisMeasuringUnitProperty().set(inputXAxisMeasuringUnit);
	}
	
	public ObjectProperty<PhysicalUnit> inputYAxisPhysicalUnitProperty() 
	{
		return inputYAxisPhysicalUnit;
	}
	
	@Column(name = "input_y_axis_pu_id", nullable = false)
	public PhysicalUnit getInputYAxisPhysicalUnit()
	{
		return this.inputYAxisPhysicalUnitProperty().get();
	}
	
	public void setInputYAxisPhysicalUnit(PhysicalUnit inputYAxisPhysicalUnit)
	{
		this.inputYAxisPhysicalUnitProperty().set(inputYAxisPhysicalUnit);
	}
	
	public ObjectProperty<MeasuringUnit> inputYAxisMeasuringUnitProperty() 
	{
		return inputYAxisMeasuringUnit;
	}
	
	@Column(name = "input_y_axis_mu_id", nullable = false)
	public MeasuringUnit getInputYAxisMeasuringUnit()
	{
		return this.inputYAxisMeasuringUnitProperty().get();
	}
	
	public void setInputYAxisMeasuringUnit(MeasuringUnit inputYAxisMeasuringUnit)
	{
		this.inputYAxisMeasuringUnitProperty().set(inputYAxisMeasuringUnit);
	}
	
	public ObjectProperty<PhysicalUnit> outputZAxisPhysicalUnitProperty() 
	{
		return outputZAxisPhysicalUnit;
	}
	
	@Column(name = "output_z_axis_pu_id", nullable = false)
	public PhysicalUnit getOutputZAxisPhysicalUnit()
	{
		return this.outputZAxisPhysicalUnitProperty().get();
	}
	
	public void setOutputZAxisPhysicalUnit(PhysicalUnit outputZAxisPhysicalUnit)
	{
		this.outputZAxisPhysicalUnitProperty().set(outputZAxisPhysicalUnit);
	}
	
	public ObjectProperty<MeasuringUnit> outputZAxisMeasuringUnitProperty() 
	{
		return outputZAxisMeasuringUnit;
	}
	
	@Column(name = "output_z_axis_mu_id", nullable = false)
	public MeasuringUnit getOutputZAxisMeasuringUnit()
	{
		return this.outputZAxisMeasuringUnitProperty().get();
	}
	
	public void setOutputZAxisMeasuringUnit(MeasuringUnit outputZAxisMeasuringUnit)
	{
		this.outputZAxisMeasuringUnitProperty().set(outputZAxisMeasuringUnit);
	}
	
	public ObjectProperty<PhysicalUnit> outputWAxisPhysicalUnitProperty() 
	{
		return outputWAxisPhysicalUnit;
	}
	
	// The w axis is optional, so both of its unit columns are nullable; its physical unit still
	// takes part in the unique constraint.
	@Column(name = "output_w_axis_pu_id", nullable = true)
	public PhysicalUnit getOutputWAxisPhysicalUnit() 
	{
		return this.outputWAxisPhysicalUnitProperty().get();
	}
	
	public void setOutputWAxisPhysicalUnit(PhysicalUnit outputWAxisPhysicalUnit) 
	{
		this.outputWAxisPhysicalUnitProperty().set(outputWAxisPhysicalUnit);
	}
	
	public ObjectProperty<MeasuringUnit> outputWAxisMeasuringUnitProperty() 
	{
		return outputWAxisMeasuringUnit;
	}
	
	@Column(name = "output_w_axis_mu_id", nullable = true)
	public MeasuringUnit getOutputWAxisMeasuringUnit() 
	{
		return this.outputWAxisMeasuringUnitProperty().get();
	}
	
	public void setOutputWAxisMeasuringUnit(MeasuringUnit outputWAxisMeasuringUnit) 
	{
		this.outputWAxisMeasuringUnitProperty().set(outputWAxisMeasuringUnit);
	}
	
	/**
	 * @return the specialization
	 */
	@ManyToOne
	@JoinColumn(name = "specialization")
	public Specialization getSpecialization() 
	{
		return specialization.get();
	}

	/**
	 * @param specialization the specialization to set
	 */
	public void setSpecialization(Specialization specialization) 
	{
		this.specialization.set(specialization);
	}

	/**
	 * Provides {@link Property containing property}.
	 * 
	 * @return the specialization {@link Property}.
	 */
	public final ObjectProperty<Specialization> specializationProperty() 
	{
		return specialization;
	}
	
	// The second specialization is not in the unique constraint, so two rows may differ only in it
	// and still clash there.
	@ManyToOne
	@JoinColumn(name = "specialization_2")
	public Specialization getSpecialization2() 
	{
		return specialization2.get();
	}

	/**
	 * @param specialization2 the second specialization to set
	 */
	public void setSpecialization2(Specialization specialization2) 
	{
		this.specialization2.set(specialization2);
	}

	/**
	 * Provides {@link Property containing property}.
	 * 
	 * @return the second specialization {@link Property}.
	 */
	public final ObjectProperty<Specialization> specialization2Property() 
	{
		return specialization2;
	}
	
	/**
	 *
	 * @return the description
	 */
	@Column(name = "description", columnDefinition = "TEXT")
	public String getDescription() 
	{
		return description.get();
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) 
	{
		this.description.set(description);
	}

	/**
	 * Provides {@link Property containing property}.
	 * 
	 * @return the description {@link Property}.
	 */
	public final StringProperty descriptionProperty() 
	{
		return description;
	}

	// Roles are kept as plain id strings in a separate table; the initial LinkedHashSet preserves
	// insertion order until a loaded set replaces it.
	@ElementCollection
	@CollectionTable(name = "ewms_characteristic_3d_roles", joinColumns = @JoinColumn(name = "characteristic_id"))
	@Column(name = "role_id")
	public Set<String> getRoleIds() 
	{
		return this.roleIds;
	}

	// Stores the given set itself, not a copy.
	protected void setRoleIds(Set<String> roleIds) 
	{
		this.roleIds = roleIds;
	}
	
	// The instance side owns the relation through its characteristic field; SortNatural keeps
	// instances in their natural order, as the TreeSet does.
	@OneToMany(mappedBy = "characteristic")
	@SortNatural
	public Set<Characteristic3DInstance> getInstances() 
	{
		return this.instances;
	}

	/**
	 * @param instances the instances to set
	 */
	protected void setInstances(SortedSet<Characteristic3DInstance> instances) 
	{
		this.instances = instances;
	}
	
	// Linear scan returning the first instance whose structure object equals the argument, or null
	// when none does; an instance with a null structure object throws a NullPointerException.
	public Characteristic3DInstance findInstance(StructureObject object)
	{
		for (Characteristic3DInstance instance : this.getInstances())
		{
			if (instance.getStructureObject().equals(object))
			{
				return instance;
			}
		}
		
		return null;
	}
	
	@Transient
	public String getIconUri() 
	{
		return DEFAULT_ICON.toString();
	}
	
	/**
	 * 
	 * @return string representation
	 * StructureClassToken(_Location).Medium.&lt;X_PU,Y_PU&gt;~&lt;Z_PU(,W_PU)&gt;(_Specialization)(_Specialization2)
	 */
	@Override
	public String toString()
	{
		// Without a structure class, medium, x, y and z physical units the result is "undefined".
		// Otherwise, e.g. token "TC", location "A", medium "W", units P, Q and R with no w unit
		// and no specializations gives "TC_A.W.<P,Q>~<R>".
		if (this.getStructureClass() != null
				&& this.getMedium() != null 
				&& this.getInputXAxisPhysicalUnit() != null 
				&& this.getInputYAxisPhysicalUnit() != null 
				&& this.getOutputZAxisPhysicalUnit() != null)
		{
			String formatString;
			if (this.getOutputWAxisPhysicalUnit() == null)
			{
				formatString = "%s%s.%s.<%s,%s>~<%s>%s%s";
			}
			else
			{
				formatString = "%s%s.%s.<%s,%s>~<%s,%s>%s%s";
			}
			// The parameter order must match the placeholders: the w unit is added only with the
			// seven-slot format, and both specializations come last.
			List<String> params = new ArrayList<String>(
					Arrays.asList(this.getStructureResultClassToken()
								, this.getLocation() != null ? "_" + this.getLocation().getValue() : ""
								, this.getMedium().getValue() != null ? this.getMedium().getValue() : ""
								, this.getInputXAxisPhysicalUnit().getName()
								, this.getInputYAxisPhysicalUnit().getName()
								, this.getOutputZAxisPhysicalUnit().getName()));
			if (this.getOutputWAxisPhysicalUnit() != null)
			{
				params.add(this.getOutputWAxisPhysicalUnit().getName());
			}
			params.add(getSpecialization() != null ? "_" + this.getSpecialization().getValue() : "");
			params.add(getSpecialization2() != null ? "_" + this.getSpecialization2().getValue() : "");
								
			String result = String.format(formatString, params.toArray());
			
			return result;
		}
		else
		{
			return "undefined";
		}
	}
	
	/**
	 * Two {@link Characteristic3D characteristics} instances are equals, if and only if their persistence identifiers values equals; 
	 */
	@Override
	public boolean equals(Object object)
	{
		// An unsaved entity (null id) equals only itself; once saved, equality is by id alone.
		if (object instanceof Characteristic3D)
		{
			if (this.getId() == null)
			{
				return super.equals(object);
			}
			
			if (this.getId().equals(((Characteristic3D) object).getId()))
			{
				return true;
			}
		}
		return false;			
	}
	
	/**
	 * Hash code is implemented due to {@link Object}'s contract, taking into account the {@link Characteristic3D#getId() characteristic persistence identifier}.
	 */
	@Override
	public int hashCode()
	{
		// With a null id this uses the identity hash, so an entity's hash changes when it is first
		// persisted; it must not be inside a hashed collection while that happens.
		if (this.getId() == null)
			return super.hashCode();
		
		return Characteristic3D.class.hashCode() + (17 * this.getId());
	}

	
}
