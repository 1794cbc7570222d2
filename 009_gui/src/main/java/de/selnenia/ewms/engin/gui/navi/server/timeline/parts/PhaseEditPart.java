/*
 * Edits the list of phases of one timeline in a table. On construction it reloads the timeline,
 * its phases and each phase's type from the database. The user can then add phases from the
 * context menu, edit them by double-click, and delete a multi-selection; these changes touch only
 * the in-memory list. Each change is recorded in changedPhases or deletedPhases and marks the part
 * dirty. Nothing is written until save, which applies deletions and then inserts or updates in one
 * transaction. EditPhaseDialog edits a phase's type, label and from date under validators.
 */
package de.selnenia.ewms.engin.gui.navi.server.timeline.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.time.PhaseTypeDAO;
import de.selnenia.ewms.core.client.time.TimelineDAO;
import de.selnenia.ewms.core.client.time.TimelinePhaseDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.time.PhaseType;
import de.selnenia.ewms.core.time.Timeline;
import de.selnenia.ewms.core.time.TimelinePhase;
import de.selnenia.resources.Icons;
import de.selnenia.ui.fx.cells.LocalDateTableCell;
import de.selnenia.ui.fx.cells.uimodel.UIModelTableCell;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.LocalDatePropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.fx.validator.Validators;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class PhaseEditPart {

    /**
     * Descriptor id that TimelinePhaseEditHandler opens.
     */
    public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.timeline.phase";

    /**
     * At injection only the id is used; postConstruct replaces it with a freshly loaded instance.
     */
    @Inject
    private Timeline timeline;

    @Inject
    private MPart part;

    @Inject
    private Scene scene;

    /**
     * Backing list of the table. After each add or edit it is re-sorted with the ordering that
     * TimelinePhase defines.
     */
    private ObservableList<TimelinePhase> phases = FXCollections.observableArrayList();

    TableColumn<TimelinePhase, TimelinePhase> nameColumn = new TableColumn<>("Label");
    TableColumn<TimelinePhase, PhaseType> typeColumn = new TableColumn<>("Type");
    TableColumn<TimelinePhase, LocalDate> fromColumn = new TableColumn<>("From");

    /**
     * Pending removals and pending inserts or updates. They are cleared only after a successful
     * commit, and a phase may appear in both lists until save reconciles them.
     */
    private final List<TimelinePhase> deletedPhases = new LinkedList<>();
    private final List<TimelinePhase> changedPhases = new LinkedList<>();

    @PostConstruct
    public void postConstruct(BorderPane parent) {
        Transaction trx = Transactions.begin();
        try {
            // Reloading means the part works on the current database state rather than on the
            // object taken from the tree.
            timeline = TimelineDAO.get(trx, timeline.getId());
            for (TimelinePhase tp : TimelinePhaseDAO.getAll(trx, timeline)) {
                // Replaces each phase's type with the fully loaded PhaseType for its id, so the
                // Type column and the dialog's choice list work with complete objects.
                tp.setType(PhaseTypeDAO.get(trx, tp.getType().getId()));
                phases.add(tp);
            }
        } finally {
            Transactions.close(trx);
        }

        TableView<TimelinePhase> tableView = new TableView<>(phases);

        // The name cell's value is the phase itself, and UIModelTableCell renders it.
        nameColumn.setCellValueFactory(cellData -> {
            TableColumn.CellDataFeatures<TimelinePhase, TimelinePhase> cf = cellData;
            return new ReadOnlyObjectWrapper<>(cf.getValue());
        });
        nameColumn.setCellFactory(column -> new UIModelTableCell<TimelinePhase>());

        // The type and date columns bind to the phase's own properties, so changes written back to
        // a phase show in its row without a refresh.
        typeColumn.setCellValueFactory(cellData -> {
            TableColumn.CellDataFeatures<TimelinePhase, PhaseType> cf = cellData;
            return cf.getValue().typeProperty();
        });

        fromColumn.setCellValueFactory(cellData -> {
            TableColumn.CellDataFeatures<TimelinePhase, LocalDate> cf = cellData;
            return cf.getValue().fromProperty();
        });
        fromColumn.setCellFactory(column -> new LocalDateTableCell<>());

        tableView.getColumns().addAll(nameColumn, typeColumn, fromColumn);
        // Multiple selection lets one Delete action remove several phases at once.
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // The dialog edits a copy, so Cancel leaves the row untouched; only OK copies type, label
        // and date back onto the original phase.
        FXUtils.addOnMouseDoubleClickListener(tableView, TimelinePhase.class, given -> {
            TimelinePhase phase = (TimelinePhase) given;
            TimelinePhase copy = new TimelinePhase(phase.getTimeline(), phase.getFrom());
            copy.setType(phase.getType());
            copy.setLabel(phase.getLabel());

            EditPhaseDialog editDialog = new EditPhaseDialog(copy);
            editDialog.showAndWait().ifPresent(b -> {
                if (b == ButtonType.OK) {
                    phase.setType(copy.getType());
                    phase.setLabel(copy.getLabel());
                    phase.setFrom(copy.getFrom());
                    // Re-sorts because a changed from date can move the phase to another position.
                    Collections.sort(phases);
                    // Editing the same phase twice adds it twice, so save calls saveOrUpdate once
                    // for each entry.
                    changedPhases.add(phase);
                    part.setDirty(true);
                }
            });

        });

        MenuItem addItem = new MenuItem("Add", new ImageView(Icons.ADD_ITEM_URL.toString()));
        addItem.setOnAction(event -> {
            // A new phase starts with a null from date. The dialog's validators keep OK disabled
            // until type, name and date are filled in.
            TimelinePhase newElement = new TimelinePhase(timeline, null);
            EditPhaseDialog editDialog = new EditPhaseDialog(newElement);
            editDialog.showAndWait().ifPresent(b -> {
                if (b == ButtonType.OK) {
                    phases.add(newElement);
                    Collections.sort(phases);
                    changedPhases.add(newElement);
                    part.setDirty(true);
                }
            });
        });

        MenuItem deleteItem = new MenuItem("Delete", new ImageView(Icons.DELETE_ITEM_URL.toString()));
        deleteItem.setOnAction(event -> {
            // Copies the selection before clearing it, because the selection model's list would
            // otherwise empty while it is being used.
            List<TimelinePhase> toRemove = new LinkedList<>(tableView.getSelectionModel().getSelectedItems());
            tableView.getSelectionModel().clearSelection();
            phases.removeAll(toRemove);
            // Phases that were never saved are recorded here too; save skips them because their id
            // is null.
            deletedPhases.addAll(toRemove);
            part.setDirty(true);
        });

        tableView.setContextMenu(new ContextMenu(addItem, deleteItem));

        parent.setCenter(tableView);

    }

    /**
     * Window-modal dialog over the part's window. Its property items bind straight to the given
     * phase's properties, so the caller passes either a copy or an unsaved new phase.
     */
    private class EditPhaseDialog extends Dialog<ButtonType> {

        public EditPhaseDialog(TimelinePhase timelinePhase) {
            initModality(Modality.WINDOW_MODAL);
            initOwner(scene.getWindow());
            Transaction trx = Transactions.begin();
            List<PhaseType> types = null;

            try {
                // The phase types of this timeline are reloaded each time the dialog opens, so the
                // choices reflect the database at that moment.
                types = Arrays.asList(PhaseTypeDAO.getAll(trx, timeline));
            } finally {
                Transactions.close(trx);
            }

            PropertySheet sheet = new PropertySheet();
            sheet.setPrefWidth(500);
            sheet.setPrefHeight(200);
            ChoicePropertyItem<PhaseType> phaseTypeItem = new ChoicePropertyItem<>(null, "Type", timelinePhase.typeProperty(),
                    types);
            phaseTypeItem.setNullable(false);
            phaseTypeItem.setValidator(Validators.createNotEmptyValidator("Phase type must be not empty"));

            LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem(null, "Name",
                    timelinePhase.labelProperty());
            nameItem.setValidator(Validators.createNotEmptyValidator("Name must be not empty"));

            LocalDatePropertyItem fromItem = new LocalDatePropertyItem(null, "From", timelinePhase.fromProperty());
            fromItem.setValidator(Validators.createNotEmptyValidator("From Date must be not empty"));

            sheet.getItems().addAll(phaseTypeItem, nameItem, fromItem);

            ObservableBooleanValue hasChanges = PropertyItemsHelper.createHasChangesProperty(sheet.getItems());
            ObservableBooleanValue hasErrors = PropertyItemsHelper.createHasErrorsProperty(sheet.getItems());

            getDialogPane().setContent(sheet);
            getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
            // OK is enabled only when no item has a validation error and at least one item has
            // changed. For example, opening an existing phase and changing nothing keeps OK
            // disabled, while Cancel stays available.
            getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.or(hasErrors, Bindings.not(hasChanges)));
        }

    }

    @Persist
    public void save() {
        // With nothing pending, no transaction is opened.
        if (deletedPhases.isEmpty() && changedPhases.isEmpty()) {
            return;
        }

        // A phase that was edited and then deleted is only deleted. For example, adding phase A
        // and then deleting it removes A from changedPhases, and since A's id is null no delete is
        // sent either.
        changedPhases.removeAll(deletedPhases);

        Transaction trx = Transactions.begin();
        try {
            for (TimelinePhase deletedPhase : deletedPhases) {
                // Only phases with an id exist in the database.
                if (deletedPhase.getId() != null) {
                    TimelinePhaseDAO.delete(trx, deletedPhase.getId());
                }
            }


            for (TimelinePhase changedPhase : changedPhases) {
                // saveOrUpdate returns the row id. New phases take it over, so a later save
                // updates them instead of inserting them again.
                int id = TimelinePhaseDAO.saveOrUpdate(trx, changedPhase);
                if (changedPhase.getId() == null) {
                    changedPhase.setId(id);
                }
            }

            Transactions.commitSync(trx);
            // The dirty flag and both lists are reset only after the commit, so after a failure
            // the same changes remain pending and save can be tried again.
            part.setDirty(false);
            deletedPhases.clear();
            changedPhases.clear();
        } catch (DAOOperationException exc) {
            // The rollback undoes this save's statements, but the pending lists and the table keep
            // the user's edits.
            Transactions.rollback(trx);
            ExceptionDialog dlg = new ExceptionDialog(exc);
            dlg.setContentText("Error saving Timeline");
            dlg.show();
        } finally {
            Transactions.close(trx);
        }
    }

    @PreDestroy
    protected void close() {
        // Clears the dirty flag when the part is disposed; any unsaved changes held in the lists
        // are dropped with the instance.
        part.setDirty(false);
    }

}
