/*
 * Edits a single Variable in a ControlsFX property sheet inside an Eclipse e4 part. postConstruct
 * reloads the variable and every choice list in one transaction, then builds property items over
 * the variable's JavaFX properties and wires listeners so that dependent choices and prompt texts
 * follow the physical unit, measuring unit, aggregation and selected algorithm. The @Refresh
 * methods refill single choice lists in place when those entity types change elsewhere. save
 * checks for errors, asks before a structure class change, asks for instance settings when needed,
 * then persists the variable and its instances in one transaction and refreshes related views.
 * Change and error state are derived from all sheet items, and the part's dirty flag follows that
 * state.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.datasource.DataGroupDAO;
import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.variable.AlgorithmDescriptorDAO;
import de.selnenia.ewms.core.client.variable.LocationDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.SourceDAO;
import de.selnenia.ewms.core.client.variable.SpecializationDAO;
import de.selnenia.ewms.core.client.variable.ValuesBoundsDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableRoleDAO;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.PhysicalUnitRegistry;
import de.selnenia.ewms.core.variable.Location;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.Specialization;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.ValuesBounds;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.VariableProperties;
import de.selnenia.ewms.core.variable.VariableProperty;
import de.selnenia.ewms.core.variable.VariableRole;
import de.selnenia.ewms.core.variable.calculated.dependencies.CustomAlgorithmDependencies;
import de.selnenia.ewms.core.variable.custom.AlgorithmDescriptor;
import de.selnenia.ewms.core.variable.custom.AlgorithmParameter;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ewms.gui.dialogs.DialogFactory;
import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;
import de.selnenia.ui.controlsfx.propertysheet.SeparatorItem;
import de.selnenia.ui.di.Refresh;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.CustomEditorPropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.MultChoicesPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class VariableEditPart
{
    public static final String ID                   = "de.selnenia.ewms.engin.gui.partdescriptor.vai.variableedit";

    /**
     * Category names come from the VariableProperties groups, so fixed items placed here share a
     * sheet category with generic properties whose group has the same name.
     */
    private static final String ARCH_CATEGORY     = VariableProperties.GROUP_ARCH.getName();

    private static final String CALC_CATEGORY     = VariableProperties.GROUP_CALC.getName();

    private static final String CUSTOM_CATEGORY   = VariableProperties.GROUP_CUSTOM.getName();

    private static final String MISC_CATEGORY     = VariableProperties.GROUP_MISC.getName();

    /**
     * The injected variable; postConstruct replaces it with a freshly loaded copy when it has an
     * id, and a null id marks a variable that has never been saved.
     */
    private Variable            variable;
    /**
     * Every key/value property shown as a generic string item; save copies only the non-blank ones
     * back into the variable's default properties.
     */
    private List<VariableProperty> genericProperties = new LinkedList<VariableProperty>();

    @Inject
    private MPart               part;

    @Inject
    private EPartService        partService;

    @Inject
    private Scene               scene;

    private final PropertySheet sheet               = new PropertySheet();
    /**
     * Bound in postConstruct to the combined change state of all sheet items; it drives the dirty
     * flag and lets save return early.
     */
    private final SimpleBooleanProperty hasChanges        = new SimpleBooleanProperty(false);

    /**
     * Bound to the combined validator state of the sheet items; save refuses to persist while it
     * is true.
     */
    private final SimpleBooleanProperty hasErrors         = new SimpleBooleanProperty(false);

    /**
     * The choice lists are refilled with setAll or clear and never reassigned, so the items built
     * over them keep the same list instances across refreshes.
     */
    private final ObservableList<Location>  locations      = FXCollections.observableArrayList();

    private final ObservableList<Medium>          mediums         = FXCollections.observableArrayList();
    private final ObservableList<Specialization>  specializations = FXCollections.observableArrayList();

    private final ObservableList<Source>          sources         = FXCollections.observableArrayList();
    private final ObservableList<ValuesBounds>    valuesBounds    = FXCollections.observableArrayList();

    private final ObservableList<VariableRole> roles            = FXCollections.observableArrayList();
    private final ObservableList<DataGroup>       dataGroups      = FXCollections.observableArrayList();

    /**
     * Read-only id display; a null value means the variable is unsaved, and save writes the id
     * returned by the DAO into it.
     */
    private NumberPropertyItem<Integer> idItem;

    /**
     * Structure class as stored in the database, compared in save to detect a change that needs
     * confirmation and a structure refresh.
     */
    private StructureClass prevVariableStructureClass;

    @Inject
    public VariableEditPart(Variable variable)
    {
        super();
        this.variable = variable;
    }

    /**
     * Order matters: data is loaded first, then items are created, then listeners are attached,
     * and the change and error bindings are made only after every item is in the sheet.
     */
    @PostConstruct
    public void postConstruct(BorderPane parent, IEclipseContext context)
    {
        List<AlgorithmDescriptor> algorithmDescriptors = new LinkedList<>();
        SimpleObjectProperty<AlgorithmDescriptor> algorithmDescriptor = new SimpleObjectProperty<>();
        List<StructureClass> allClasses = new ArrayList<>();

        // All initial loading shares one transaction, which the finally block closes even if a DAO
        // call throws.
        Transaction trx = Transactions.begin();
        try
        {
            // An existing variable is reloaded by id, so edits start from the stored state rather
            // than from the injected instance.
            if (variable.getId() != null)
                variable = VariableDAO.get(trx, variable.getId());
            allClasses.addAll(Arrays.asList(StructureClassDAO.getAll(trx)));
            // Replaces the structure class with the copy loaded by id; the variable must already
            // carry a structure class, or getId on it throws.
            variable.setStructureClass(StructureClassDAO.get(trx, variable.getStructureClass().getId()));
            // Snapshot taken after the reload, so save compares against the stored structure
            // class.
            prevVariableStructureClass = variable.getStructureClass();
            if (variable.getValuesBounds() != null)
                variable.setValuesBounds(ValuesBoundsDAO.get(trx, variable.getValuesBounds().getId()));
            loadChoises(trx);
        }
        finally
        {
            Transactions.close(trx);
        }

        // Descriptors come from AlgorithmDescriptorDAO.getAll without a transaction; the one whose
        // id equals the variable's default algorithm id is preselected, and when that id is null
        // or unmatched the selection stays null.
        for (AlgorithmDescriptor ad : AlgorithmDescriptorDAO.getAll())
        {
            if (ad.getId().equals(variable.getDefaultCustomAlgorithmId()))
                algorithmDescriptor.set(ad);
            algorithmDescriptors.add(ad);
        }

        // Writes the selected descriptor back to the variable as an id; clearing the selection
        // stores null.
        algorithmDescriptor.addListener((observable, oldValue, newValue) -> {
            AlgorithmDescriptor newDescriptor = newValue;
            variable.setDefaultCustomAlgorithmId(newDescriptor != null ? newDescriptor.getId() : null);
        });

        idItem = new IntegerPropertyItem("Id", variable.idProperty());
        idItem.setReadOnly(true);

        ChoicePropertyItem<StructureClass> structureClassItem = new ChoicePropertyItem<>(
                "Structure Class", variable.structureClassProperty(),
                allClasses);
        structureClassItem.setNullable(false);
        structureClassItem.setValidator(
                Validators.createNotEmptyValidator("Structure Class must be not empty"));

        ChoicePropertyItem<Location> locationItem = new ChoicePropertyItem<>("Location",
                variable.locationProperty(), locations);

        ChoicePropertyItem<Medium> mediumItem = new ChoicePropertyItem<>("Medium",
                variable.mediumProperty(), mediums);
        mediumItem.setNullable(false);
        mediumItem.setValidator(Validators.createNotEmptyValidator("Medium must be not empty"));

        ChoicePropertyItem<PhysicalUnit> physicalUnitItem = new ChoicePropertyItem<>(
                "Physical Unit", variable.physicalUnitProperty(),
                PhysicalUnitRegistry.getPhysicalUnits());
        physicalUnitItem.setNullable(false);
        physicalUnitItem.setValidator(
                Validators.createNotEmptyValidator("Physical Unit must be not empty"));

        // Starts as an empty list, so without a physical unit both measuring unit choosers offer
        // nothing until a unit is picked.
        Collection<MeasuringUnit> availableUnits = new ArrayList<>();
        if (variable.getPhysicalUnit() != null)
            availableUnits = variable.getPhysicalUnit().getMeasuringUnits();

        ChoicePropertyItem<MeasuringUnit> measuringUnitItem = new ChoicePropertyItem<>(
                "Measuring Unit", variable.measuringUnitProperty(), availableUnits);
        measuringUnitItem.setNullable(false);
        measuringUnitItem.setValidator(
                Validators.createNotEmptyValidator("Measuring Unit must be not empty"));

        ChoicePropertyItem<Specialization> specItem = new ChoicePropertyItem<>(
                "Specialization\t1.", variable.specializationProperty(), specializations);

        ChoicePropertyItem<Specialization> spec2Item = new ChoicePropertyItem<>("\t\t\t2.",
                variable.specialization2Property(),	specializations);

        ChoicePropertyItem<Source> sourceItem = new ChoicePropertyItem<>("Source",
                variable.sourceProperty(),
                sources);
        sourceItem.setNullable(false);
        sourceItem.setValidator(Validators.createNotEmptyValidator("Source must be not empty"));

        ChoicePropertyItem<ValuesBounds> valuesBoundsItem = new ChoicePropertyItem<>(
                "Values Bounds", variable.valuesBoundsProperty(), valuesBounds);

        PropertyItem<Aggregation> aggrItem = new EnumPropertyItem<>("Aggregation",
                Aggregation.class, variable.aggregationProperty());
        // The prompt shows the physical unit's own aggregation, which is what applies while no
        // aggregation is chosen.
        if (variable.getPhysicalUnit() != null)
            aggrItem.setPromptText(String.format("Default: %s",
                    variable.getPhysicalUnit().getAggregation()));

        // On a physical unit change, the measuring unit choices are replaced with a copy of the
        // new unit's units (or an empty list), the values bounds are reloaded for the new unit,
        // and the aggregation prompt follows the new unit's default.
        variable.physicalUnitProperty().addListener((observable, oldValue, newValue) -> {
            PhysicalUnit newUnit = newValue;
            measuringUnitItem
                    .setChoices(newUnit == null ? new ArrayList<>() : new ArrayList<>(newUnit.getMeasuringUnits()));
            updateValuesBounds();
            if (newUnit != null)
            {
                aggrItem.setPromptText(String.format("Default: %s",
                        newUnit.getAggregation()));
            }
            else
            {
                aggrItem.setPromptText(null);
            }
        });

        // Role ids stored on the variable are resolved one by one through VariableRoleDAO.get,
        // outside any transaction.
        ObservableList<VariableRole> selectedRoles = FXCollections.observableArrayList();
        for (String roleId : variable.getRoleIds())
        {
            selectedRoles.add(VariableRoleDAO.get(roleId));
        }

        // Any change to the selection rewrites the variable's whole role id list in selection
        // order, so removals and reorderings are carried over as well as additions.
        selectedRoles.addListener((InvalidationListener) observable -> {
            variable.getRoleIds().clear();
            selectedRoles.forEach(r -> variable.getRoleIds().add(r.getId()));
        });

        MultChoicesPropertyItem<VariableRole> rolesItem = new MultChoicesPropertyItem<>(
                "Roles", selectedRoles, roles);

        StringPropertyItem descriptionItem = new StringPropertyItem("Description",
                variable.descriptionProperty());
        descriptionItem.useAreaEditor(true);
        descriptionItem.setEditorVgrow(Priority.ALWAYS);

        // SeparatorItem entries split the main items into visual groups: identity and
        // classification, units, specializations, source, then bounds, roles, aggregation and
        // description.
        sheet.getItems()
                .addAll(idItem, structureClassItem, locationItem, mediumItem, new SeparatorItem(),
                        physicalUnitItem, measuringUnitItem, new SeparatorItem(), specItem, spec2Item,
                        new SeparatorItem(),
                        sourceItem, new SeparatorItem(), valuesBoundsItem, rolesItem, aggrItem, descriptionItem);

        // The PLC source measuring unit starts with the same unit list as the measuring unit item;
        // its prompt shows the variable's measuring unit as the value used when none is set.
        ChoicePropertyItem<MeasuringUnit> plcMUItem = new ChoicePropertyItem<>(
                ARCH_CATEGORY, "Default source measuring unit",
                null, variable.plcSourceMUProperty(), availableUnits);
        if (variable.getMeasuringUnit() != null)
        {
            plcMUItem.setPromptText(String.format("Default: %s",
                    variable.getMeasuringUnit()));
        }

        PropertyItem<Aggregation> plcAggrItem = new EnumPropertyItem<>(ARCH_CATEGORY,
                "PLC raw value aggregation", null, Aggregation.class, variable.plcRawValueAggregationProperty());
        // This prompt uses getResultAggregation and is set only when a physical unit exists; later
        // updates come from the listeners below.
        if (variable.getPhysicalUnit() != null)
            plcAggrItem.setPromptText(String.format("Default: %s", variable.getResultAggregation()));

        ChoicePropertyItem<DataGroup> plcDefaultDataGroupItem = new ChoicePropertyItem<>(
                ARCH_CATEGORY, "Default Data Group", variable.plcDefaultDataGroupProperty(),
                dataGroups);
        // Displays "group (data source)"; loadChoises and updateDataGroup reload each group's data
        // source beforehand so its name is available here.
        plcDefaultDataGroupItem.setTextCallback(dataGroup -> String.format("%s (%s)",
                dataGroup.getName(), dataGroup.getDataSource().getName()));

        StringPropertyItem plcDatasourceKeyPattern = new StringPropertyItem(ARCH_CATEGORY,
                "Datasource Key Pattern", variable.plcDatasourceKeyPatternProperty());
        plcDatasourceKeyPattern.setPromptText("Ex.: t|some_partial_identifier{alias_key1}/{alias_key2}_suffix");

        sheet.getItems().addAll(plcMUItem, plcAggrItem, plcDefaultDataGroupItem, plcDatasourceKeyPattern);

        // The editor class named here is not created by the sheet directly; the editor factory
        // installed below builds FormulaPropertyEditor with the Eclipse context.
        CustomEditorPropertyItem<String> formulaPropertyItem = new CustomEditorPropertyItem<>(
                CALC_CATEGORY, "Default Formula", FormulaPropertyEditor.class,
                variable.defaultCalculationFormulaProperty());
        formulaPropertyItem.setEditorVgrow(Priority.ALWAYS);

        sheet.getItems().addAll(formulaPropertyItem);

        ChoicePropertyItem<AlgorithmDescriptor> defAlgItem = new ChoicePropertyItem<>(
                CUSTOM_CATEGORY, "Default Custom Algorithm", algorithmDescriptor,
                algorithmDescriptors);

        // Parameter list of the selected algorithm, initialised from the preselected descriptor
        // and kept in step by the listener below; null when no algorithm is selected.
        SimpleObjectProperty<AlgorithmParameter[]> algParameters = new SimpleObjectProperty<>();
        if (algorithmDescriptor.get() != null)
            algParameters.set(algorithmDescriptor.get().getParameters());
        else
            algParameters.set(null);

        algorithmDescriptor.addListener((observable, oldValue, newValue) -> {
            AlgorithmDescriptor newDescriptor = newValue;
            algParameters.set(newDescriptor != null ? newDescriptor.getParameters() : null);
        });

        CustomEditorPropertyItem<AlgorithmParameter[]> paramInfoItem = new CustomEditorPropertyItem<>(
                CUSTOM_CATEGORY, "Parameters", AlgorithmParameterInfoEditor.class, algParameters);
        paramInfoItem.setEditorVgrow(Priority.ALWAYS);

        // Hidden item holding the raw dependency definition; the parameter editor writes to it
        // through the variable, and it is still among the items passed to the change and error
        // helpers below.
        StringPropertyItem defaultCustomAlgDepsItem = new StringPropertyItem(
                CUSTOM_CATEGORY, "Custom Alg Deps",
                variable.defaultCustomAlgorithmDependenciesDef());
        defaultCustomAlgDepsItem.useAreaEditor(true);
        defaultCustomAlgDepsItem.setHidden(true);

        sheet.getItems().addAll(defAlgItem, paramInfoItem, defaultCustomAlgDepsItem);

        // Second physical unit listener, for the archive and role items: it replaces the PLC
        // measuring unit choices, sets the aggregation prompt from the variable's own aggregation
        // or else the unit's default, and reloads roles for the current structure class and new
        // unit in a short transaction of its own.
        variable.physicalUnitProperty().addListener((observable, oldValue, newValue) -> {
            PhysicalUnit newUnit = newValue;

            plcMUItem.setChoices(newUnit == null ? new ArrayList<>()
                    : new ArrayList<>(newUnit.getMeasuringUnits()));

            Aggregation aggr = variable.getAggregation();
            // An explicit aggregation wins; for example with the aggregation unset and a unit
            // whose default is X, the prompt reads "Default: X".
            if (aggr == null && newUnit != null)
                aggr = newUnit.getAggregation();
            if (aggr != null)
                plcAggrItem.setPromptText(String.format("Default: %s", aggr));
            else
                plcAggrItem.setPromptText(null);

            if (newUnit == null)
            {
                // Without a physical unit no roles can be offered, so the choice list is emptied.
                rolesItem.setChoises(Collections.emptyList());
            }
            else
            {
                Transaction updateTrx = Transactions.begin();
                try
                {
                    rolesItem.setChoises(Arrays
                            .asList(VariableRoleDAO.getAll(updateTrx, variable.getStructureClass(), newUnit)));
                }
                finally
                {
                    Transactions.close(updateTrx);
                }
            }
        });

        // Keeps the PLC measuring unit prompt equal to the currently chosen measuring unit, or
        // clears it.
        variable.measuringUnitProperty().addListener((observable, oldValue, newValue) -> {
            MeasuringUnit newMeasuringUnit = newValue;
            if (newMeasuringUnit != null)
                plcMUItem.setPromptText(String.format("Default: %s", newMeasuringUnit));
            else
                plcMUItem.setPromptText(null);
        });

        // Same prompt rule as in the physical unit listener, re-run whenever the aggregation
        // itself changes, so the prompt always reflects explicit aggregation first and unit
        // default second.
        variable.aggregationProperty().addListener((InvalidationListener) observable -> {
            Aggregation aggr = variable.getAggregation();
            if (aggr == null && variable.getPhysicalUnit() != null)
                aggr = variable.getPhysicalUnit().getAggregation();
            if (aggr != null)
                plcAggrItem.setPromptText(String.format("Default: %s", aggr));
            else
                plcAggrItem.setPromptText(null);
        });

        // Custom editors for the formula and algorithm parameter items, default editors otherwise
        Callback<PropertySheet.Item, PropertyEditor<?>> defaultFactory = sheet.getPropertyEditorFactory();
        // Items are matched by identity against the two items created above; each call builds a
        // new editor.
        sheet.setPropertyEditorFactory((PropertySheet.Item sheetItem) -> {
            PropertySheet.Item item = sheetItem;
            if (item == formulaPropertyItem)
                return new FormulaPropertyEditor((PropertyItem) item, context);
            if (item == paramInfoItem)
            {
                AlgorithmParameterInfoEditor algEditor = new AlgorithmParameterInfoEditor(item);
                // A stored dependency definition is parsed so the editor opens showing the saved
                // dependencies; a null definition leaves the editor's initial state.
                if (variable.getDefaultCustomAlgorithmDependenciesDef() != null)
                {
                    CustomAlgorithmDependencies deps = CustomAlgorithmDependencies
                            .parse(variable.getDefaultCustomAlgorithmDependenciesDef());
                    algEditor.setDependencies(deps);
                }
                // Edits in the editor are serialised to JSON and stored on the variable, and a
                // null value clears the stored definition.
                algEditor.dependenciesProperty().addListener((observable, oldValue, newValue) -> {
                    CustomAlgorithmDependencies newDeps = newValue;
                    if (newDeps != null)
                    {
                        String json = newDeps.toJson();
                        variable.setDefaultCustomAlgorithmDependenciesDef(json);
                    }
                    else
                    {
                        variable.setDefaultCustomAlgorithmDependenciesDef(null);
                    }
                });
                return algEditor;
            }
            // Every other item uses the factory captured before replacement; reading the factory
            // after the setter would make this lambda call itself.
            return defaultFactory.call(item);
        });

        // One generic string item per described property in every group, each seeded with the
        // variable's stored value for that key, which may be null.
        for (VariableProperties.VariablePropertyGroup group : VariableProperties.getGroups())
        {
            for (VariableProperties.VariablePropertyDescription description : VariableProperties.getDescriptions(group))
            {
                VariableProperty variableProperty = new VariableProperty(variable, description.getKey());
                genericProperties.add(variableProperty);

                variableProperty.setValue(variable.getDefaultProperty(description.getKey()));

                StringPropertyItem genericPropertyItem = new StringPropertyItem(group.getName(),
                        description.getName(), variableProperty.valueProperty());
                genericPropertyItem.useAreaEditor(description.getUseAreaEditor());
                sheet.getItems().add(genericPropertyItem);
            }
        }

        // Stored properties that no description covers are shown under the misc category;
        // VariableProperty equality decides which ones were already added above.
        for (VariableProperty property : variable.getDefaultProperties())
        {
            if (!genericProperties.contains(property))
            {
                genericProperties.add(property);

                StringPropertyItem genericPropertyItem = new StringPropertyItem(MISC_CATEGORY,
                        property.getKey(), property.valueProperty());
                // Values that already contain a line break get a multi-line editor so they stay
                // readable.
                if (property.getValue() != null && property.getValue().contains("\n"))
                    genericPropertyItem.useAreaEditor(true);
                sheet.getItems().add(genericPropertyItem);
            }
        }

        // Bound only after every item is added, because the helpers build their state from the
        // item list as it is at this point.
        hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
        hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

        sheet.setMode(PropertySheet.Mode.CATEGORY);
        parent.setCenter(sheet);

        // The part is dirty when there are unsaved edits, or when the id is still null, since an
        // unsaved variable counts as dirty.
        hasChanges.addListener((observable, oldValue, newValue) -> part.setDirty(newValue || idItem.getValue() == null));
        // New variables keep their default label until the first successful save sets it.
        if (variable.getId() != null)
            part.setLabel(String.format("Variable: %s", variable));
    }

    /**
     * Fills every choice list with the caller's transaction; values bounds and roles depend on the
     * physical unit and are emptied when there is none.
     */
    private void loadChoises(Transaction trx)
    {
        locations.setAll(LocationDAO.getAll(trx));
        mediums.setAll(MediumDAO.getAll(trx));
        sources.setAll(SourceDAO.getAll(trx));

        specializations.setAll(SpecializationDAO.getAll(trx));

        if (variable.getPhysicalUnit() != null)
        {
            valuesBounds.setAll(ValuesBoundsDAO.getAll(trx, variable.getPhysicalUnit()));
            roles.setAll(VariableRoleDAO.getAll(trx, variable.getStructureClass(), variable.getPhysicalUnit()));
        }
        else
        {
            valuesBounds.clear();
            roles.clear();
        }

        dataGroups.setAll(DataGroupDAO.getAll(trx));
        // Each data group's data source is replaced by the copy loaded by id, which the data group
        // text callback needs for the source name.
        dataGroups.forEach(dg -> dg.setDataSource(DataSourceDAO.get(trx, dg.getDataSource().getId())));
    }

    /**
     * Each refresh method opens and closes its own transaction and refills one list in place.
     */
    @Refresh(refreshClasses = Location.class)
    public void updateLocations()
    {
        Transaction trx = Transactions.begin();
        try
        {
            locations.setAll(LocationDAO.getAll(trx));
        }
        finally
        {
            Transactions.close(trx);
        }
    }

    @Refresh(refreshClasses = Medium.class)
    public void updateMediums()
    {
        Transaction trx = Transactions.begin();
        try
        {
            mediums.setAll(MediumDAO.getAll(trx));
        }
        finally
        {
            Transactions.close(trx);
        }
    }

    @Refresh(refreshClasses = Source.class)
    public void updateSources()
    {
        Transaction trx = Transactions.begin();
        try
        {
            sources.setAll(SourceDAO.getAll(trx));
        }
        finally
        {
            Transactions.close(trx);
        }
    }

    @Refresh(refreshClasses = Specialization.class)
    public void updateSpecialization()
    {
        Transaction trx = Transactions.begin();
        try
        {
            specializations.setAll(SpecializationDAO.getAll(trx));
        }
        finally
        {
            Transactions.close(trx);
        }
    }

    @Refresh(refreshClasses = DataGroup.class)
    public void updateDataGroup()
    {
        Transaction trx = Transactions.begin();
        try
        {
            dataGroups.setAll(DataGroupDAO.getAll(trx));
            dataGroups.forEach(dg -> dg.setDataSource(DataSourceDAO.get(trx, dg.getDataSource().getId())));
        }
        finally
        {
            Transactions.close(trx);
        }
    }

    /**
     * Also called from the physical unit listener; with no physical unit the bounds list is
     * emptied and no transaction is opened.
     */
    @Refresh(refreshClasses = ValuesBounds.class)
    public void updateValuesBounds()
    {
        if (variable.getPhysicalUnit() == null)
        {
            valuesBounds.clear();
            return;
        }

        Transaction trx = Transactions.begin();
        try
        {
            valuesBounds.setAll(ValuesBoundsDAO.getAll(trx, variable.getPhysicalUnit()));
        }
        finally
        {
            Transactions.close(trx);
        }
    }
    
    /**
     * Saves the data.
     */
    @Persist
    public void save()
    {
        // An unchanged, already saved variable needs no save; a new one always continues.
        if (!hasChanges.get() && idItem.getValue() != null)
            return;

        // Validation errors stop the save with a warning and nothing is written.
        if (hasErrors.get())
        {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setContentText(String.format("Cannot save %s. Fix errors first.",
                    variable));
            alert.initOwner(scene.getWindow());
            alert.showAndWait();
            return;
        }
        boolean structureClassChanges = false;

        // Closing the confirmation without choosing counts as cancel, and cancel aborts the save.
        if (!prevVariableStructureClass.equals(variable.getStructureClass()))
        {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setContentText(
                    "You are about to change variables structure class.\r\nIt will create/delete variables instances. Proceed?");
            alert.initOwner(scene.getWindow());
            alert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            ButtonType button = alert.showAndWait().orElse(ButtonType.CANCEL);
            if (button != ButtonType.OK)
            {
                return;
            }
            structureClassChanges = true;
        }

        Transaction trx = Transactions.begin();
        try
        {
            // The default property list is rebuilt from the generic properties, keeping only
            // values that are non-null and not blank after trimming; a value of "  " is dropped.
            variable.getDefaultProperties().clear();
            for (VariableProperty property : genericProperties)
            {
                if ((property.getValue() != null) && !property.getValue().trim().isEmpty())
                {
                    variable.getDefaultProperties().add(property);
                }
            }

            boolean isNew = variable.getId() == null;

            // Existing variables whose structure class is unchanged are saved with instance type
            // None and no supplement value strategy.
            VariableInstanceType defaultType = VariableInstanceType.None;
            SupplementValueStrategy defaultStrategy = null;

            if (isNew || structureClassChanges)
            {
                // The dialog is preset with the source's defaults; a source is required by its
                // validator, and error states were rejected above.
                CreateNewVariableDialog newVarDlg;
                newVarDlg = new CreateNewVariableDialog(sheet.getScene().getWindow(),
                        variable.getSource().getDefaultType(),
                        variable.getSource().getDefaultSupplementValueStrategy());
                // An empty result or any button other than OK aborts; the finally block still
                // closes the transaction, and no commit has been made.
                Optional<ButtonType> type = newVarDlg.showAndWait();
                if (!type.isPresent())
                {
                    return;
                }
                if (type.get() != ButtonType.OK)
                {
                    return;
                }
                defaultType = newVarDlg.getType();
                defaultStrategy = newVarDlg.getStrategy();
            }
            // saveOrUpdate returns the id, which is shown in the id item so later saves and the
            // dirty rule treat the variable as existing.
            idItem.setValue(VariableDAO.saveOrUpdate(trx, variable));

            // Instances are updated in the same transaction, so a failure here rolls back the
            // variable save as well.
            VariableDAO.updateVariableInstances(trx, variable, defaultType, defaultStrategy);

            Transactions.commitSync(trx);
            // After the commit the new structure class becomes the baseline and all item change
            // markers are reset.
            prevVariableStructureClass = variable.getStructureClass();
            PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
            part.setDirty(false);
            part.setLabel(String.format("Variable: %s", variable));

            // A new variable or a moved one changes what belongs to a structure class, so views of
            // that class are refreshed too.
            if (isNew || structureClassChanges)
                EnginPartUtils.refreshItems(variable.getStructureClass(), part);

            EnginPartUtils.refreshItems(variable, part);
        }
        catch (Exception exc)
        {
            // Any failure during saving or committing rolls back, shows an exception dialog and
            // returns before other parts are refreshed.
            Transactions.rollback(trx);
            DialogFactory.showExceptionDialog("Save variable",
                    exc, sheet.getScene().getWindow());
            return;
        }
        finally
        {
            Transactions.close(trx);
        }
        // Reached only after a successful commit; lets every part that shows Variable data reload.
        PartUtils.refreshParts(partService, Variable.class);
    }

    @PreDestroy
    protected void close()
    {
        // Clears the dirty flag when the part is destroyed.
        part.setDirty(false);
    }
}
