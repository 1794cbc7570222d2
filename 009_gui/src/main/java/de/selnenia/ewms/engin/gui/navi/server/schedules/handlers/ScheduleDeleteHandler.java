/*
 * Deletes the selected schedule once the user confirms a warning dialog. canExecute enables the
 * command only for a tree item that holds a Schedule. On OK the delete runs in its own
 * transaction, which is committed synchronously, and the item is then removed from its parent in
 * the tree. A DAOOperationException rolls the transaction back and shows an exception dialog
 * instead.
 */
package de.selnenia.ewms.engin.gui.navi.server.schedules.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.schedules.ScheduleDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.schedules.Schedule;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;

public class ScheduleDeleteHandler {

	
	@Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item, Scene scene) {
		Alert alert = new Alert(AlertType.WARNING, "Delete", ButtonType.OK, ButtonType.CANCEL);
		alert.initOwner(scene.getWindow());
		alert.setContentText(String.format("Do you really want do delete '%s'?", item.getValue().toString()));
		
		// Cancel, or closing the dialog without choosing a button, does nothing.
		alert.showAndWait().ifPresent(buttonType -> {
			if (buttonType == ButtonType.OK) {
				final Transaction trx = Transactions.begin();
				try {
					
					if (item.getValue() instanceof Schedule)
						ScheduleDAO.delete(trx, ((Schedule)item.getValue()).getId());
					
					
					Transactions.commitSync(trx);
					// This line runs only after the commit succeeds, so a failed delete leaves the
					// tree unchanged.
					item.getParent().getChildren().remove(item);
				} catch (DAOOperationException exc) {
					Transactions.rollback(trx);
					
					ExceptionDialog exceptionDialog = new ExceptionDialog(exc);
					exceptionDialog.setContentText(String.format("Error ocured during deleting of '%s'", item.getValue()));
					exceptionDialog.show();
				} finally {
					// Runs after either the commit or the rollback path.
					Transactions.close(trx);
				}
			}
		});
	}
	
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		if (item != null && item.getValue() instanceof Schedule)
			return true;
		else
			return false;
	}
}
