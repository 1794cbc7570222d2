/*
 * Exports the exportable items of a part into one .xls workbook, with one sheet per item whose
 * report object ExcelUtils supports. execute only builds a CallableTask and passes it, together
 * with the suggested file name, to ExportUtils.exportFile. The task's call creates the workbook,
 * reports progress per item and returns the written bytes, or returns null after showing an error.
 * canExecute enables the command as soon as at least one item can be exported.
 */
package de.selnenia.ewms.gui.report.handlers;

import de.selnenia.ewms.core.fx.excel.ExcelUtils;
import de.selnenia.ewms.core.fx.model.IExportable;
import de.selnenia.ewms.gui.report.Messages;
import de.selnenia.ewms.gui.utils.ExportUtils;
import de.selnenia.ui.concurrent.CallableTask;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.inject.Named;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

//------------------------------------------------------------------------------
/**
 * Handler für das Exportieren von einzelnen Elementen in einem Part in die eine Datei
 */
public class ExportToExcelHandler
{
//------- Operations -----------------------------------------------------------
//------------------------------------------------------------------------------
   @Execute
   public void execute(@Named("exportable-items") List<IExportable> exportItems, final MPart part, Stage stage)
   {                                        
      String exportDescription = Messages.report_ExportItemToExcelHandler_EXCEL_files;
      // Slashes and backslashes in the part label become dashes, so "Pumpe/Motor" gives
      // "Pumpe-Motor.xls".
      String initialFileName = part.getLabel().replace('\\', '-').replace('/', '-') + ".xls"; //$NON-NLS-1$

      CallableTask<byte[]> exportTask = new CallableTask<byte[]>()
      {
         { updateTitle(Messages.report_ExportItemToExcelHandler_Exporting); }

         @Override
         public byte[] call() throws Exception
         {
            // Try automatic Ressource Release
            try (Workbook workbook = new HSSFWorkbook())
            {
               ByteArrayOutputStream os = new ByteArrayOutputStream();
               // Progress counts items, not sheets: unsupported items still advance it, so with 3
               // items it runs 0, 1, 2, 3.
               updateProgress(0,exportItems.size());

               int progress = 0;
               Set<String> labels = new HashSet<>();
               for (IExportable exportable : exportItems)
               {
                  String label = exportable.getReportLabel();
                  // Items without a label of their own fall back to the part label, so several
                  // items can end up with the same label.
                  if ((label == null) || label.isEmpty()) { label = part.getLabel(); }
                  label = label.replace('\\', '-').replace('/', '-');
                  // A repeated label gets the item's index appended: two items labelled "Druck" at
                  // index 0 and 2 yield the sheets "Druck" and "Druck #2".
                  if (labels.contains(label))
                  {
                     label += " #" + progress; //$NON-NLS-1$
                  }
                  else
                  {
                     labels.add(label);
                  }
                  Object exportableObject = exportable.getReportObject();
                  if (ExcelUtils.isExportSupported(exportableObject))
                  {
                     Sheet sheet = null;
                     try
                     {
                        // Apache POI's createSheet throws IllegalArgumentException for names the
                        // workbook rejects, such as names that are too long, contain forbidden
                        // characters or are already taken.
                        sheet = workbook.createSheet(label);
                     }
                     catch (IllegalArgumentException iae)
                     {
                        // name rejected by the workbook: replace forbidden characters, shorten it and make it unique
                        String safeLabel = WorkbookUtil.createSafeSheetName(label);
                        // The first 25 safe characters plus "…#" and the item index keep the name
                        // short and tell items apart; a 40-character label at index 3 becomes its
                        // first 25 safe characters followed by "…#3".
                        sheet = workbook.createSheet(
                                safeLabel.substring(0, Math.min(25, safeLabel.length())) + "…#" + progress); //$NON-NLS-1$
                     }

                     ExcelUtils.export(exportable.getReportObject(), sheet);
                  }

                  progress ++;
                  updateProgress(progress,exportItems.size());
               }

               // Writes the whole workbook into memory; the bytes are returned for ExportUtils to
               // store, and try-with-resources then closes the workbook.
               workbook.write(os);
               return os.toByteArray();
            }
            catch(Exception exc)
            {
               // The dialog is created through Platform.runLater so that it is built on the JavaFX
               // application thread; call then falls through and returns null instead of file
               // bytes.
               Platform.runLater(() ->
                  {
                     ExceptionDialog eDlg = new ExceptionDialog(exc);
                     eDlg.initOwner(stage.getScene().getWindow());
                     eDlg.show();
                  });
            }
            return null;
         }
      };

      ExportUtils.exportFile(stage, initialFileName, exportDescription, "*.xls", exportTask); //$NON-NLS-1$
   }
//------------------------------------------------------------------------------
   @CanExecute
   public boolean canExecute(@Optional @Named("exportable-items") List<IExportable> exportItems)
   {
      // Disabled when the context holds no list or an empty one; otherwise enabled as soon as one
      // item's report object is supported.
      if ((exportItems == null)|| (exportItems.isEmpty())) { return false; }

      for (IExportable exportable : exportItems)
      {
         if (ExcelUtils.isExportSupported(exportable.getReportObject())) { return true; }
      }
      return false;
   }
}
