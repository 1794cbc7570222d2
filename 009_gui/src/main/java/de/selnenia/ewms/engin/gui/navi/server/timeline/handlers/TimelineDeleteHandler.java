/*
 * Deletes the selected timeline or phase type after a warning dialog owned by the injected scene's
 * window. Only the OK button runs the delete; Cancel or closing the dialog changes nothing. The
 * delete and commit share one transaction. The tree node is removed only after a successful
 * commit, so a failed delete leaves the tree unchanged. A DAOOperationException rolls back and
 * shows an exception dialog, and the transaction is closed in every case.
 */
package de.selnenia.ewms.engin.gui.navi.server.timeline.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.time.PhaseTypeDAO;
import de.selnenia.ewms.core.client.time.TimelineDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.time.PhaseType;
import de.selnenia.ewms.core.time.Timeline;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;

public class TimelineDeleteHandler {

    @Execute
    public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item, Scene scene) {
        Alert alert = new Alert(Alert.AlertType.WARNING, "Test", ButtonType.OK, ButtonType.CANCEL);
        alert.initOwner(scene.getWindow());
        alert.setContentText(String.format("Do you really want do delete '%s'?", item.getValue().toString()));
        alert.showAndWait().ifPresent(buttonType -> {
            if (buttonType == ButtonType.OK) {
                Transaction trx = Transactions.begin();
                try {
                    if (item.getValue() instanceof Timeline) {
                        // Timelines are deleted by id, phase types by passing the whole object.
                        TimelineDAO.delete(trx, ((Timeline) item.getValue()).getId());
                    } else if (item.getValue() instanceof PhaseType) {
                        PhaseType pt = ((PhaseType) item.getValue());
                        PhaseTypeDAO.delete(trx, pt);
                    }
                    Transactions.commitSync(trx);
                    // Removes the node from the visible tree directly, without reloading its
                    // parent's children.
                    item.getParent().getChildren().remove(item);
                } catch (DAOOperationException exc) {
                    // The rollback runs before the dialog, so nothing from this attempt stays
                    // pending while the user reads the error.
                    Transactions.rollback(trx);
                    ExceptionDialog exceptionDialog = new ExceptionDialog(exc);
                    exceptionDialog.setContentText(String.format("Error ocured during deleting of '%s'", item.getValue()));
                    exceptionDialog.show();
                } finally {
                    Transactions.close(trx);
                }
            }

        });

    }

    /**
     * Enables deletion only for timeline and phase type nodes, so the root and other navigation
     * entries cannot be deleted.
     */
    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
        if (item != null && (item.getValue() instanceof Timeline || item.getValue() instanceof PhaseType)) {
            return true;
        }
        return false;
    }

}
