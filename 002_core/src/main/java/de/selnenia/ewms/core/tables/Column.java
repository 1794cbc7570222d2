package de.selnenia.ewms.core.tables;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.resources.Resources;
import de.selnenia.ui.formats.TimeFormatType;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Transient;

/**
 * <code>Column</code>
 */
@Entity
@javax.persistence.Table(name = "ewms_tables_column")
@Access(AccessType.PROPERTY)
public class Column implements UIModelElement, IdObject {

    /** the name of the DAO-Namespace */
    public static final String DAO_NAMESPACE = "tables/column";

    /** the default icon */
    public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "tables/column.png");

    /** the object id */
    private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
    /** the parent table */
    private final ObjectProperty<Table> table = new SimpleObjectProperty<>();
    /** the optional parent column group */
    private final ObjectProperty<ColumnGroup> columnGroup = new SimpleObjectProperty<>();
    /** the visibility flag */
    private final BooleanProperty visible = new SimpleBooleanProperty(true);
    /** the name of the column */
    private final StringProperty name = new SimpleStringProperty();
    /** the column key */
    private final StringProperty key = new SimpleStringProperty();
    /** the visual order position */
    private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();
    /** the column type */
    private final ObjectProperty<ColumnType> type = new SimpleObjectProperty<>(ColumnType.Variable);
    /** the value rendering type */
    private final ObjectProperty<ColumnValueRenderingType> renderingType = new SimpleObjectProperty<>(
        ColumnValueRenderingType.Auto);
    /** the optional column value renderer properties */
    private final StringProperty rendererProperties = new SimpleStringProperty();
    /** the variable for which the data is collected (if {@link Column.variable == null} the variable role is used to
     * get the variable/timeseries object during runtime */
    private final ObjectProperty<Variable> variable = new SimpleObjectProperty<>();
    /** the variable instance for which the data is collected */
    private final ObjectProperty<VariableInstance> variableInstance = new SimpleObjectProperty<>();
    /** the id of the variable role that is refered from inside the column to resolve the variable for value
     * collections during runtime */
    private final StringProperty variableRoleId = new SimpleStringProperty();
    /** the selected measuring unit for which the data is collected */
    private final ObjectProperty<MeasuringUnit> measuringUnit = new SimpleObjectProperty<>();
    /** the calculation formula */
    private final StringProperty calculationFormula = new SimpleStringProperty();
    /** the calculation physical unit */
    private final ObjectProperty<PhysicalUnit> calculationPhysicalUnit = new SimpleObjectProperty<>();
    /** the calculation measuring unit */
    private final ObjectProperty<MeasuringUnit> calculationMeasuringUnit = new SimpleObjectProperty<>();
    /** the custom aggregation function */
    private final ObjectProperty<Aggregation> customAggr = new SimpleObjectProperty<>();
    private final ObjectProperty<Raster> raster2 = new SimpleObjectProperty<>();
    private final ObjectProperty<Aggregation> customAggrFromRaster2 = new SimpleObjectProperty<>();
    /** the optional column style class, applied to all cells of the column */
    private final StringProperty columnStyleClass = new SimpleStringProperty();
    /** the optional cell style class expression, which will resolve into zero or more style classes for the cell */
    private final StringProperty cellStyleClassExpression = new SimpleStringProperty();
    /** the measuring unit format selection */
    private final ObjectProperty<MeasuringUnitFormat> measuringUnitFormat = new SimpleObjectProperty<>();
    /** the time column format */
    private final transient ObjectProperty<TimeFormatType> timeColumnFormat = new SimpleObjectProperty<>();
    /** the supplement values selector */
    private final ObjectProperty<Integer> supplementValuesSelector = new SimpleObjectProperty<>();
    /** flag to hide column name */
    private final BooleanProperty hideName = new SimpleBooleanProperty(false);
    /** flag to hide measuring unit */
    private final BooleanProperty hideMU = new SimpleBooleanProperty(false);
    /** flag to show aggregated value for the column */
    private final BooleanProperty showAggrValue = new SimpleBooleanProperty(false);
    /** the custom aggregation function of the row */
    private final ObjectProperty<Aggregation> customAggrRowAggregation = new SimpleObjectProperty<>();
    /** editable flag */
    private final BooleanProperty editable = new SimpleBooleanProperty(false);
    /** optional preferred column width */
    private final ObjectProperty<Integer> prefWidth = new SimpleObjectProperty<>();


    /**
     * Creates a new instance of <code>Column</code>
     */
    public Column() {
        // The property fields carry all state and are initialized in their declarations, so
        // nothing else is needed here.
        super();
    }

    /**
     * Creates a new instance of <code>Column</code>
     *
     * @param id
     */
    public Column(final int id) {
        // Chains to the no-arg constructor so all property defaults are set before the id is
        // applied.
        this();
        // The id is set directly here, bypassing sequence generation, for columns built with a
        // known id.
        setId(id);
    }

    /** {@inheritDoc} */
    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_tables_column_sequence")
    @SequenceGenerator(name = "ewms_tables_column_sequence", sequenceName = "ewms_tables_column_sequence")
    public Integer getId() {
        // Returns null until the persistence provider has assigned an id from the sequence.
        return id.get();
    }

    /**
     * @param id
     */
    protected void setId(final int id) {
        // Protected, because the id normally comes from the sequence generator and should not be
        // reassigned by callers.
        this.id.set(id);
    }

    /**
     * Property for the <code>id</code> field.
     *
     * @return the <code>id</code> property
     */
    public final ObjectProperty<Integer> idProperty() {
        return id;
    }

    /**
     * @return the table
     */
    @ManyToOne
    @JoinColumn(name = "var_table", nullable = false)
    public Table getTable() {
        // The column is mapped as non-null, so a column must be attached to a table before it is
        // saved.
        return table.get();
    }

    /**
     * @param table
     *            the table to set
     */
    public void setTable(final Table table) {
        this.table.set(table);
    }

    /**
     * Property for the <code>table</code> field.
     *
     * @return the <code>table</code> property
     */
    public final ObjectProperty<Table> tableProperty() {
        return table;
    }

    /**
     * @return the columnGroup
     */
    @ManyToOne
    @JoinColumn(name = "column_group", nullable = true)
    public ColumnGroup getColumnGroup() {
        // A null group means the column sits directly under the table.
        return columnGroup.get();
    }

    /**
     * @param columnGroup
     *            the columnGroup to set
     */
    public void setColumnGroup(final ColumnGroup columnGroup) {
        this.columnGroup.set(columnGroup);
    }

    /**
     * Property for the <code>columnGroup</code> field.
     *
     * @return the <code>columnGroup</code> property
     */
    public final ObjectProperty<ColumnGroup> columnGroupProperty() {
        return columnGroup;
    }

    /**
     * @return the visible
     */
    @javax.persistence.Column(name = "visible", nullable = false, columnDefinition = "BOOLEAN DEFAULT TRUE")
    public boolean isVisible() {
        // Defaults to true, matching the database column default, so new columns are shown.
        return visible.get();
    }

    /**
     * @param visible
     *            the visible to set
     */
    public void setVisible(final boolean visible) {
        this.visible.set(visible);
    }

    /**
     * Property for the <code>visible</code> field.
     *
     * @return the <code>visible</code> property
     */
    public final BooleanProperty visibleProperty() {
        return visible;
    }

    /**
     * @return the name
     */
    @javax.persistence.Column(name = "name", columnDefinition = "TEXT")
    public String getName() {
        return name.get();
    }

    @Transient
    public String getLocalName() {
        // The stored name may hold localized text. This resolves it to the text for the current
        // locale or the default, so the raw getName value is not meant for display.
        return LocaleText.tryParse(getName()).getTextOrDefault();
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(final String name) {
        this.name.set(name);
    }

    /**
     * Property for the <code>name</code> field.
     *
     * @return the <code>name</code> property
     */
    public final StringProperty nameProperty() {
        return name;
    }

    /**
     * @return the column key
     */
    @javax.persistence.Column(name = "key")
    public String getKey() {
        return key.get();
    }

    /**
     * @param key
     *            the key to set
     */
    public void setKey(final String key) {
        this.key.set(key);
    }

    /**
     * Property for the column <code>key</code> field.
     *
     * @return the <code>key</code> property
     */
    public final StringProperty keyProperty() {
        return key;
    }

    /**
     * @return <code>true</code> if the ColumnKey is null or trimmed empty
     */
    @Transient
    public boolean isKeyEmpty() {
        // Null, empty or whitespace-only keys all count as empty. For example, "  " gives true and
        // " a " gives false.
        return !(getKey() != null && !getKey().trim().isEmpty());
    }

    /**
     * @return the visualOrderPosition
     * @see de.selnenia.ui.model.UIModelElement#getVisualOrderPosition()
     */
    @Override
    @javax.persistence.Column(name = "visual_order_position")
    public Integer getVisualOrderPosition() {
        return visualOrderPosition.get();
    }

    /**
     * @param visualOrderPosition
     *            the new visualOrderPosition value
     */
    public void setVisualOrderPosition(final Integer visualOrderPosition) {
        this.visualOrderPosition.set(visualOrderPosition);
    }

    /**
     * Property for the <code>visualOrderPosition</code> field.
     *
     * @return the <code>visualOrderPosition</code> property
     */
    public final ObjectProperty<Integer> visualOrderPositionProperty() {
        return visualOrderPosition;
    }

    /**
     * @return the type
     */
    @javax.persistence.Column(name = "column_type", nullable = false)
    public ColumnType getType() {
        // Defaults to Variable and is mapped non-null. The type decides which unit
        // getResultValueMeasuringUnit uses.
        return type.get();
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(final ColumnType type) {
        this.type.set(type);
    }

    /**
     * Property for the <code>type</code> field.
     *
     * @return the <code>type</code> property
     */
    public final ObjectProperty<ColumnType> typeProperty() {
        return type;
    }

    /**
     * @return the rendering type
     */
    @javax.persistence.Column(name = "rendering_type", nullable = false, columnDefinition = "INTEGER DEFAULT 0")
    public ColumnValueRenderingType getRenderingType() {
        // Defaults to Auto. The database default 0 is used for rows written without this column.
        return renderingType.get();
    }

    /**
     * @param renderingType
     *            the rendering type to set
     */
    public void setRenderingType(final ColumnValueRenderingType renderingType) {
        this.renderingType.set(renderingType);
    }

    /**
     * Property for the <code>renderingType</code> field
     *
     * @return the <code>renderingType</code> property
     */
    public final ObjectProperty<ColumnValueRenderingType> renderingTypeProperty() {
        return renderingType;
    }

    /**
     * @return the column value renderer properties property
     */
    public StringProperty rendererPropertiesProperty() {
        return rendererProperties;
    }

    /**
     * @return the column value renderer properties or <code>null</code>
     */
    @javax.persistence.Column(name = "renderer_properties", nullable = true, columnDefinition = "TEXT")
    public String getRendererProperties() {
        // Reads through the property accessor, so a binding on the property is seen by persistence
        // as well.
        return rendererPropertiesProperty().get();
    }

    /**
     * @param rendererProperties
     *            the renderer properties to set (or <code>null</code>)
     */
    public void setRendererProperties(final String rendererProperties) {
        rendererPropertiesProperty().set(rendererProperties);
    }

    /**
     * @return the variable
     */
    @ManyToOne
    @JoinColumn(name = "variable", nullable = true)
    public Variable getVariable() {
        // When null, the variable is looked up at runtime through variableRoleId.
        return variable.get();
    }

    /**
     * @param variable
     *            the variable to set
     */
    public void setVariable(final Variable variable) {
        this.variable.set(variable);
    }

    /**
     * Property for the <code>variable</code> field.
     *
     * @return the <code>variable</code> property
     */
    public final ObjectProperty<Variable> variableProperty() {
        return variable;
    }

    /**
     * @return the variableInstance
     */
    @ManyToOne
    @JoinColumn(name = "variable_instance", nullable = true)
    public VariableInstance getVariableInstance() {
        return variableInstance.get();
    }

    /**
     * @param variableInstance
     *            the variableInstance to set
     */
    public void setVariableInstance(final VariableInstance variableInstance) {
        this.variableInstance.set(variableInstance);
    }

    /**
     * Property for the <code>variableInstance</code> field.
     *
     * @return the <code>variableInstance</code> property
     */
    public final ObjectProperty<VariableInstance> variableInstanceProperty() {
        return variableInstance;
    }

    /**
     * @return the variableRoleId
     */
    @javax.persistence.Column(name = "variable_role_id")
    public String getVariableRoleId() {
        // Only consulted when no variable is bound directly.
        return variableRoleId.get();
    }

    /**
     * @param variableRoleId
     *            the variableRoleId to set
     */
    public void setVariableRoleId(final String variableRoleId) {
        this.variableRoleId.set(variableRoleId);
    }

    /**
     * Property for the <code>variableRoleId</code> field.
     *
     * @return the <code>variableRoleId</code> property
     */
    public final StringProperty variableRoleIdProperty() {
        return variableRoleId;
    }

    /**
     * @return the measuringUnit
     */
    @javax.persistence.Column(name = "measuring_unit_id")
    public MeasuringUnit getMeasuringUnit() {
        // When set, this unit also overrides the display unit for every column type.
        return measuringUnit.get();
    }

    /**
     * @param measuringUnit
     *            the measuringUnit to set
     */
    public void setMeasuringUnit(final MeasuringUnit measuringUnit) {
        this.measuringUnit.set(measuringUnit);
    }

    /**
     * Property for the <code>measuringUnit</code> field.
     *
     * @return the <code>measuringUnit</code> property
     */
    public final ObjectProperty<MeasuringUnit> measuringUnitProperty() {
        return measuringUnit;
    }

    /** @return the calculation formula */
    public String getCalculationFormula() {
        // Has no column annotation on its getter, so under property access the provider maps it by
        // default name.
        return calculationFormula.get();
    }

    /** @param calculationFormula
     *            the calculation formula to set */
    public void setCalculationFormula(final String calculationFormula) {
        this.calculationFormula.set(calculationFormula);
    }

    /** Property for the <code>calculationFormula</code> field.
     *
     * @return the <code>calculationFormula</code> property */
    public final StringProperty calculationFormula() {
        // Unlike the other property accessors, this one lacks the Property suffix, so bindings
        // must use this name.
        return calculationFormula;
    }

    /**
     * @return the calculationPhysicalUnit
     */
    @javax.persistence.Column(name = "calculation_physical_unit_id")
    public PhysicalUnit getCalculationPhysicalUnit() {
        return calculationPhysicalUnit.get();
    }

    /**
     * @param physicalUnit
     *            the calculationPhysicalUnit to set
     */
    public void setCalculationPhysicalUnit(final PhysicalUnit physicalUnit) {
        this.calculationPhysicalUnit.set(physicalUnit);
    }

    /** Property for the <code>calculationPhysicalUnit</code> field.
     *
     * @return the <code>calculationPhysicalUnit</code> property */
    public final ObjectProperty<PhysicalUnit> calculationPhysicalUnitProperty() {
        return calculationPhysicalUnit;
    }

    /** @return the calculationMeasuringUnit */
    @javax.persistence.Column(name = "calculation_measuring_unit_id")
    public MeasuringUnit getCalculationMeasuringUnit() {
        // Provides the result unit only for Calculated columns.
        return calculationMeasuringUnit.get();
    }

    /** @param measuringUnit
     *            the calculationMeasuringUnit to set */
    public void setCalculationMeasuringUnit(final MeasuringUnit measuringUnit) {
        this.calculationMeasuringUnit.set(measuringUnit);
    }

    /** Property for the <code>calculationMeasuringUnit</code> field.
     *
     * @return the <code>calculationMeasuringUnit</code> property */
    public final ObjectProperty<MeasuringUnit> calculationMeasuringUnitProperty() {
        return calculationMeasuringUnit;
    }

    /** @return column style class identifier or <code>null</code> */
    @javax.persistence.Column(name = "column_style_class", columnDefinition = "TEXT")
    public String getColumnStyleClass() {
        return columnStyleClass.get();
    }

    /** Sets column style class identifier
     *
     * @param columnStyleClass
     *            the column style class identifier or <code>null</code> */
    public void setColumnStyleClass(final String columnStyleClass) {
        this.columnStyleClass.set(columnStyleClass);
    }

    /** Property for the <code>columnStyleClass</code> field.
     *
     * @return the <code>columnStyleClass</code> property */
    public final StringProperty columnStyleClassProperty() {
        return columnStyleClass;
    }

    /** @return cell style class expression or <code>null</code> */
    @javax.persistence.Column(name = "cell_style_class_expression", columnDefinition = "TEXT")
    public String getCellStyleClassExpression() {
        // May resolve to several style class names separated by spaces, or to none.
        return cellStyleClassExpression.get();
    }

    /** Sets the cell style class expression that maybe resolved into a style class name or a combination of multiple
     * style class names (separated by space ' ')
     *
     * @param cellStyleClassExpression
     *            the cell style class expression or <code>null</code> */
    public void setCellStyleClassExpression(final String cellStyleClassExpression) {
        this.cellStyleClassExpression.set(cellStyleClassExpression);
    }

    /** Property for the <code>cellStyleClassExpression</code> field.
     *
     * @return the <code>cellStyleClassExpression</code> property */
    public final StringProperty cellStyleClassExpressionProperty() {
        return cellStyleClassExpression;
    }

    /** @return the measuring unit format */
    @javax.persistence.Column(name = "measuring_unit_format_id")
    public MeasuringUnitFormat getMeasuringUnitFormat() {
        return measuringUnitFormat.get();
    }

    /** @param measuringUnitFormat
     *            the measuring unit format to set */
    public void setMeasuringUnitFormat(final MeasuringUnitFormat measuringUnitFormat) {
        this.measuringUnitFormat.set(measuringUnitFormat);
    }

    /** Property for the <code>measuringUnitFormat</code> field.
     *
     * @return the <code>measuringUnitFormat</code> property */
    public final ObjectProperty<MeasuringUnitFormat> measuringUnitFormatProperty() {
        return measuringUnitFormat;
    }

    /** @return the result value measuring unit or <code>null</code> */
    @Transient
    public MeasuringUnit getResultValueMeasuringUnit() {
        // The unit of the raw values depends on the column type. Variable columns take it from the
        // bound variable, calculated columns from the calculation unit, and custom data columns
        // from their own measuring unit.
        if (getType() == ColumnType.Variable && getVariable() != null) {
            // A Variable column with no variable set falls through to null. This happens when the
            // variable is resolved through the role id at runtime.
            return getVariable().getMeasuringUnit();
        } else if (getType() == ColumnType.Calculated) {
            return getCalculationMeasuringUnit();
        } else if (getType() == ColumnType.CustomData) {
            return getMeasuringUnit();
        }
        // Any other column type has no value unit.
        return null;
    }

    /** @return the measuring unit to use for displaying values or <code>null</code> */
    @Transient
    public MeasuringUnit getResultDisplayMeasuringUnit() {
        // An explicitly selected measuring unit always wins for display, even when it differs from
        // the unit the values are produced in.
        if (getMeasuringUnit() != null) {
            return getMeasuringUnit();
        }
        // Without an explicit selection, values are shown in their own unit, which may still be
        // null.
        return getResultValueMeasuringUnit();
    }

    /** @return the time column format */
    @javax.persistence.Column(name = "time_column_format")
    public TimeFormatType getTimeColumnFormat() {
        // The field is marked transient, but with property access the mapping comes from this
        // getter, so the value is still stored.
        return timeColumnFormat.get();
    }

    /** @param timeColumnFormat
     *            the time column format to set */
    public void setTimeColumnFormat(final TimeFormatType timeColumnFormat) {
        this.timeColumnFormat.set(timeColumnFormat);
    }

    /** Property for the <code>timeColumnFormat</code> field.
     *
     * @return the <code>timeColumnFormat</code> property */
    public final ObjectProperty<TimeFormatType> timeColumnFormatProperty() {
        return timeColumnFormat;
    }

    /** @return the supplement values selector */
    @javax.persistence.Column(name = "supplement_values_selector")
    public Integer getSupplementValuesSelector() {
        return supplementValuesSelector.get();
    }

    /** @param supplementValuesSelector
     *            the supplement values selector to set */
    public void setSupplementValuesSelector(final Integer supplementValuesSelector) {
        this.supplementValuesSelector.set(supplementValuesSelector);
    }

    /** Property for the <code>supplementValuesSelector</code> field.
     *
     * @return the <code>supplementValuesSelector</code> property */
    public final ObjectProperty<Integer> supplementValuesSelectorProperty() {
        return supplementValuesSelector;
    }

    /** @return <code>true</code> if the name of the column should be hidden */
    @javax.persistence.Column(name = "hide_name", nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
    public boolean getHideName() {
        // Defaults to false, matching the database default, so names show unless hidden
        // explicitly.
        return hideName.get();
    }

    /** @param hideName
     *            the hide name flag to set */
    public void setHideName(final boolean hideName) {
        this.hideName.set(hideName);
    }

    /** Property for the <code>hideName</code> field.
     *
     * @return the <code>hideName</code> property */
    public final BooleanProperty hideNameProperty() {
        return hideName;
    }

    /**
     * @return <code>true</code> if the measuring unit of the column should be hidden
     */
    @javax.persistence.Column(name = "hide_measuring_unit", nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
    public boolean getHideMU() {
        // Defaults to false, matching the database default.
        return hideMU.get();
    }

    /**
     * @param hideMU the hide measuring unit flag to set
     */
    public void setHideMU(boolean hideMU) {
        this.hideMU.set(hideMU);
    }

    /**
     * Property for the <code>hideMU</code> field.
     *
     * @return the  <code>hideMU</code> property
     */
    public final BooleanProperty hideMUProperty() {
        return hideMU;
    }

    /** @return <code>true</code> if the aggregated value should be displayed for the column */
    public boolean getShowAggrValue() {
        // Has no column annotation, so the default mapping of the provider applies.
        return showAggrValue.get();
    }

    /** @param showAggrValue
     *            the show aggregated values flag to set */
    public void setShowAggrValue(final boolean showAggrValue) {
        this.showAggrValue.set(showAggrValue);
    }

    /** Property for the <code>showAggrValue</code> field.
     *
     * @return the <code>showAggrValue</code> property */
    public final BooleanProperty showAggrValueProperty() {
        return showAggrValue;
    }

    /** @return the custom aggregation */
    @javax.persistence.Column(name = "custom_aggregation")
    public Aggregation getCustomAggregation() {
        // Null means no custom aggregation is selected.
        return customAggr.get();
    }

    /** @param aggregation
     *            the custom aggregation to set */
    public void setCustomAggregation(final Aggregation aggregation) {
        customAggr.set(aggregation);
    }

    /** Property for the <code>customAggregation</code> field.
     *
     * @return the <code>customAggregation</code> property */
    public final ObjectProperty<Aggregation> customAggregationProperty() {
        return customAggr;
    }

    /** @return raster2Property */
    public ObjectProperty<Raster> raster2Property() {
        return raster2;
    }

    /** @return raster2 */
    @javax.persistence.Column(name = "raster2", nullable = true)
    public Raster getRaster2() {
        // Nullable. It reads through raster2Property so bound values are persisted.
        return raster2Property().get();
    }

    /** @param raster2
     *            the raster2 to set */
    public void setRaster2(final Raster raster2) {
        raster2Property().set(raster2);
    }

    /** @return customAggrFromRaster2Property */
    @javax.persistence.Column(name = "custom_aggregation_from_raster2", nullable = true)
    public ObjectProperty<Aggregation> customAggregationFromRaster2Property() {
        // The column annotation sits on this property accessor rather than on the getter.
        return customAggrFromRaster2;
    }

    /** @return customAggregationFromRaster2 */
    public Aggregation getCustomAggregationFromRaster2() {
        // Reads through the property accessor shown above.
        return customAggregationFromRaster2Property().get();
    }

    /** @param customAggregationFromRaster2
     *            the customAggregationFromRaster2 to set */
    public void setCustomAggregationFromRaster2(final Aggregation customAggregationFromRaster2) {
        customAggregationFromRaster2Property().set(customAggregationFromRaster2);
    }

    /** @return the custom row aggregation */
    @javax.persistence.Column(name = "custom_aggr_row_aggregation")
    public Aggregation getCustomAggrRowAggregation() {
        // Null means no custom aggregation for the row.
        return customAggrRowAggregation.get();
    }

    /** @param aggregation
     *            the custom row aggregation to set */
    public void setCustomAggrRowAggregation(final Aggregation aggregation) {
        customAggrRowAggregation.set(aggregation);
    }

    /** Property for the <code>customAggrRowAggregation</code> field.
     *
     * @return the <code>customAggrRowAggregation</code> property */
    public final ObjectProperty<Aggregation> customAggrRowAggregationProperty() {
        return customAggrRowAggregation;
    }

    /** @return <code>true</code> if column is editable */
    @javax.persistence.Column(name = "is_editable", nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
    public boolean isEditable() {
        // Defaults to false, so columns are read-only unless enabled.
        return editable.get();
    }

    /** @param editable
     *            the editable flag to set */
    public void setEditable(final boolean editable) {
        this.editable.set(editable);
    }

    /** Property for the <code>editable</code> field.
     *
     * @return the <code>editable</code> property */
    public final BooleanProperty editableProperty() {
        return editable;
    }

    /** @return the prefWidth */
    public Integer getPrefWidth() {
        // Null means no preferred width, leaving sizing to the table.
        return prefWidth.get();
    }

    /**
     * @param prefWidth
     *            the prefWidth to set
     */
    public void setPrefWidth(final Integer prefWidth) {
        this.prefWidth.set(prefWidth);
    }

    /**
     * Property for the <code>prefWidth</code> field.
     *
     * @return the <code>prefWidth</code> property
     */
    public final ObjectProperty<Integer> prefWidthProperty() {
        return prefWidth;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // The display string is the localized name, so list and combo cells show it without a
        // custom cell factory.
        return getLocalName();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // A column without an id has not been persisted yet, so it falls back to identity hashing
        // and only equals itself.
        if (getId() == null) {
            return super.hashCode();
        }
        // Once an id is assigned, the hash depends only on the class and the id. For example, id 5
        // gives Column.class.hashCode() + 85. The hash therefore changes when an unsaved column
        // gets its id, so it must not sit in a hash-based collection across that moment.
        return Column.class.hashCode() + 17 * getId();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        // Anything that is not a Column, including null, is never equal.
        if (!(obj instanceof Column)) {
            return false;
        }
        // its sufficient to compare hash codes (incl. class codes)
        if (hashCode() == obj.hashCode()) {
            return true;
        }
        return false;
    }

    /** @return the icon URI of the column */
    @Transient
    public String getIconUri() {
        // Every column shares the same default icon.
        return DEFAULT_ICON.toString();
    }

    /** @return <code>true</code> if the column is visible */
    @Transient
    public boolean isEnabled() {
        // A column counts as enabled exactly when it is visible.
        return isVisible();
    }
}
