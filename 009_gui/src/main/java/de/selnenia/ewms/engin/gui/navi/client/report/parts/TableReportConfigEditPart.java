/*
 * Shows a table report's data for a saved configuration and stores the user's column layout back
 * into it. postConstruct loads the config, its structure object, the report and its normalized
 * table, builds a VarTableView, restores any stored column state and publishes the view as the
 * only exportable item. Width changes on any column mark the part dirty, and save serializes the
 * columns into the config. reload takes each new time range filter and reloads the view once it
 * exists.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.report.TableReportConfigDAO;
import de.selnenia.ewms.core.client.report.TableReportDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.model.IExportable;
import de.selnenia.ewms.core.fx.tables.VarTableView;
import de.selnenia.ewms.core.report.TableReport;
import de.selnenia.ewms.core.report.TableReportConfig;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ui.fx.utils.ColumnsPersistedState;

import java.util.Collections;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.Property;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.fx.core.di.ContextValue;

public class TableReportConfigEditPart {

	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.report.tableconfig";

	@Inject
	private TableReportConfig config;
	@Inject
	private MPart part;

	/**
	 * Set by the injected reload method, which runs before postConstruct, so the view is built
	 * with the current filter.
	 */
	private ITimeRangeFilter timeRangeFilter;

	private VarTableView varTableView;

	@Inject
	@ContextValue("exportable-items")
	private Property<List<IExportable>> exportItems;
	
	@PostConstruct
	public void postConstruct(BorderPane parent, Scene scene) {

		TableReport tableReport;
		Table table;
		Transaction trx = Transactions.begin();
		try {
			// The config, its structure object and its report are read without null checks, so all
			// three must be set on the injected config.
			config = TableReportConfigDAO.get(trx, config.getId());

			config.setStructureObject(StructureObjectDAO.get(trx, config.getStructureObject().getId()));

			tableReport = TableReportDAO.get(trx, config.getTableReport().getId());
			table = TableDAO.loadNormalized(trx, tableReport.getTable().getId());
		} finally {
			Transactions.close(trx);
		}

		varTableView = new VarTableView(table, config.getStructureObject(), scene.getWindow(), timeRangeFilter, tableReport.getVirtualRaster());

		parent.setCenter(varTableView);
		// A stored layout that fails to parse or restore is reported in a dialog, and the part
		// still opens with the view.
		if (config.getConfig() != null) {
			try {
				ColumnsPersistedState state = ColumnsPersistedState.parse(config.getConfig());
				if (state != null) {
					TableView<?> reportObject = varTableView.getReportObject();
					state.restoreColumnsState(reportObject.getColumns());
				}
			} catch (Exception exc) {
				ExceptionDialog dlg = new ExceptionDialog(exc);
				dlg.setContentText("Error restoring column state");
				dlg.show();
			}
		}
		
		exportItems.setValue(Collections.singletonList(varTableView));

		TableView<?> tableView = varTableView.getReportObject();
		// Widths are watched only after the layout is restored, so restoring does not itself mark
		// the part dirty.
		addColumnWithListener(o -> part.setDirty(true), tableView.getColumns());
	}

	/**
	 * Walks the column tree depth first, adding the same listener to every column and its nested
	 * columns; a column without children ends the recursion.
	 */
	public <T> void addColumnWithListener(InvalidationListener il, ObservableList<TableColumn<T,?>> columns) {		
		for (TableColumn<T, ?> column : columns) {
			column.widthProperty().addListener(il);
			
			addColumnWithListener (il, column.getColumns());
		}
	}
	

	@Inject
	public void reload(ITimeRangeFilter timeRangeFilter) {
		this.timeRangeFilter = timeRangeFilter;
		
		if (varTableView != null) {
			varTableView.loadData(timeRangeFilter);
		}
	}
	
	@Persist 
	protected void save() {
		Transaction trx = Transactions.begin();
		try {
			// The current column state replaces any stored config text; any failure shows a dialog
			// and rolls back, leaving the part dirty.
			ColumnsPersistedState state = new ColumnsPersistedState();
			TableView<?> view = varTableView.getReportObject();
			state.persistColumns(view.getColumns());
			
			config.setConfig(state.toString());
			
			TableReportConfigDAO.saveOrUpdate(trx, config);
			Transactions.commitSync(trx);
			part.setDirty(false);
		} catch (Exception exc) {
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error persisting table state");
			dlg.show();
			
			Transactions.rollback(trx);
			return;
		} finally {
			Transactions.close(trx);
		}
	}
}
