/*
 * Shows a checkable tree of candidate variable instances, grouped under their variables, and on OK
 * imports measured values for the checked ones from an MS Access database file. The result
 * converter disables the controls, adds a progress bar, starts a worker thread running doImport,
 * and waits on a block condition that the worker releases through the sync helper. doImport reads
 * each instance's "Variable_<key>" table row by row through readTableRow, converting units, then
 * hands all collected values to MeasurementsDAO in one call. The dialog result is OK after a
 * successful import and null after an error.
 */
package de.selnenia.ewms.gui.menu.part;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;

import de.selnenia.ewms.core.client.measurements.MeasurementsDAO;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.VarInstanceValuesCollectionMap;
import de.selnenia.ewms.gui.menu.handler.ImportMSAccessVariableValuesHandler.ImportMSAccessVariableInstanceValuesConfig;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.model.UIModelElement;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.controlsfx.control.CheckTreeView;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.fx.core.ThreadSynchronize;

public class ImportMSAccessVariableValuesDialog extends Dialog<ButtonType> {

	public ImportMSAccessVariableValuesDialog(Scene scene,ThreadSynchronize sync,File dbFile, Map<VariableInstance, ImportMSAccessVariableInstanceValuesConfig> exportCandidates) {
     this.initOwner(scene.getWindow());
     this.setResizable(true);
     this.setTitle("MSAccess Values Import");
     this.setHeaderText("Select Variable Instances to import Values from MS Access Database.\r\nOnly PLC Instances with matching Physical Units can be Imported.");

     this.getDialogPane().setPrefWidth(600);
     this.getDialogPane().setPrefHeight(500);
     
     CheckBoxTreeItem<UIModelElement> rootItem = new CheckBoxTreeItem<UIModelElement>();
     // Groups instances by their variable: the first instance of a variable creates its tree item
     // under the root, and later instances reuse that item. The TreeMap requires Variable to be
     // comparable.
     TreeMap<Variable,CheckBoxTreeItem<UIModelElement>> variableItems = new TreeMap<Variable,CheckBoxTreeItem<UIModelElement>>();
     // Kept so the result converter can read each instance's check state without walking the tree.
     HashMap<VariableInstance, CheckBoxTreeItem<UIModelElement>> instanceItems = new HashMap<VariableInstance, CheckBoxTreeItem<UIModelElement>>();
     
     for(Map.Entry<VariableInstance, ImportMSAccessVariableInstanceValuesConfig> entry:exportCandidates.entrySet()) {
    	 VariableInstance instance = entry.getKey();
    	 Variable variable = instance.getVariable();
    	 CheckBoxTreeItem<UIModelElement> variableItem = variableItems.get(variable);
    	 if(variableItem==null) {
    		 variableItem = new CheckBoxTreeItem<UIModelElement>(variable,variable.getGraphic());
    		 variableItems.put(variable,variableItem);
    		 rootItem.getChildren().add(variableItem);
    	 }
    	 CheckBoxTreeItem<UIModelElement> instanceItem = new CheckBoxTreeItem<UIModelElement>(instance,instance.getGraphic());
    	 instanceItems.put(instance, instanceItem);
    	 variableItem.getChildren().add(instanceItem);
     }

     FXUtils.sortTreeItemsTree(rootItem);     
     
     CheckTreeView<UIModelElement> treeView = new CheckTreeView<>(rootItem);
     treeView.setShowRoot(false);
     CheckBox ignoreValuesQualityCB = new CheckBox("ignore values qualities");
     ignoreValuesQualityCB.setPadding(new Insets(10));
     // The tree fills the center and the quality checkbox sits at the top.
     BorderPane pane = new BorderPane(treeView,ignoreValuesQualityCB,null,null,null);
     this.getDialogPane().setContent(pane);
     this.getDialogPane().getButtonTypes().setAll(ButtonType.OK,ButtonType.CANCEL);
     this.setOnCloseRequest((DialogEvent event) -> {
     });
     this.setResultConverter(buttonType -> {
    	// Cancel returns at once without importing anything.
    	if(buttonType!=ButtonType.OK) return buttonType;

    	treeView.setDisable(true);
    	// The OK button's disable property may be bound, and setting a bound JavaFX property
    	// throws, so it is unbound first.
    	getDialogPane().lookupButton(ButtonType.OK).disableProperty().unbind();
    	getDialogPane().lookupButton(ButtonType.OK).setDisable(true);
    	getDialogPane().lookupButton(ButtonType.CANCEL).setDisable(true);

    	ProgressBar progressBar = new ProgressBar(0);
    	progressBar.setPadding(new Insets(3));
    	progressBar.setMaxWidth(Double.MAX_VALUE);
    	Label progressLabel = new Label();
    	progressLabel.setPadding(new Insets(0,0,0,10));
    	VBox progressBox = new VBox(3,new Node[]{progressBar,progressLabel});
    	VBox.setVgrow(progressBar, Priority.ALWAYS);
    	pane.setBottom(progressBox);
    	
    	
    	// The worker releases this condition with OK on success or with null after an error.
    	ThreadSynchronize.BlockCondition<ButtonType> condition = new ThreadSynchronize.BlockCondition<ButtonType>();
    	List<VariableInstance> selectedInstances = new ArrayList<VariableInstance>();
    	for(Map.Entry<VariableInstance, CheckBoxTreeItem<UIModelElement>> entry:instanceItems.entrySet()) {
    		if(entry.getValue().isSelected()) {
    			selectedInstances.add(entry.getKey());
    		}
    	}
    	
    	(new Thread(() -> doImport(dbFile,selectedInstances,exportCandidates,ignoreValuesQualityCB.isSelected(),sync,progressBar,condition))).start();
    	
    	// The import runs on a new thread so the UI thread is not tied up by it. sync.block waits
    	// until that thread releases the condition and returns the released value as the dialog
    	// result.
    	return sync.block(condition);
     });
	}

	/**
	 * Runs on the worker thread, so every progress or dialog change is posted through
	 * sync.asyncExec. Progress runs from 0 to 0.7 across the instance loop, stays at 0.7 during
	 * the database write, and ends at 1.0.
	 */
	private void doImport(File dbFile, List<VariableInstance> variableInstances, Map<VariableInstance, ImportMSAccessVariableInstanceValuesConfig> instanceConfigs, boolean ignoreValuesQuality, ThreadSynchronize sync, ProgressBar progressBar,ThreadSynchronize.BlockCondition<ButtonType> blockCondition) {
		sync.asyncExec(() -> progressBar.setProgress(0));
		Database db = null;
		try {
			db = DatabaseBuilder.open(dbFile);
	        
			int i = 0;
			
			VarInstanceValuesCollectionMap importValues = new VarInstanceValuesCollectionMap();
			
			// Labelled so the skip checks inside the try can continue to the next instance; the
			// finally block still counts a skipped instance toward progress.
			variableInstance:for(VariableInstance instance : variableInstances) {
				try {
					
					// Only PLC instances are imported; all others are skipped silently.
					if(instance.getType()!=VariableInstanceType.PLC) continue variableInstance;

			        ImportMSAccessVariableInstanceValuesConfig srcConfig = instanceConfigs.get(instance);
			        String key = srcConfig.key;
			        MeasuringUnit srcMU = srcConfig.measuringUnit;
			        MeasuringUnit dstMU = instance.getVariable().getMeasuringUnit();

					// Instances whose configured source unit has a different physical unit than
					// the variable's unit are skipped.
					if(!srcMU.getPhysicalUnit().equals(dstMU.getPhysicalUnit())) continue variableInstance;

					Table table = db.getTable("Variable_"+key);
					// A missing table skips the instance rather than failing the import.
					if(table==null) continue variableInstance;
			        
					try(IVarValuesCollection instanceValues = new IVarValuesCollection()){
				        for(Row row : table) {
				        	// A row that fails validation throws out of this loop and aborts the
				        	// whole import, which ends in the exception dialog.
				        	readTableRow(instanceValues,row,srcMU,dstMU,ignoreValuesQuality);
				        }
				        importValues.put(instance, instanceValues);
	                }
				}finally{
					// Example: after the 2nd of 4 instances, progress is 2/4*0.7 = 0.35. The full
					// 0.7 share is reached only after the last instance.
					double progress = (double)(++i)/(double)variableInstances.size()*0.7;
					sync.asyncExec(() -> progressBar.setProgress(progress));
				}
			}
			
			sync.asyncExec(() -> progressBar.setProgress(0.7));
			// All instances are written in a single call after reading finishes, so nothing is
			// written if any row fails.
			MeasurementsDAO.importMeasuredValues(importValues);
			sync.asyncExec(() -> progressBar.setProgress(1.00));
			sync.asyncExec(() -> blockCondition.release(ButtonType.OK));
		}catch(Exception exc){
			sync.asyncExec(() -> {
				ExceptionDialog dlg = new ExceptionDialog(exc);
				dlg.showAndWait();
				blockCondition.release(null);
			});
		}finally {
			// db stays null if opening fails; a failure while closing is only printed.
			if(db!=null) {
				try {
					db.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Turns one row into a measured value. The From (UTC) and To (UTC) fields are read as UTC and
	 * converted to epoch milliseconds.
	 */
	private void readTableRow(IVarValuesCollection instanceValues,Row row,MeasuringUnit srcMU,MeasuringUnit dstMU,boolean ignoreValuesQuality) throws Exception {
		LocalDateTime from = row.getLocalDateTime("From (UTC)");
		LocalDateTime to = row.getLocalDateTime("To (UTC)");
		
		// Missing or non-increasing time bounds throw and abort the whole import.
		if(from==null || to ==null) throw new Exception(String.format("From and To fields cannot be null. Row (%s)", row.toString()));
		if(!to.isAfter(from)) throw new Exception(String.format("To must be after From. Row (%s)", row.toString()));
		
		long fromTs = from.atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
		long toTs = to.atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
		

		// NaN and -1 mark an absent or non-finite Value and Quality, and either marker drops the
		// row below. For example, a row with a null Quality keeps quality -1 and is not added.
		double value = Double.NaN;
		Double val = row.getDouble("Value");
		if(val!=null && Double.isFinite(val)) {
			value = val;
		}
		double quality = -1;
		Double qty = row.getDouble("Quality");
		if(qty!=null && Double.isFinite(qty)) {
			quality = qty;
		}
		
		
		if(Double.isFinite(value) && quality>=0) {
			// Converts the value from the source unit to the variable's unit. When the checkbox is
			// set, the stored quality is forced to 1.0 for every kept row.
			value = dstMU.convert(value, srcMU);
			MeasuredValue mv = new MeasuredValue(fromTs, toTs, value, ignoreValuesQuality?1.0:quality);
			instanceValues.add(mv);
		}
	}
}
