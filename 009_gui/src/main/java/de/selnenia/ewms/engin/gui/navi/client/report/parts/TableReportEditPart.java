/*
 * Edits one table report in a property sheet and saves it through the workbench persist cycle.
 * postConstruct reloads the report, its profile and its table in one transaction. It offers the
 * tables of the profile's structure class as choices and binds sheet items to the report's
 * properties. Two aggregate flags, hasChanges and hasErrors, follow the sheet items: hasChanges
 * drives the part's dirty state, and save reads both to decide whether to skip, warn or write. A
 * successful save writes the returned id back, clears the change state and refreshes other
 * TableReport parts.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.report.ReportProfileDAO;
import de.selnenia.ewms.core.client.report.TableReportDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.core.report.TableReport;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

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

public class TableReportEditPart {
    public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.report.tablereport";

    @Inject
    private TableReport tableReport;

    @Inject
    private MPart part;

    @Inject
    private EPartService partService;

    private final PropertySheet sheet = new PropertySheet();

    /**
     * True while any sheet item differs from its loaded value; it is bound in postConstruct, so
     * setting it directly would throw.
     */
    private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);

    private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

    /**
     * Kept as a field so save can push the id returned by the DAO into the sheet.
     */
    private NumberPropertyItem<Integer> idItem;

    @PostConstruct
    public void postConstruct(BorderPane parent) {

        // One transaction covers all loads below and is closed in the finally block even when a
        // load throws.
        Transaction trx = Transactions.begin();

        List<Table> tables = new LinkedList<Table>();

        try {
            // A report with an id is reloaded and replaces the injected instance, so every item
            // below binds to the stored state; a report without an id stays as injected.
            if (tableReport.getId() != null) {
                tableReport = TableReportDAO.get(trx, tableReport.getId());
            }

            // The table choices depend on the profile: with no profile the choice list stays
            // empty.
            if (tableReport.getProfile() != null) {
                tableReport.setProfile(ReportProfileDAO.get(trx, tableReport.getProfile().getId()));
                tables.addAll(Arrays.asList(TableDAO.findByClass(trx, tableReport.getProfile().getStructureClass())));
            }

            if (tableReport.getTable() != null) {
                tableReport.setTable(TableDAO.get(trx, tableReport.getTable().getId()));
            }
        } finally {
            Transactions.close(trx);
        }

        idItem = new IntegerPropertyItem("Id", tableReport.idProperty());
        idItem.setReadOnly(true);

        ChoicePropertyItem<ReportProfile> profileItem = new ChoicePropertyItem<ReportProfile>("Profile", tableReport.profileProperty());
        // The profile is read-only; the table choices above were computed from it only once.
        profileItem.setReadOnly(true);

        ChoicePropertyItem<Table> tableItem = new ChoicePropertyItem<Table>("Table", tableReport.tableProperty(),
                tables);
        // Table is required: the item is not nullable and carries a not-empty validator, whose
        // errors feed hasErrors and so block save.
        tableItem.setNullable(false);
        tableItem.setValidator(Validators.createNotEmptyValidator("Select Table"));

        EnumPropertyItem<VirtualRaster> virualRasterItem = new EnumPropertyItem("Raster", VirtualRaster.class,
                tableReport.virtualRasterProperty());

        IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem<Integer>(
                "Visual Order Position", tableReport.visualOrderPositionProperty());

        StringPropertyItem descriptionItem = new StringPropertyItem("Desciption",
                tableReport.descriptionProperty());
        descriptionItem.useAreaEditor(true);

        sheet.getItems().addAll(idItem, profileItem, tableItem, virualRasterItem, visualOrderPositionItem,
                descriptionItem);

        // Both flags follow the sheet items through bindings, so they update whenever any item
        // changes.
        hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
        hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

        sheet.setMode(PropertySheet.Mode.CATEGORY);
        parent.setCenter(sheet);

        // Forwarding hasChanges to the part's dirty flag is what lets the workbench treat the part
        // as unsaved and call the @Persist method.
        hasChanges.addListener((ChangeListener) (o, ov, nv) -> {
            part.setDirty((Boolean) nv);
        });
    }

    @Persist
    public void save() {

        // With nothing changed, save returns without opening a transaction, even when the
        // workbench invokes it.
        if (!hasChanges.get()) {
            return;
        }

        // Invalid values are not written; the user is asked to correct them, and the part stays
        // dirty.
        if (hasErrors.get()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setContentText(String.format("Cannot save %s. Fix errors first.", tableReport.toString()));
            alert.showAndWait();
            return;
        }

        Transaction trx = Transactions.begin();

        try {
            // saveOrUpdate returns the id; setting it on idItem shows the id assigned to a new
            // report.
            idItem.setValue(TableReportDAO.saveOrUpdate(trx, tableReport));

            Transactions.commitSync(trx);

            // Runs only after the commit: resetting the items turns hasChanges false, and the
            // dirty flag is cleared directly as well.
            PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
            part.setDirty(false);
            part.setLabel(tableReport.toString());

            EnginPartUtils.refreshItems(tableReport, part);

        } catch (DAOOperationException exc) {
            Transactions.rollback(trx);

            ExceptionDialog dlg = new ExceptionDialog(exc);
            dlg.setContentText("Error saving table report");
            dlg.show();

            // Returning here skips refreshing other parts, since nothing was stored.
            return;
        } finally {
            Transactions.close(trx);
        }

        // Reached only after a committed save, so other parts showing table reports reload the new
        // state.
        PartUtils.refreshParts(partService, TableReport.class);
    }

    /**
     * Clears the dirty flag when the part is destroyed, so closing it leaves no pending-save state
     * on the model element.
     */
    @PreDestroy
    protected void close() {
        part.setDirty(false);
    }
}
