/*
 * Exports the exportable items of a part as a PDF. execute wraps the items in a one-level tree
 * under the current structure object, loads all report templates and resource directories in one
 * transaction, and opens PDFExportDialog. The dialog's callback passes the chosen template, the
 * tree and the dialog parameters to PdfUtils.export. canExecute enables the command whenever at
 * least one item is present, without checking the items' report objects.
 */
package de.selnenia.ewms.gui.report.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.report.ReportTemplateDAO;
import de.selnenia.ewms.core.client.resources.ResourceDirectoryDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.model.IExportable;
import de.selnenia.ewms.core.report.ReportTemplate;
import de.selnenia.ewms.core.resources.ResourceDirectory;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.gui.report.model.PDFExportDialog;
import de.selnenia.ewms.gui.report.utils.PdfUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.stage.Stage;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

//------------------------------------------------------------------------------
/**
 * Handler für das Exportieren von einzelnen Elementen in einem Part in die eine Datei
 */
public class ExportToPDFHandler
{
//------- Operations -----------------------------------------------------------
//------------------------------------------------------------------------------
    @Execute
    public void execute(@Named("exportable-items") List<IExportable> exportItems, StructureObject object,  MPart part, Stage stage)
    {
        // The root is named after the structure object and carries no data; each child uses the
        // item's report label as its title and the item itself as its data.
        PdfUtils.ReportElement rootElement = new PdfUtils.ReportElement(object.toString(), null);
        for (IExportable exportItem : exportItems)
        {
            String title = exportItem.getReportLabel();
            rootElement.getChildren().add(new PdfUtils.ReportElement(title, exportItem));
        }

        // The transaction is closed in finally before the dialog opens; a loading error is not
        // caught here and propagates out of execute.
        Transaction trx = Transactions.begin();
        ReportTemplate[] templates;
        ReportTemplate defaultTemplate;
        ResourceDirectory defaultRD = ResourceDirectory.LOCAL_FS;
        ArrayList<ResourceDirectory> resourceDirectories = new ArrayList<>();
        try
        {
            templates = ReportTemplateDAO.getAll(trx);
            // The first template returned is preselected; with no templates in the database the
            // default is null.
            defaultTemplate = templates.length > 0 ? templates[0] : null;

            resourceDirectories.add(defaultRD);
            Collections.addAll(resourceDirectories, ResourceDirectoryDAO.getAll(trx));
        }
        finally
        {
            Transactions.close(trx);
        }

        // All loaded templates are offered; the user's choice is read through dlg.getTemplate()
        // when the export runs.
        PDFExportDialog dialog = new PDFExportDialog(
                stage, defaultTemplate, Arrays.asList(templates), defaultRD, resourceDirectories,
                dlg -> PdfUtils.export(
                    part.getLabel(),
                    new ByteArrayInputStream(dlg.getTemplate().getData()),
                    Collections.singletonList(rootElement),
                    dlg.getReportParameters()));

        // The file name comes from the part label with path separators turned into dashes, so
        // "A/B" suggests "A-B.pdf".
        dialog.setInitialFileName(part.getLabel().replace('\\', '-').replace('/', '-') + ".pdf"); //$NON-NLS-1$
        dialog.show();

    }
//------------------------------------------------------------------------------
   @CanExecute
   public boolean canExecute(@Optional @Named("exportable-items") List<IExportable> exportItems)
   {
      if ((exportItems == null)|| (exportItems.isEmpty())) { return false; }

      return true;
   }
}
