/*
 * Opens an editor for one 2D variable series. It reloads the series, its variable, Y axis and
 * group in a single transaction, and gathers the choice lists: the axis's series groups and the
 * variables with the axis's physical unit. It then builds a property sheet whose items are bound
 * to the series' own properties, so edits change the series in place. Two aggregate flags follow
 * every item: hasChanges drives the part's dirty marker, and hasErrors blocks saving. save writes
 * the series back in a new transaction and refreshes other parts, and focus points the shared
 * preview part at the axis's chart.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.parts;

import de.selnenia.ewms.core.charts.DurationCurveType;
import de.selnenia.ewms.core.charts.LineType;
import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.ShapeType;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.SeriesGroupDAO;
import de.selnenia.ewms.core.client.charts.VarSeriesDAO;
import de.selnenia.ewms.core.client.charts.YAxisDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.controlsfx.propertysheet.SeparatorItem;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PaintPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.TextUtils;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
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

public class VarSeries2DEditPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.varseries2d";

	/**
	 * Replaced in postConstruct by a freshly loaded copy when it already has an id, so code must
	 * read this field rather than keep an earlier reference.
	 */
	@Inject
	private VarSeries2D series;
	@Inject
	private MPart part;
	@Inject
	private EPartService partService;
	
	/**
	 * Holds every editing item; the change and error flags below are derived from exactly the
	 * items it holds when they are bound.
	 */
	private final PropertySheet sheet = new PropertySheet();
	/**
	 * Stays false until postConstruct binds it, so save does nothing before the sheet is built.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	
	/**
	 * Kept as a field so save can write the id returned by the DAO back into the sheet.
	 */
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct(final BorderPane parent) {
		YAxis yAxis = null;
		Transaction trx = Transactions.begin();
		List<SeriesGroup> availableSeriesGroups = new LinkedList<>();
		List<Variable> availableVariables = new LinkedList<>();
		try {
			// A null id marks a series not yet stored, and the injected instance is then edited as
			// is.
			if(series.getId() != null)
				series = VarSeriesDAO.get(trx, series.getId());
			if(series.getVariable() != null)
				series.setVariable(VariableDAO.get(trx, series.getVariable().getId()));
			// The series must already have a Y axis, because its id is read without a null check;
			// the reloaded axis also supplies both choice lists below.
			yAxis = YAxisDAO.get(trx, series.getYAxis().getId());
			series.setYAxis(yAxis);
			if(series.getSeriesGroup() != null) {
				series.setSeriesGroup(SeriesGroupDAO.get(trx, series.getSeriesGroup().getId()));
			}
			// Group choices are limited to the groups of this series' own Y axis, each reloaded by
			// id in the same transaction.
			for(SeriesGroup seriesGroup : yAxis.getSeriesGroups()) {
				availableSeriesGroups.add(SeriesGroupDAO.get(trx,  seriesGroup.getId()));
			}
			// Only variables with the Y axis's physical unit are offered, so a series cannot be
			// given a variable in another unit.
			for(Variable var : VariableDAO.getAll(trx, yAxis.getPhysicalUnit())) {
				availableVariables.add(var);
			}
		} finally {
			// Runs even when a DAO call throws, so the transaction is never left open.
			Transactions.close(trx);
		}
		
		//////////////////////////////////////////////////////////////////////////
		// First Category
		//////////////////////////////////////////////////////////////////////////
		idItem = new IntegerPropertyItem("Id", series.idProperty());
		idItem.setReadOnly(true);
		final ChoicePropertyItem<YAxis> yAxisItem = new ChoicePropertyItem<>("Y-Axis", series.yAxisProperty());
				
		final ChoicePropertyItem<SeriesGroup> seriesGroupItem = new ChoicePropertyItem<>("Group", series.groupProperty(), availableSeriesGroups);
				
		final LocaleStringPropertyItem titleItem = new LocaleStringPropertyItem("Title", series.titleProperty());
		final ChoicePropertyItem<Variable> variableItem = new ChoicePropertyItem<>("Variable", series.variableProperty(), availableVariables);
		// A variable with a description shows as its name plus the description's first line,
		// obtained with a limit of 150; for example a description "Flow\nnote" gives "var (Flow)".
		// With no description only toString is shown.
		variableItem.setTextCallback(item -> {
			Variable var = (Variable) item;
			if(var.getDescription() == null || var.getDescription().isEmpty()) {
				return var.toString();
			}
			return String.format("%s (%s)", var, TextUtils.getFirstLine(var.getDescription(), 150));
		});
		// Not nullable and validated as not empty, so a series without a variable sets hasErrors
		// and cannot be saved.
		variableItem.setNullable(false);
		variableItem.setValidator(Validators.createNotEmptyValidator("Variable of Series Data must be set"));
							
		// The choices are read from series.getVariable(), not from the item, and the listener
		// below recomputes them whenever the chosen variable changes.
		final ChoicePropertyItem<VariableInstance> variableInstanceItem = new ChoicePropertyItem<>("Fixed Instance", series.variableInstanceProperty(), getAvailableVariableInstances());
		variableItem.valueProperty().addListener((Observable o) -> {
			variableInstanceItem.setChoices(getAvailableVariableInstances());
		});
				
		final BooleanPropertyItem durationCurveItem = new BooleanPropertyItem("Duration Curve", series.durationCurveProperty());
		final EnumPropertyItem<DurationCurveType> durationCurveTypeItem = new EnumPropertyItem<>("Duration Curve Type", DurationCurveType.class, series.durationCurveTypeProperty());
		// The type only matters for a duration curve, so it is hidden while that flag is off and
		// reappears as soon as the flag is set.
		durationCurveTypeItem.hiddenProperty().bind(Bindings.not(series.durationCurveProperty()));
		durationCurveTypeItem.setNullable(false);
		
		final EnumPropertyItem<SearchPolicy> searchPolicyItem = new EnumPropertyItem<>("Search Policy", SearchPolicy.class, series.searchPolicyProperty());
		// A fixed instance makes the search policy read-only; the initial state is set here and
		// the listener keeps it in step with later choices.
		searchPolicyItem.setReadOnly(series.getVariableInstance() != null);
		variableInstanceItem.valueProperty().addListener((o, ov, nv) -> {
			searchPolicyItem.setReadOnly((nv) != null);
		});
		
		////////////////////////////////////////////////////
		// Line
		////////////////////////////////////////////////////
				
		final PaintPropertyItem defaultLineColorItem = new PaintPropertyItem("Color", series.defaultColorProperty());
		final EnumPropertyItem<LineType> lineTypeItem = new EnumPropertyItem<>("Line:\t\tType", LineType.class, series.lineTypeProperty());
		lineTypeItem.setNullable(false);
		final IntegerPropertyItem<Integer> lineWidthItem = new IntegerPropertyItem("\t\tWidth", series.lineWidthProperty());
		// The prompt is shown only while the field is empty, to tell the user which width applies
		// then.
		lineWidthItem.setPromptText("Default: 1");
		
		////////////////////////////////////////////////////
		// Shape
		////////////////////////////////////////////////////
		
		final EnumPropertyItem<ShapeType> shapeTypeItem = new EnumPropertyItem<>("Shape:\tType", ShapeType.class, series.shapeTypeProperty());
		shapeTypeItem.setNullable(false);
		
		final IntegerPropertyItem<Integer> shapeSizeItem = new IntegerPropertyItem("\t\tSize", series.shapeSizeProperty());
		shapeSizeItem.setPromptText("Default: 4");
		
		////////////////////////////////////////////////////
		// Value Annotations
		////////////////////////////////////////////////////
		
		final BooleanPropertyItem showValuesBounds = new BooleanPropertyItem("Show Values Bounds", series.showValuesBoundsProperty());
		final BooleanPropertyItem showValuesLabels = new BooleanPropertyItem("Show Values Labels", series.showValuesLabelsProperty());
		final ChoicePropertyItem<MeasuringUnitFormat> valueMeasuringUnitFormatItem = new ChoicePropertyItem<>("Value Format", series.valueMeasuringUnitFormatProperty(), MeasuringUnitFormats.getFormats());
		
		////////////////////////////////////////////////////
		// Others
		////////////////////////////////////////////////////
		
		final BooleanPropertyItem isVisibleProperty = new BooleanPropertyItem("Enabled", series.isVisibleProperty());
		final IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem("Visual Order Position", series.visualOrderPositionProperty());
		
		////////////////////////////////////////////////////
		// Add items
		////////////////////////////////////////////////////
		
		sheet.getItems().addAll(
			idItem,
			yAxisItem,
			seriesGroupItem,
			titleItem,
			variableItem,
			variableInstanceItem,
			durationCurveItem,
			durationCurveTypeItem,
			searchPolicyItem,
		    new SeparatorItem(),
				
			defaultLineColorItem,
			lineTypeItem,
			lineWidthItem,
			shapeTypeItem,
			shapeSizeItem,
		    new SeparatorItem(),
				
			showValuesBounds,
			showValuesLabels,
			valueMeasuringUnitFormatItem,
		    new SeparatorItem(),
		    	
		   isVisibleProperty,
		   visualOrderPositionItem
		);
		// Bound after every item has been added, so each item counts toward the change and error
		// flags.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		parent.setCenter(sheet);
		
		// Keeps the workbench dirty marker equal to hasChanges, including clearing it when edits
		// are undone.
		hasChanges.addListener((o,ov, nv) -> {
			part.setDirty(nv);
		});
		
		// Called once during construction so the preview shows this series' chart as soon as the
		// editor opens.
		focus();
	}
	
	/**
	 * Returns an empty collection when no variable is set; otherwise it loads the variable's
	 * instances in a short transaction of its own.
	 */
	private Collection<VariableInstance> getAvailableVariableInstances() {
		Collection<VariableInstance> instances = new LinkedList<>();
		if(series.getVariable() != null) {
			Transaction trx = Transactions.begin();
			try {
				for(VariableInstance instance : VariableInstanceDAO.getAll(trx, series.getVariable(), true)) {
					instances.add(instance);
				}
			} finally {
				Transactions.close(trx);
			}
		}
		return instances;
	}
	
	@Persist
	public void save() {
		// With no changes there is nothing to write and no transaction is opened.
		if(!hasChanges.get()) {
			return;
		}
		
		// With validation errors the user is warned and nothing is written, so the part stays
		// dirty.
		if(hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", series.toString()));
			alert.showAndWait();
			return;
		}
		
		Transaction trx = Transactions.begin();
		try {
			// The returned id is put into the read-only id item, so a new series shows its id once
			// it has been saved.
			int id = VarSeriesDAO.saveOrUpdate(trx, series);
			idItem.setValue(id);

			Transactions.commitSync(trx);

			// Reset only after the commit, so the saved values become the new baseline for change
			// tracking.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(series.toString());

			EnginPartUtils.refreshItems(series, part);
		} catch(DAOOperationException exc) {
			// On a DAO failure the transaction is rolled back and an error dialog is shown; the
			// return skips the part refresh below, while the finally block still closes the
			// transaction.
			Transactions.rollback(trx);
			
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving var series");
			dlg.show();
			return;
		} finally {
			Transactions.close(trx);
		}
		
		// Other open parts that show 2D var series are refreshed only after a successful commit.
		PartUtils.refreshParts(partService, VarSeries2D.class);
	}
	
	@PreDestroy
	protected void close() {
		// Clears the dirty marker when the part is disposed, so the workbench no longer counts it
		// as unsaved.
		part.setDirty(false);
	}

	@Focus
	public void focus() {
		MPart part = partService.findPart("de.selnenia.ewms.engin.gui.bottom.preview");
		// The preview part is brought to the front only when it sits in a different container from
		// this editor.
		if(!part.getParent().equals(this.part.getParent())) {
			partService.showPart(part, EPartService.PartState.VISIBLE);
		}
		// The preview object is the chart that owns this series' Y axis, so the whole chart is
		// previewed, not the series alone.
		part.getContext().set("preview-object", series.getYAxis().getChart());
	}
}
