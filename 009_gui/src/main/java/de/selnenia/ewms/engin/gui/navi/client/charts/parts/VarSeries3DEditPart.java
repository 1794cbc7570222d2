/*
 * Opens an editor for one 3D variable series. It reloads the series and its chart, then loads the
 * variables that match each axis's physical unit from the chart, with a W list only when the
 * chart's W axis type is Variable. Any X, Y or Z variable not found in its list is cleared. A
 * property sheet bound to the series offers, for each axis, a variable and an instance choice, and
 * the instance choices are refreshed whenever that axis's variable changes. Change and error flags
 * drawn from all items drive the dirty marker and the save gate. focus shows the chart in the
 * preview part.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.parts;

import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.Chart3DWAxisType;
import de.selnenia.ewms.core.charts.VarSeries3D;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.Chart3DDAO;
import de.selnenia.ewms.core.client.charts.VarSeries3DDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ewms.gui.dialogs.DialogFactory;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PaintPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class VarSeries3DEditPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.varseries3d";
	
	private static final String X_AXIS_GROUP = "X-Axis";
	private static final String Y_AXIS_GROUP = "Y-Axis";
	private static final String Z_AXIS_GROUP = "Z-Axis";
	private static final String W_AXIS_GROUP = "W-Axis";

	/**
	 * Replaced in postConstruct by the stored copy when the series has an id, so later code must
	 * go through this field.
	 */
	@Inject
	private VarSeries3D series;
	@Inject
	private MPart part;
	@Inject
	private EPartService partService;

	private final PropertySheet sheet = new PropertySheet();
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct(final BorderPane parent) {
		Transaction trx = Transactions.begin();
		List<Variable> xAxisVars = new LinkedList<>();
		List<Variable> yAxisVars = new LinkedList<>();
		List<Variable> zAxisVars = new LinkedList<>();
		List<Variable> wAxisVars = new LinkedList<>();
		try {
			// A null id marks a series not yet stored, and the injected object is then kept.
			if(series.getId() != null) {
				series = VarSeries3DDAO.get(trx, series.getId());
			}
			
			// The series must already reference a chart, whose id is read without a null check;
			// the reloaded chart provides each axis's physical unit.
			series.setChart(Chart3DDAO.get(trx, series.getChart().getId()));
			
			// VariableDAO.getAll is wrapped with Arrays.asList, so it returns an array, which is
			// copied into the list.
			xAxisVars.addAll(Arrays.asList(VariableDAO.getAll(trx, series.getChart().getXAxisPhysicalUnit())));
			yAxisVars.addAll(Arrays.asList(VariableDAO.getAll(trx, series.getChart().getYAxisPhysicalUnit())));
			zAxisVars.addAll(Arrays.asList(VariableDAO.getAll(trx, series.getChart().getZAxisPhysicalUnit())));
			// For any other W axis type the W list stays empty and no W items are built further
			// down.
			if(series.getChart().getWAxisType() == Chart3DWAxisType.Variable) {
				wAxisVars.addAll(Arrays.asList(VariableDAO.getAll(trx, series.getChart().getWAxisPhysicalUnit())));
			}
			// A variable not found in its axis list, for example one whose unit no longer matches
			// the chart's X axis, is set to null; its required item then starts empty and reports
			// an error until a valid variable is chosen.
			if(series.getXAxisVariable() != null && !xAxisVars.contains(series.getXAxisVariable()))
				series.setXAxisVariable(null);
			if(series.getYAxisVariable() != null && !yAxisVars.contains(series.getYAxisVariable()))
				series.setYAxisVariable(null);
			if(series.getZAxisVariable() != null && !zAxisVars.contains(series.getZAxisVariable()))
				series.setZAxisVariable(null);
		} finally {
			Transactions.close(trx);
		}
		
		//////////////////////////////////////////////////////////////////////////
		// First Category
		//////////////////////////////////////////////////////////////////////////
		idItem = new IntegerPropertyItem("Id", series.idProperty());
		idItem.setReadOnly(true);
		
		// One message shared by every axis variable validator.
		final String emptyVariableMsg = "Axis Variable must be set";
		
		final ChoicePropertyItem<Chart3D> chartItem = new ChoicePropertyItem<>("Chart", series.chartProperty());
		final LocaleStringPropertyItem titleItem = new LocaleStringPropertyItem("Title", series.titleProperty());
		// Unlike the 2D editor, the title is required here, and an empty title blocks saving.
		titleItem.setValidator(Validators.createNotEmptyValidator("Title must be not empty"));
		final PaintPropertyItem defaultColorItem = new PaintPropertyItem("Default Color", series.defaultColorProperty());
		final IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem("Visual Order Position", series.visualOrderPositionProperty());
				
		// X-Axis
		
		final ChoicePropertyItem<Variable> xAxisVariableItem = new ChoicePropertyItem<>("X-Axis", "Variable", series.xAxisVariableProperty(), xAxisVars);
		xAxisVariableItem.setNullable(false);
		xAxisVariableItem.setValidator(Validators.createNotEmptyValidator(emptyVariableMsg));
		
		// Initial choices come from the variable as it stands after the cleanup above, so they are
		// empty when that variable was cleared.
		final ChoicePropertyItem<VariableInstance> xAxisVarInstItem = new ChoicePropertyItem<>("X-Axis", "Instance", series.xAxisVariableInstanceProperty(), getInstances(series.getXAxisVariable()));
				
		// Y-Axis
		
		final ChoicePropertyItem<Variable> yAxisVariableItem = new ChoicePropertyItem<>("Y-Axis", "Variable", series.yAxisVariableProperty(), yAxisVars);
		yAxisVariableItem.setNullable(false);
		yAxisVariableItem.setValidator(Validators.createNotEmptyValidator(emptyVariableMsg));
				
		final ChoicePropertyItem<VariableInstance> yAxisVarInstItem = new ChoicePropertyItem<>("Y-Axis", "Instance", series.yAxisVariableInstanceProperty(), getInstances(series.getYAxisVariable()));
		
		// Z-Axis
		
		final ChoicePropertyItem<Variable> zAxisVariableItem = new ChoicePropertyItem<>("Z-Axis", "Variable", series.zAxisVariableProperty(), zAxisVars);
		zAxisVariableItem.setNullable(false);
		zAxisVariableItem.setValidator(Validators.createNotEmptyValidator(emptyVariableMsg));
						
		final ChoicePropertyItem<VariableInstance> zAxisVarInstItem = new ChoicePropertyItem<>("Z-Axis", "Instance", series.zAxisVariableInstanceProperty(), getInstances(series.getZAxisVariable()));
		
		// Refresh the instance choices whenever an axis variable changes
		
		xAxisVariableItem.valueProperty().addListener((Observable o) -> {
			xAxisVarInstItem.setChoices(getInstances(series.getXAxisVariable()));
		});
		
		
		yAxisVariableItem.valueProperty().addListener((Observable o) -> {
			yAxisVarInstItem.setChoices(getInstances(series.getYAxisVariable()));
		});
		
		zAxisVariableItem.valueProperty().addListener((Observable o) -> {
			zAxisVarInstItem.setChoices(getInstances(series.getZAxisVariable()));
		});
		
		
		// Display order: id and general settings first, then a variable and instance pair for X, Y
		// and Z.
		sheet.getItems().addAll(
			idItem,
			
			chartItem,
			titleItem,
			defaultColorItem,
			visualOrderPositionItem,
			
			xAxisVariableItem,
			xAxisVarInstItem,
			
			yAxisVariableItem,
			yAxisVarInstItem,
			
			zAxisVariableItem,
			zAxisVarInstItem
		);
		
		// The W pair is added after Z and before the change and error flags are bound, so its
		// items count toward both.
		if(series.getChart().getWAxisType() == Chart3DWAxisType.Variable) {
			final ChoicePropertyItem<Variable> wAxisVariableItem = new ChoicePropertyItem<>("W-Axis", "Variable", series.wAxisVariableProperty(), wAxisVars);
			wAxisVariableItem.setNullable(false);
			wAxisVariableItem.setValidator(Validators.createNotEmptyValidator(emptyVariableMsg));
							
			final ChoicePropertyItem<VariableInstance> wAxisVarInstItem = new ChoicePropertyItem<>("W-Axis", "Instance", series.wAxisVariableInstanceProperty(), getInstances(series.getWAxisVariable()));
			
			wAxisVariableItem.valueProperty().addListener((Observable o) -> {
				wAxisVarInstItem.setChoices(getInstances(series.getWAxisVariable()));
			});
			
			sheet.getItems().addAll(
				wAxisVariableItem,
				wAxisVarInstItem
			);
		}

		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		parent.setCenter(sheet);
		
		hasChanges.addListener((o,ov, nv) -> {
			part.setDirty(nv);
		});
		
		// Gives the tab a "3D Series:" prefix so it stands apart from other editors.
		part.setLabel(String.format("3D Series: %s", series.toString()));
		
		focus();
	}
	
	/**
	 * Static because it depends only on its argument; a null variable returns an empty list
	 * without opening a transaction, and otherwise the array from the DAO is wrapped in a
	 * fixed-size list.
	 */
	private static Collection<VariableInstance> getInstances(Variable var) {
		if(var == null) {
			return Collections.emptyList();
		}
		Transaction trx = Transactions.begin();
		try {
			return Arrays.asList(VariableInstanceDAO.getAll(trx, var, true));
		} finally {
			Transactions.close(trx);
		}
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
			int id = VarSeries3DDAO.saveOrUpdate(trx, series);
			// The new id is shown in the read-only item before the commit, so a first save of a
			// new series reveals its id.
			idItem.setValue(id);

			Transactions.commitSync(trx);

			// Reset only after the commit, so the saved values become the new baseline.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(series.toString());

			EnginPartUtils.refreshItems(series, part);
		} catch(DAOOperationException exc) {
			// On a DAO failure the transaction is rolled back and a dialog owned by the sheet's
			// window is shown; the return skips the refresh and relabel below.
			Transactions.rollback(trx);
			
			DialogFactory.showExceptionDialog("Save chart", exc, sheet.getScene().getWindow());
			return;
		} finally {
			Transactions.close(trx);
		}
		
		// Refreshes open Chart3D parts rather than series parts.
		PartUtils.refreshParts(partService, Chart3D.class);
		// Sets the prefixed label again, after the one set above without a prefix, but only when
		// the save succeeded.
		part.setLabel(String.format("3D Series: %s", series.toString()));
	}
	
	@PreDestroy
	protected void close() {
		// Clears the dirty marker when the part is disposed.
		part.setDirty(false);
	}

	@Focus
	public void focus() {
		MPart part = partService.findPart("de.selnenia.ewms.engin.gui.bottom.preview");
		// The preview part is brought to the front only when it lives in a different container
		// from this editor.
		if(!part.getParent().equals(this.part.getParent())) {
			partService.showPart(part, EPartService.PartState.VISIBLE);
		}
		// Previews the whole chart this series belongs to.
		part.getContext().set("preview-object", series.getChart());
	}
}
