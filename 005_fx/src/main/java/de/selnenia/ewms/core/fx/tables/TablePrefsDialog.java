/*
 * Shows a dialog where the user picks a raster for one table's view preferences and can choose to
 * copy those preferences to other objects of the same structure class. The constructor builds the
 * raster combo box and the copy checkbox. Choosing a raster writes the raster and virtual raster
 * straight into the passed TableViewPrefs, so that object changes before OK or Cancel is pressed.
 * The dialog never calls persist() itself; the caller does, and persist() stores the preferences,
 * plus the filter type and custom view index given to the constructor, in one transaction.
 */
package de.selnenia.ewms.core.fx.tables;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.tables.viewprefs.TableViewPrefsDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.internal.ComplexRasterDescriptor;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.viewprefs.TableViewPrefs;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class TablePrefsDialog extends Dialog<ButtonType> {
	
	/**
	 * Follows the checkbox through a binding and is read only in persist() to decide whether
	 * copies are written.
	 */
	private final SimpleBooleanProperty copyPreferencesProperty = 
			new SimpleBooleanProperty(false);
	
	private final TableViewPrefs tableViewPrefs;
	private final TimeRangeFilterType timeRangeFilterType;
	private final Integer customViewIndex;
	private final Raster minRaster;

	public TablePrefsDialog(Window parent,
			TableViewPrefs tableViewPrefs,
			TimeRangeFilterType timeRangeFilterType, Integer customViewIndex,
			Raster minRaster) {
		
		this.initOwner(parent);
		this.tableViewPrefs = tableViewPrefs;
		this.timeRangeFilterType = timeRangeFilterType;
		this.customViewIndex = customViewIndex;
		this.minRaster = minRaster;

		BorderPane pane = new BorderPane();
		
		pane.setTop(this.createRasterSettingsUI());

		CheckBox copyPrefsCb = new CheckBox(Messages.
				tables_TablePrefsDialog_Copy_preferences_to_similar_tables);
		copyPrefsCb.setPadding(new Insets(0, 0, 0, 10));
		// Once bound, the property can no longer be set directly; JavaFX throws if set() is called
		// on a bound property.
		copyPreferencesProperty.bind(copyPrefsCb.selectedProperty());
		
		this.getDialogPane().setContent(new VBox(10, pane, copyPrefsCb));
		
		this.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
	}

	protected Node createRasterSettingsUI() {
		
		ObservableList<ComplexRasterDescriptor> rasters = 
				ComplexRasterDescriptor.createDescriptors(minRaster);
		
		ComboBox<ComplexRasterDescriptor> rasterCb = new ComboBox<>(rasters);
		
		// Starts from the stored complex raster, or from minRaster wrapped as a complex raster
		// when none is stored yet.
		rasterCb.setValue(new ComplexRasterDescriptor(tableViewPrefs.getComplexRaster() != null
				? tableViewPrefs.getComplexRaster() : ComplexRaster.of(minRaster)));
		
		rasterCb.valueProperty().addListener(il -> {
			
			ComplexRaster cr = rasterCb.getValue().getComplexRaster();
			
			// Only a choice whose ordinal is above minRaster's is stored as it is; a null choice,
			// or one at or below minRaster, falls back to minRaster and clears the virtual raster.
			if (cr != null && cr.ordinal() > minRaster.ordinal()) {
				
				tableViewPrefs.setRaster(cr.getRaster());
				tableViewPrefs.setVirtualRaster(cr.getVirtualRaster());
			}
			else {
				tableViewPrefs.setRaster(minRaster);
				tableViewPrefs.setVirtualRaster(null);
			}
		});
		
		Label label = new Label(Messages.tables_TablePrefsDialog_Raster1);
		label.setPadding(new Insets(5));
		
		HBox box = new HBox(10, label, rasterCb);
		box.setPadding(new Insets(10));

		return box;
	}

	public void persist() {
		
		// A table without an id is not stored yet, so nothing is saved for it, not even the source
		// preferences.
		if (tableViewPrefs.getTable().getId() == null) {
			return;
		}
		
		Transaction trx = Transactions.begin();
		
		try {
			// The filter type and view index come from the constructor and are applied only here,
			// when saving.
			tableViewPrefs.setTimeRangeFilterType(timeRangeFilterType);
			tableViewPrefs.setCustomViewIndex(customViewIndex);
			
			TableViewPrefsDAO.saveOrUpdate(trx, tableViewPrefs);
			
			if (copyPreferencesProperty.get()) {
				
				// Every object of the table's structure class gets its own copy, except the object
				// the source preferences belong to.
				for (StructureObject object : StructureClassDAO.getAllObjects(trx, 
						tableViewPrefs.getTable().
						getStructureClass().getId())) {
					
					if (object.equals(tableViewPrefs.getStructureObject())) {
						continue;
					}
					
					TableViewPrefs clonedPrefs = copyPreferences(trx,
							tableViewPrefs, object);
					
					TableViewPrefsDAO.saveOrUpdate(trx, clonedPrefs);
				}
			}
			// The source and all copies are committed together; a DAOOperationException rolls
			// everything back, so no partial copy remains, and close runs on both paths.
			Transactions.commitSync(trx);
		}
		catch (DAOOperationException e) {
			
			e.printStackTrace();
			Transactions.rollback(trx);
		}
		finally {
			
			Transactions.close(trx);
		}
	}

	/**
	 * Keeps only the id of an existing record for the target object, so saveOrUpdate updates that
	 * record instead of adding a second one. A new object is built in both cases, so the existing
	 * record's other settings are not read. The filter type, view index, raster, virtual raster
	 * and column state are then taken from the source.
	 */
	private TableViewPrefs copyPreferences(Transaction trx, TableViewPrefs sourcePrefs,
			StructureObject object) throws DAOOperationException {
		
		TableViewPrefs prefs = TableViewPrefsDAO.
				get(trx, sourcePrefs.getTable(), object);
		
		if (prefs != null) {
			
			prefs = new TableViewPrefs(prefs.getId(), sourcePrefs.getTable(), object);
		}
		else {
			prefs = new TableViewPrefs(sourcePrefs.getTable(), object);
		}
		
		prefs.setTimeRangeFilterType(sourcePrefs.getTimeRangeFilterType());
		prefs.setCustomViewIndex(sourcePrefs.getCustomViewIndex());
		prefs.setRaster(sourcePrefs.getRaster());
		prefs.setVirtualRaster(sourcePrefs.getVirtualRaster());
		prefs.setColumnsPersistedState(sourcePrefs.getColumnsPersistedState());
		
		return prefs;
	}
}
