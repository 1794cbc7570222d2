/*
 * An Eclipse e4 part that edits one Characteristic2DSeries in a ControlsFX PropertySheet placed in
 * the center of the injected BorderPane. postConstruct uses one transaction to load the series
 * already stored for the injected series' chart, or keeps the injected object as a new series, and
 * to reload its chart, y axis and characteristic. It then builds the property items; the
 * characteristic choices depend on the selected y axis and are recomputed whenever it changes. The
 * hasChanges and hasErrors flags are bound to the items and drive the dirty state and save, which
 * writes the series, resets change tracking and refreshes other parts that show series.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.parts;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.charts.Characteristic2DSeries;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DDAO;
import de.selnenia.ewms.core.client.charts.Characteristic2DSeriesDAO;
import de.selnenia.ewms.core.client.charts.ChartDAO;
import de.selnenia.ewms.core.client.charts.YAxisDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.PaintPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class Characteristic2DSeriesEditPart {
	
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.chart.characteristic2dserieseditpart";
	@Inject private Characteristic2DSeries series;
	@Inject	private MPart part;
	@Inject	private EPartService partService;
	
	private final PropertySheet sheet = new PropertySheet();
	/**
	 * Bound in postConstruct to the combined change state of all sheet items, so it must not be
	 * set directly afterwards; save writes nothing while it is false.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	/**
	 * Bound to the combined validator state of the items; it is true while, for example, the y
	 * axis or characteristic is empty.
	 */
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	
	@PostConstruct
	public void postConstruct(BorderPane parent){
		
		Collection<YAxis> yAxes = new LinkedList<>();
		Collection<Characteristic2D> availableCharacteristics;
		Chart2D chart;
		boolean isNew;
		
		Transaction trx = Transactions.begin();
		try {
			// A series already stored for this chart replaces the injected object, so the existing
			// series is edited rather than a second one created; isNew records which case applies.
			Characteristic2DSeries tmpSeries = Characteristic2DSeriesDAO.getByChart(trx, series.getChart());
			if(tmpSeries != null){
				series = tmpSeries;
				isNew = false;
			} else
				isNew = true;
			
			// The chart is reloaded by id and set back on the series, so its structure classes and
			// x axis unit can be read after the transaction closes, including by the y axis
			// listener below.
			chart = ChartDAO.get(trx, series.getChart().getId());
			series.setChart(chart);
			if(series.getYAxis() != null){
				series.setYAxis(YAxisDAO.get(trx, series.getYAxis().getId()));
				// The chart's x axis unit is the input unit and the y axis unit is the output unit
				// when filtering characteristics.
				availableCharacteristics = getAvailableCharacteristics(trx, chart.getStructureClasses(), chart.getXAxisPU(), series.getYAxis().getPhysicalUnit());
				
				// load the structure class of each characteristic2D within the transaction
				for(Characteristic2D characteristic2d : availableCharacteristics){
					if(characteristic2d.getStructureClass() != null)
						characteristic2d.setStructureClass(StructureClassDAO.get(trx, characteristic2d.getStructureClass().getId()));
				}
			} else
				// only when a y axis is already set, there can be a characteristic
				availableCharacteristics = Collections.emptyList();
			if(series.getCharacteristic() != null)
				series.setCharacteristic(Characteristic2DDAO.get(trx, series.getCharacteristic().getId()));
			// Every y axis of the chart becomes a choice for the Y-Axis item.
			Collections.addAll(yAxes, YAxisDAO.getByChart(trx, series.getChart()));
		} finally {
			// The transaction is closed even when a lookup throws; the exception then propagates
			// and no sheet is built.
			Transactions.close(trx);
		}
		
		ChoicePropertyItem<Chart2D> chartItem = new ChoicePropertyItem<>("Chart", series.chartProperty());
		ChoicePropertyItem<YAxis> yAxisItem = new ChoicePropertyItem<>("Y-Axis", series.yAxisProperty(), yAxes);
		yAxisItem.setNullable(false);
		yAxisItem.setValidator(Validators.createNotEmptyValidator("Y-Axis must be set"));
		LocaleStringPropertyItem titleItem = new LocaleStringPropertyItem("Title", series.titleProperty());
		ChoicePropertyItem<Characteristic2D> c2dItem = new ChoicePropertyItem<>("Characteristic", series.characteristicProperty(), availableCharacteristics);
		c2dItem.setNullable(false);
		c2dItem.setValidator(Validators.createNotEmptyValidator("Characteristic2D must be set"));
		PaintPropertyItem defaultColorItem = new PaintPropertyItem("Color", series.defaultColorProperty());
		
		// When another y axis is chosen, the characteristic choices are rebuilt in a fresh
		// transaction; a null axis passes a null output unit, which yields an empty list.
		series.yAxisProperty().addListener((ChangeListener<YAxis>)(observable, oldValue, newValue) -> {
			YAxis nv = newValue;
			Transaction trxi = Transactions.begin();
			try {
				c2dItem.setChoices(getAvailableCharacteristics(trxi, chart.getStructureClasses(), chart.getXAxisPU(), nv != null ? nv.getPhysicalUnit() : null));
			} finally {
				Transactions.close(trxi);
			}
		});
		
		sheet.getItems().addAll(chartItem, titleItem, yAxisItem, c2dItem, defaultColorItem);
		// Both bindings cover all five items added just above, so every item added later must be
		// in the list before these lines run.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		// A new series counts as dirty even when hasChanges turns false, so it can still be saved;
		// the dirty flag is only updated when hasChanges changes.
		hasChanges.addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> {
			part.setDirty(newValue || isNew);
		});
		part.setLabel(String.format("Characteristic2D Series: %s", series.toString()));
		parent.setCenter(sheet);
	}
	
	/**
	 * Appends, per structure class in iteration order, every characteristic Characteristic2DDAO
	 * offers for the input and output unit pair into a fresh list; e.g. two classes returning 3
	 * and 2 entries give 5 entries, duplicates kept. Without either unit it returns an empty list
	 * and makes no DAO call.
	 */
	protected Collection<Characteristic2D> getAvailableCharacteristics(Transaction trx, Collection<StructureClass> structureClasses, PhysicalUnit inputPU, PhysicalUnit outputPU){
		Collection<Characteristic2D> characteristic2ds = new LinkedList<>();
		if(inputPU == null || outputPU == null)
			// if one of the PUs is not set, no characteristic can or should be selected
			return characteristic2ds;
		for(StructureClass structureClass : structureClasses){
			Collections.addAll(characteristic2ds, Characteristic2DDAO.getAvailable(trx, structureClass, inputPU, outputPU));
		}
		return characteristic2ds;
	}
	
	@Persist
	public void save(){
		if(!this.hasChanges.get())
			return;
		if(hasErrors.get()){
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", series.toString()));
			alert.showAndWait();
			return;
		}
		
		Transaction trx = Transactions.begin();
		try {
			Characteristic2DSeriesDAO.saveOrUpdate(trx, series);
			Transactions.commitSync(trx);
			// Only after the commit succeeds are the item change flags reset, which turns
			// hasChanges false, and the dirty state and label refreshed from the saved series.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(String.format("Characteristic2D Series: %s", series.toString()));
			
			EnginPartUtils.refreshItems(series, part);
			
		} catch (DAOOperationException exc) {
			// On a DAO failure the transaction is rolled back and the method returns before other
			// parts are refreshed, leaving the part dirty.
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving characteristic2d series");
			dlg.show();
			return;
		} finally {
			Transactions.close(trx);
		}
		// Reached only after a successful commit.
		PartUtils.refreshParts(partService, Characteristic2DSeries.class);
	}
	
	@PreDestroy
	protected void close(){
		// Clears the dirty flag when the part is disposed.
		part.setDirty(false);
	}
	
}
