/*
 * Imports variable instance settings from an Excel workbook the user picks. getExcelFile asks for
 * a .xlsx or .xls file and remembers its folder in preferences. readExcelWorkbook then parses the
 * file in a task, sending every sheet after the first through readLine inside one transaction.
 * That transaction is committed at the end, or rolled back when an exception escapes the sheet
 * loop. readLine copies each row's cell texts into the column map shared with
 * ExportVariableInstancesToExcel. It then looks up the instance by id and updates its description,
 * PLC unit, data source key, group and source, using the groups and sources that readExcelWorkbook
 * loaded into fields beforehand.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.handlers;

import com.google.common.collect.ImmutableMap;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.datasource.DataGroupDAO;
import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.engin.gui.system.processinterface.handlers.ExportVariableInstancesToExcel.ExportImportColumn;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map.Entry;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.osgi.service.prefs.BackingStoreException;

public class ImportVariableInstancesFromExcel {

	/**
	 * Static node shared by all handler instances; it stores the last folder a file was picked
	 * from under the key ArchiveVariableImportPath.
	 */
	private static final IEclipsePreferences prefNode = InstanceScope.INSTANCE.getNode("gui-prefs");
	@Log @Inject private Logger logger;
	/**
	 * Owner of the file chooser and the failure dialog; execute sets it before anything else runs.
	 */
	private Stage stage;
	/**
	 * Loaded at the start of each import and searched by name in readLine, so readLine must only
	 * run after they are filled.
	 */
	private DataGroup[] dataGroups;
	private DataSource[] dataSources;
	private Workbook myWorkbook;
	/**
	 * The same map instance as the export's column definitions, keyed by names such as varName and
	 * instanceId; readLine stores the current row's text in each column object.
	 */
	private static ImmutableMap<String, ExportImportColumn> importColumns = ExportVariableInstancesToExcel.exportImportColumns;

	@Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item, final Stage stage) {
		this.stage = stage;
		// A cancelled chooser yields null, which readExcelWorkbook treats as nothing to import.
		readExcelWorkbook(getExcelFile());
	}

	private File getExcelFile() {
		FileChooser fileChooser = new FileChooser();
		ExtensionFilter xlsxExtFilter = new FileChooser.ExtensionFilter("EXCEL files (*.xlsx)", "*.xlsx");
		ExtensionFilter xlsExtFilter = new FileChooser.ExtensionFilter("EXCEL files (*.xls)", "*.xls");
		fileChooser.getExtensionFilters().add(xlsxExtFilter);
		fileChooser.getExtensionFilters().add(xlsExtFilter);
		// Uses the user's home directory when no folder was stored, and again below when the
		// stored folder no longer exists.
		String importPath = prefNode.get("ArchiveVariableImportPath", System.getProperty("user.home"));
		File importFolder = new File(importPath);
		if(!importFolder.exists() || !importFolder.isDirectory()) 
			importFolder = new File(System.getProperty("user.home"));
		fileChooser.setInitialDirectory(importFolder);
		File file = fileChooser.showOpenDialog(stage);
		try {
			if (file != null) {
				// The chosen file's folder is remembered, so the next import opens there.
				String folderName = file.isDirectory() ? file.getPath() : file.getParent();
				prefNode.put("ArchiveVariableImportPath", folderName);
				try {
					// A failed flush is only printed; the file is still returned and the import
					// goes on.
					prefNode.flush();
				} catch (BackingStoreException e) {
					e.printStackTrace();
				}
				return file;
			} else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	private void readExcelWorkbook(File file) {
		if(file == null) return;
		
		// Dialogs raised inside call are posted with Platform.runLater so they are built on the FX
		// application thread.
		CallableTask<Void> task = new CallableTask<Void>() {
			
			@Override
			public Void call() throws Exception {
				updateTitle(String.format("Import of Variable Signal configuration from %s", file.getName()));

				FileInputStream fis = new FileInputStream(file);
				myWorkbook = WorkbookFactory.create(fis);
				int nrOfSheets = myWorkbook.getNumberOfSheets();
				// Progress runs from 0 to nrOfSheets-1. With 3 sheets it reports 0/2, then 1/2 and
				// 2/2 as sheets 1 and 2 finish.
				updateProgress(0, nrOfSheets - 1);
				// A workbook with only one sheet imports nothing, because the first sheet is never
				// read.
				if (nrOfSheets > 1) {
					Transaction trx = Transactions.begin();
					try {
						// Groups and sources are read once per import, in the same transaction as
						// all updates.
						dataGroups = DataGroupDAO.getAll(trx);
						dataSources = DataSourceDAO.getAll(trx);
						Sheet sheet = null;
						// Starts at index 1, so the first sheet is skipped.
						for (int i = 1; i < nrOfSheets; i++) {
							sheet = myWorkbook.getSheetAt(i);
							if(sheet != null)
							{
								updateMessage(String.format("Reading Sheet %s", sheet.getSheetName()));
								// The last row index is used, so rows after empty rows are
								// reached as well.
								int nrOfRows = sheet.getLastRowNum() + 1;
								// Row 0 of each sheet is never imported.
								for (int j = 1; j < nrOfRows; j++)
								{
									Row row = sheet.getRow(j);
									// Missing rows inside the used range are logged and skipped.
									if(row != null)
									readLine(row, trx);
									else
										logger.errorf("row %d is null", j);
								}
							}							
							updateProgress(i, nrOfSheets - 1);
						}
						// All row updates are committed together, only after every sheet has been
						// read.
						Transactions.commitSync(trx);
					} catch (Exception e) {
						e.printStackTrace();
						// An exception escaping the loop discards every update, as the dialog
						// states. The rethrow ends the task with that failure.
						Transactions.rollback(trx);
						Platform.runLater(() -> {
							ExceptionDialog dlg = new ExceptionDialog(e);
							dlg.initOwner(stage);
							dlg.setHeaderText("Import failed");
							dlg.setContentText(String.format("Nothing was imported from %s.", file.getName()));
							dlg.showAndWait();
						});
						throw e;
					} finally {
						// The transaction is closed on both the commit and the rollback path.
						Transactions.close(trx);
					}
				}
				myWorkbook.close();
				return null;
			}
		};

		// now execute the task
		TaskUtils.executeUITask(task).consumeResult((status, result) -> Platform.runLater(() -> {
			// remove the finished task from the view
			TaskUtils.removeTaskFromView(task);
		}));
		
	}

	/**
	 * Maps one row onto one variable instance. An exception outside the inner per-cell handler is
	 * caught at the end and logged with the row's texts, so a bad row does not stop the import.
	 */
	private void readLine(Row row, Transaction trx) 
	{	
		DataGroup actDataGroup = null;
		DataSource actDataSource = null;
		String cellValue = "";
		try 
		{
			// Each column is read at its configured position, and its text is written into the
			// shared column object for the lookups below.
			for (Entry<String, ExportImportColumn> exportImportColumn : importColumns.entrySet()) 
			{
				try {
					ExportImportColumn ec = exportImportColumn.getValue();
					Cell cell = row.getCell(ec.getPosition());
					if(cell != null) {
						CellType cellType = cell.getCellType();				
						switch (cellType) 
						{
						case NUMERIC:
							// Whole numeric values are read without a decimal part, so an id of
							// 12 is read as "12".
							Double cd = cell.getNumericCellValue();
							cellValue = !cd.isInfinite() && cd == Math.floor(cd) ? String.valueOf(cd.longValue()) : cd.toString();
							break;
						case STRING:
							cellValue = !cell.getStringCellValue().isEmpty() ? cell.getStringCellValue() : "";
							break;
						// Formula, blank and error cells are all read as empty text.
						case FORMULA:
							cellValue = "";
							break;
						case BLANK:
							cellValue = "";
							break;
						case BOOLEAN:
							// Boolean cells become "true" or "false".
							cellValue = Boolean.valueOf(cell.getBooleanCellValue()).toString();
							break;
						case ERROR:
							cellValue = "";
							break;
						default:
							cellValue = "";
							break;
						}
					} else {
						cellValue = "";
					}
					ec.setValue(cellValue);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}				
					
			String varName = importColumns.get("varName").getValue();
			String varInstId = importColumns.get("instanceId").getValue();
			// Rows lacking a variable name or instance id are skipped without an error.
			if(varName != null && !varName.isEmpty() && varInstId != null && !varInstId.isEmpty())
			{				
				// A non-integer id such as "12.5" throws here and the row goes to the outer
				// handler.
				Integer viId = Integer.valueOf(varInstId);
				// An id with no stored instance leaves the row without effect.
				VariableInstance variableInstance = VariableInstanceDAO.get(trx, viId);
				if(variableInstance != null) 
				{
					// The variable is loaded on its own so its PLC unit can be changed and saved
					// next to the instance.
					Variable variable = VariableDAO.get(trx, variableInstance.getVariable().getId());
					if(importColumns.get("instanceDescription").getValue() != null) 
						variableInstance.setDescription(importColumns.get("instanceDescription").getValue());	
					
					// Set PlcSourceMU
					String plcMeasuringUnitSource = importColumns.get("plcMeasuringUnitSource").getValue();
					// The source column picks the target: InstancePLC sets the unit on the
					// instance, VariablePLC on the variable, and any other text changes neither.
					if (plcMeasuringUnitSource != null && !plcMeasuringUnitSource.isEmpty())
					{							
						if (importColumns.get("plcMeasuringUnit").getValue() != null && importColumns.get("plcMeasuringUnit").getValue() != ""){
							if (plcMeasuringUnitSource.equals("InstancePLC")) 
								variableInstance.setPlcSourceMU(MeasuringUnit.CONVERTER.fromString(importColumns.get("plcMeasuringUnit").getValue()));
							else if (plcMeasuringUnitSource.equals("VariablePLC")) 								
								variable.setPlcSourceMU(MeasuringUnit.CONVERTER.fromString(importColumns.get("plcMeasuringUnit").getValue()));
						}
					}					
					
					if(importColumns.get("opcId").getValue() != null) 
						variableInstance.setPlcDatasourceKey(importColumns.get("opcId").getValue());
					
					if(importColumns.get("dataGroup").getValue() != null) 
					{
						// The first group whose name equals the cell text wins. With no match, the
						// instance keeps its group and actDataGroup stays null.
						for (DataGroup dg : dataGroups) {
							if(dg.getName().equals(importColumns.get("dataGroup").getValue())) {
								variableInstance.setPlcDataGroup(dg);		
								actDataGroup = dg;
								break;
							}					
						}
					}					
					if(importColumns.get("dataSource").getValue() != null) 
					{
						for (DataSource ds : dataSources) 
						{
							if(ds.getName().equals(importColumns.get("dataSource").getValue())) 
							{
								// A matching source is applied only through the group chosen
								// above, so without a group match the source column has no effect.
								if(actDataGroup != null) {
									actDataGroup.setDataSource(ds);										
									actDataSource = ds;
								}
								break;
							}					
						}
					}
					// A DAO failure here is printed, and the row's saves that ran before it stay
					// in the transaction.
					try {
						VariableInstanceDAO.saveOrUpdate(trx, variableInstance);
						VariableDAO.saveOrUpdate(trx, variable);
						if(actDataGroup != null)
							DataGroupDAO.saveOrUpdate(trx, actDataGroup);
						if(actDataSource != null)
							DataSourceDAO.saveOrUpdate(trx, actDataSource);
					} catch (DAOOperationException e) {							
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			// The log text starts with the sheet name and appends each column's cell text, using
			// EMPTY for missing or empty cells, separated by bars.
			String rowString = row.getSheet().getSheetName();
			for (Entry<String, ExportImportColumn> exportImportColumn : importColumns.entrySet()) {						
				ExportImportColumn ec = exportImportColumn.getValue();
				Cell cell = row.getCell(ec.getPosition());				
				// The cell text is taken with toString, which works for every cell type.
				String cellString = cell != null && !cell.toString().isEmpty() ? cell.toString() : "EMPTY";
				rowString += cellString + " | ";
			}
			String message = String.format("row = %s", rowString);
			logger.error(message, e);
		}
	}

	/**
	 * The command is enabled only for a selected DataSource, though execute never reads the
	 * selection.
	 */
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		if (item == null) return false;
		if (!(item.getValue() instanceof DataSource)) return false;
		return true;
	}

}
