/*
 * Exports one report profile as a PDF. execute loads the profile's template, builds a tree of
 * report elements from the database and then opens PDFExportDialog, whose callback hands the
 * chosen template, the tree and the dialog's parameters to PdfUtils.export. All database reads
 * happen in one transaction that is closed before the dialog opens, so the dialog and its export
 * callback work only with objects loaded beforehand. The tree has one root per structure object of
 * the profile's structure class; each root holds one child per enabled table configuration of that
 * object, backed by a loaded VarTableView.
 */
package de.selnenia.ewms.gui.report.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.report.ReportProfileDAO;
import de.selnenia.ewms.core.client.report.ReportTemplateDAO;
import de.selnenia.ewms.core.client.resources.ResourceDirectoryDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.tables.VarTableView;
import de.selnenia.ewms.core.report.ReportItemGroupType;
import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.core.report.ReportTemplate;
import de.selnenia.ewms.core.report.TableReport;
import de.selnenia.ewms.core.report.TableReportConfig;
import de.selnenia.ewms.core.resources.ResourceDirectory;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.gui.report.Messages;
import de.selnenia.ewms.gui.report.model.PDFExportDialog;
import de.selnenia.ewms.gui.report.utils.PdfUtils;
import de.selnenia.ui.fx.utils.ColumnsPersistedState;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;

//------------------------------------------------------------------------------
/**
 * Handler für das Exportieren von den Strukturbaum in PDF-File.
 */
public class ExportReportProfileHandler
{
    /**
     * Profile bound to one menu entry; it is set once in the constructor and read on every
     * execute, where its full data is loaded again from the database.
     */
    private ReportProfile profile;

//------------------------------------------------------------------------------
/**
 * @param profile das Profil, nach dem exportiert werden soll
 */
    public ExportReportProfileHandler(ReportProfile profile)
    {
        this.profile = profile;
    }
//------------------------------------------------------------------------------
/**
 * @param app die Applikation
 * @param stage der Stage
 * @param timeRangeFilter der Zeitrange-Filter
 */
    @Execute
    public void execute(MApplication app, Stage stage, ITimeRangeFilter timeRangeFilter)
    {
        // LOCAL_FS is both the dialog's default target and the first list entry, placed ahead of
        // the directories stored in the database.
        ResourceDirectory defaultRD = ResourceDirectory.LOCAL_FS;
        ArrayList<ResourceDirectory> resourceDirectories = new ArrayList<>();
        Transaction trx = Transactions.begin();

        ReportTemplate reportTemplate;
        List<PdfUtils.ReportElement> reportStructure;

        // Any failure while loading aborts the export: the error is shown in an ExceptionDialog
        // and no PDF dialog opens.
        try
        {
            reportTemplate = ReportTemplateDAO.get(trx, profile.getTemplate().getId());
            reportStructure = createReportStructure(trx, profile, timeRangeFilter, stage.getOwner());

            resourceDirectories.add(defaultRD);
            Collections.addAll(resourceDirectories, ResourceDirectoryDAO.getAll(trx));
        }
        catch (Exception exc)
        {
            ExceptionDialog dlg = new ExceptionDialog(exc);
            dlg.setContentText(Messages.report_ExportReportProfileHandler_Error_occured_during_loading);
            dlg.show();
            return;
        }
        finally
        {
            // Closed on success and failure alike; it is not needed afterwards because the export
            // callback uses only the loaded template data and the built structure.
            Transactions.close(trx);
        }

        // Only the profile's own template is offered, so the dialog's template list has exactly
        // that one entry; the callback reads the template bytes at export time through
        // dlg.getTemplate().
        PDFExportDialog dialog = new PDFExportDialog(
                stage, reportTemplate, Arrays.asList(reportTemplate), defaultRD, resourceDirectories,
                dlg -> PdfUtils.export(
                        profile.getName(),
                        new ByteArrayInputStream(dlg.getTemplate().getData()),
                        reportStructure,
                        dlg.getReportParameters()));

        // Path separators would split the name into directories, so they become dashes: a profile
        // named "Halle 1/Linie 2" suggests "Halle 1-Linie 2.pdf".
        dialog.setInitialFileName(profile.getName().replace('\\', '-').replace('/', '-') + ".pdf"); //$NON-NLS-1$
        dialog.show();
    }
//------------------------------------------------------------------------------
/**
 * @param trx die Datenbank-Transaktion
 * @param profile das Profil
 * @param timeRangeFilter der Zeitransfilter
 * @param window das Window
 * @return eine Liste mit den ReportElementen
 * @throws Exception ex
 */
    private static List<PdfUtils.ReportElement> createReportStructure(Transaction trx, ReportProfile profile, ITimeRangeFilter timeRangeFilter, Window window) throws Exception
    {
        // The passed profile is replaced by a normalized copy loaded in this transaction, so the
        // template, structure class and table reports used below come from that fresh read.
        profile = ReportProfileDAO.loadNormalized(trx, profile.getId());
        List<PdfUtils.ReportElement> rootElements = new LinkedList<>();

        // Only grouping by object builds elements; for any other group type the method returns an
        // empty list.
        if (profile.getGroupBy() == ReportItemGroupType.Object)
        {
            for (StructureObject rootObject : StructureClassDAO.getAllObjects(trx, profile.getStructureClass().getId()))
            {
                // Root element without a data object; it only groups the tables of one structure
                // object and is added to the result even if none of its configs is enabled.
                PdfUtils.ReportElement rootElement = new PdfUtils.ReportElement(rootObject.toString(), null);
                for (TableReport tableReport : profile.getTableReports())
                {
                    // Keeps only those configs of this table report that belong to the current
                    // structure object, compared with equals.
                    for (TableReportConfig config : tableReport.getConfigs().stream()
                            .filter(c -> c.getStructureObject().equals(rootObject))
                            .collect(Collectors.toList()))
                    {
                        if (config.isEnabled())
                        {
                            VarTableView vtv = new VarTableView(
                                    TableDAO.loadNormalized(trx, tableReport.getTable().getId()),
                                    rootObject,
                                    window,
                                    timeRangeFilter,
                                    tableReport.getVirtualRaster());
                            // get() blocks until the table data has loaded, so the view is already
                            // filled when it is handed to the PDF export.
                            vtv.reloadData().get();

                            TableView<?> tableView = vtv.getReportObject();

                            // A stored column state is reapplied to the report table. A state that
                            // fails to parse or restore is only printed, and the table is still
                            // exported with its default columns.
                            if (config.getConfig() != null)
                            {
                                try
                                {
                                    ColumnsPersistedState state = ColumnsPersistedState.parse(config.getConfig());
                                    if (state != null) { state.restoreColumnsState(tableView.getColumns()); }
                                }
                                catch (Exception exc)
                                {
                                    exc.printStackTrace();
                                }
                            }

                            String reportElementName = tableReport.getTable().getLocalName();
                            // The child is named after the table's local name and carries the
                            // VarTableView itself as the report's data object.
                            rootElement.getChildren().add(new PdfUtils.ReportElement(reportElementName, vtv));
                        }
                    }
                }
                rootElements.add(rootElement);
            }
        }

        return rootElements;
    }
}
