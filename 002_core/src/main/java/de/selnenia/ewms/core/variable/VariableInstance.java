/*
 * Maps one variable bound to one structure object as a JPA entity with property access: the
 * provider reads and writes through the getters and setters, while each value lives in a JavaFX
 * property the UI can bind to. Settings fall into common, PLC, calculated and custom groups. Most
 * getResult methods return the instance's own value when set and otherwise a default taken from
 * the linked Variable. Explicit dependencies on other instances are kept as bridge entities tagged
 * with a string key and looked up by that key. Equality and hashing follow the database id once
 * one is assigned.
 */
package de.selnenia.ewms.core.variable;

import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.Interpolation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.calculated.dependencies.CustomAlgorithmDependencies;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceExplicitDependency;
import de.selnenia.resources.Resources;
import de.selnenia.ui.bindings.ObjectExpressions;
import de.selnenia.ui.model.CustomUILabelElement;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.ImageView;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Class containing information which concern variable relative to particular structure object
 */
@Entity
@Table(name = "ewms_variables_variableinstance", uniqueConstraints = {@UniqueConstraint(columnNames = {"variable", "structure_object"})})
@Access(AccessType.PROPERTY)
public class VariableInstance extends CustomUILabelElement implements UIModelElement, IdObject {

    public static final String DAO_NAMESPACE = "variable/instance";

    //Icons
    private static final URL NONE_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/variable_instance_none.png");
    // The icon URLs are resolved once, when the class loads. getGraphic turns each one into a
    // string for a new ImageView on every call.
    private static final URL PLC_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/variable_instance_plc.png");
    private static final URL CALCULATED_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/variable_instance_calc.png");
    private static final URL CUSTOM_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/variable_instance_custom.png");
    private static final URL RASTERIZED_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/variable_instance_rast_sup.png");
    private static final URL UNRASTERIZED_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/variable_instance_unrast_sup.png");
    // Holds a boxed Integer that stays null until the sequence generator assigns an id. Until
    // then, hashCode and equals fall back to object identity.
    private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
    // Starts as None, so a new instance shows the none icon before any type is chosen.
    private final ObjectProperty<VariableInstanceType> type = new SimpleObjectProperty<>(VariableInstanceType.None);
    private final ObjectProperty<SupplementValueStrategy> supplementValueStrategy = new SimpleObjectProperty<>();
    private final ObjectProperty<Variable> variable = new SimpleObjectProperty<>();
    private final ObjectProperty<StructureObject> structureObject = new SimpleObjectProperty<>();
    // Upper and lower limits point at other VariableInstance rows, not at plain numbers.
    private final ObjectProperty<VariableInstance> upperLimit = new SimpleObjectProperty<>();
    private final ObjectProperty<VariableInstance> lowerLimit = new SimpleObjectProperty<>();
    private final ObjectProperty<ValuesBounds> valuesBounds = new SimpleObjectProperty<>();
    private final ObjectProperty<Interpolation> interpolation = new SimpleObjectProperty<>();
    private final StringProperty description = new SimpleStringProperty();
    //plc probs
    private final ObjectProperty<MeasuringUnit> plcSourceMU = new SimpleObjectProperty<>();
    // Starts as Direct because the mapped column is declared non-null.
    private final ObjectProperty<PLCVariableInstanceType> plcInstanceType = new SimpleObjectProperty<>(PLCVariableInstanceType.Direct);
    private final ObjectProperty<Aggregation> plcRawValueAggregation = new SimpleObjectProperty<>();
    private final StringProperty plcDatasourceKey = new SimpleStringProperty();
    // Starts as true, matching the column default, and is held as a primitive so it can never be
    // null.
    private final BooleanProperty positiveLogic = new SimpleBooleanProperty(true);
    private final ObjectProperty<DataGroup> plcDataGroup = new SimpleObjectProperty<>();
    // Points at another instance. Only its storage and its getter and setter appear in this class.
    private final ObjectProperty<VariableInstance> writeValuesSource = new SimpleObjectProperty<>();
    //calculated probs
    private final StringProperty calculationFormula = new SimpleStringProperty();
    //custom probs
    private final StringProperty algorithmId = new SimpleStringProperty();
    // The text form and the parsed form of the custom dependencies are kept in step by the binding
    // made in the constructor. Only the text is mapped to a column.
    private final StringProperty customAlgorithmDependenciesDef = new SimpleStringProperty();
    // Has no column of its own. Its value is derived through CustomAlgorithmDependencies.CONVERTER
    // from the text property above.
    private final ObjectProperty<CustomAlgorithmDependencies> customAlgorithmDependencies = new SimpleObjectProperty<>();
    private final StringProperty parameter = new SimpleStringProperty();
    // Link to another VariableInstance
    private final SimpleObjectProperty<VariableInstance> link = new SimpleObjectProperty<>();
    // The list is replaced by the persistence provider through setDependencies when the entity is
    // loaded. Its order comes from the key column.
    private List<VariableInstanceExplicitDependency> dependencies = new ArrayList<>();
    // Has no column of its own. It is filled only by cacheDependencies.
    private List<VariableInstanceExplicitDependency> cachedDependencies = new ArrayList<>();

    /**
     * Default constructor for o/r mapping
     */
    public VariableInstance() {
        // The binding is made in every constructor, because the other two call this() first. When
        // the provider calls setCustomAlgorithmDependenciesDef while loading, the text is
        // converted into the object property. A change to the object is written back as text
        // through the same converter.
        Bindings.bindBidirectional(customAlgorithmDependenciesDef, customAlgorithmDependencies, CustomAlgorithmDependencies.CONVERTER);
    }

    /**
     * Constructor with id set
     *
     * @param id Entity id
     */
    public VariableInstance(final int id) {
        // Runs the default constructor first so that the dependency binding exists before any
        // setter runs.
        this();

        // The int is boxed into the Integer property. The setter is protected because ids normally
        // come from the sequence.
        this.setId(id);
    }

    // Leaves the id unset. The instance therefore hashes by identity until it has been persisted
    // and given an id.
    public VariableInstance(final VariableInstanceType type, final SupplementValueStrategy supplementStrategy, final Variable variable, final StructureObject structureObject) {
        this();

        this.setType(type);
        this.setSupplementValueStrategy(supplementStrategy);
        this.setVariable(variable);
        this.setStructureObject(structureObject);
    }

    /**
     * @return Entity id
     */
    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_variables_variableinstance_sequence")
    @SequenceGenerator(name = "ewms_variables_variableinstance_sequence", sequenceName = "ewms_variables_variableinstance_sequence")
    public Integer getId() {
        // Returns null for an instance that has not been saved yet. That null is the signal
        // hashCode uses to fall back to identity.
        return id.get();
    }

    protected void setId(final int id) {
        this.id.set(id);
    }

    public ObservableValue<Integer> idProperty() {
        // Passes the id property through ObjectExpressions and returns the result typed only as
        // ObservableValue, so callers get no set method on the returned type.
        return (ObservableValue<Integer>) ObjectExpressions.createExpression(id);
    }

    @Column(name = "type")
    public VariableInstanceType getType() {
        return type.get();
    }

    public void setType(final VariableInstanceType type) {
        this.type.set(type);
    }

    public final ObjectProperty<VariableInstanceType> typeProperty() {
        return this.type;
    }

    @Column(name = "supplement_value_strategy")
    public SupplementValueStrategy getSupplementValueStrategy() {
        return supplementValueStrategy.get();
    }

    public void setSupplementValueStrategy(final SupplementValueStrategy strategy) {
        this.supplementValueStrategy.set(strategy);
    }

    public final ObjectProperty<SupplementValueStrategy> supplementValueStrategy() {
        return supplementValueStrategy;
    }


    // The join column is non-null, so an instance cannot be stored without a variable.
    @ManyToOne()
    @JoinColumn(name = "variable", nullable = false)
    public Variable getVariable() {
        return variable.get();
    }

    public void setVariable(final Variable variable) {
        this.variable.set(variable);
    }

    public final ObjectProperty<Variable> variableProperty() {
        return variable;
    }

    // The join column is non-null. Together with the unique constraint on variable and
    // structure_object, each pair can have at most one stored instance.
    @ManyToOne()
    @JoinColumn(name = "structure_object", nullable = false)
    public StructureObject getStructureObject() {
        return structureObject.get();
    }

    public void setStructureObject(final StructureObject structureObject) {
        this.structureObject.set(structureObject);
    }

    public final ObjectProperty<StructureObject> structureObjectProperty() {
        return structureObject;
    }

    /**
     * Instances may have configured own superior limits
     */
    @ManyToOne()
    @JoinColumn(name = "upper_limit")
    public VariableInstance getUpperLimit() {
        return upperLimit.get();
    }

    public void setUpperLimit(final VariableInstance upperLimit) {
        this.upperLimit.set(upperLimit);
    }

    /**
     * Instances may have configured own inferior limits
     */
    @ManyToOne()
    @JoinColumn(name = "lower_limit")
    public VariableInstance getLowerLimit() {
        return lowerLimit.get();
    }

    public void setLowerLimit(final VariableInstance lowerLimit) {
        this.lowerLimit.set(lowerLimit);
    }

    @ManyToOne()
    @JoinColumn(name = "values_bounds")
    public ValuesBounds getValuesBounds() {
        return valuesBounds.get();
    }

    public void setValuesBounds(final ValuesBounds valuesBounds) {
        this.valuesBounds.set(valuesBounds);
    }

    public final ObjectProperty<ValuesBounds> valuesBoundsProperty() {
        return valuesBounds;
    }

    /**
     * @return instance own or from variable info
     */
    @Transient
    public ValuesBounds getResultValuesBounds() {
        // Returns the instance's own bounds when present, otherwise the variable's bounds. That
        // fallback needs a variable to be set, or getVariable().getValuesBounds() throws
        // NullPointerException. Being @Transient keeps the derived value out of the mapping.
        if (getValuesBounds() != null)
            return getValuesBounds();
        else
            return getVariable().getValuesBounds();
    }

    @Column(name = "interpolation")
    public Interpolation getInterpolation() {
        return interpolation.get();
    }

    public void setInterpolation(final Interpolation interpolation) {
        this.interpolation.set(interpolation);
    }

    public final ObjectProperty<Interpolation> interpolationProperty() {
        return interpolation;
    }

    //------------------------------------------------------------------------
    //DESCRIPTION (instance specific)
    //------------------------------------------------------------------------

    @Column(name = "description", columnDefinition = "TEXT")
    public String getDescription() {
        return description.get();
    }

    public void setDescription(final String description) {
        this.description.set(description);
    }

    public final StringProperty descriptionProperty() {
        return description;
    }

    /**
     * If exists then returns own Description, else attached variable description
     */
    @Transient
    public String getResultDescription() {
        // Only a non-blank own description wins: "  " trims to empty and falls through to the
        // variable's description. If no variable is set either, the result is null rather than an
        // exception.
        if (getDescription() != null && getDescription().trim().isEmpty() == false)
            return getDescription();
        else {
            if (this.getVariable() != null)
                return this.getVariable().getDescription();
            else
                return null;
        }
    }

    //------------------------------------------------------------------------
    //ARCHIVE MEASURING UNIT (plc specific)
    //------------------------------------------------------------------------

    /**
     * MeasuringUnit of raw value in the archive
     */
    @Column(name = "plc_source_mu_id")
    public MeasuringUnit getPlcSourceMU() {
        return plcSourceMU.get();
    }

    /**
     * Set instance own archive measuring unit used for plc communication.
     *
     * @param plcSourceMU
     */
    public void setPlcSourceMU(final MeasuringUnit plcSourceMU) {
        this.plcSourceMU.set(plcSourceMU);
    }

    public final ObjectProperty<MeasuringUnit> plcSourceMUProperty() {
        return plcSourceMU;
    }

    @Transient
    public MeasuringUnit getResultArchiveMeasuringUnit() {
        // Checks the own unit first, then the variable's resolved unit. Unlike the bounds lookup,
        // this returns null when no variable is set instead of throwing.
        if (this.getPlcSourceMU() != null)
            return this.getPlcSourceMU();
        else if (this.getVariable() != null) { //fetch instance own if present and then variable's default if present
            return getVariable().getResultPlcSourceMU();
        } else
            return null;
    }

    // The column is non-null with a database default of 0. This matches the non-null Direct value
    // the field starts with.
    @Column(name = "plc_instance_type", nullable = false, columnDefinition = "INTEGER DEFAULT 0")
    public PLCVariableInstanceType getPLCInstanceType() {
        return plcInstanceType.get();
    }

    public void setPLCInstanceType(final PLCVariableInstanceType type) {
        plcInstanceType.set(type);
    }

    public final ObjectProperty<PLCVariableInstanceType> plcInstanceTypeProperty() {
        return plcInstanceType;
    }

    @Column(name = "plc_raw_value_aggregation")
    public Aggregation getPlcRawValueAggregation() {
        return plcRawValueAggregation.get();
    }

    public void setPlcRawValueAggregation(Aggregation plcRawValueAggregation) {
        this.plcRawValueAggregation.set(plcRawValueAggregation);
    }

    public final ObjectProperty<Aggregation> plcRawValueAggregationProperty() {
        return plcRawValueAggregation;
    }

    @Transient
    public Aggregation getResultPlcRawValueAggregation() {
        // Returns the own aggregation if set, otherwise the variable's resolved aggregation. The
        // fallback needs a non-null variable.
        if (getPlcRawValueAggregation() != null)
            return getPlcRawValueAggregation();
        else
            return getVariable().getResultPlcRawValueAggregation();
    }

    //------------------------------------------------------------------------
    //DATASOURCE KEY (PLC specific)
    //------------------------------------------------------------------------

    @Column(name = "datasource_key")
    public String getPlcDatasourceKey() {
        return plcDatasourceKey.get();
    }

    public void setPlcDatasourceKey(String datasourceKey) {
        this.plcDatasourceKey.set(datasourceKey);
    }

    public final StringProperty plcDataSourceKeyProperty() {
        return plcDatasourceKey;
    }

    /**
     * Returns data source key for this plc instance.
     * First, check if there is key assigned directly to this instance.
     * If not, then get the key from variable.
     * In this case, key is a pattern, therefore there possibly should be alias replacement.
     * If not, the pattern is used as a key directly
     */
    @Transient
    public String getResultPlcDatasourceKey() {
        // An own key that is not blank is returned exactly as stored, without trimming. Otherwise
        // the variable's pattern is used, which means variable and structure object must both be
        // set.
        String datasourceKey = this.getPlcDatasourceKey();

        if (datasourceKey != null && datasourceKey.trim().isEmpty() == false) {
            return datasourceKey;
        } else { //extract key from variable
            String datasoruceKeyPattern = this.getVariable().getPlcDatasourceKeyPattern();

            // A null or blank pattern gives no key at all, so callers must handle a null result.
            if (datasoruceKeyPattern == null || datasoruceKeyPattern.trim().isEmpty()) {
                return null;
            }

            // Trimming here keeps surrounding whitespace in the pattern out of the final key.
            datasoruceKeyPattern = datasoruceKeyPattern.trim();

            //aliasses configured in structure object under this instance
            Map<String, String> aliasKeyMap = this.getStructureObject().getPlcAliasMap();

            //no aliasses, return pattern as a key
            if (aliasKeyMap == null)
                return datasoruceKeyPattern;

            //foreach alias, replace the placeholder with a value
            for (Map.Entry<String, String> alias : aliasKeyMap.entrySet()) {

                // The braces are plain text to String.format, so the alias key "tank" gives the
                // placeholder "{tank}".
                String aliasKeyPlaceholder = String.format("{%s}", alias.getKey());
                // String.replace swaps every literal occurrence, not a regex. For example, the
                // pattern "DB1.{tank}.level" with the alias tank to T3 becomes "DB1.T3.level".
                // Placeholders with no matching alias stay in the key as they are, and a value
                // that itself contains a placeholder can be replaced again by a later entry,
                // depending on map order.
                datasoruceKeyPattern = datasoruceKeyPattern.replace(aliasKeyPlaceholder, alias.getValue());
            }

            return datasoruceKeyPattern;
        }
    }

    //------------------------------------------------------------------------
    //POSTIVE LOGIC (PLC Specific)
    //------------------------------------------------------------------------
    @Column(name = "positive_logic", columnDefinition = "boolean default true", nullable = false)
    public boolean getPositiveLogic() {
        // Returns a primitive boolean because the column is declared non-null.
        return positiveLogic.get();
    }

    public void setPositiveLogic(boolean positiveLogic) {
        this.positiveLogic.set(positiveLogic);
    }

    //------------------------------------------------------------------------
    //DATA GROUP (PLC Specific)
    //------------------------------------------------------------------------
    @ManyToOne(optional = true)
    @JoinColumn(name = "data_group")
    public DataGroup getPlcDataGroup() {
        return plcDataGroup.get();
    }

    public void setPlcDataGroup(DataGroup dataGroup) {
        this.plcDataGroup.set(dataGroup);
    }

    public final ObjectProperty<DataGroup> plcDataGroupProperty() {
        return this.plcDataGroup;
    }

    /**
     * Return correct DataGroup for this instance.
     * Check if there is instance own value first and if not, then search in the variable
     */
    @Transient
    public DataGroup getResultPlcDataGroup() {
        // Returns the own data group if set, otherwise the variable's default group. The fallback
        // needs a non-null variable.
        if (getPlcDataGroup() != null)
            return getPlcDataGroup();
        else
            return getVariable().getPlcDefaultDataGroup();
    }

    @ManyToOne
    @JoinColumn(name = "write_values_source")
    public VariableInstance getWriteValuesSource() {
        return writeValuesSource.get();
    }

    public void setWriteValuesSource(VariableInstance variableInstance) {
        this.writeValuesSource.set(variableInstance);
    }

    public final ObjectProperty<VariableInstance> writeValuesSourceProperty() {
        return writeValuesSource;
    }

    //------------------------------------------------------------------------
    //CALCULATED specific
    //------------------------------------------------------------------------

    @Column(name = "calculation_formula", columnDefinition = "TEXT")
    public String getCalculationFormula() {
        return calculationFormula.get();
    }

    public void setCalculationFormula(final String calculationFormula) {
        this.calculationFormula.set(calculationFormula);
    }

    public final StringProperty calculationFormulaProperty() {
        return calculationFormula;
    }

    @Transient
    public String getResultCalculationFormula() {
        // Only null or an exactly empty string falls back to the variable's default formula. A
        // formula of only spaces is returned as it is, unlike the blank check used for the
        // description.
        if (getCalculationFormula() == null || getCalculationFormula().isEmpty()) {
            return getVariable().getDefaultCalculationFormula();
        } else
            return getCalculationFormula();
    }
    //------------------------------------------------------------------------
    //CUSTOM specific
    //------------------------------------------------------------------------

    @Column(name = "algorithm_id")
    public String getCustomAlgorithmId() {
        return algorithmId.get();
    }

    public void setCustomAlgorithmId(final String algorithmId) {
        this.algorithmId.set(algorithmId);
    }

    @Transient
    public String getResultCustomAlgorithmId() {
        // Uses the same rule as the formula: only a null or empty own id falls back to the
        // variable's default algorithm id, which needs a variable.
        if (getCustomAlgorithmId() == null || getCustomAlgorithmId().isEmpty())
            return getVariable().getDefaultCustomAlgorithmId();
        else
            return getCustomAlgorithmId();
    }

    public final StringProperty customAlgorithmId() {
        return algorithmId;
    }

    /**
     * Textual definition of the dependencies between alias and instance
     *
     * @return property modeling the dependency between dependency key and instance
     */
    public final StringProperty customAlgorithmDependenciesDef() {
        return customAlgorithmDependenciesDef;
    }

    @Column(name = "custom_algorithm_dependencies", columnDefinition = "TEXT")
    public String getCustomAlgorithmDependenciesDef() {
        // This text is what the provider reads and writes. Through the constructor's binding,
        // reading it always matches the parsed object held beside it.
        return customAlgorithmDependenciesDef.get();
    }

    public void setCustomAlgorithmDependenciesDef(final String customAlgorithmDependencies) {
        this.customAlgorithmDependenciesDef.set(customAlgorithmDependencies);
    }

    public final ObjectProperty<CustomAlgorithmDependencies> customAlgorithmDependencies() {
        return customAlgorithmDependencies;
    }

    @Transient
    public CustomAlgorithmDependencies getCustomAlgorithmDependencies() {
        // Returns the parsed form of the persisted text. Nothing here sets it apart from the
        // binding and the object property accessor.
        return this.customAlgorithmDependencies.get();
    }

    @Column(name = "parameter")
    public String getParameter() {
        return parameter.get();
    }

    public void setParameter(final String parameter) {
        this.parameter.set(parameter);
    }

    /**
     * Explicit variable instance dependencies, using bridge entity
     */
    @OneToMany(mappedBy = "variableInstance", orphanRemoval = true)
    @OrderBy(value = "key")
    public List<VariableInstanceExplicitDependency> getDependencies() {
        // Returns the live list, so adding to or removing from it changes the mapped collection.
        // With orphanRemoval, a bridge row removed from the list is deleted by the provider.
        return dependencies;
    }

    /**
     * !!Should be considered private
     * For OR mapping
     *
     * @param dependencies
     */
    protected void setDependencies(List<VariableInstanceExplicitDependency> dependencies) {
        // The provider installs its own list here when it loads the entity. After that,
        // getDependencies hands out that instance.
        this.dependencies = dependencies;
    }

    @Transient
    public final List<VariableInstanceExplicitDependency> getCachedDependencies() {
        // Returns the live, unmapped cache list, which only cacheDependencies fills.
        return cachedDependencies;
    }

    /**
     * Caches the current dependencies
     */
    public void cacheDependencies() {
        // Appends the current bridge entries without clearing earlier ones. Later additions to or
        // removals from dependencies do not change what was copied.
        this.cachedDependencies.addAll(this.getDependencies());
    }

    public void addDependency(VariableInstance dependentOn, String key) {
        // Appends a new bridge entity with no check for an existing equal entry. The key may be
        // null.
        getDependencies().add(new VariableInstanceExplicitDependency(this, dependentOn, key));
    }

    public void removeDependency(VariableInstance dependentOn, String key) {

        // Removes at most one entry: the first whose target equals dependentOn and whose key
        // matches. Target equality goes through the id-based equals below.
        for (VariableInstanceExplicitDependency dep : getDependencies()) {

            if (dep.getDependentOn().equals(dependentOn)) {
                // A null key matches only entries whose key is null. A non-null key matches by
                // equals.
                if ((key == null && dep.getKey() == null) || (key != null && key.equals(dep.getKey()))) {
                    getDependencies().remove(dep);
                    // Leaving the for-each right after remove means the iterator never advances
                    // over the changed list, which would typically throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    @Transient
    public List<VariableInstance> getDependencies(final String key) {

        // Collects every target stored under the key, in list order, using the same null-aware key
        // match. If nothing matches, the result is an empty list rather than null.
        List<VariableInstance> dependencies = new LinkedList<>();

        for (VariableInstanceExplicitDependency dep : getDependencies()) {

            if ((key == null && dep.getKey() == null) || (key != null && key.equals(dep.getKey()))) {

                dependencies.add(dep.getDependentOn());
            }
        }

        return dependencies;
    }

    /**
     * Method to get for each key exactly one dependency.
     * In case that there is not exactly one dependency for a given key
     * the IllegalArgumentException is thrown
     *
     * @param key
     * @return
     */
    @Transient
    public VariableInstance getDependency(final String key) {

        final LinkedList<VariableInstance> dependencies = new LinkedList<>();

        for (VariableInstanceExplicitDependency dep : getDependencies()) {

            if ((key == null && dep.getKey() == null) || (key != null && key.equals(dep.getKey()))) {

                dependencies.add(dep.getDependentOn());
            }
        }

        // Both zero and several matches are rejected. For example, two entries under "in" give the
        // message "Illegal number of instances 2 for 'in' key".
        if (dependencies.size() != 1) {
            throw new IllegalArgumentException(String.format("Illegal number of instances %d for '%s' key", dependencies.size(), key));
        } else {
            return dependencies.getFirst();
        }
    }

    @ManyToOne()
    @JoinColumn(name = "link")
    public VariableInstance getLink() {
        return this.link.get();
    }

    public void setLink(VariableInstance link) {
        this.link.set(link);
    }

    @Override
    public boolean equals(final Object obj) {

        // Two instances are equal exactly when their hash codes are equal. With ids, that means
        // the same id, since the hash is derived from it.
        if (!(obj instanceof VariableInstance))
            return false;

        if (this.hashCode() == ((VariableInstance) obj).hashCode())
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        if (this.getId() != null) {

            // For id 5 this gives VariableInstance.class.hashCode() + 85, and int overflow simply
            // wraps. The value changes once an id is assigned, so an instance put into a HashSet
            // or used as a HashMap key before saving is then looked up under the wrong hash.
            int hc = VariableInstance.class.hashCode() + 17 * this.getId();

            return hc;
        } else {
            return super.hashCode();
        }
    }

    @Override
    @Transient
    public Node getGraphic() {

        // The group gets at most two images, the type icon first and then the supplement icon. A
        // null type or null strategy adds nothing, and Link and any unlisted constant add no type
        // icon.
        Group group = new javafx.scene.Group();

        if (getType() != null) {
            switch (getType()) {

                case None:
                    group.getChildren().add(new ImageView(NONE_ICON.toString()));
                    break;
                case PLC:
                    group.getChildren().add(new ImageView(PLC_ICON.toString()));
                    break;
                case Calculated:
                    group.getChildren().add(new ImageView(CALCULATED_ICON.toString()));
                    break;
                case Custom:
                    group.getChildren().add(new ImageView(CUSTOM_ICON.toString()));
                    break;
            }
        }

        if (getSupplementValueStrategy() != null) {

            switch (getSupplementValueStrategy()) {
                case Rasterized:
                    group.getChildren().add(new ImageView(RASTERIZED_ICON.toString()));
                    break;
                case Unrasterized:
                    group.getChildren().add(new ImageView(UNRASTERIZED_ICON.toString()));
                    break;
            }
        }

        return group;
    }

    @Override
    public String toString() {
        // An inherited label callback takes priority over the default text. Without one, the
        // structure object's text is used, and then the id, which throws NullPointerException if
        // the id is also null.
        if (buildTextLableCallback != null)
            return buildTextLableCallback.buildTextLabel(this);
        else if (getStructureObject() != null) {
            return this.getStructureObject().toString();
        } else {
            return getId().toString();
        }
    }

    @Transient
    public String getFullName() {
        // Produces "variable - structure object" from each one's toString, and a missing side
        // prints as "null".
        return String.format("%s - %s", getVariable(), getStructureObject());
    }

    @Transient
    public String getTextIdentifier() {
        // Joins the two text identifiers with a slash. It needs both variable and structure
        // object, or it throws NullPointerException.
        return String.format("%s/%s", this.getVariable().getTextIdentifier(), this.getStructureObject().getTextIdentifier());
    }
}
