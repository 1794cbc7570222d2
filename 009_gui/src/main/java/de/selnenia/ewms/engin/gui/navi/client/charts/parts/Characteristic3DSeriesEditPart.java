/*
 * An Eclipse e4 part that edits one Characteristic3DSeries in a PropertySheet, with the same load,
 * edit and save cycle as the 2D series editor but without a y axis item. postConstruct loads the
 * chart by id, replaces the injected series by the one stored for that chart if there is one, and
 * gathers the characteristic choices once from the chart's data structure class and axis units.
 * Which queries run depends on the chart's w axis type. The hasChanges and hasErrors flags, bound
 * to the sheet items, drive the dirty state and save.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.parts;

import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.charts.Characteristic3DSeries;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.Chart3DWAxisType;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DDAO;
import de.selnenia.ewms.core.client.charts.Characteristic3DSeriesDAO;
import de.selnenia.ewms.core.client.charts.Chart3DDAO;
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

public class Characteristic3DSeriesEditPart {
	
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.chart.characteristic3dserieseditpart";
	@Inject private Characteristic3DSeries series;
	@Inject	private MPart part;
	@Inject	private EPartService partService;
	
	private final PropertySheet sheet = new PropertySheet();
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	
	@PostConstruct
	public void postConstruct(BorderPane parent){
		Collection<Characteristic3D> availableCharacteristics;
		boolean isNew;
		
		Transaction trx = Transactions.begin();
		try {
			Integer chartId = series.getChart().getId();
			// The chart is loaded by the injected series' chart id before any series lookup, and
			// later set on whichever series is edited.
			Chart3D chart = Chart3DDAO.get(trx, chartId);
						
			// A stored series for this chart replaces the injected one; isNew records whether none
			// was found.
			Characteristic3DSeries tmpSeries = Characteristic3DSeriesDAO.getByChart(trx, series.getChart());
			if(tmpSeries != null){
				series = tmpSeries;
				isNew = false;
			} else
				isNew = true;
			
			series.setChart(chart);
			// For a Variable w axis the first query filters by the w axis unit as well; for any
			// other type it passes null as the w unit.
			availableCharacteristics = getAvailableCharacteristics(trx, chart.getDataStructureClass(), chart.getXAxisPhysicalUnit(), chart.getYAxisPhysicalUnit(), chart.getZAxisPhysicalUnit(), 
					chart.getWAxisType() == Chart3DWAxisType.Variable ? chart.getWAxisPhysicalUnit() : null);
			
			// For every type but None a second query without a w unit is appended, so a Variable
			// chart offers characteristics matching with and without the w unit; with None only
			// the first query runs.
			if(chart.getWAxisType() != Chart3DWAxisType.None)
				availableCharacteristics.addAll(getAvailableCharacteristics(trx, chart.getDataStructureClass(), chart.getXAxisPhysicalUnit(), chart.getYAxisPhysicalUnit(), chart.getZAxisPhysicalUnit(), null));
			
			// load the structure class of each characteristic3d within the transaction
			for(Characteristic3D characteristic3d : availableCharacteristics){
				if(characteristic3d.getStructureClass() != null)
					characteristic3d.setStructureClass(StructureClassDAO.get(trx, characteristic3d.getStructureClass().getId()));
			}
			
			if(series.getCharacteristic() != null)
				series.setCharacteristic(Characteristic3DDAO.get(trx, series.getCharacteristic().getId()));
		} catch(Exception e){
			System.err.println(e);
			return;
		} finally {
			Transactions.close(trx);
		}
		
		ChoicePropertyItem<Chart3D> chartItem = new ChoicePropertyItem<>("Chart", series.chartProperty());
		LocaleStringPropertyItem titleItem = new LocaleStringPropertyItem("Title", series.titleProperty());
		ChoicePropertyItem<Characteristic3D> c3dItem = new ChoicePropertyItem<>("Characteristic", series.characteristicProperty(), availableCharacteristics);
		c3dItem.setNullable(false);
		c3dItem.setValidator(Validators.createNotEmptyValidator("Characteristic3D must be set"));
		PaintPropertyItem defaultColorItem = new PaintPropertyItem("Color", series.defaultColorProperty());
		
		sheet.getItems().addAll(chartItem, titleItem, c3dItem, defaultColorItem);
		// The bindings cover the four items added above.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		// A new series stays dirty even when hasChanges turns false, so it can still be saved.
		hasChanges.addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> {
			part.setDirty(newValue || isNew);
		});
		part.setLabel(String.format("Characteristic3D Series: %s", series.toString()));
		parent.setCenter(sheet);
	}
	
	/**
	 * Only the x and y input units are required; null z or w units are passed on to
	 * Characteristic3DDAO.getAvailable as they are, and a missing x or y unit gives an empty list
	 * without a DAO call.
	 */
	protected Collection<Characteristic3D> getAvailableCharacteristics(Transaction trx, StructureClass structureClass, PhysicalUnit inputXPU, PhysicalUnit inputYPU, PhysicalUnit outputZPU, PhysicalUnit outputWPU){
		Collection<Characteristic3D> characteristic3ds = new LinkedList<>();
		if(inputXPU == null || inputYPU == null)
			return characteristic3ds;
		Collections.addAll(characteristic3ds, Characteristic3DDAO.getAvailable(trx, structureClass, inputXPU, inputYPU, outputZPU, outputWPU));
		return characteristic3ds;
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
			Characteristic3DSeriesDAO.saveOrUpdate(trx, series);
			Transactions.commitSync(trx);
			// Change flags, dirty state and label are reset only after the commit succeeds.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(String.format("Characteristic3D Series: %s", series.toString()));			
			EnginPartUtils.refreshItems(series, part);			
		} catch (DAOOperationException exc) {
			// On a DAO failure the transaction is rolled back and the method returns before other
			// parts are refreshed, so the part stays dirty.
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving characteristic3d series");
			dlg.show();
			return;
		} finally {
			Transactions.close(trx);
		}
		// Reached only after a successful commit.
		PartUtils.refreshParts(partService, Characteristic3DSeries.class);
	}
	
	@PreDestroy
	protected void close(){
		// Clears the dirty flag when the part is disposed.
		part.setDirty(false);
	}
	
}
