/*
 * Deletes the selected Event or EventAction after the user confirms. In one transaction it deletes
 * the record by id, closes any open editor part for it, commits, and then removes the item from
 * its parent in the tree. A DAOOperationException rolls the transaction back and shows an
 * exception dialog instead, leaving the tree unchanged. The transaction is closed in every case.
 */
package de.selnenia.ewms.engin.gui.navi.server.events.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.events.EventActionDAO;
import de.selnenia.ewms.core.client.events.EventDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.events.Event;
import de.selnenia.ewms.core.events.EventAction;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class EventDeleteHandler {

    @Execute
    public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item, Scene scene) {

        // The alert is owned by the window of the injected scene.
        Alert alert = new Alert( Alert.AlertType.WARNING, "Warning", ButtonType.OK, ButtonType.CANCEL );
        alert.initOwner( scene.getWindow() );
        alert.setContentText( String.format( "Do you really want do delete '%s'?", item.getValue().toString() ) );

        // Only OK proceeds; Cancel or closing the dialog (an empty result) deletes nothing.
        alert.showAndWait().ifPresent( buttonType -> {
            if ( buttonType == ButtonType.OK ) {
                Transaction trx = Transactions.begin();
                try {
                    // The value's type selects the DAO and the part descriptor to close. For any
                    // other type nothing is deleted, but the commit and the removal from the tree
                    // still run.
                    if ( item.getValue() instanceof Event ) {
                        // delete the event
                        EventDAO.delete( trx, ((Event) item.getValue()).getId() );
                        // close part, if opened
                        PartUtils.closePart( "de.selnenia.ewms.engin.gui.partdescriptor.events.event", app, item.getValue() );
                    } else if ( item.getValue() instanceof EventAction ) {
                        // delete the event action
                        EventActionDAO.delete( trx, ((EventAction) item.getValue()).getId() );
                        // close part, if opened
                        PartUtils.closePart( "de.selnenia.ewms.engin.gui.partdescriptor.events.eventaction", app, item.getValue() );
                    }
                    // Committed before the tree is touched, so the item disappears only after the
                    // delete has been stored.
                    Transactions.commitSync( trx );
                    // Removes the item from its parent's children, so the parent must exist.
                    item.getParent().getChildren().remove( item );
                } catch ( DAOOperationException exc ) {
                    // After a rollback the tree item stays in place and the error is shown without
                    // blocking.
                    Transactions.rollback( trx );
                    ExceptionDialog exceptionDialog = new ExceptionDialog( exc );
                    exceptionDialog.setContentText( String.format( "Error ocured during deleting of '%s'", item.getValue() ) );
                    exceptionDialog.show();
                } finally {
                    Transactions.close( trx );
                }
            }
        } );
    }

    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
        // Enabled for any non-null selected value; execute then handles only events and actions.
        if ( item == null || item.getValue() == null ) {
            return false;
        }
        return true;
    }
}
