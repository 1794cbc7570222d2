/*
 * Editor part that loads a chart from the database, shows its fields in a property sheet, and
 * writes the chart back when the workbench persists the part. On construction, one read-only
 * transaction collects all chart groups and structure classes, reloads the chart if it already has
 * an id, and reloads its clustering variable; variable lookups made later open their own short
 * transactions. Listeners tie each physical unit choice to its variable and measuring unit lists,
 * and tie the X axis type to which axis and clustering fields can be edited. The sheet's combined
 * change and error flags drive the part's dirty marker and decide whether saving is allowed.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.parts;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.PlotType;
import de.selnenia.ewms.core.charts.XAxisType;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.ChartDAO;
import de.selnenia.ewms.core.client.charts.ChartGroupDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.notes.NoteType;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.PhysicalUnitRegistry;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ewms.gui.dialogs.DialogFactory;
import de.selnenia.ui.controlsfx.propertysheet.SeparatorItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.MultChoicesPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import jidefx.scene.control.validation.ValidationEvent;

import org.controlsfx.control.PropertySheet;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ChartEditPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.chart";

	@Inject
	private Chart2D chart;

	@Inject
	private MPart part;

	@Inject
	private EPartService partService;

	private final PropertySheet sheet = new PropertySheet();
	/**
	 * Bound in postConstruct to the combined change state of every sheet item; save does nothing
	 * while it is false.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	/**
	 * Bound to the combined validation state of the sheet items; while true, save shows a warning
	 * instead of writing.
	 */
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	/**
	 * Kept as a field so save can write back the id returned by the DAO, which gives a new chart
	 * its id.
	 */
	private NumberPropertyItem<Integer> idItem;

	/**
	 * Physical unit used only to filter the clustering variable choices; this class never writes
	 * it to the chart, and it starts as the loaded clustering variable's unit.
	 */
	private ObjectProperty<PhysicalUnit> clusteringPU = new SimpleObjectProperty<>();

	@PostConstruct
	public void postConstruct(BorderPane parent) {
		// The transaction is only read from, so it is closed in finally without a commit.
		Transaction trx = Transactions.begin();
		List<ChartGroup> groups = new LinkedList<>();
		List<StructureClass> classes = new LinkedList<>();
		try {
			for (ChartGroup group : ChartGroupDAO.getAll(trx))
				groups.add(group);

			for (StructureClass structureClass : StructureClassDAO.getAll(trx))
				classes.add(structureClass);

			// A chart without an id is new and is edited as injected; otherwise the stored version
			// replaces the injected object, and the sheet binds to that.
			if (chart.getId() != null) {
				chart = ChartDAO.get(trx, chart.getId());
			}
			// The clustering variable is fetched again by id so that its physical unit can seed
			// clusteringPU.
			if (chart.getClusteringVariable() != null) {
				chart.setClusteringVariable(VariableDAO.get(trx, chart.getClusteringVariable().getId()));
				clusteringPU.set(chart.getClusteringVariable().getPhysicalUnit());
			}
		} finally {
			Transactions.close(trx);
		}

		idItem = new IntegerPropertyItem("Id", chart.idProperty());
		idItem.setReadOnly(true);
		ChoicePropertyItem<ChartGroup> chartGroupItem = new ChoicePropertyItem<>("Group", chart.chartGroupProperty(), groups);
		MultChoicesPropertyItem<StructureClass> classesItem = new MultChoicesPropertyItem<>("At Classes", chart.getStructureClasses(), classes);
		EnumPropertyItem<PlotType> plotTypeItem = new EnumPropertyItem<>("Plot Type", PlotType.class, chart.plotTypeProperty());
		plotTypeItem.setNullable(false);
		EnumPropertyItem<VirtualRaster> defaultRasterItem = new EnumPropertyItem<>("Default Raster", VirtualRaster.class, chart.defaultRasterProperty());
		LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", chart.nameProperty());
		nameItem.setValidator(Validators.createNotEmptyValidator("Name cannot be empty"));
		LocaleStringPropertyItem titleNameItem = new LocaleStringPropertyItem("Title", chart.titleProperty());

		LocaleStringPropertyItem xAxisTitleItem = new LocaleStringPropertyItem("X Axis:\tTitle", chart.xAxisTitleProperty());

		EnumPropertyItem<SearchPolicy> notesSearchPolicyItem = new EnumPropertyItem<SearchPolicy>("Notes Search Policy", SearchPolicy.class,
				chart.notesSearchPolicyProperty());
		EnumPropertyItem<NoteType> notesFilterItem = new EnumPropertyItem<NoteType>("Notes Filter", NoteType.class, chart.notesFilterProperty());
		notesFilterItem.setNullable(false);
		notesFilterItem.setValidator(Validators.createNotEmptyValidator("Filter must be set"));
		EnumPropertyItem<XAxisType> xAxisTypeItem = new EnumPropertyItem<>("\t\tType", XAxisType.class, chart.xAxisTypeProperty());
		xAxisTypeItem.setNullable(false);
		ChoicePropertyItem<PhysicalUnit> xAxisPUItem = new ChoicePropertyItem<>("\t\tPhysical Unit", chart.xAxisPUProperty(),
				PhysicalUnitRegistry.getPhysicalUnits());
		// The unit is mandatory only for type Variable; for any other type, a null value still
		// passes.
		xAxisPUItem.setValidator(Validators.createValidator((observable, oldValue, newValue) -> chart.getXAxisType() != XAxisType.Variable || newValue != null,
				"Physical Unit must be not empty for charts with X Axis type 'Variable'"));
		ChoicePropertyItem<Variable> xAxisVarItem = new ChoicePropertyItem<>("\t\tVariable", chart.xAxisVariableProperty(),
				getAvailableVariables(chart.getXAxisPU()));
		// A missing X axis variable raises only a warning, so it does not set hasErrors.
		xAxisVarItem.setValidator(Validators.createValidator((observable, oldValue, newValue) -> chart.getXAxisType() != XAxisType.Variable || newValue != null,
				ValidationEvent.VALIDATION_WARNING, "No X-Axis variable"));
		ChoicePropertyItem<MeasuringUnit> xAxisMUItem = new ChoicePropertyItem<>("\t\tMeasuring Unit", chart.xAxisMUProperty(),
				(chart.getXAxisPU() == null) ? new LinkedList<MeasuringUnit>() : chart.getXAxisPU().getMeasuringUnits());
		// Fails only when the type is Variable and both the measuring unit and the X axis variable
		// are null; setting either one satisfies it.
		xAxisMUItem.setValidator(
				Validators.createValidator((observable, oldValue, newValue) -> chart.getXAxisType() != XAxisType.Variable || newValue != null || chart.getXAxisVariable() != null,
						"Default Measuring Unit must be set if no X-Axis Variable specified."));
		// Rebuilds both dependent choice lists from the new unit, and a null unit gives empty
		// lists; without this, the lists would keep the choices built from the unit loaded at
		// construction.
		xAxisPUItem.valueProperty().addListener((observable, oldValue, newValue) -> {
			xAxisVarItem.setChoices(getAvailableVariables(newValue));
			xAxisMUItem.setChoices((newValue == null) ? new LinkedList<>() : newValue.getMeasuringUnits());
		});
		ChoicePropertyItem<PhysicalUnit> clusteringPUItem = new ChoicePropertyItem<>("Clustering Phys. Unit", clusteringPU,
				PhysicalUnitRegistry.getPhysicalUnits());
		ChoicePropertyItem<Variable> clusteringVarItem = new ChoicePropertyItem<>("\t\tVariable", chart.clusteringVariableProperty(),
				getAvailableVariables(clusteringPU.get()));
		// Same dependency for clustering: choosing another unit reloads the clustering variable
		// choices from the database.
		clusteringPUItem.valueProperty().addListener((observable, oldValue, newValue) -> clusteringVarItem.setChoices(getAvailableVariables(newValue)));

		// X axis unit/variable and clustering fields are only editable for X axis type 'Variable'
		Runnable typeChangeListener = () -> {
			// The three X axis validators read chart.getXAxisType(), which their own values do not
			// change, so each of them is forced to revalidate here when the type changes.
			boolean disabled = chart.getXAxisType() != XAxisType.Variable;
			xAxisPUItem.setReadOnly(disabled);
			xAxisPUItem.forceValidate();
			xAxisVarItem.setReadOnly(disabled);
			xAxisVarItem.forceValidate();
			xAxisMUItem.setReadOnly(disabled);
			xAxisMUItem.forceValidate();
			clusteringPUItem.setReadOnly(disabled);
			clusteringVarItem.setReadOnly(disabled);
		};
		// The measuring unit rule also depends on the X axis variable, so a change there must
		// revalidate it.
		xAxisVarItem.valueProperty().addListener((observable, oldValue, newValue) -> xAxisMUItem.forceValidate());
		// Run once so the read-only state matches the loaded chart before the user changes the
		// type.
		typeChangeListener.run();
		xAxisTypeItem.valueProperty().addListener((observable, oldValue, newValue) -> {
			typeChangeListener.run();
		});
		IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem("Visual Order Position", chart.visualOrderPositionProperty());

		// The order of this list is the display order, and the separators split general, notes and
		// X axis settings.
		sheet.getItems().addAll(idItem, chartGroupItem, plotTypeItem, defaultRasterItem, classesItem, nameItem, titleNameItem, visualOrderPositionItem,
				new SeparatorItem(), notesSearchPolicyItem, notesFilterItem, new SeparatorItem(), xAxisTitleItem, xAxisTypeItem, xAxisPUItem, xAxisVarItem,
				xAxisMUItem, clusteringPUItem, clusteringVarItem);

		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		parent.setCenter(sheet);

		// Keeps the workbench dirty marker in step with unsaved edits, so the workbench calls save
		// on persist.
		hasChanges.addListener((observable, oldValue, newValue) -> part.setDirty(newValue));

		part.setLabel(String.format("Chart: %s", chart.toString()));
		// Shows the preview of this chart as soon as the editor opens.
		focus();
	}

	/**
	 * Returns an empty list for a null unit without touching the database; otherwise each call
	 * runs its own transaction, so every unit change costs one query.
	 */
	private Collection<Variable> getAvailableVariables(PhysicalUnit unit) {
		if (unit == null)
			return new LinkedList<Variable>();
		Transaction trx = Transactions.begin();
		try {
			return Arrays.asList(VariableDAO.getAll(trx, unit));
		} finally {
			Transactions.close(trx);
		}
	}

	@Persist
	public void save() {
		if (!hasChanges.get())
			return;
		if (hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", chart.toString()));
			alert.showAndWait();
			return;
		}
		Transaction trx = Transactions.begin();
		try {
			// saveOrUpdate returns the stored id, and writing it into the read-only id item shows
			// the new id of a chart saved for the first time.
			idItem.setValue(ChartDAO.saveOrUpdate(trx, chart));
			Transactions.commitSync(trx);
			// Resets the baseline of every item, so hasChanges turns false and the dirty listener
			// follows.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(chart.toString());
			EnginPartUtils.refreshItems(chart, part);
		} catch (DAOOperationException exc) {
			Transactions.rollback(trx);
			DialogFactory.showExceptionDialog("Save chart", exc, sheet.getScene().getWindow());
			return;
		} finally {
			Transactions.close(trx);
		}
		// Reached only after a successful commit; it refreshes the other parts that show Chart2D
		// objects.
		PartUtils.refreshParts(partService, Chart2D.class);
		part.setLabel(String.format("Chart: %s", chart.toString()));
	}

	@PreDestroy
	protected void close() {
		// Clears the dirty marker when the part is destroyed, whether or not edits remain unsaved.
		part.setDirty(false);
	}

	@Focus
	public void focus() {
		// The local variable shadows the field and refers to the shared bottom preview part.
		MPart part = partService.findPart("de.selnenia.ewms.engin.gui.bottom.preview");
		// The preview is brought to the front only when it sits in a different container from this
		// editor.
		if (!part.getParent().equals(this.part.getParent()))
			partService.showPart(part, EPartService.PartState.VISIBLE);
		// The preview part reads the chart to show from its context under this key.
		part.getContext().set("preview-object", chart);
	}
}
