/*
 * Defines a persisted variable whose identity is a combination of structure class, location,
 * medium, physical unit, two specializations and source, with measuring units, aggregations, PLC
 * settings, formulas and free-form default properties attached to it. JPA reads and writes every
 * column through the getters and setters. Those getters and setters read and write JavaFX
 * properties, so UI bindings and persistence share one state per field. Several read-only "result"
 * getters resolve a value by falling back along a chain when the direct field is null. Equality
 * rests on the database id once one is assigned.
 */
package de.selnenia.ewms.core.variable;

import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.variable.calculated.dependencies.CustomAlgorithmDependencies;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javafx.beans.binding.Bindings;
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

@Entity
@Table(name = "ewms_variables_variable",
		uniqueConstraints = {@UniqueConstraint(name = "eos_variables_variable_unique_constraint",
	            columnNames = {"structure_class", "location", "medium", "physical_unit_id", "specialization", "specialization_2", "source"})})
@Access(AccessType.PROPERTY)
public class Variable implements UIModelElement, IdObject
{
	public static final String DAO_NAMESPACE = "variable";

	// Resolved once when the class loads. getIconUri returns its string form for every instance.
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/variable.png");

	// ----------------------------------------------------------------------

	private final ObjectProperty<Integer> id;

	private final ObjectProperty<StructureClass> structureClass;

	private final ObjectProperty<Location> location;

	private final ObjectProperty<Medium> medium;

	// Held separately from measuringUnit. Only the six-argument constructor derives it from the
	// measuring unit, and setMeasuringUnit leaves it unchanged.
	private final ObjectProperty<PhysicalUnit> physicalUnit;

	private final ObjectProperty<Specialization> specialization;

	private final ObjectProperty<Specialization> specialization2;

	private final ObjectProperty<Source> source;

	private final ObjectProperty<MeasuringUnit> measuringUnit;

    private final ObjectProperty<ValuesBounds> valuesBounds;

	// May be null, in which case getResultAggregation falls back to the physical unit's
	// aggregation.
	private final ObjectProperty<Aggregation> aggregation;

	// Optional override for raw PLC values. getResultPlcRawValueAggregation falls back to the
	// general aggregation chain when it is null.
	private final ObjectProperty<Aggregation> plcRawValueAggregation;

	// Optional. getResultPlcSourceMU falls back to measuringUnit when it is null.
	private final ObjectProperty<MeasuringUnit> plcSourceMU;

    private final ObjectProperty<DataGroup> plcDefaultDataGroup ;

    private final StringProperty plcDatasourceKeyPattern;

	private final StringProperty defaultCalculationFormula;

	private final StringProperty defaultCustomAlgorithmId;

	// Text form of the dependencies, which is what gets persisted. The constructor binds it to the
	// object property below.
	private final StringProperty defaultCustomAlgorithmDependenciesDef;
	// The Java transient modifier only affects Java serialization. For JPA, the @Transient getter
	// is what keeps this out of the table.
	private final transient ObjectProperty<CustomAlgorithmDependencies> defaultCustomAlgorithmDependencies;

	private final StringProperty description;

	// Looked up by key through a linear scan in getDefaultProperty and setDefaultProperty, not by
	// set membership.
	private Set<VariableProperty> defaultProperties;

	private Set<String> roleIds;

	private Set<VariableInstance> instances;

	// Cache for the structure class's result token, filled lazily by getStructureResultClassToken.
	private SimpleStringProperty structureClassToken;

    // No column backs this, because its getter is @Transient. Every instance, including one loaded
    // from the database, starts as true.
    private boolean enabled;

	// ----------------------------------------------------------------------

    public Variable()
	{
		this.id = new SimpleObjectProperty<>();
		this.structureClass = new SimpleObjectProperty<>();
		this.location = new SimpleObjectProperty<>();
		this.medium = new SimpleObjectProperty<>();
		this.physicalUnit = new SimpleObjectProperty<>();
		this.specialization = new SimpleObjectProperty<>();
		this.specialization2 = new SimpleObjectProperty<>();
		this.source = new SimpleObjectProperty<>();
		this.measuringUnit = new SimpleObjectProperty<>();
        this.valuesBounds = new SimpleObjectProperty<>();
        this.aggregation = new SimpleObjectProperty<>();
		this.plcRawValueAggregation = new SimpleObjectProperty<>();
		this.plcSourceMU = new SimpleObjectProperty<>();
        this.plcDefaultDataGroup = new SimpleObjectProperty<>();
        this.plcDatasourceKeyPattern = new SimpleStringProperty();
		this.defaultCalculationFormula = new SimpleStringProperty();
		this.defaultCustomAlgorithmId = new SimpleStringProperty();
		this.defaultCustomAlgorithmDependenciesDef = new SimpleStringProperty();
		this.defaultCustomAlgorithmDependencies = new SimpleObjectProperty<>();
		this.description = new SimpleStringProperty();
		// The collections start empty rather than null, so the lookup and update methods work on a
		// new, unsaved instance. JPA may later replace them through the protected setters.
		this.defaultProperties = new HashSet<>();
		this.roleIds = new LinkedHashSet<>();
		this.instances = new LinkedHashSet<>();
		this.structureClassToken = new SimpleStringProperty();
        this.enabled = true;

		// keeps the persisted definition text and the parsed dependencies in sync
		Bindings.bindBidirectional(this.defaultCustomAlgorithmDependenciesDef, this.defaultCustomAlgorithmDependencies, CustomAlgorithmDependencies.CONVERTER);
	}

	// ----------------------------------------------------------------------

	public Variable(int id)
	{
		// Must run first so that the id property exists before setId writes to it.
		this();

		// An instance built this way has only an id, yet equals treats it as equal to any loaded
		// Variable with the same id.
		setId(id);
	}
	
	// ----------------------------------------------------------------------

    public Variable(StructureClass structureClass, Location location, Medium medium, MeasuringUnit measuringUnit, Specialization qualification, Source source)
    {
        this();

        this.structureClass.set(structureClass);

        this.location.set(location);

        this.medium.set(medium);

        // The physical unit is taken from the measuring unit, so a null measuringUnit throws
        // NullPointerException here. Location, medium, specialization and source may be passed as
        // null without failing in this constructor.
        this.physicalUnit.set(measuringUnit.getPhysicalUnit());

        this.measuringUnit.set(measuringUnit);

        // The qualification argument fills the first specialization. specialization2 stays null.
        this.specialization.set(qualification);

        this.source.set(source);
    }

	// ----------------------------------------------------------------------

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_variables_variable_sequence")
	@SequenceGenerator(name = "ewms_variables_variable_sequence", sequenceName = "ewms_variables_variable_sequence")
	public Integer getId()
	{
		// Returns null until the sequence assigns an id on persist, or until setId is called. The
		// Integer type is what lets hashCode tell saved variables from unsaved ones.
		return this.id.get();
	}

	protected void setId(int id)
	{
		// Protected, so code outside the package and subclasses cannot reassign the identity that
		// equals and hashCode depend on.
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty()
	{
		return this.id;
	}

	// ----------------------------------------------------------------------

	@ManyToOne
	@JoinColumn(name = "structure_class", nullable = false)
	public StructureClass getStructureClass()
	{
		return this.structureClass.get();
	}

	public void setStructureClass(StructureClass structureClass)
	{
		this.structureClass.set(structureClass);
	}

	public final ObjectProperty<StructureClass> structureClassProperty()
	{
		return this.structureClass;
	}

	// ----------------------------------------------------------------------

	@ManyToOne
	@JoinColumn(name = "location")
	public Location getLocation()
	{
		return this.location.get();
	}

	public void setLocation(Location location)
	{
		this.location.set(location);
	}

	public final ObjectProperty<Location> locationProperty()
	{
		return this.location;
	}

	// ----------------------------------------------------------------------

	@ManyToOne
	@JoinColumn(name = "medium", nullable = false)
	public Medium getMedium()
	{
		return this.medium.get();
	}

	public void setMedium(Medium medium)
	{
		this.medium.set(medium);
	}

	public final ObjectProperty<Medium> mediumProperty()
	{
		return this.medium;
	}

	// ----------------------------------------------------------------------

	@Column(name = "physical_unit_id", nullable = false)
	public PhysicalUnit getPhysicalUnit()
	{
		return this.physicalUnit.get();
	}

	public void setPhysicalUnit(PhysicalUnit physicalUnit)
	{
		this.physicalUnit.set(physicalUnit);
	}

	public final ObjectProperty<PhysicalUnit> physicalUnitProperty()
	{
		return this.physicalUnit;
	}

	// ----------------------------------------------------------------------

	@ManyToOne
	@JoinColumn(name = "specialization")
	public Specialization getSpecialization()
	{
		return this.specialization.get();
	}

	public void setSpecialization(Specialization specialization)
	{
		this.specialization.set(specialization);
	}

	public final ObjectProperty<Specialization> specializationProperty()
	{
		return this.specialization;
	}

	// ----------------------------------------------------------------------

	@ManyToOne
	@JoinColumn(name = "specialization_2")
	public Specialization getSpecialization2()
	{
		return this.specialization2.get();
	}

	public void setSpecialization2(Specialization specialization2)
	{
		this.specialization2.set(specialization2);
	}

	public final ObjectProperty<Specialization> specialization2Property()
	{
		return this.specialization2;
	}

	// ----------------------------------------------------------------------

	@ManyToOne
	@JoinColumn(name = "source", nullable = false)
	public Source getSource()
	{
		return this.source.get();
	}

	public void setSource(Source source)
	{
		this.source.set(source);
	}

	public final ObjectProperty<Source> sourceProperty()
	{
		return this.source;
	}

	// ----------------------------------------------------------------------

	@Column(name = "measuring_unit_id", nullable = false)
	public MeasuringUnit getMeasuringUnit()
	{
		return this.measuringUnit.get();
	}

	public void setMeasuringUnit(MeasuringUnit measuringUnit)
	{
		this.measuringUnit.set(measuringUnit);
	}

	public final ObjectProperty<MeasuringUnit> measuringUnitProperty()
	{
		return this.measuringUnit;
	}

    // ----------------------------------------------------------------------

    @ManyToOne
    @JoinColumn(name = "values_bounds")
    public ValuesBounds getValuesBounds()
    {
        return this.valuesBounds.get();
    }

    public void setValuesBounds(ValuesBounds bounds)
    {
        this.valuesBounds.set(bounds);
    }

    public final ObjectProperty<ValuesBounds> valuesBoundsProperty()
    {
        return this.valuesBounds;
    }


    // ----------------------------------------------------------------------

	@Column(name = "aggregation")
	public Aggregation getAggregation()
	{
		return this.aggregation.get();
	}

	public void setAggregation(Aggregation aggregation)
	{
		this.aggregation.set(aggregation);
	}

	public final ObjectProperty<Aggregation> aggregationProperty()
	{
		return this.aggregation;
	}

	// ----------------------------------------------------------------------

	@Transient
	public Aggregation getResultAggregation()
	{
		// The explicit aggregation wins. For example, with aggregation null and a physical unit
		// whose aggregation is A, the result is A. If both are null, the result is null.
		if (getAggregation() != null)
			return getAggregation();

		return getPhysicalUnit() != null ? getPhysicalUnit().getAggregation() : null;
	}

	// ----------------------------------------------------------------------

	@Column(name = "plc_raw_value_aggregation")
	public Aggregation getPlcRawValueAggregation()
	{
		return this.plcRawValueAggregation.get();
	}

	public void setPlcRawValueAggregation(Aggregation plcRawValueAggregation)
	{
		this.plcRawValueAggregation.set(plcRawValueAggregation);
	}

	public final ObjectProperty<Aggregation> plcRawValueAggregationProperty()
	{
		return this.plcRawValueAggregation;
	}

	// ----------------------------------------------------------------------

	@Transient
	public Aggregation getResultPlcRawValueAggregation()
	{
		// Resolution order is the PLC raw value aggregation, then the explicit aggregation, then
		// the physical unit's aggregation. The first non-null value wins.
		if (getPlcRawValueAggregation() != null)
			return getPlcRawValueAggregation();

		return getResultAggregation();
	}

	// ----------------------------------------------------------------------

	@Column(name = "plc_source_mu_id")
	public MeasuringUnit getPlcSourceMU()
	{
		return this.plcSourceMU.get();
	}

	public void setPlcSourceMU(MeasuringUnit plcSourceMU)
	{
		this.plcSourceMU.set(plcSourceMU);
	}

	// ----------------------------------------------------------------------

	@Transient
	public MeasuringUnit getResultPlcSourceMU()
	{
		// Uses the PLC source measuring unit if set, otherwise the variable's own measuring unit,
		// which may itself be null.
		if (getPlcSourceMU() != null)
			return getPlcSourceMU();

		return getMeasuringUnit();
	}

	// ----------------------------------------------------------------------

	public final ObjectProperty<MeasuringUnit> plcSourceMUProperty()
	{
		return this.plcSourceMU;
	}

    // ----------------------------------------------------------------------

    @ManyToOne
    @JoinColumn(name = "plc_default_data_group")
    public DataGroup getPlcDefaultDataGroup()
    {
        return this.plcDefaultDataGroup.get();
    }

    public void setPlcDefaultDataGroup(DataGroup dataGroup)
    {
        this.plcDefaultDataGroup.set(dataGroup);
    }

    public final ObjectProperty<DataGroup> plcDefaultDataGroupProperty()
    {
        return this.plcDefaultDataGroup;
    }

    // ----------------------------------------------------------------------

    @Column(name = "plc_datasource_key_pattern", columnDefinition = "TEXT")
    public String getPlcDatasourceKeyPattern()
    {
        return this.plcDatasourceKeyPattern.get();
    }

    public void setPlcDatasourceKeyPattern(String plcDatasoruceKeyPattern)
    {
        this.plcDatasourceKeyPattern.set(plcDatasoruceKeyPattern);
    }

    public StringProperty plcDatasourceKeyPatternProperty()
    {
        return this.plcDatasourceKeyPattern;
    }

    // ----------------------------------------------------------------------

	@Column(name = "default_calculation_formula", columnDefinition = "TEXT")
	public String getDefaultCalculationFormula()
	{
		return this.defaultCalculationFormula.get();
	}

	public void setDefaultCalculationFormula(String defaultCalculationFormula)
	{
		this.defaultCalculationFormula.set(defaultCalculationFormula);
	}

	public final StringProperty defaultCalculationFormulaProperty()
	{
		return this.defaultCalculationFormula;
	}

    // ----------------------------------------------------------------------

    @Column(name = "default_custom_algorithm_id")
    public String getDefaultCustomAlgorithmId()
    {
        return this.defaultCustomAlgorithmId.get();
    }

    public void setDefaultCustomAlgorithmId(String defaultCustomAlgorithmId)
    {
        this.defaultCustomAlgorithmId.set(defaultCustomAlgorithmId);
    }

    public final StringProperty defaultCustomAlgorithmId()
    {
        return this.defaultCustomAlgorithmId;
    }

    // ----------------------------------------------------------------------

	public final StringProperty defaultCustomAlgorithmDependenciesDef()
	{
		// Writing a string into this property runs it through
		// CustomAlgorithmDependencies.CONVERTER and updates the bound dependencies object.
		return this.defaultCustomAlgorithmDependenciesDef;
	}

    // ----------------------------------------------------------------------

	@Column(name = "default_custom_algorithm_dependencies", columnDefinition = "TEXT")
	public String getDefaultCustomAlgorithmDependenciesDef()
	{
		return this.defaultCustomAlgorithmDependenciesDef.get();
	}

	public void setDefaultCustomAlgorithmDependenciesDef(String defaultCustomAlgorithmDependenciesDef)
	{
		// JPA calls this setter on load, so the parsed dependencies object is refreshed from the
		// stored text through the constructor's binding.
		this.defaultCustomAlgorithmDependenciesDef.set(defaultCustomAlgorithmDependenciesDef);
	}

	// ----------------------------------------------------------------------

	public final ObjectProperty<CustomAlgorithmDependencies> defaultCustomAlgorithmDependencies()
	{
		// Writing a dependencies object here rewrites the bound definition text, and that text is
		// the only form persisted.
		return this.defaultCustomAlgorithmDependencies;
	}

	// Read-only from the outside. Dependencies change through the object property or through the
	// definition text.
	@Transient
	public CustomAlgorithmDependencies getDefaultCustomAlgorithmDependencies()
	{
		return this.defaultCustomAlgorithmDependencies.get();
	}

	// ----------------------------------------------------------------------

	@Column(name = "description", columnDefinition = "TEXT")
	public String getDescription()
	{
		return this.description.get();
	}

	public void setDescription(String description)
	{
		this.description.set(description);
	}

	public final StringProperty descriptionProperty()
	{
		return this.description;
	}

	// ----------------------------------------------------------------------

	@OneToMany(mappedBy = "variable", orphanRemoval = true)
	public Set<VariableProperty> getDefaultProperties()
	{
		// Returns the live set. Because of orphanRemoval, a property removed from this set is
		// deleted by JPA when the persistence context is flushed.
		return this.defaultProperties;
	}

	protected void setDefaultProperties(Set<VariableProperty> defaultProperties)
	{
		this.defaultProperties = defaultProperties;
	}

	// ----------------------------------------------------------------------

	@ElementCollection
	@CollectionTable(name = "ewms_variables_variable_roles", joinColumns = @JoinColumn(name = "variable_id"))
	@Column(name = "role_id")
	public Set<String> getRoleIds()
	{
		// The element collection is stored in its own table keyed by variable_id, with one row per
		// role id. The getter returns the live set.
		return this.roleIds;
	}

	protected void setRoleIds(Set<String> roleIds)
	{
		this.roleIds = roleIds;
	}

	// ----------------------------------------------------------------------

	@Transient
	public String getDefaultProperty(String key)
	{
		// Returns the value of the first property whose key matches. A null result means either no
		// such key or a stored null value, and callers cannot tell these apart.
		for (VariableProperty property : this.defaultProperties)
		{
			if (property.getKey().equals(key))
				return property.getValue();
		}

		return null;
	}

	// ----------------------------------------------------------------------

	public void setDefaultProperty(String key, String value)
	{
		// An existing key has its value updated in place, so the set never gains a second entry
		// for that key through this method.
		for (VariableProperty property : this.defaultProperties)
		{
			if (property.getKey().equals(key))
			{
				property.setValue(value);

				return;
			}
		}

		// Created with a back-reference to this variable, which the mappedBy="variable" side
		// relies on for the foreign key.
		VariableProperty property = new VariableProperty(this, key);

		property.setValue(value);

		this.defaultProperties.add(property);
	}

	// ----------------------------------------------------------------------

	@Transient
	public String getStructureResultClassToken()
	{
		// Computed once and then reused, so changing the structure class later does not change the
		// token. Calling setStructureClassResultToken(null) forces recomputation on the next call.
		// With no structure class, the token is "unknown".
		if (this.structureClassToken.get() == null)
		{
			if (getStructureClass() != null)
				this.structureClassToken.set(getStructureClass().getResultToken());
			else
				this.structureClassToken.set("unknown");
		}

		return this.structureClassToken.get();
	}

	// ----------------------------------------------------------------------

	public void setStructureClassResultToken(String token)
	{
		// Overrides the cached token directly. Passing null clears the cache.
		this.structureClassToken.set(token);
	}

	// ----------------------------------------------------------------------

	@OneToMany(mappedBy = "variable")
	public Set<VariableInstance> getInstances()
	{
		// This is the inverse side (mappedBy), so adding to or removing from this set does not by
		// itself change the foreign key stored on the instances.
		return this.instances;
	}

	protected void setInstances(Set<VariableInstance> instances)
	{
		this.instances = instances;
	}

	// ----------------------------------------------------------------------

	@Transient
	public String getTextIdentifier()
	{
		// Prefixes the toString form. For example, "TK_L1.W.kWh.M" becomes
		// "EOS/Variables/TK_L1.W.kWh.M".
		return String.format("EOS/Variables/%s", toString());
	}

	// ----------------------------------------------------------------------

	@Override
	public boolean equals(Object obj)
	{
		// Equality is decided by comparing hash codes only. Two saved variables are equal exactly
		// when their ids give the same hash. Unsaved instances fall back to identity hash codes.
		if (!(obj instanceof Variable))
			return false;

		if (this.hashCode() == ((Variable)obj).hashCode())
			return true;

		return false;
	}

	// ----------------------------------------------------------------------

	@Override
	public int hashCode()
	{
		// For example, id 42 gives Variable.class.hashCode() + 714, with int arithmetic wrapping
		// on overflow. The result depends on whether an id is set at the moment of the call.
		if (getId() != null)
			return Variable.class.hashCode() + 17 * getId();

		return super.hashCode();
	}

	// ----------------------------------------------------------------------

	@Override
	public String toString()
	{
		try
		{
			// Builds token, optional "_location", then ".medium.unit", optional "_spec" and
			// "_spec2", then ".source". For example, token TK, location L1, medium W, unit kWh, no
			// specializations and source M give "TK_L1.W.kWh.M". Calling this also fills the token
			// cache as a side effect.
			return String.format("%s%s.%s.%s%s%s.%s", getStructureResultClassToken(),
					getLocation() != null ? "_" + getLocation().getValue() : "", getMedium().getValue(),
					getPhysicalUnit().getName(),
					getSpecialization() != null ? "_" + getSpecialization().getValue() : "",
					getSpecialization2() != null ? "_" + getSpecialization2().getValue() : "", getSource().getValue());
		}
		catch (Exception exception)
		{
			// A null medium, physical unit or source, or any other exception while formatting,
			// yields this placeholder instead of propagating.
			return "<undefined>";
		}
	}

	// ----------------------------------------------------------------------

	@Transient
	public String getIconUri()
	{
		return DEFAULT_ICON.toString();
	}

    // ----------------------------------------------------------------------

    @Transient
    public boolean isEnabled()
    {
        // Kept only in memory. Changes made through setEnabled are lost when the entity is
        // reloaded.
        return this.enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    // ----------------------------------------------------------------------
}
