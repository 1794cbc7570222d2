/*
 * Edits one variable instance as an Eclipse e4 part through a ControlsFX property sheet.
 * postConstruct reloads the injected instance and its related objects in a single transaction,
 * loads the data groups and candidate write-source variables, and then builds items by category:
 * common fields always, PLC fields for PLC instances, formula or algorithm fields for Calculated
 * or Custom ones, and a dependencies editor for dependent types. Each special editor is installed
 * by wrapping the sheet's current editor factory, so the wrappers chain. The items' change and
 * error states drive hasChanges and hasErrors, which mark the part dirty and decide whether save
 * persists the instance, commits, resets change tracking and refreshes other parts.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.datasource.DataGroupDAO;
import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.AlgorithmDescriptorDAO;
import de.selnenia.ewms.core.client.variable.ValuesBoundsDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.Interpolation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.PLCVariableInstanceType;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.ValuesBounds;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.calculated.dependencies.CustomAlgorithmDependencies;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceExplicitDependency;
import de.selnenia.ewms.core.variable.custom.AlgorithmDescriptor;
import de.selnenia.ewms.core.variable.custom.AlgorithmParameter;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ewms.gui.dialogs.DialogFactory;
import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.CustomEditorPropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.model.CustomUILabelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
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
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class InstanceEditPart {

	@Inject
	@Log
	private Logger logger;
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.vai.instanceedit";

	/**
	 * Category headers group the sheet items; the PLC-specific items use ARCHIVE_CATEGORY, whose
	 * shown text is "PLC".
	 */
	private static final String MAIN_CATEGORY = "Main";
	private static final String ARCHIVE_CATEGORY = "PLC";
	private static final String CALC_CATEGORY = "Calculated";
	private static final String CUSTOM_CATEGORY = "Custom";

	@Inject
	private MApplication app;

	/**
	 * Injected reference that postConstruct replaces with a freshly loaded copy, so every later
	 * listener, validator and save works on the reloaded object.
	 */
	@Inject
	private VariableInstance instance;

	@Inject
	private MPart part;

	@Inject
	private EPartService partService;

	private final PropertySheet sheet = new PropertySheet();
	/**
	 * Bound in postConstruct to the aggregate change state of all sheet items; drives the part's
	 * dirty flag and lets save return early when nothing changed.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	/**
	 * Bound to the aggregate validation state of the items; while it is true, save only shows a
	 * warning.
	 */
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	/**
	 * Filled by loadChoises and handed to the data group item as its choice list.
	 */
	private final List<DataGroup> dataGroups = new LinkedList<>();
	/**
	 * Candidate variables for the write values source, filled by loadChoises; the instance's own
	 * variable is never among them.
	 */
	private final List<Variable> writeSourceVariables = new LinkedList<>();

	@PostConstruct
	public void postConstruct(BorderPane parent, IEclipseContext context) {

		List<AlgorithmDescriptor> algorithmDescriptors = new LinkedList<>();
		SimpleObjectProperty<AlgorithmDescriptor> algorithmDescriptor = new SimpleObjectProperty<>();

		AlgorithmDescriptor defaultAlgorithm = null;

		// One transaction covers all reloads and loadChoises; it is closed in the finally block
		// even when a DAO call throws, and that exception then leaves postConstruct before any UI
		// is built.
		Transaction trx = Transactions.begin();
		Collection<ValuesBounds> boundsChoices = null;
		try {

			// Reload objects

			CustomUILabelElement.BuildTextLabelCallback textLabelCallback = instance.getBuildTextLabelCallback();
			instance = VariableInstanceDAO.get(trx, instance.getId());
			instance.setBuildTextLabelCallback(textLabelCallback);

			Variable var = VariableDAO.get(trx, instance.getVariable().getId());

			// The default data group is loaded together with its data source, because the data
			// group prompt text later reads dg.getDataSource().getName().
			if (var.getPlcDefaultDataGroup() != null) {
				DataGroup dg = DataGroupDAO.get(trx, var.getPlcDefaultDataGroup().getId());
				dg.setDataSource(DataSourceDAO.get(trx, dg.getDataSource().getId()));
				var.setPlcDefaultDataGroup(dg);
			}

			instance.setVariable(var);
			instance.setStructureObject(StructureObjectDAO.get(trx, instance.getStructureObject().getId()));

			if (instance.getValuesBounds() != null) {
				instance.setValuesBounds(ValuesBoundsDAO.get(trx, instance.getValuesBounds().getId()));
			}

			// The write source instance and its variable are reloaded so the write source variable
			// property can be preset from them further down.
			if (instance.getWriteValuesSource() != null) {
				VariableInstance writeInstance = instance.getWriteValuesSource();
				if (writeInstance != null) {
					writeInstance = VariableInstanceDAO.get(trx, writeInstance.getId());
					instance.setWriteValuesSource(writeInstance);
				}

				instance.getWriteValuesSource().setVariable(
						VariableDAO.get(trx, instance.getWriteValuesSource().getVariable().getId()));
			}

			if (instance.getPlcDataGroup() != null) {
				instance.setPlcDataGroup(DataGroupDAO.get(trx, instance.getPlcDataGroup().getId()));
			}

			// Each dependency target and its variable are reloaded and put back into the
			// dependency, so the dependencies editor works on loaded objects.
			for (VariableInstanceExplicitDependency dep : instance.getDependencies()) {
				VariableInstance dependentOn = VariableInstanceDAO.get(trx, dep.getDependentOn().getId());
				dependentOn.setVariable(VariableDAO.get(trx, dependentOn.getVariable().getId()));
				dep.setDependentOn(dependentOn);
			}

			// Only bounds of the variable's physical unit are offered as choices.
			boundsChoices = Arrays.asList(ValuesBoundsDAO.getAll(trx, instance.getVariable().getPhysicalUnit()));
			loadChoises(trx);
		} finally {
			Transactions.close(trx);
		}

		// Descriptors come from AlgorithmDescriptorDAO.getAll() outside the transaction; every
		// descriptor is offered as a choice, the one whose id equals the instance's custom
		// algorithm id becomes the selection, and the one matching the variable's default id
		// becomes the fallback. If several ids match, the last one wins.
		for (AlgorithmDescriptor ad : AlgorithmDescriptorDAO.getAll()) {
			if (ad.getId().equals(instance.getCustomAlgorithmId())) {
				algorithmDescriptor.set(ad);
			}
			if (ad.getId().equals(instance.getVariable().getDefaultCustomAlgorithmId())) {
				defaultAlgorithm = ad;
			}

			algorithmDescriptors.add(ad);
		}

		// Writes the selection back to the instance; clearing the selection stores a null
		// algorithm id.
		algorithmDescriptor
				.addListener((o, ov, nv) -> instance.setCustomAlgorithmId(nv != null ? nv.getId() : null));

		NumberPropertyItem<Integer> idItem = new IntegerPropertyItem(MAIN_CATEGORY, "Id", instance.idProperty());
		EnumPropertyItem<VariableInstanceType> typeItem = new EnumPropertyItem<>(MAIN_CATEGORY, "Type", null,
				VariableInstanceType.class, instance.typeProperty());
		// Type is shown but fixed, since the branches below build different items per type.
		typeItem.setNullable(false);
		typeItem.setReadOnly(true);

		ChoicePropertyItem<Variable> variableItem = new ChoicePropertyItem<Variable>(MAIN_CATEGORY, "Variable",
				instance.variableProperty());

		ChoicePropertyItem<StructureObject> structureObjectItem = new ChoicePropertyItem<StructureObject>(
				MAIN_CATEGORY, "Object", instance.structureObjectProperty());

		EnumPropertyItem<SupplementValueStrategy> valueStrategyItem = new EnumPropertyItem<>(MAIN_CATEGORY,
				"Supplement Strategy", null, SupplementValueStrategy.class, instance.supplementValueStrategy());

		EnumPropertyItem<Interpolation> interpolationItem = new EnumPropertyItem<Interpolation>(MAIN_CATEGORY,
				"Interpolation Type", null, Interpolation.class, instance.interpolationProperty());

		ChoicePropertyItem<ValuesBounds> valuesBoundsItem = new ChoicePropertyItem<ValuesBounds>(MAIN_CATEGORY,
				"Values Bounds", instance.valuesBoundsProperty(), boundsChoices);

		StringPropertyItem descriptionItem = new StringPropertyItem(MAIN_CATEGORY, "Description",
				instance.descriptionProperty());
		// The variable's description is shown as a prompt, so an instance without its own
		// description shows the inherited text.
		descriptionItem.setPromptText(instance.getVariable().getDescription());
		descriptionItem.useAreaEditor(true);
		descriptionItem.setEditorVgrow(Priority.ALWAYS);

		sheet.getItems().addAll(idItem, typeItem, variableItem, structureObjectItem, valueStrategyItem,
				interpolationItem, valuesBoundsItem, descriptionItem);

		// PLC-only items; they reuse the reloaded data groups and write-source variables.
		if (instance.getType() == VariableInstanceType.PLC) {
			ChoicePropertyItem<MeasuringUnit> measuringUnitItem = new ChoicePropertyItem<MeasuringUnit>(
					ARCHIVE_CATEGORY, "Source measuring unit", instance.plcSourceMUProperty(),
					instance.getVariable().getPhysicalUnit().getMeasuringUnits());
			// The prompt shows the measuring unit that applies when no source unit is chosen.
			measuringUnitItem.setPromptText(
					String.format("default (%s)", instance.getResultArchiveMeasuringUnit()));

			PropertyItem<Aggregation> archAggrItem = new EnumPropertyItem<>(ARCHIVE_CATEGORY,
					"PLC raw value aggregation", null, Aggregation.class, instance.plcRawValueAggregationProperty());
			archAggrItem.setPromptText(String.format("Default: %s",
					instance.getVariable().getResultPlcRawValueAggregation()));

			ChoicePropertyItem<DataGroup> dataGroupItem = new ChoicePropertyItem<DataGroup>(ARCHIVE_CATEGORY,
					"Data Group", instance.plcDataGroupProperty(), dataGroups);
			// Shows each group as "name (data source name)", which depends on loadChoises having
			// loaded the data source of every group.
			dataGroupItem.setTextCallback(dg -> String.format("%s (%s)", dg.getName(), dg.getDataSource().getName()));
			if (instance.getVariable().getPlcDefaultDataGroup() != null) {
				DataGroup dg = instance.getVariable().getPlcDefaultDataGroup();
				dataGroupItem.setPromptText(
						String.format("Default: %s (%s)", dg.getName(), dg.getDataSource().getName()));
			}

			// Local helper holding only the variable chosen as write source; it is never stored on
			// the instance and serves to narrow the instance choices below.
			SimpleObjectProperty<Variable> writeSourceVariableProperty = new SimpleObjectProperty<>();
			if (instance.getWriteValuesSource() != null) {
				writeSourceVariableProperty.set(instance.getWriteValuesSource().getVariable());
			}

			ChoicePropertyItem<Variable> writeValuesSourceVariableItem = new ChoicePropertyItem<>(ARCHIVE_CATEGORY,
					"Write Values Source Variable", writeSourceVariableProperty, writeSourceVariables);
			writeValuesSourceVariableItem.setNullable(false);
			// The rule passes whenever no effective data group is set. When one is set, a value is
			// required only for a write-type group; for read groups the rule always passes.
			writeValuesSourceVariableItem
					.setValidator(Validators.createValidator((o, ov, nv) -> instance
							.getResultPlcDataGroup() == null
							|| (!instance.getResultPlcDataGroup().getType().isWrite()
							|| nv != null), "Write Values Source Variable must be selected"));
			writeValuesSourceVariableItem.setHidden(!writeSourceItemsVisible());

			ChoicePropertyItem<VariableInstance> writeValuesSourceItem = new ChoicePropertyItem<>(ARCHIVE_CATEGORY,
					"Write Values Source Instance", instance.writeValuesSourceProperty(),
					loadVariableInstances(writeSourceVariableProperty.get()));
			writeValuesSourceItem.setNullable(false);
			// Same rule as the variable item above, applied to the chosen instance.
			writeValuesSourceItem
					.setValidator(Validators.createValidator((o, ov, nv) -> instance
							.getResultPlcDataGroup() == null
							|| (!instance.getResultPlcDataGroup().getType().isWrite()
							|| nv != null),
							"Write Values Source Variable Instance must be selected"));
			// Each change of the chosen variable reloads the instance choices in a new
			// transaction; a null variable leaves an empty choice list.
			writeSourceVariableProperty.addListener((o, ov, nv) -> writeValuesSourceItem
					.setChoices(loadVariableInstances(nv)));
			writeValuesSourceItem.setHidden(!writeSourceItemsVisible());

			// Visibility and validity of both write source items depend on the resolved data
			// group, so both are re-evaluated whenever the instance's data group changes.
			instance.plcDataGroupProperty().addListener((ChangeListener<DataGroup>) (o, ov, nv) -> {
				writeValuesSourceVariableItem.setHidden(!writeSourceItemsVisible());
				writeValuesSourceItem.setHidden(!writeSourceItemsVisible());
				writeValuesSourceVariableItem.forceValidate();
				writeValuesSourceItem.forceValidate();
			});

			// Aliases are joined as "key=value; " per entry in map iteration order, e.g. {a=1,
			// b=2} gives "a=1; b=2; "; a null or empty map gives an empty string.
			Map<String, String> aliasMap = instance.getStructureObject().getPlcAliasMap();
			String aliases = "";
			if (aliasMap != null) {
				for (Map.Entry<String, String> alias : aliasMap.entrySet()) {
					aliases = String.format("%s%s=%s; ", aliases, alias.getKey(), alias.getValue());
				}
			}

			// Read-only text built once here; it does not follow later changes to the structure
			// object's alias map.
			StringPropertyItem objectOpcKeyItem = new StringPropertyItem(ARCHIVE_CATEGORY, "Alias Map",
					new ReadOnlyStringWrapper(aliases));
			objectOpcKeyItem.setReadOnly(true);

			EnumPropertyItem<PLCVariableInstanceType> plcTypeItem = new EnumPropertyItem<>(ARCHIVE_CATEGORY,
					"Type", PLCVariableInstanceType.class, instance.plcInstanceTypeProperty());
			plcTypeItem.setNullable(false);

			StringPropertyItem datasourceKeyItem = new StringPropertyItem(ARCHIVE_CATEGORY, "Data Source Key",
					instance.plcDataSourceKeyProperty());
			// The prompt shows the key that applies when none is set on the instance.
			datasourceKeyItem.setPromptText(instance.getResultPlcDatasourceKey());

			sheet.getItems().addAll(measuringUnitItem, archAggrItem, dataGroupItem, writeValuesSourceVariableItem,
					writeValuesSourceItem, objectOpcKeyItem, plcTypeItem, datasourceKeyItem);
		}

		if (instance.getType() == VariableInstanceType.Calculated) {
			CustomEditorPropertyItem<String> formulaPropertyItem = new CustomEditorPropertyItem<>(CALC_CATEGORY,
					"Formula", FormulaPropertyEditor.class, instance.calculationFormulaProperty());
			formulaPropertyItem.setEditorVgrow(Priority.ALWAYS);

			// The previous factory is captured before wrapping; any item other than the formula
			// item is delegated to it, and the dependencies wrapper below in turn wraps this one.
			Callback<PropertySheet.Item, PropertyEditor<?>> defaultFactory = sheet.getPropertyEditorFactory();

			sheet.setPropertyEditorFactory(item -> {
				if (item != formulaPropertyItem) {
					return defaultFactory.call(item);
				}

				// The formula editor receives the part's Eclipse context.
				FormulaPropertyEditor formulaEditor = new FormulaPropertyEditor((PropertyItem) item, context);

				return formulaEditor;
			});

			sheet.getItems().addAll(formulaPropertyItem);
		} else if (instance.getType() == VariableInstanceType.Custom) {
			ChoicePropertyItem<AlgorithmDescriptor> algItem = new ChoicePropertyItem<>(CUSTOM_CATEGORY, "Algorithm",
					algorithmDescriptor, algorithmDescriptors);
			if (defaultAlgorithm != null) {
				algItem.setPromptText(defaultAlgorithm.getName());
			}

			// When no algorithm is selected, the parameters shown are those of the variable's
			// default algorithm, or null if there is no default.
			AlgorithmParameter[] defaultAlgParams = defaultAlgorithm != null ? defaultAlgorithm.getParameters()
					: null;
			SimpleObjectProperty<AlgorithmParameter[]> algParameters = new SimpleObjectProperty<>();
			if (algorithmDescriptor.get() != null) {
				algParameters.set(algorithmDescriptor.get().getParameters());
			} else {
				algParameters.set(defaultAlgParams);
			}

			// This listener runs alongside the one that stores the algorithm id, so the parameter
			// view follows every selection change.
			algorithmDescriptor.addListener((ChangeListener<AlgorithmDescriptor>) (o, ov,
					nv) -> algParameters.set(nv != null ? nv.getParameters() : defaultAlgParams));
			CustomEditorPropertyItem<AlgorithmParameter[]> paramInfoItem = new CustomEditorPropertyItem<>(
					CUSTOM_CATEGORY, "Parameters", AlgorithmParameterInfoEditor.class, algParameters);

			// Kept hidden; the dependency definition is edited through the parameters editor,
			// which writes the same instance property.
			StringPropertyItem customAlgDepsItem = new StringPropertyItem(CUSTOM_CATEGORY, "Custom Alg Deps",
					instance.customAlgorithmDependenciesDef());
			customAlgDepsItem.useAreaEditor(true);
			customAlgDepsItem.setHidden(true);

			Callback<PropertySheet.Item, PropertyEditor<?>> defaultFactory = sheet.getPropertyEditorFactory();

			// A new AlgorithmParameterInfoEditor is built each time the sheet asks for the
			// parameters editor; it starts from the parsed JSON definition if one exists, and
			// every change is serialized back to JSON on the instance, with a null clearing it.
			sheet.setPropertyEditorFactory(item -> {
				if (item == paramInfoItem) {
					AlgorithmParameterInfoEditor algEditor = new AlgorithmParameterInfoEditor(item);

					if (instance.getCustomAlgorithmDependenciesDef() != null) {
						CustomAlgorithmDependencies deps = CustomAlgorithmDependencies
								.parse(instance.getCustomAlgorithmDependenciesDef());
						algEditor.setDependencies(deps);
					}

					algEditor.dependenciesProperty().addListener((o, ov, nv) -> {
						if (nv != null) {
							String json = nv.toJson();
							instance.setCustomAlgorithmDependenciesDef(json);
						} else {
							instance.setCustomAlgorithmDependenciesDef(null);
						}
					});

					return algEditor;
				}

				return defaultFactory.call(item);
			});

			sheet.getItems().addAll(algItem, paramInfoItem, customAlgDepsItem);
		}

		// The dependencies item edits a copy of the instance's dependency list and is filed under
		// Calculated for calculated instances, otherwise under Custom.
		if (instance.getType().isDependentType()) {
			SimpleObjectProperty<List<VariableInstanceExplicitDependency>> depsProperty = new SimpleObjectProperty<>(
					new ArrayList<>(instance.getDependencies()));
			CustomEditorPropertyItem<List<VariableInstanceExplicitDependency>> depsItem = new CustomEditorPropertyItem<>(
					instance.getType() == VariableInstanceType.Calculated ? CALC_CATEGORY : CUSTOM_CATEGORY,
					"Dependencies", DependenciesPropertyEditor.class, instance, depsProperty);
			depsItem.setEditorMinHeight(150);
			depsItem.setEditorPrefHeight(200);

			Callback<PropertySheet.Item, PropertyEditor<?>> defaultFactory = sheet.getPropertyEditorFactory();

			// Wraps whichever factory is current, so the formula or parameters editor set above
			// remains reachable through delegation.
			sheet.setPropertyEditorFactory(item -> {
				if (item != depsItem) {
					return defaultFactory.call(item);
				}
				// The dependencies editor receives the application model.
				return new DependenciesPropertyEditor(item, app);
			});

			sheet.getItems().add(depsItem);
		}

		// Bound only after the last item is added, so the helpers receive the complete item list.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

		parent.setCenter(sheet);
		sheet.setMode(PropertySheet.Mode.CATEGORY);

		// The part's dirty flag follows hasChanges in both directions.
		hasChanges.addListener((o, ov, nv) -> part.setDirty(nv));
		part.setLabel(String.format("Instance: %s", instance.getFullName()));
	}

	/**
	 * Uses the caller's transaction. Every data group gets its data source loaded, and the write
	 * source candidates are the variables sharing the instance variable's physical unit, minus
	 * that variable itself.
	 */
	private void loadChoises(Transaction trx) {
		dataGroups.clear();
		Collections.addAll(dataGroups, DataGroupDAO.getAll(trx));
		dataGroups.forEach(dg -> dg.setDataSource(DataSourceDAO.get(trx, dg.getDataSource().getId())));

		writeSourceVariables.clear();
		for (Variable writeVar : VariableDAO.getAll(trx, instance.getVariable().getPhysicalUnit())) {
			if (!writeVar.equals(instance.getVariable())) {
				writeSourceVariables.add(writeVar);
			}
		}
	}

	/**
	 * Returns an empty list for a null variable without opening a transaction; otherwise it opens
	 * its own transaction, loads the variable's instances and their structure objects, and closes
	 * it.
	 */
	private Collection<VariableInstance> loadVariableInstances(Variable variable) {
		if (variable == null) {
			return Collections.emptyList();
		}

		Transaction trx = Transactions.begin();
		try {
			VariableInstance[] instances = VariableInstanceDAO.getAll(trx, variable);
			VariableInstanceDAO.loadStructureObjects(trx, instances);
			return Arrays.asList(instances);
		} finally {
			Transactions.close(trx);
		}
	}

	/**
	 * True only when a resolved data group exists and its type is a write type; for read groups
	 * and for no group at all, the write source items stay hidden.
	 */
	private boolean writeSourceItemsVisible() {
		if (instance.getResultPlcDataGroup() != null && instance.getResultPlcDataGroup().getType().isWrite()) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing without changes and refuses to save while errors exist. On success it commits
	 * synchronously, clears change tracking and the dirty flag, and refreshes items. Any exception
	 * rolls back, shows a dialog and returns before other parts are refreshed.
	 */
	@Persist
	public void save() {
		if (!hasChanges.get()) {
			return;
		}

		if (hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", instance.getFullName()));
			alert.initOwner(sheet.getScene().getWindow());
			alert.showAndWait();
			return;
		}

		Transaction trx = Transactions.begin();
		try {
			VariableInstanceDAO.saveOrUpdate(trx, instance);
			Transactions.commitSync(trx);
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			EnginPartUtils.refreshItems(this.instance, part);
		} catch (Exception exc) {
			Transactions.rollback(trx);
			DialogFactory.showExceptionDialog("Save variable instance", exc, sheet.getScene().getWindow());
			return;
		} finally {
			Transactions.close(trx);
		}

		// Reached only after a successful commit; open parts for variables are refreshed and the
		// label is recomputed from the saved name.
		PartUtils.refreshParts(partService, Variable.class);
		part.setLabel(String.format("Instance: %s", instance.getFullName()));
	}

	/**
	 * Clears the dirty flag when the part is destroyed, whether or not changes were saved.
	 */
	@PreDestroy
	protected void close() {
		part.setDirty(false);
	}
}
