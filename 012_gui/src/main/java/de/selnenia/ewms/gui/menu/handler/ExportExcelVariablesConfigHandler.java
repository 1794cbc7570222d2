/*
 * Exports the variable configuration of each structure class that has variables into an .xls
 * workbook, with one sheet per class. execute first asks for a target through getExcelFile, which
 * opens the output stream and creates the HSSFWorkbook inside an ExportConfig, and it stops when
 * no workbook results. It then builds the cell styles on that workbook and runs writeVarConfig in
 * a task, which reads classes, variables, objects and instances in one transaction and fills the
 * sheets. The task writes and closes the stream and workbook, and an information alert follows
 * only when the task succeeded.
 */
package de.selnenia.ewms.gui.menu.handler;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.gui.utils.ExportUtils;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.Execute;

public class ExportExcelVariablesConfigHandler {
    /**
     * Key under which ExportUtils remembers the last export folder; it is read when the chooser
     * opens and updated after a file is chosen.
     */
    private final static String EXPORT_ALIAS = "variables_config_excel";

    /**
     * Owner of the save dialog and of the completion alert.
     */
    @Inject
    private Stage stage;

    @Execute
    public void execute() {
        // Blocks on the save dialog; the returned config holds an open stream and an empty
        // workbook, or a null workbook when the chooser was cancelled or the user gave up after an
        // error.
        ExportConfig exportConfig = getExcelFile("Variables Config");
        
        if(exportConfig.myWorkbook == null)
            return;
        
        // The styles must be created on this workbook before writeVarConfig runs, because the
        // header cells use them.
        exportConfig.initExcelProperties();

        /*
         * Global User Interaction Export Task erstellen
         */
        final CallableTask<Void> task = new CallableTask<Void>() {
            @Override
            public Void call() throws Exception {
                // Every error is printed and thrown again, so the task fails and the
                // "Export finished." message is not shown.
                try {
                    // The sheets are filled completely in memory first; the stream receives bytes
                    // only at the write call below, and it is closed before the workbook.
                    writeVarConfig(exportConfig);

                    exportConfig.myWorkbook.write(exportConfig.fos);
                    exportConfig.fos.close();
                    exportConfig.myWorkbook.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                return null;
            }
        };
        // The result callback receives the final worker state; the UI work inside it is moved to
        // the JavaFX thread with Platform.runLater.
        TaskUtils.executeUITask(task).consumeResult((s, r) -> {
            Platform.runLater(() -> {
                TaskUtils.removeTaskFromView(task);
                
                // A failed task, whose exception is rethrown above, only removes the task from the
                // view and shows no alert here.
                if (s == Worker.State.SUCCEEDED) {
                    final Alert alert = new Alert(AlertType.INFORMATION);
                    alert.initOwner(stage.getScene().getWindow());
                    alert.setContentText("Export finished.");
                    alert.show();
                }
            });
        });
    }

    /**
     * Each sheet has the class title in row 0 and empty rows 1 to 3. Each variable then takes a
     * header row, a value row, an instance header row, one row per instance and an empty separator
     * row. Example: a first variable with two instances fills rows 4 to 9, and the next variable
     * starts at row 10.
     */
    private void writeVarConfig(ExportConfig exportConfig) {
        // One transaction serves all the queries below and is closed in finally, also when a read
        // or a cell write throws.
        Transaction trx = Transactions.begin();
        try {
            Sheet sheet;
            StructureClass[] structureClasses = StructureClassDAO.getAll(trx);
            for (StructureClass structureClass : structureClasses) {
                Variable[] vars = VariableDAO.getByClass(trx, structureClass);

                // Classes without variables get no sheet.
                if(vars.length == 0)
                    continue;

                // Objects of the class indexed by id, so that each instance can be given the
                // object loaded here.
                Map<Integer, StructureObject> allObjects = new HashMap<>();
                for (StructureObject object : StructureClassDAO.getAllObjects(trx, structureClass)) {
                    allObjects.put(object.getId(), object);
                }

                // The sheet name comes from the class's toString, made valid and unique within
                // the workbook.
                sheet = exportConfig.myWorkbook.createSheet(uniqueSheetName(exportConfig.myWorkbook, structureClass.toString()));
                int rowIndex = 0;

                Row summaryRow = sheet.createRow(rowIndex++);
                Cell summaryHeadCell = summaryRow.createCell(0);
                summaryHeadCell.setCellValue(String.format("Class Name: %s", structureClass));

                // These three increments leave rows 1 to 3 empty between the title and the first
                // variable block.
                rowIndex++;
                rowIndex++;
                rowIndex++;

                for (Variable var : vars) {
                    Row variableHeaderRow = sheet.createRow(rowIndex++);
                    Row variableValueRow = sheet.createRow(rowIndex++);

                    int columnIndex = 0;

                    // Each header cell shares its column with the value cell in the row below,
                    // because only the value call advances columnIndex: name in column 0, unit in
                    // 1, description in 2, default formula in 3.
                    Cell variableNameHeaderCell = createTextCell(variableHeaderRow, columnIndex, "Variable Name");
                    variableNameHeaderCell.setCellStyle(exportConfig.lockedHeaderStyle);
                    Cell variableNameValueCell = createTextCell(variableValueRow, columnIndex++, var.toString());

                    Cell measUnitHeaderCell = createTextCell(variableHeaderRow, columnIndex, "Measuring Unit");
                    measUnitHeaderCell.setCellStyle(exportConfig.lockedHeaderStyle);
                    // The unit is written as its key followed by its display text in brackets, so
                    // key K with text T gives "K [T]".
                    Cell measUnitValueCell = createTextCell(variableValueRow, columnIndex++, String.format("%s [%s]", var.getMeasuringUnit().getKey(), var.getMeasuringUnit().getDisplayUnitText()));

                    Cell descriptionHeaderCell = createTextCell(variableHeaderRow, columnIndex, "Description");
                    descriptionHeaderCell.setCellStyle(exportConfig.lockedHeaderStyle);
                    Cell descriptionValueCell = createTextCell(variableValueRow, columnIndex++, var.getDescription());

                    Cell defaultCalculationFormulaHeaderCell = createTextCell(variableHeaderRow, columnIndex, "Default Calculation Formula");
                    defaultCalculationFormulaHeaderCell.setCellStyle(exportConfig.lockedHeaderStyle);
                    Cell defaultCalculationFormulaValueCell = createTextCell(variableValueRow, columnIndex++, var.getDefaultCalculationFormula());

                    Row instancesHeaderRow = sheet.createRow(rowIndex++);

                    // The instance header starts again at column 0 with the grey style, and its
                    // seven columns match the order in which the instance rows below are filled.
                    columnIndex = 0;

                    Cell instanceObjectNameHeaderCell = createTextCell(instancesHeaderRow, columnIndex++, "Variable Instance Object Name");
                    instanceObjectNameHeaderCell.setCellStyle(exportConfig.lockedLightHeaderStyle);

                    Cell instanceOpcUaIdentifierHeaderCell = createTextCell(instancesHeaderRow, columnIndex++, "OPC UA Identifier");
                    instanceOpcUaIdentifierHeaderCell.setCellStyle(exportConfig.lockedLightHeaderStyle);

                    Cell instanceDescriptionHeaderCell = createTextCell(instancesHeaderRow, columnIndex++, "Description");
                    instanceDescriptionHeaderCell.setCellStyle(exportConfig.lockedLightHeaderStyle);

                    Cell instanceCalculationFormulaHeaderCell = createTextCell(instancesHeaderRow, columnIndex++, "Calculation Formula");
                    instanceCalculationFormulaHeaderCell.setCellStyle(exportConfig.lockedLightHeaderStyle);

                    Cell instanceDataSourceAddressHeaderCell = createTextCell(instancesHeaderRow, columnIndex++, "Datasource Address");
                    instanceDataSourceAddressHeaderCell.setCellStyle(exportConfig.lockedLightHeaderStyle);

                    Cell instanceTypeHeaderCell = createTextCell(instancesHeaderRow, columnIndex++, "Instance Type");
                    instanceTypeHeaderCell.setCellStyle(exportConfig.lockedLightHeaderStyle);

                    Cell instanceSupplementStrategyHeaderCell = createTextCell(instancesHeaderRow, columnIndex++, "Supplement Strategy");
                    instanceSupplementStrategyHeaderCell.setCellStyle(exportConfig.lockedLightHeaderStyle);

                    for (VariableInstance instance : VariableInstanceDAO.getAll(trx, var)) {
                        // Swaps in the structure object from the class map, looked up by id, and
                        // links the instance to the current variable, so the calls below work on
                        // these objects.
                        instance.setStructureObject(allObjects.get(instance.getStructureObject().getId()));
                        instance.setVariable(var);

                        columnIndex = 0;

                        Row instanceValueRow = sheet.createRow(rowIndex++);

                        Cell instanceObjectNameValueCell = createTextCell(instanceValueRow, columnIndex++, instance.getStructureObject().toString());
                        Cell instanceOpcUaIdentifierValueCell = createTextCell(instanceValueRow, columnIndex++, instance.getTextIdentifier());
                        Cell instanceDescriptionValueCell = createTextCell(instanceValueRow, columnIndex++, instance.getDescription());
                        // Only Calculated instances show a formula; other types get a null value
                        // in this column, and so does the supplement strategy column when no
                        // strategy is set.
                        Cell instanceCalculationFormulaValueCell = createTextCell(instanceValueRow, columnIndex++, instance.getType() == VariableInstanceType.Calculated ? instance.getCalculationFormula() : null);
                        Cell instanceDataSourceAddressValueCell = createTextCell(instanceValueRow, columnIndex++, instance.getPlcDatasourceKey());
                        Cell instanceTypeValueCell = createTextCell(instanceValueRow, columnIndex++, instance.getType().toString());
                        Cell instanceSupplementStrategyValueCell = createTextCell(instanceValueRow, columnIndex++, instance.getSupplementValueStrategy()!=null?instance.getSupplementValueStrategy().toString():null);
                    }

                    // Empty separator row before the next variable's block.
                    sheet.createRow(rowIndex++);
                }
            }

        } finally {
            Transactions.close(trx);
        }
    }

    /**
     * Creates the cell at the given column and sets a string value; callers set the style
     * themselves where needed.
     */
    private static Cell createTextCell(Row row, int column, String value) {
        Cell cell = row.createCell(column);
        cell.setCellValue(value);
        return cell;
    }

    /**
     * WorkbookUtil.createSafeSheetName replaces characters that Excel forbids and shortens the
     * name. On a clash, " (2)", " (3)" and so on are appended, and the base is cut so the result
     * fits MAX_SENSITIVE_SHEET_NAME_LEN. Example: if "Pumps" exists, "Pumps (2)" is tried, and a
     * 31-character base that is taken becomes its first 27 characters plus " (2)".
     */
    private static String uniqueSheetName(Workbook workbook, String name) {
        String safe = WorkbookUtil.createSafeSheetName(name);
        String candidate = safe;
        for (int i = 2; workbook.getSheet(candidate) != null; i++) {
            String suffix = " (" + i + ")";
            candidate = safe.substring(0, Math.min(safe.length(), Workbook.MAX_SENSITIVE_SHEET_NAME_LEN - suffix.length())) + suffix;
        }
        return candidate;
    }

    /**
     * Lets the user pick the target file and prepares the export on it. A workbook is created only
     * after the stream opens without error, so a cancelled chooser leaves the returned config with
     * a null workbook.
     */
    private ExportConfig getExcelFile(String itemName) {
        ExportConfig exportConfig = new ExportConfig();
        
        FileChooser fileChooser = new FileChooser();
        // The filter offers .xls, matching the HSSFWorkbook made below.
        ExtensionFilter xlsExtFilter = new ExtensionFilter("EXCEL files (*.xls)", "*.xls");
        fileChooser.getExtensionFilters().add(xlsExtFilter);

        /*
         * Standardspeicherort vorbelegen
         */
        fileChooser.setInitialDirectory(ExportUtils.getDefaultExportFolder(EXPORT_ALIAS));
        fileChooser.setInitialFileName(String.format("%s", itemName));

        // Returns null on cancel; then the loop body does nothing, bt stays null and the loop ends
        // after one pass.
        File file = fileChooser.showSaveDialog(stage);
        ButtonType bt = null;
        // The loop runs again only when an error occurs and the user confirms with OK; the chosen
        // file is reused for each try.
        do {
            try {
                if (file != null) {
                    // A directory is stored as it is and a file as its parent folder, so the next
                    // chooser opens in the same place.
                    String foldername;
                    // Nur Ordnername speichern
                    if (file.isDirectory())
                        foldername = file.getPath();
                    else
                        foldername = file.getParent();

                    // The folder is saved before the stream is opened, so it is remembered even
                    // when opening fails.
                    ExportUtils.setDefaultExportFolderPath(EXPORT_ALIAS, foldername);
                    
                    // Opening the stream creates the file or truncates an existing one.
                    exportConfig.fos = new FileOutputStream(file);
                    exportConfig.myWorkbook = new HSSFWorkbook();
                    // FINISH ends the loop, since only OK repeats it.
                    bt = ButtonType.FINISH;
                }
            } catch (Exception exc) {
                // A failure while opening the file shows the exception with an extra Cancel
                // button, and the user's choice decides whether to try again.
                ExceptionDialog dlg = new ExceptionDialog(exc);
                dlg.setHeaderText("Fehler!");
                dlg.setContentText("Unbehandelter Fehler beim Speichern der EXCEL-Datei.\nM\u00f6chten sie es nochmal versuchen?");
                dlg.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
                dlg.showAndWait();
                bt = dlg.getResult();
                // Closing the dialog counts as Cancel; a missing result counts as OK, so the same
                // save is tried again.
                if (bt == null)
                    bt = ButtonType.OK;
            }
        } while (bt == ButtonType.OK && bt != null);
        
        // After a final Cancel following a failure, the workbook can still be null, which execute
        // treats as an abort.
        return exportConfig;
    }

    /**
     * Holds the stream and workbook of one export together with the fonts and styles made from
     * that workbook; POI fonts and styles belong to the workbook that created them.
     */
    private static class ExportConfig
    {
        private Workbook myWorkbook;
        private FileOutputStream fos;
        
        private CellStyle lockedHeaderStyle;
        private CellStyle lockedLightHeaderStyle;
        private CellStyle lockedRedHeaderStyle;
        private CellStyle unlockedCellStyle;
        private CellStyle unlockedRedCellStyle;
        private CellStyle lockedCellStyle;
        private CellStyle lockedBoldCellStyle;
        private CellStyle lockedRedCellStyle;
        private CellStyle lockedRedSumCellStyle;
        private Font f1;
        private Font f2;
        private Font f3;

        /**
         * Needs myWorkbook to be set first; it creates three Arial fonts and the cell styles built
         * on them, and the locked flag of each style takes effect only on a protected sheet.
         */
        void initExcelProperties() {
            
            /*
             * cell styles
             */
            //font 1 -- title
            f1 = myWorkbook.createFont();
            f1.setFontName("Arial");
            f1.setFontHeightInPoints((short)12);
            f1.setBold(true);
            //font 2 -- text
            f2 = myWorkbook.createFont();
            f2.setFontName("Arial");
            f2.setFontHeightInPoints((short)10);
            f2.setBold(false);
            //font 3 -- text bold
            f3 = myWorkbook.createFont();
            f3.setFontName("Arial");
            f3.setFontHeightInPoints((short)10);
            f3.setBold(true);
            
            // The three header styles differ only in their fill colour: cornflower blue, grey 25
            // percent and rose.
            lockedHeaderStyle = myWorkbook.createCellStyle();
            lockedHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
            lockedHeaderStyle.setFont(f1);
            lockedHeaderStyle.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
            lockedHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            lockedHeaderStyle.setLocked(true);

            lockedLightHeaderStyle = myWorkbook.createCellStyle();
            lockedLightHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
            lockedLightHeaderStyle.setFont(f1);
            lockedLightHeaderStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            lockedLightHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            lockedLightHeaderStyle.setLocked(true);

            lockedRedHeaderStyle = myWorkbook.createCellStyle();
            lockedRedHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
            lockedRedHeaderStyle.setFont(f1);
            lockedRedHeaderStyle.setFillForegroundColor(IndexedColors.ROSE.getIndex());
            lockedRedHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            lockedRedHeaderStyle.setLocked(true);

            // The styles named red carry the same settings as their plain counterparts.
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

            // This style and lockedRedSumCellStyle add a medium top border; this one uses the bold
            // 10 pt font and the other uses the regular one.
            lockedBoldCellStyle = myWorkbook.createCellStyle();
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
    }
}
