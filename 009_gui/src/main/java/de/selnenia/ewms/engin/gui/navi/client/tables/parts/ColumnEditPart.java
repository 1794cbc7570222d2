/*
 * Builds and runs an editor for one table column: it reloads the column and its related table,
 * group, variable and role data in a single transaction, then lays them out as a property sheet
 * whose items write straight into the column's properties. Listeners link the items so that
 * changing the column type, variable, role or physical unit filter updates which items are
 * visible, which choices they offer and which validators rerun. The sheet's change and error state
 * drive the part's dirty flag and decide whether save writes the column. Saving, focusing and
 * disposing are driven by the workbench through the annotated methods.
 */
package de.selnenia.ewms.engin.gui.navi.client.tables.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.tables.ColumnDAO;
import de.selnenia.ewms.core.client.tables.ColumnGroupDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.client.variable.VariableRoleDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.lang.ScriptParser;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.core.tables.ColumnStyleScope;
import de.selnenia.ewms.core.tables.ColumnType;
import de.selnenia.ewms.core.tables.ColumnValueRenderingType;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.tables.TableStyle;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.PhysicalUnitRegistry;
import de.selnenia.ewms.core.units.PhysicalUnits;
import de.selnenia.ewms.core.variable.IVariableRole;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.controlsfx.propertysheet.SeparatorItem;
import de.selnenia.ui.formats.TimeFormatType;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringOptionPropertyItem;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.TextUtils;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ColumnEditPart {

    /**
     * Part descriptor id for this editor.
     */
    public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.tables.column";

    /**
     * Injected column to edit; for an existing column postConstruct replaces it with the instance
     * ColumnDAO.get returns for its id, so every later listener reads that reloaded object.
     */
    @Inject
    private Column column;
    @Inject
    private MPart part;
    @Inject
    private EPartService partService;

    // UI
    private final PropertySheet sheet = new PropertySheet();

    // State
    private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
    /**
     * True while any sheet item reports a validation error; save refuses to write while it is set.
     */
    private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

    // Items
    private NumberPropertyItem<Integer> idItem;

    /**
     * Physical unit filter, not bound to the column: it starts from the variable's unit (or null)
     * and only narrows the variable and role choices.
     */
    private ChoicePropertyItem<PhysicalUnit> varPhysicalUnitItem;
    /**
     * Holds the chosen role object, because the column itself stores only the role id; a listener
     * copies the id back into the column.
     */
    private SimpleObjectProperty<IVariableRole> roleProperty;

    // Roles
    private final Map<String, IVariableRole> variableRoles = new HashMap<>();

    @PostConstruct
    public void postConstruct(BorderPane parent) {
        // All loading happens in one transaction, and it is closed in finally even when a DAO call
        // throws.
        Transaction trx = Transactions.begin();
        List<ColumnGroup> availableColumnGroups = new LinkedList<>();
        try {
            // A null id marks a new, unsaved column, which is kept as injected.
            if (column.getId() != null) {
                column = ColumnDAO.get(trx, column.getId());
            }

            // The table is reloaded unconditionally, so the column must already carry a table with
            // an id, also for new columns.
            column.setTable(TableDAO.get(trx, column.getTable().getId()));
            if (column.getColumnGroup() != null) {
                column.setColumnGroup(ColumnGroupDAO.get(trx, column.getColumnGroup().getId()));
            }
            if (column.getVariable() != null) {
                column.setVariable(VariableDAO.get(trx, column.getVariable().getId()));
            }

            // Group choices come from the reloaded table, each group fetched again by id.
            for (ColumnGroup cg : column.getTable().getColumnGroups()) {
                availableColumnGroups.add(ColumnGroupDAO.get(trx, cg.getId()));
            }

            // Duplicate role ids would keep only the last role returned.
            Arrays.stream(VariableRoleDAO.getAll(trx)).forEach(vr -> this.variableRoles.put(vr.getId(), vr));
        } finally {
            Transactions.close(trx);
        }

        // Id
        idItem = new IntegerPropertyItem("Id", column.idProperty());
        // Id and table are shown but cannot be edited here.
        idItem.setReadOnly(true);

        // Table
        ChoicePropertyItem<Table> tableItem = new ChoicePropertyItem("Table", column.tableProperty());
        tableItem.setReadOnly(true);


        // Group
        ChoicePropertyItem<ColumnGroup> columnGroupItem =
                new ChoicePropertyItem("Group", column.columnGroupProperty(), availableColumnGroups);

        // Visible
        BooleanPropertyItem visibleItem = new BooleanPropertyItem("Visible", column.visibleProperty());

        // Name
        LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", column.nameProperty());
        // Rejects an empty name, which also sets hasErrors and blocks saving.
        nameItem.setValidator(Validators.createNotEmptyValidator("Name cannot be empty"));

        // Key
        StringPropertyItem keyItem = new StringPropertyItem("Key", column.keyProperty());

        // Type
        EnumPropertyItem<ColumnType> typeItem = new EnumPropertyItem<>("Column Type", ColumnType.class,
                column.typeProperty());
        // A column always needs a type and a renderer, so clearing is not offered.
        typeItem.setNullable(false);


        // Renderer
        EnumPropertyItem<ColumnValueRenderingType> renderingType =
                new EnumPropertyItem<>("Value Renderer", ColumnValueRenderingType.class, column.renderingTypeProperty());
        renderingType.setNullable(false);

        StringPropertyItem rendererProperties = new StringPropertyItem("Renderer Properties", this.column.rendererPropertiesProperty());
        // Shows an example of the expected renderer properties format as prompt text.
        rendererProperties.setPromptText("{valuesMap: [{val: 1, text: \"H-Gas\"}, {val: 2, text: \"L-Gas\"}], defalutText: \"?\"}");
        // Renderer properties only matter for a non-Auto renderer; the listener below reapplies
        // this rule, reading the type from the column rather than from the event.
        rendererProperties.setHidden(this.column.getRenderingType() == ColumnValueRenderingType.Auto);

        renderingType.valueProperty().addListener(il -> rendererProperties.setHidden(this.column.getRenderingType() == ColumnValueRenderingType.Auto));

        // Physical Unit
        this.varPhysicalUnitItem = new ChoicePropertyItem<>("Physical Unit",
                new SimpleObjectProperty<>(column.getVariable() != null ? column.getVariable().getPhysicalUnit() :
                        null), PhysicalUnitRegistry.getPhysicalUnits());

        // Variable
        ChoicePropertyItem<Variable> variableItem = new ChoicePropertyItem<>("Variable", column.variableProperty(),
                getAvailableVariables(column.getVariable() != null ? column.getVariable().getPhysicalUnit() : null));
        // Labels a variable with the first line of its description, cut to 150 characters, in
        // brackets; variables without a description show only their own text.
        variableItem.setTextCallback(v -> {
            final Variable var = (Variable)v;
            if (var.getDescription() != null && !var.getDescription().isEmpty()) {
                return String.format("%s (%s)", var, TextUtils.getFirstLine(var.getDescription(), 150));
            }

            return var.toString();
        });
        // A variable is required only for Variable and AssignedText columns; for any other type
        // the item passes even when empty.
        variableItem.setValidator(Validators.createValidator((o, ov, nv) -> {
            if (this.column.getType() != ColumnType.Variable && this.column.getType() != ColumnType.AssignedText)
                return true;

            else if (nv != null)
                return true;

            return false;
        }, "Variable must be not empty"));

        // Fixed Instance
        ChoicePropertyItem<VariableInstance> variableInstanceItem =
                new ChoicePropertyItem<>("Fixed Instance", column.variableInstanceProperty(),
                        getAvailableVariableInstances());

        // Role
        this.roleProperty = new SimpleObjectProperty<>(this.variableRoles.get(column.getVariableRoleId()));
        // getFilteredRoles reads varPhysicalUnitItem, so that item has to exist before this line.
        ChoicePropertyItem<IVariableRole> roleItem = new ChoicePropertyItem<>("Role", roleProperty, getFilteredRoles());
        // Writes the role id, or null when cleared, into the column.
        this.roleProperty.addListener((o, ov, nv) -> {
            final IVariableRole role = nv;
            this.column.setVariableRoleId(role != null ? role.getId() : null);
        });
        roleItem.setNullable(false);

        // A role is required only when the column type is VariableRole.
        roleItem.setValidator(Validators.createValidator((o, ov, nv) -> {
            if (this.column.getType() != ColumnType.VariableRole)
                return true;

            else if (nv != null)
                return true;

            return false;
        }, "Variable Role must be not empty"));


        // Role filtering by variable physical unit
        this.varPhysicalUnitItem.valueProperty().addListener(il -> roleItem.setChoices(getFilteredRoles()));

        // Calculation Formula
        StringPropertyItem calculationFormulaItem =
                new StringPropertyItem("Formula", this.column.calculationFormula());
        // Both checks apply only to Calculated columns: the first rejects a null or empty formula,
        // the second rejects one ScriptParser.parseFormula cannot parse (returns null for).
        calculationFormulaItem.setValidator(Validators.combine(Validators.createValidator((o, ov, nv) -> {
            if (this.column.getType() != ColumnType.Calculated)
                return true;

            else if (nv == null || nv.toString().isEmpty())
                return false;

            return true;

        }, "Calculation Formula must be not empty"), Validators.createValidator((o, ov, nv) -> {
            if(this.column.getType() != ColumnType.Calculated)
                return true;

            else if(ScriptParser.parseFormula(nv.toString()) == null)
                return false;

            return true;
        }, "Calculation Formula contain errors")));

        // Calculation Physical Unit
        ChoicePropertyItem<PhysicalUnit> calculationPhysicalUnitItem =
                new ChoicePropertyItem<>("Calculation Result Physical Unit", this.column.calculationPhysicalUnitProperty(),
                PhysicalUnitRegistry.getPhysicalUnits());
        // A Calculated column must name the physical unit of its result.
        calculationPhysicalUnitItem.setValidator(Validators.createValidator((o, ov, nv) -> {
            if(this.column.getType() != ColumnType.Calculated)
                return true;

            else if(nv == null)
                return false;

            return true;
        }, "Physical Unit of Calculation Result must be specified!"));


        // Calculation Measuring Unit
        ChoicePropertyItem<MeasuringUnit> calculationMeasuringUnitItem =
                new ChoicePropertyItem<>("Calculation Result Measuring Unit", this.column.calculationMeasuringUnitProperty(),
                getAvailableMeasuringUnits());
        // A Calculated column must also name the measuring unit of its result; the choices come
        // from the calculation physical unit.
        calculationMeasuringUnitItem.setValidator(Validators.createValidator((o, ov, nv) -> {
            if(this.column.getType() != ColumnType.Calculated)
                return true;

            else if(nv == null)
                return false;

            return true;
        }, "Measuring Unit of Calculation Result must be specified!"));


        // Measuring Unit
        ChoicePropertyItem<MeasuringUnit> measuringUnitItem = new ChoicePropertyItem<>("Measuring Unit",
                column.measuringUnitProperty(), getAvailableMeasuringUnits());

        // Measuring Unit Format
        ChoicePropertyItem<MeasuringUnitFormat> measuringUnitFormatItem
                = new ChoicePropertyItem<>("Format", this.column.measuringUnitFormatProperty(),
                MeasuringUnitFormats.getFormats());

        // Custom Aggregation
        EnumPropertyItem<Aggregation> customAggregationItem =
                new EnumPropertyItem<Aggregation>("Custom Aggregation", Aggregation.class,
                        column.customAggregationProperty());

        // Custom Aggregation (raster 2)
        EnumPropertyItem<Raster> raster2Item = new EnumPropertyItem<Raster>("Raster2", Raster.class, column.raster2Property());
        // Raster2 and the aggregation from raster2 form a pair.
        EnumPropertyItem<Aggregation> customAggregationFromRaster2Item
                = new EnumPropertyItem<>("Custom Aggregation from Raster2", Aggregation.class, this.column.customAggregationFromRaster2Property());

        // Fails when an aggregation from raster2 is set but raster2 is not; both values are read
        // from the column, not from the new value.
        raster2Item.setValidator(Validators.createValidator((o, ov, nv) -> {
            if(this.column.getCustomAggregationFromRaster2() != null && this.column.getRaster2() == null) {
                return false;
            }

            return true;
        }, "Set raster2"));

        // The mirror rule: raster2 set without an aggregation from raster2 fails.
        customAggregationFromRaster2Item.setValidator(Validators.createValidator((o, ov, nv) -> {
            if(this.column.getRaster2() != null && this.column.getCustomAggregationFromRaster2() == null) {
                return false;
            }

            return true;
        }, "Set custom aggregation from raster2"));

        // Each half of the pair revalidates the other, so setting the missing half clears the
        // error on both items.
        raster2Item.valueProperty().addListener(x -> customAggregationFromRaster2Item.forceValidate());
        customAggregationFromRaster2Item.valueProperty().addListener(x -> raster2Item.forceValidate());

        // Column Header Class
        TableStyle tableStyle = column.getTable().getTableStyle();
        // Without a table style the header style item gets no predefined options.
        StringOptionPropertyItem columnHeaderStyleClassItem
                = new StringOptionPropertyItem("Header cell style", column.columnStyleClassProperty(),
                tableStyle != null ? tableStyle.getStyleClassNames(ColumnStyleScope.ColumnHeader) : null);
        columnHeaderStyleClassItem.setPromptText("Example: column-header-cell-style1");

        // Because this field holds an expression, each cell and summary cell style name is wrapped
        // in double quotes so it can be picked as a string literal, e.g. style1 becomes "style1".
        StringOptionPropertyItem cellStyleClassExprItem
                = new StringOptionPropertyItem("Row cell style expr.", this.column.cellStyleClassExpressionProperty(),
                tableStyle != null ? tableStyle.getStyleClassNames(ColumnStyleScope.ColumnCell, ColumnStyleScope.ColumnSummaryCell)
                .stream().map(s -> String.format("\"%s\"", s)).collect(Collectors.toList()) : null);
        cellStyleClassExprItem.setPromptText("Expr. example: if (column_key > 0) { \"column-row-cell-style1\" else \"column-row-cell-style2\" }");

        // Time Format Type
        EnumPropertyItem<TimeFormatType> timeFormatTypeItem
                = new EnumPropertyItem<>("Time Format", TimeFormatType.class, column.timeColumnFormatProperty());
        timeFormatTypeItem.setPromptText("Auto-Format");

        // Supplement values selector
        IntegerPropertyItem<Integer> supplementSelectorItem = new IntegerPropertyItem("Supplement Selector",
                column.supplementValuesSelectorProperty());

        // Filter variables by physical unit
        this.varPhysicalUnitItem.valueProperty().addListener((o, ov, nv) -> {
            // Changing the unit filter reloads the variable choices from the database for that
            // unit.
            variableItem.setChoices(getAvailableVariables((PhysicalUnit)nv));
        });

        // Hide Name
        BooleanPropertyItem hideNameItem = new BooleanPropertyItem("Hide Name", column.hideNameProperty());

        // Hide MU
        BooleanPropertyItem hideMUItem = new BooleanPropertyItem("Hide Measuring Unit", column.hideMUProperty());

        // Show Aggr. Value
        BooleanPropertyItem showAggrValueItem = new BooleanPropertyItem("Show Aggr. Value", column.showAggrValueProperty());

        // Custom Aggr.Row Aggregation
        EnumPropertyItem<Aggregation> customAggrRowAggregationItem
                = new EnumPropertyItem<>("Custom Aggr.Row Aggregation", Aggregation.class, column.customAggrRowAggregationProperty());

        // Editable Values
        BooleanPropertyItem editableValuesItem = new BooleanPropertyItem("Editable Values", this.column.editableProperty());

        // Prefered Width
        IntegerPropertyItem<Integer> prefWidthItem = new IntegerPropertyItem<>("Prefered Width",
                column.prefWidthProperty());

        // Visual Order Position
        IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem<>("Visual Order Position",
                this.column.visualOrderPositionProperty());

        // Shows only the items that apply to the current type. varPropsHidden is true for every
        // type except Variable, VariableRole and AssignedText. Example: Calculated gives
        // varPropsHidden true, yet the unit filter, variable, fixed instance and aggregate value
        // items stay visible because of the Calculated exceptions, while the supplement selector
        // and editable values are hidden. VariableRole hides variable and fixed instance and shows
        // the role item.
        Runnable showHideItems = () -> {
            ColumnType type = this.column.getType();
            boolean varPropsHidden =
                    type != ColumnType.Variable && column.getType() != ColumnType.VariableRole && column.getType() != ColumnType.AssignedText;
            this.varPhysicalUnitItem.setHidden(varPropsHidden && type != ColumnType.Calculated);
            variableItem.setHidden((varPropsHidden && type != ColumnType.Calculated) || type == ColumnType.VariableRole);
            variableInstanceItem.setHidden((varPropsHidden && type != ColumnType.Calculated) || type == ColumnType.VariableRole);
            roleItem.setHidden(type != ColumnType.VariableRole);
            supplementSelectorItem.setHidden(varPropsHidden);

            showAggrValueItem.setHidden(varPropsHidden && type != ColumnType.Calculated);
            editableValuesItem.setHidden(varPropsHidden);

            // The variable rule depends on the type, so it is rechecked whenever visibility is
            // recomputed.
            variableItem.forceValidate();

            calculationFormulaItem.setHidden(type != ColumnType.Calculated);
            calculationPhysicalUnitItem.setHidden(type != ColumnType.Calculated);
            calculationMeasuringUnitItem.setHidden(type != ColumnType.Calculated);

            measuringUnitItem.setHidden(type != ColumnType.Variable &&
                    type != ColumnType.VariableRole &&
                    type != ColumnType.TimeInterval &&
                    type != ColumnType.Calculated);
            // The time format applies only to TimeBegin and TimeEnd columns.
            timeFormatTypeItem.setHidden(column.getType() != ColumnType.TimeBegin
                    && column.getType() != ColumnType.TimeEnd);
            customAggregationItem.setHidden(isCustomAggregationHidden(column));
            raster2Item.setHidden(isCustomAggregationHidden(column));
            customAggregationFromRaster2Item.setHidden(isCustomAggregationHidden(column));
            customAggrRowAggregationItem.setHidden(isCustomAggrRowAggregationHidden(column));
        };
        // Run once for the initial type; afterwards the type listener reruns it.
        showHideItems.run();
        // On a type change, visibility, measuring unit choices and every type-dependent validator
        // are refreshed, since their results all read the current type.
        typeItem.valueProperty().addListener(il -> {
            showHideItems.run();
            measuringUnitItem.setChoices(this.getAvailableMeasuringUnits());
            variableItem.forceValidate();
            roleItem.forceValidate();
            calculationFormulaItem.forceValidate();
            calculationPhysicalUnitItem.forceValidate();
            calculationMeasuringUnitItem.forceValidate();
        });
        // A new variable changes both the measuring units on offer and the fixed instances that
        // belong to it.
        variableItem.valueProperty().addListener(il -> {
            measuringUnitItem.setChoices(this.getAvailableMeasuringUnits());
            variableInstanceItem.setChoices(this.getAvailableVariableInstances());
            variableItem.forceValidate();
        });
        // For VariableRole columns the measuring units come from the role's physical unit, so they
        // are rebuilt on each role change.
        roleItem.valueProperty().addListener(il -> {
            measuringUnitItem.setChoices(this.getAvailableMeasuringUnits());
            roleItem.forceValidate();
        });

        // The calculation measuring units follow the calculation physical unit.
        calculationPhysicalUnitItem.valueProperty()
                .addListener(il -> calculationMeasuringUnitItem.setChoices(this.getAvailableMeasuringUnits()));
        calculationMeasuringUnitItem.valueProperty()
                .addListener(il -> measuringUnitItem.setChoices(this.getAvailableMeasuringUnits()));
        // The aggregate row aggregation is also gated by the show aggregate value flag, so its
        // visibility is rechecked when that flag changes.
        showAggrValueItem.valueProperty()
                .addListener(il -> customAggrRowAggregationItem.setHidden(isCustomAggrRowAggregationHidden(column)));

        // The order given here is the display order on the sheet; separators group the items.
        sheet.getItems().addAll(idItem,
                tableItem,
                columnGroupItem,
                visibleItem,
                nameItem,
                keyItem,
                new SeparatorItem(),
                typeItem,
                renderingType,
                rendererProperties,
                this.varPhysicalUnitItem,
                variableItem,
                variableInstanceItem,
                roleItem,
                calculationFormulaItem,
                calculationPhysicalUnitItem,
                calculationMeasuringUnitItem,
                measuringUnitItem,
                measuringUnitFormatItem,
                new SeparatorItem(),
                customAggregationItem,
                raster2Item,
                customAggregationFromRaster2Item,
                new SeparatorItem(),
                columnHeaderStyleClassItem,
                cellStyleClassExprItem,
                new SeparatorItem(),
                timeFormatTypeItem,
                supplementSelectorItem,
                hideNameItem,
                hideMUItem,
                showAggrValueItem,
                customAggrRowAggregationItem,
                editableValuesItem,
                prefWidthItem,
                visualOrderPositionItem);

        // Both flags are derived from all sheet items at once, so items added later would not be
        // tracked.
        hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
        hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

        parent.setCenter(sheet);

        // A new column without an id stays dirty even without edits, so it can still be saved.
        hasChanges.addListener((o, ov, nv) -> part.setDirty((boolean) nv || column.getId() == null));

        // Shows the column's table in the preview part right after building the editor.
        focus();
    }

    /**
     * Custom aggregation, raster2 and the aggregation from raster2 are shown only for Variable and
     * VariableRole columns.
     */
    private static boolean isCustomAggregationHidden(Column column) {
        if (column.getType() != ColumnType.Variable && column.getType() != ColumnType.VariableRole)
            return true;

        return false;
    }

    /**
     * Hidden when aggregate values are not shown, or when the type is not Variable, VariableRole
     * or Calculated; e.g. Calculated with show aggregate value on makes it visible.
     */
    private static boolean isCustomAggrRowAggregationHidden(Column column) {
        if (!column.getShowAggrValue() ||
                (column.getType() != ColumnType.Variable && column.getType() != ColumnType.VariableRole &&
                column.getType() != ColumnType.Calculated))
            return true;

        return false;
    }

    /**
     * Return avaialbe measuring units due to current column type (variable, role etc.) and variable/role phusical
     * unit.
     *
     * @return measuring units
     */
    private Collection<MeasuringUnit> getAvailableMeasuringUnits() {
        // Returns a new list on each call, so callers can hand it to setChoices directly. It reads
        // roleProperty, so it must not run before roleProperty is created. Example: a Variable
        // column with no variable yields an empty list, and a type such as TimeBegin falls to the
        // last branch and yields the TIME units.
        final Collection<MeasuringUnit> aMUs = new LinkedList<>();

        if (this.column.getType() == ColumnType.Variable) {
            if (this.column.getVariable() != null)
                aMUs.addAll(this.column.getVariable().getPhysicalUnit().getMeasuringUnits());

        } else if (this.column.getType() == ColumnType.VariableRole) {
            if (this.roleProperty.getValue() != null)
                aMUs.addAll(this.roleProperty.getValue().getPhysicalUnit().getMeasuringUnits());

        } else if (this.column.getType() == ColumnType.Calculated) {
            if (this.column.calculationPhysicalUnitProperty().get() != null)
                aMUs.addAll(this.column.calculationPhysicalUnitProperty().get().getMeasuringUnits());

        } else
            aMUs.addAll(PhysicalUnits.TIME.getMeasuringUnits());

        return aMUs;
    }

    /**
     * Return available variables due to variable physical unit
     *
     * @param filterUnit filter physical unit
     * @return filtered variables
     */
    private Collection<Variable> getAvailableVariables(PhysicalUnit filterUnit) {
        // A null filter loads all variables; otherwise only those VariableDAO returns for the
        // unit.
        final Collection<Variable> vars = new LinkedList<>();

        Transaction trx = Transactions.begin();
        try {
            if (filterUnit == null) {
                for (Variable var : VariableDAO.getAll(trx))
                    vars.add(var);

                // Returning here still runs the finally block, so the transaction is closed on
                // both paths.
                return vars;
            }

            for (Variable var : VariableDAO.getAll(trx, filterUnit))
                vars.add(var);
        } finally {
            Transactions.close(trx);
        }

        return vars;
    }

    /**
     * @return fixed available variable instances
     */
    private Collection<VariableInstance> getAvailableVariableInstances() {
        // Without a variable no transaction is opened and the list stays empty.
        final Collection<VariableInstance> instances = new LinkedList<>();
        if (this.column.getVariable() != null) {
            Transaction trx = Transactions.begin();
            try {
                for (VariableInstance instance : VariableInstanceDAO.getAll(trx, this.column.getVariable(), true))
                    instances.add(instance);
            } finally {
                Transactions.close(trx);
            }
        }

        return instances;
    }

    /**
     * @return roles filtered due to current variable physical unit
     */
    private Collection<IVariableRole> getFilteredRoles() {
        // A role is kept when no unit filter is set or its physical unit equals the filter.
        final List<IVariableRole> visibleRoles = new LinkedList<>();
        for (final IVariableRole candidate : this.variableRoles.values())
            if (this.varPhysicalUnitItem.getValue() == null || candidate.getPhysicalUnit().equals(this.varPhysicalUnitItem.getValue()))
                visibleRoles.add(candidate);

        return visibleRoles;
    }

    @Persist
    public void save() {
        // An existing column with no changes is not written again; a new column, whose id is still
        // null, is always saved.
        if (!hasChanges.get() && idItem.getValue() != null) {
            return;
        }

        // Invalid input is never written; the user is warned and the part stays dirty.
        if (hasErrors.get()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setContentText(String.format("Cannot save %s. Fix errors first.", this.column.toString()));
            alert.showAndWait();
            return;
        }

        Transaction trx = Transactions.begin();
        try {
            // The id returned by saveOrUpdate is written into the id item, so a new column shows
            // its id and later saves take the early return when nothing changed.
            idItem.setValue(ColumnDAO.saveOrUpdate(trx, column));
            Transactions.commitSync(trx);

            // Change tracking restarts from the saved values and the dirty flag is cleared.
            PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
            part.setDirty(false);

            part.setLabel(column.toString());
            EnginPartUtils.refreshItems(column, part);
        } catch (DAOOperationException exc) {
            // On a DAO failure the transaction is rolled back, the error is shown and the method
            // returns, so other parts are not refreshed; the finally block still closes the
            // transaction.
            Transactions.rollback(trx);

            ExceptionDialog dlg = new ExceptionDialog(exc);
            dlg.setContentText("Error saving table column");
            dlg.show();
            return;
        } finally {
            Transactions.close(trx);
        }

        // Only after a successful save are the open parts for columns refreshed.
        PartUtils.refreshParts(partService, Column.class);
    }

    @PreDestroy
    protected void close() {
        // Clears the dirty flag when the part is disposed.
        part.setDirty(false);
    }

    @Focus
    public void focus() {
        // Looks up the shared preview part and brings it up only when it sits in a different
        // container from this editor.
        MPart part = partService.findPart("de.selnenia.ewms.engin.gui.bottom.preview");
        if (!part.getParent().equals(this.part.getParent())) {
            partService.showPart(part, EPartService.PartState.VISIBLE);
        }

        // Hands the column's table to the preview part through its context under the key
        // preview-object.
        part.getContext().set("preview-object", column.getTable());
    }
}
