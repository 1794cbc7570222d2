/*
 * Exports the PLC-type variable instances found below the structure roots into an Excel workbook.
 * It writes one protected sheet per structure object that has such instances, a Summary sheet with
 * counts and a hidden Dropdownlists sheet. execute asks for a file through getExcelFile, builds
 * fonts and cell styles on the new workbook and writes the Summary headers. It then runs
 * createSheets in a background task, which walks the structure tree inside one transaction and
 * writes the rows. Each export's ExportConfig carries the workbook, the output stream and the
 * running sheet and row counters that every helper shares. The cell styles are instance fields, so
 * setExcelProperties must run before any cell is styled.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.handlers;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.datasource.DataGroupDAO;
import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.utils.TaskUtils;
import de.selnenia.ui.model.UIModelElement;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.inject.Named;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FontFormatting;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.osgi.service.prefs.BackingStoreException;

public class ExportVariableInstancesToExcel {

	/**
	 * Preference node whose key "ArchiveVariableExportPath" remembers the folder of the last
	 * chosen export file. getExcelFile reads it as the chooser's start folder and writes it back
	 * after a choice.
	 */
	private static final IEclipsePreferences prefNode = InstanceScope.INSTANCE.getNode("gui-prefs");

	/**
	 * Passed to getExcelFile as the initial file name offered by the save dialog.
	 */
	private static final String itemName = "ArchiveVariables";

	/**
	 * Set at the start of execute and used as the owner window for the chooser and the error
	 * dialogs.
	 */
	private Stage stage;

	/**
	 * Taken from the current workbook in setExcelProperties.
	 */
	private CreationHelper creationHelper;

	/**
	 * Cell styles belong to one workbook, so setExcelProperties rebuilds all of them for each
	 * export's new workbook. The locked flag takes effect only on sheets that createSheets later
	 * protects, and cells with an unlocked style stay editable there.
	 */
	private CellStyle lockedHeaderStyle;
	private CellStyle lockedRedHeaderStyle;

	private CellStyle unlockedCellStyle;
	private CellStyle unlockedRedCellStyle;

	private CellStyle lockedCellStyle;
	private CellStyle lockedBoldCellStyle;
	private CellStyle lockedRedCellStyle;
	private CellStyle lockedRedSumCellStyle;

	/**
	 * Fonts built in setExcelProperties: f1 is 12-point bold for headers, f2 is 10-point regular
	 * for cells, and f3 is 10-point bold for the Sum label.
	 */
	private Font f1;
	private Font f2;
	private Font f3;

	/**
	 * Column layout shared by the header row and the data rows. ImmutableMap keeps builder order,
	 * so both loops visit the columns in the listed order. position is the zero-based column index
	 * (0 is A, 6 is G), readOnly picks the locked style and hidden hides the column. The summary
	 * formulas refer to columns G, H and I (result OPC identifier, data group and server), so
	 * changing positions here also means changing those formulas.
	 */
	public static ImmutableMap<String, ExportImportColumn> exportImportColumns = ImmutableMap
			.<String, ExportImportColumn>builder()

			.put("instanceId", new ExportImportColumn("Instance Id", true, false, 0))
			.put("varName", new ExportImportColumn("Variable Name", true, false, 1))
			.put("location", new ExportImportColumn("Location", true, false, 2))
			.put("varDescription", new ExportImportColumn("Variable Desription", true, false, 3))
			.put("instanceDescription", new ExportImportColumn("Instance Description", false, false, 4))
			.put("opcId", new ExportImportColumn("OPC-Identifier", false, false, 5))
			.put("resultOpcId", new ExportImportColumn("Result OPC-Identifier", false, false, 6))
			.put("dataGroup", new ExportImportColumn("Data Group", false, false, 7))
			.put("dataSource", new ExportImportColumn("OPC Server", false, false, 8))
			.put("plcMeasuringUnitSource", new ExportImportColumn("Plc Measuring Unit Source", false, false, 9))
			.put("plcMeasuringUnit", new ExportImportColumn("Plc MeasuringUnitId", false, false, 10)).build();

	/**
	 * Runs on the UI thread: the file dialog and the style setup happen here, and only sheet
	 * building and writing move to the background task. setExcelProperties must come before
	 * setSummarySheet because the Summary headers use lockedHeaderStyle.
	 */
	@Execute
	public void execute(Stage stage) {

		this.stage = stage;
		ExportConfig exportConfig = getExcelFile(ExportVariableInstancesToExcel.itemName);
		// A null workbook means the chooser was cancelled, or opening the file failed and no retry
		// followed.
		if (exportConfig.myWorkbook == null) {
			return;
		}

		setExcelProperties(exportConfig.myWorkbook);
		setSummarySheet(exportConfig);

		CallableTask<Void> task = new CallableTask<Void>() {

			@Override
			public Void call() throws Exception {

				try {

					// createSheets wraps any failure in a RuntimeException, which reaches the
					// catch below.
					createSheets(exportConfig);

					// The workbook is written and closed inside the background task. Any exception
					// is reported to the user, and a partial or empty file may remain.
					exportConfig.myWorkbook.write(exportConfig.fos);
				} catch (Exception e) {
					e.printStackTrace();
					// The dialog must be built on the JavaFX application thread, so the worker
					// hands it over with runLater.
					Platform.runLater(() -> {
						ExceptionDialog dlg = new ExceptionDialog(e);
						dlg.initOwner(stage.getScene().getWindow());
						dlg.setHeaderText("Fehler!");
						dlg.setContentText("Fehler beim Schreiben der EXCEL-Datei.");
						dlg.showAndWait();
					});
				} finally {
					// The stream and the workbook are closed in separate try blocks, so a failure
					// closing one still lets the other close.
					try {
						exportConfig.fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						exportConfig.myWorkbook.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return null;
			}
		};

		// When the task ends, whatever its status, its entry is removed from the task view on the
		// FX thread.
		TaskUtils.executeUITask(task).consumeResult((status, result) -> {
			Platform.runLater(() -> {
				TaskUtils.removeTaskFromView(task);
			});

		});

	}

	/**
	 * Shows a save dialog, remembers the chosen folder, opens the output stream and creates an
	 * empty workbook whose format follows the file extension. The returned config has a null
	 * workbook when no file was chosen.
	 */
	private ExportConfig getExcelFile(String itemName) {

		ExportConfig exportConfig = new ExportConfig();

		FileChooser fileChooser = new FileChooser();

		FileChooser.ExtensionFilter xlsxExtFilter = new FileChooser.ExtensionFilter("EXCEL files (*.xlsx)", "*.xlsx");
		FileChooser.ExtensionFilter xlsExtFilter = new FileChooser.ExtensionFilter("EXCEL files (*.xls)", "*.xls");
		fileChooser.getExtensionFilters().add(xlsxExtFilter);
		fileChooser.getExtensionFilters().add(xlsExtFilter);

		// Falls back to the user's home folder when no preference is stored, or when the stored
		// folder no longer exists or is not a directory.
		String exportPath = prefNode.get("ArchiveVariableExportPath", System.getProperty("user.home"));
		File exportFolder = new File(exportPath);

		if (!exportFolder.exists() || !exportFolder.isDirectory()) {
			exportFolder = new File(System.getProperty("user.home"));
		}
		fileChooser.setInitialDirectory(exportFolder);
		fileChooser.setInitialFileName(String.format("%s", itemName));

		File file = fileChooser.showSaveDialog(this.stage);

		ButtonType bt = null;

		// The loop repeats only when the error dialog returns OK; closing it counts as Cancel. It
		// retries the same file without asking again. A cancelled chooser leaves the workbook
		// null, and execute then stops.
		do {
			try {
				if (file != null) {

					exportConfig.fileName = file.getName();

					// The folder saved for next time is the chosen file's parent, or the path
					// itself if a directory was chosen.
					String folderName = file.isDirectory() ? file.getPath() : file.getParent();
					prefNode.put("ArchiveVariableExportPath", folderName);
					try {
						// A failed flush is only logged, and the export continues.
						prefNode.flush();
					} catch (BackingStoreException e) {
						e.printStackTrace();
					}

					// Opening the stream creates or truncates the file before any content exists.
					// If it cannot be opened, the catch below offers a retry.
					exportConfig.fos = new FileOutputStream(file);
					// The match is exact and case-sensitive: only "xlsx" gives an XSSFWorkbook,
					// while "XLSX", "xls" or no extension at all give an HSSFWorkbook.
					if (Files.getFileExtension(file.getName()).equals("xlsx")) {
						exportConfig.myWorkbook = new XSSFWorkbook();
					} else {
						exportConfig.myWorkbook = new HSSFWorkbook();
					}
					// Any value other than OK ends the loop.
					bt = ButtonType.FINISH;
				}
			} catch (Exception exc) {

				ExceptionDialog dlg = new ExceptionDialog(exc);
				dlg.initOwner(this.stage.getScene().getWindow());
				dlg.setHeaderText("Fehler!");
				dlg.setContentText("Unbehandelter Fehler beim Speichern der EXCEL-Datei.\nMöchten sie es nochmal versuchen?");
				// Adds a Cancel button next to the dialog's own buttons; any result other than OK
				// ends the loop.
				dlg.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
				dlg.showAndWait();

				bt = dlg.getResult();
				// A null result is turned into OK, so it leads to one more attempt with the same
				// file.
				if (bt == null) {
					bt = ButtonType.OK;
				}

			}
		} while (bt != null && bt == ButtonType.OK);

		return exportConfig;
	}

	/**
	 * Creates the three fonts and all cell styles on the given workbook and stores them in the
	 * fields every cell helper uses. It must run once per workbook, before any styled cell is
	 * written.
	 */
	private void setExcelProperties(Workbook myWorkbook) {

		creationHelper = myWorkbook.getCreationHelper();

		f1 = myWorkbook.createFont();
		f1.setFontName("Arial");
		f1.setFontHeightInPoints((short) 12);
		f1.setBold(true);

		f2 = myWorkbook.createFont();
		f2.setFontName("Arial");
		f2.setFontHeightInPoints((short) 10);
		f2.setBold(false);

		f3 = myWorkbook.createFont();
		f3.setFontName("Arial");
		f3.setFontHeightInPoints((short) 10);
		f3.setBold(true);

		lockedHeaderStyle = myWorkbook.createCellStyle();
		lockedHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
		lockedHeaderStyle.setFont(f1);
		lockedHeaderStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		lockedHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		lockedHeaderStyle.setLocked(true);

		lockedRedHeaderStyle = myWorkbook.createCellStyle();
		lockedRedHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
		lockedRedHeaderStyle.setFont(f1);
		lockedRedHeaderStyle.setFillForegroundColor(IndexedColors.ROSE.getIndex());
		lockedRedHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		lockedRedHeaderStyle.setLocked(true);

		unlockedCellStyle = myWorkbook.createCellStyle();
		unlockedCellStyle.setAlignment(HorizontalAlignment.LEFT);
		unlockedCellStyle.setFont(f2);
		unlockedCellStyle.setLocked(false);

		unlockedRedCellStyle = myWorkbook.createCellStyle();
		unlockedRedCellStyle.setAlignment(HorizontalAlignment.LEFT);
		unlockedRedCellStyle.setFont(f2);
		unlockedRedCellStyle.setLocked(false);

		lockedCellStyle = myWorkbook.createCellStyle();
		lockedCellStyle.setAlignment(HorizontalAlignment.LEFT);
		lockedCellStyle.setFont(f2);
		lockedCellStyle.setLocked(true);

		lockedBoldCellStyle = myWorkbook.createCellStyle();
		// The medium top border on both Sum styles separates the final Sum row from the rows above
		// it.
		lockedBoldCellStyle.setBorderTop(BorderStyle.MEDIUM);
		lockedBoldCellStyle.setAlignment(HorizontalAlignment.LEFT);
		lockedBoldCellStyle.setFont(f3);
		lockedBoldCellStyle.setLocked(true);

		lockedRedCellStyle = myWorkbook.createCellStyle();
		lockedRedCellStyle.setAlignment(HorizontalAlignment.LEFT);
		lockedRedCellStyle.setFont(f2);
		lockedRedCellStyle.setLocked(true);

		lockedRedSumCellStyle = myWorkbook.createCellStyle();
		lockedRedSumCellStyle.setBorderTop(BorderStyle.MEDIUM);
		lockedRedSumCellStyle.setAlignment(HorizontalAlignment.LEFT);
		lockedRedSumCellStyle.setFont(f2);
		lockedRedSumCellStyle.setLocked(true);

	}

	/**
	 * Walks the structure tree inside one transaction, then writes one sheet and one Summary row
	 * for each structure object that has PLC instances, and finally the Sum row. Any exception is
	 * logged and rethrown as a RuntimeException, and the transaction is closed in every case.
	 */
	private void createSheets(ExportConfig exportConfig) {

		TreeNode structureRootNode = new TreeNode();
		Map<Integer, StructureObject> structureObjectMap = new HashMap<Integer, StructureObject>();
		Map<String, StructureObject> sortedStructureObjectMap = new TreeMap<String, StructureObject>();

		Transaction trx = Transactions.begin();

		try {

			// Roots are keyed by local name so they are traversed alphabetically. If two roots
			// share a local name, only the later one is kept.
			SortedMap<String, StructureObject> so = new TreeMap<>();

			for (StructureObject structureObject : StructureObjectDAO.getRoots(trx)) {
				so.put(structureObject.getLocalName(), structureObject);
			}
			for (StructureObject structureObject : so.values()) {

				// structureObjectMap marks visited objects, so a structure reached again under
				// another root is neither walked nor exported twice.
				if (!structureObjectMap.containsKey(structureObject.getId())) {

					structureObjectMap.put(structureObject.getId(), structureObject);
					sortedStructureObjectMap.put(structureObject.getName(), structureObject);
					getStructure(trx, structureObject, structureRootNode, structureObjectMap);
				}
			}

			String format = null;
			// Covers one Summary row per visited structure object below the header; for example,
			// 12 objects give C2:E13. Objects that get no sheet still count toward this size.
			format = String.format("C2:E%d", structureObjectMap.size() + 1);

			// Highlight non-zero counts of unassigned entries in the summary
			SheetConditionalFormatting condFormatting = exportConfig.summarySheet.getSheetConditionalFormatting();
			// Any count above zero in the three "not assigned" columns is shown red, bold and
			// italic.
			ConditionalFormattingRule rule = condFormatting.createConditionalFormattingRule(ComparisonOperator.GT,
					"0");
			FontFormatting ff = rule.createFontFormatting();
			ff.setFontColorIndex(IndexedColors.RED.index);
			ff.setFontStyle(true, true);
			CellRangeAddress[] regions = { CellRangeAddress.valueOf(format) };
			condFormatting.addConditionalFormatting(regions, rule);

			// Holds the three choices for the measuring unit source column in A1:C1. The
			// "UnitSource" name below points at that range, so each data validation can refer to
			// the list by name.
			exportConfig.dropDownListsSheet = exportConfig.myWorkbook.createSheet("Dropdownlists");
			Row choiceRow = exportConfig.dropDownListsSheet.createRow(0);
			choiceRow.createCell(0).setCellValue("Variable");
			choiceRow.createCell(1).setCellValue("InstancePLC");
			choiceRow.createCell(2).setCellValue("VariablePLC");

			Name name = exportConfig.myWorkbook.createName();
			name.setRefersToFormula("Dropdownlists!$A$1:$C$1");
			name.setNameName("UnitSource");

			// structureRootNode holds a flat, sorted list of structure objects, and each child
			// list holds that object's PLC instances sorted by variable name.
			for (TreeNode structureTreeNode : structureRootNode.getChildren()) {

				StructureObject structureObject = (StructureObject) structureTreeNode.getData();

				// A structure object whose instances were all of a non-PLC type has a node without
				// children and gets no sheet.
				if (!structureTreeNode.getChildren().isEmpty()) {

					Sheet sheet = createSheetAndHeadline(exportConfig, structureObject);
					// Row 0 is the header, so data rows start at index 1.
					exportConfig.rootRowIndex++;

					// summaryRowIndex already points past the header and the earlier sheets' rows,
					// so this row belongs to the current sheet.
					Row summaryRow = exportConfig.summarySheet.createRow(exportConfig.summaryRowIndex);

					List<TreeNode> varTreeNodes = structureTreeNode.getChildren();

					for (TreeNode varTreeNode : varTreeNodes) {

						VariableInstance variableInstance = (VariableInstance) varTreeNode.getData();

						Row row = sheet.createRow(exportConfig.rootRowIndex);

						Variable variable = variableInstance.getVariable();

						Integer groupId = null;
						DataGroup opcGroup = null;
						DataSource opcServer = null;

						// Group and server both come from the result PLC data group. If the group
						// has no id or cannot be loaded, both stay null and their cells are
						// written blank.
						if (variableInstance.getResultPlcDataGroup() != null) {

							groupId = variableInstance.getResultPlcDataGroup().getId();

							if (groupId != null) {

								opcGroup = DataGroupDAO.get(trx, groupId);

								if (opcGroup != null) {
									opcServer = DataSourceDAO.get(trx, opcGroup.getDataSource().getId());
								}
							}

						}

						try {
							// Decides the unit source. A non-empty instance PLC unit gives
							// "InstancePLC" and that unit. Otherwise the variable's PLC unit gives
							// "VariablePLC", and if that is empty too, the variable's own
							// measuring unit is used and the source becomes "Variable". For
							// example, no instance unit and no variable PLC unit yield source
							// "Variable" with the variable's measuring unit.
							String plcMeasuringUnitSource = MeasuringUnit.CONVERTER
									.toString(variableInstance.getPlcSourceMU());
							plcMeasuringUnitSource = (plcMeasuringUnitSource != null && !plcMeasuringUnitSource.isEmpty())
									? "InstancePLC"
									: "VariablePLC";

							String measUnit;

							if (plcMeasuringUnitSource.equals("InstancePLC")) {
								measUnit = MeasuringUnit.CONVERTER.toString(variableInstance.getPlcSourceMU());
							} else {
								measUnit = MeasuringUnit.CONVERTER.toString(variable.getPlcSourceMU());
								if (measUnit == null || measUnit.isEmpty()) {
									measUnit = MeasuringUnit.CONVERTER.toString(variable.getMeasuringUnit());
									plcMeasuringUnitSource = "Variable";
								}
							}

							String varDescription = variable.getDescription();
							String instanceDescription = variableInstance.getDescription();

							String dataSourceKey = variableInstance.getPlcDatasourceKey(); 
							// Whitespace-only keys become null, so the cell stays blank and the
							// Summary counts the instance as not assigned.
							dataSourceKey = (dataSourceKey != null && !(dataSourceKey.trim().isEmpty())) ? variableInstance.getPlcDatasourceKey() : null;

							String resultDataSourceKey = variableInstance.getResultPlcDatasourceKey();
							resultDataSourceKey = (resultDataSourceKey != null && !(resultDataSourceKey.trim().isEmpty())) ? variableInstance.getResultPlcDatasourceKey() : null;

							// Each key picks a value computed above. The column's position, not
							// the iteration order, decides where the cell lands.
							for (Entry<String, ExportImportColumn> exportColumn : exportImportColumns.entrySet()) {

								switch (exportColumn.getKey()) {

									case "instanceId":

										createExportCell(exportColumn.getValue(), variableInstance.getId().toString(),
												row);

										break;

									case "varName":

										createExportCell(exportColumn.getValue(), variable.toString(), row);

										break;

									case "dataSource":

										String dataServerId = (opcServer != null) ? opcServer.getName() : null;

										createExportCell(exportColumn.getValue(), dataServerId, row);

										break;

									case "varDescription":

										createExportCell(exportColumn.getValue(), varDescription, row);

										break;

									case "instanceDescription":

										createExportCell(exportColumn.getValue(), instanceDescription, row);

										break;

									case "location":

										// The location text comes from structureObjectMap, looked
										// up through the owner that getStructure set on the
										// instance.
										createExportCell(exportColumn.getValue(),
												structureObjectMap.get(variableInstance.getStructureObject().getId()).toString(),
												row);
										break;

									case "opcId":

										createExportCell(exportColumn.getValue(), dataSourceKey, row);

										break;

									case "resultOpcId":

										createExportCell(exportColumn.getValue(), resultDataSourceKey, row);

										break;

									case "dataGroup":

										String dataGroupId = (opcGroup != null) ? opcGroup.getName() : null;

										createExportCell(exportColumn.getValue(), dataGroupId, row);

										break;

									case "plcMeasuringUnitSource":

										// The dropdown validation takes its row from rootRowIndex,
										// so rootRowIndex must still equal this row's index here.
										createLinkedDropdownListCell(exportConfig, exportColumn.getValue(), plcMeasuringUnitSource,
												row, sheet);

										break;

									case "plcMeasuringUnit":

										createExportCell(exportColumn.getValue(), measUnit, row);

										break;

										default:
											break;

								}
							}

							// Advanced only after a complete row. If anything above throws, the
							// exception is logged and the next instance is written at the same row
							// index.
							exportConfig.rootRowIndex++;
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					String formel;

					// Column A links to cell A2 of the sheet. For example, sheet "Pump (id 7)" in
					// file "ArchiveVariables.xlsx" gives HYPERLINK("[ArchiveVariables.xlsx]'Pump
					// (id 7)'!A2","Pump (id 7)").
					createHyperlinkCell(exportConfig, 0, summaryRow, lockedCellStyle, sheet.getSheetName());

					// Counts the non-empty cells in column A, the instance ids, minus one for the
					// header.
					formel = String.format("COUNTA('%s'!A:A)-1", sheet.getSheetName());
					createSummaryFormulaCell(exportConfig, 1, summaryRow, lockedCellStyle, formel);

					// Each "not assigned" count is the instance count in column B minus the filled
					// cells of one data column, less its header. summaryRowIndex + 1 turns the
					// zero-based row into Excel's one-based row. Example: 5 instances with 3
					// result identifiers give COUNTA 4, so 5 - (4 - 1) = 2.
					formel = String.format("B%d-(COUNTA('%s'!G:G)-1)", exportConfig.summaryRowIndex + 1,
							sheet.getSheetName());
					createSummaryFormulaCell(exportConfig, 2, summaryRow, lockedRedCellStyle, formel);

					formel = String.format("B%d-(COUNTA('%s'!H:H)-1)", exportConfig.summaryRowIndex + 1,
							sheet.getSheetName());
					createSummaryFormulaCell(exportConfig, 3, summaryRow, lockedRedCellStyle, formel);

					formel = String.format("B%d-(COUNTA('%s'!I:I)-1)", exportConfig.summaryRowIndex + 1,
							sheet.getSheetName());
					createSummaryFormulaCell(exportConfig, 4, summaryRow, lockedRedCellStyle, formel);

					exportConfig.summaryRowIndex++;

					// Treats positions as running from 0 to size-1, so for the eleven entries the
					// loop covers columns A to K.
					for (int colIndex = 0; colIndex < exportImportColumns.size(); colIndex++) {
						sheet.autoSizeColumn(colIndex);
					}

					// Protection makes the locked styles take effect, while cells written with
					// unlockedCellStyle stay editable.
					sheet.protectSheet("");

					// Counts the data sheets created so far; used below to place the list sheet.
					exportConfig.sheetIndex++;

				}
			}

			// Sheets were created in the order Summary, Dropdownlists, then the data sheets, so
			// sheetIndex equals the number of data sheets. The list sheet is moved to that
			// position and then hidden; with two data sheets it moves from index 1 to index 2.
			exportConfig.myWorkbook.setSheetOrder("Dropdownlists", exportConfig.sheetIndex);
			exportConfig.myWorkbook.setSheetHidden(exportConfig.sheetIndex++, true);
			Row summaryRow = exportConfig.summarySheet.createRow(exportConfig.summaryRowIndex);

			// Character 65 is 'A', so i from 1 to 4 gives columns B to E.
			int col = 65;
			char c;
			for (int i = 0; i <= 4; i++) {

				exportConfig.summarySheet.autoSizeColumn(i);
				if (i > 0) {

					c = (char) (col + i);
					// summaryRowIndex is the zero-based index of this Sum row, which equals the
					// one-based number of the row above it. For example, three data sheets put Sum
					// on Excel row 5 with sum(B1:B4), and the text header in row 1 adds nothing.
					String formel = String.format("sum(%s1:%s%d)", c, c, exportConfig.summaryRowIndex);

					createSummaryFormulaCell(exportConfig, i, summaryRow, lockedRedSumCellStyle, formel);

				} else {

					createSummaryCell(exportConfig, 0, summaryRow, lockedBoldCellStyle, "Sum");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			Transactions.close(trx);
		}

	}

	/**
	 * Depth-first walk from element. It adds a node for element to the flat root list when element
	 * has any instances, with child nodes for its PLC instances only, then recurses into children
	 * not yet in structureObjectMap. The caller must already have put element into the map.
	 */
	private void getStructure(Transaction trx, StructureObject element, TreeNode structureRootNode,
			Map<Integer, StructureObject> structureObjectMap) {

		if (element != null) {

			TreeNode structureTreeNode = new TreeNode(element);

			VariableInstance[] variableInstances = VariableInstanceDAO.getAll(trx, element);

			if (variableInstances != null && variableInstances.length > 0) {

				for (VariableInstance varInstance : variableInstances) {

					if (varInstance.getType() == VariableInstanceType.PLC) {

						// The variable is reloaded by id through VariableDAO before it is used for
						// rows and sorting. The owner is set to element so the location column can
						// look it up.
						varInstance.setVariable(VariableDAO.get(trx, varInstance.getVariable().getId()));
						varInstance.setStructureObject(element);

						TreeNode varTreeNode = new TreeNode(varInstance);

						structureTreeNode.add(varTreeNode);

					}
				}
				// Added even when none of the instances are PLC; createSheets skips such childless
				// nodes.
				structureRootNode.add(structureTreeNode);
			}

			StructureObject[] structureObjects = StructureObjectDAO.getAllChildren(trx, element);

			if (structureObjects != null && structureObjects.length >= 1) {

				for (StructureObject structureObject : structureObjects) {

					if (!structureObjectMap.containsKey(structureObject.getId())) {

						structureObjectMap.put(structureObject.getId(), structureObject);
						getStructure(trx, structureObject, structureRootNode, structureObjectMap);

					}
				}
			}
		}
	}

	/**
	 * Builds a sheet named after the structure object, writes the header row and hides the columns
	 * marked hidden. It resets rootRowIndex to 0 for the new sheet and returns null if creation
	 * fails.
	 */
	private Sheet createSheetAndHeadline(ExportConfig exportConfig, StructureObject sto) {

		Sheet sheet = null;

		try {

			String sheetName;

			if (sto.getKey() != null && !sto.getKey().isBlank()) {
				// A key gives, for example, "Pump (key P1)", and a blank key gives "Pump (id 7)"
				// instead.
				sheetName = String.format("%s (key %s)", sto.toString(), sto.getKey());
			} else {
				sheetName = String.format("%s (id %d)", sto.toString(), sto.getId());
			}

			// Excel rejects '/', '\', ':', '?', '*', '[' and ']' in sheet names, so they are
			// replaced before createSheet.
			sheetName = sheetName.replaceAll("[/\\\\:?*\\[\\]]", "_");

			sheet = exportConfig.myWorkbook.createSheet(sheetName);

			exportConfig.rootRowIndex = 0;
			Row row = sheet.createRow(exportConfig.rootRowIndex);

			Cell cell;

			for (Entry<String, ExportImportColumn> exportColumn : exportImportColumns.entrySet()) {
				cell = createExportCell(exportColumn.getValue(), exportColumn.getValue().getHeader(), row);
				cell.setCellStyle(lockedHeaderStyle);
				sheet.setColumnHidden(exportColumn.getValue().getPosition(), exportColumn.getValue().isHidden());
			}

			return sheet;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sheet;
	}

	/**
	 * Writes text at the column's position and picks the locked or unlocked style from readOnly. A
	 * null text leaves a blank cell, which the summary COUNTA formulas do not count.
	 */
	private Cell createExportCell(ExportImportColumn exportColumn, String text, Row row) {

		Cell cell = row.createCell(exportColumn.getPosition());

		try {

			cell.setCellValue(text);
			if (exportColumn.isReadOnly()) {
				cell.setCellStyle(lockedCellStyle);
			} else {
				cell.setCellStyle(unlockedCellStyle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cell;
	}

	/**
	 * Both summary helpers autosize the column after every write, so widths follow the latest
	 * content.
	 */
	private void createSummaryCell(ExportConfig exportConfig, int column, Row row, CellStyle style, String value) {

		try {
			Cell cell = row.createCell(column);
			cell.setCellValue(value);
			if (style != null) {
				cell.setCellStyle(style);
			}
			exportConfig.summarySheet.autoSizeColumn(column);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createSummaryFormulaCell(ExportConfig exportConfig, int column, Row row, CellStyle style, String formula) {

		try {
			Cell cell = row.createCell(column);
			cell.setCellFormula(formula);
			if (style != null) {
				cell.setCellStyle(style);
			}
			exportConfig.summarySheet.autoSizeColumn(column);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a HYPERLINK formula whose target names the workbook file in brackets, so it relies on
	 * fileName being the saved file's name.
	 */
	private void createHyperlinkCell(ExportConfig exportConfig, int column, Row row, CellStyle style, String value) {

		try {
			Cell cell = row.createCell(column);
			cell.setCellFormula(String.format("HYPERLINK(\"[%s]'%s'!A2\",\"%s\")", exportConfig.fileName, value, value));
			if (style != null) {
				cell.setCellStyle(style);
			}
			exportConfig.summarySheet.autoSizeColumn(column);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a one-cell list validation bound to the "UnitSource" name, then writes and styles the
	 * value as createExportCell does. The validated row comes from exportConfig.rootRowIndex
	 * rather than from row, so the two must match.
	 */
	private void createLinkedDropdownListCell(ExportConfig exportConfig, ExportImportColumn exportColumn, String text, Row row,
			Sheet sheet) {

		CellRangeAddressList addressList = new CellRangeAddressList(exportConfig.rootRowIndex, exportConfig.rootRowIndex,
				exportColumn.getPosition(), exportColumn.getPosition());

		DataValidationHelper dvHelper = sheet.getDataValidationHelper();
		DataValidationConstraint dvConstraint = dvHelper.createFormulaListConstraint("UnitSource");
		DataValidation validation = dvHelper.createValidation(dvConstraint, addressList);
		sheet.addValidationData(validation);

		Cell cell = row.createCell(exportColumn.getPosition());

		try {

			cell.setCellValue(text);
			if (exportColumn.isReadOnly()) {
				cell.setCellStyle(lockedCellStyle);
			} else {
				cell.setCellStyle(unlockedCellStyle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates the Summary sheet before any other, so it is the workbook's first sheet, and writes
	 * its five column headers in row 0. summaryRowIndex then points at row 1 for the first
	 * structure object.
	 */
	private void setSummarySheet(ExportConfig exportConfig) {

		exportConfig.summaryRowIndex = 0;
		exportConfig.summarySheet = exportConfig.myWorkbook.createSheet("Summary");
		Row row = exportConfig.summarySheet.createRow(exportConfig.summaryRowIndex);

		createSummaryCell(exportConfig, 0, row, lockedHeaderStyle, "Location of Variableinstances");
		createSummaryCell(exportConfig, 1, row, lockedHeaderStyle, "count of Variableinstances");
		createSummaryCell(exportConfig, 2, row, lockedHeaderStyle, "not assigned OPC-Identifiers");
		createSummaryCell(exportConfig, 3, row, lockedHeaderStyle, "not assigned OPC-Groups");
		createSummaryCell(exportConfig, 4, row, lockedHeaderStyle, "not assigned OPC-Servers");

		exportConfig.summaryRowIndex++;
	}

	/**
	 * Enables the handler only when the selected tree item holds a DataSource; execute does not
	 * use the item.
	 */
	@CanExecute
	public boolean canExecute(@Optional @Named("org.eclipse.ui.selection") TreeItem<?> item) {

		if (item != null && item.getValue() instanceof DataSource) {
			return true;
		}

		return false;
	}

	/**
	 * Node of the two-level export tree: the root has no data, its children hold StructureObjects,
	 * and their children hold VariableInstances.
	 */
	private class TreeNode implements Comparable<Object> {

		private UIModelElement data;
		private List<TreeNode> children = new ArrayList<TreeNode>();

		public TreeNode() {
		}

		public TreeNode(final UIModelElement element) {
			this();
			this.data = element;
		}

		public UIModelElement getData() {
			return this.data;
		}

		/**
		 * Re-sorts the whole list after each insert, so children are always in order.
		 */
		public void add(TreeNode element) {
			this.children.add(element);
			Collections.sort(children);
		}

		private List<TreeNode> getChildren() {
			return children;
		}

		/**
		 * Sibling nodes must hold the same kind of data, because the other node is cast to match.
		 * VariableInstance nodes compare by their variable's text, and other nodes by their text
		 * property, both case-insensitively through upper case.
		 */
		@Override
		public int compareTo(Object o) {

			if (this.data instanceof VariableInstance) {

				String name = ((VariableInstance) data).getVariable().toString().toUpperCase();
				return name.compareTo(((VariableInstance) ((TreeNode) o).getData()).getVariable().toString().toUpperCase());

			} else {

				return ((String) this.data.textProperty().getValue()).toUpperCase()
						.compareTo(((String) ((TreeNode) o).getData().textProperty().getValue()).toUpperCase());

			}
		}

	}

	/**
	 * One export column: the header text, whether its cells are locked, whether the column is
	 * hidden, and its zero-based column index.
	 */
	public static class ExportImportColumn {

		private String header;
		private boolean readOnly;
		private boolean hidden;
		private Integer position;
		private String value;

		public ExportImportColumn(String header, boolean ro, boolean hidden, Integer position) {
			super();
			this.header = header;
			this.readOnly = ro;
			this.hidden = hidden;
			this.position = position;
		}

		public String getHeader() {
			return header;
		}

		public boolean isReadOnly() {
			return readOnly;
		}

		public void setHeader(String header) {
			this.header = header;
		}

		public void setRo(boolean ro) {
			this.readOnly = ro;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public Integer getPosition() {
			return position;
		}

		public void setPosition(Integer position) {
			this.position = position;
		}

		public boolean isHidden() {
			return hidden;
		}

		public void setHidden(boolean hidden) {
			this.hidden = hidden;
		}
	}

	/**
	 * Per-export state passed between the helpers: the workbook and stream, which the background
	 * task closes, the file name used in hyperlinks, and the running counters.
	 */
	private static class ExportConfig {

		private String fileName;

		private Workbook myWorkbook;
		private FileOutputStream fos;

		/**
		 * sheetIndex counts the data sheets, rootRowIndex is the row being written on the current
		 * data sheet, and summaryRowIndex is the next free Summary row.
		 */
		private int sheetIndex = 0;
		private int rootRowIndex = 0;
		private Sheet dropDownListsSheet;

		private Sheet summarySheet;
		private int summaryRowIndex = 0;

	}
}
