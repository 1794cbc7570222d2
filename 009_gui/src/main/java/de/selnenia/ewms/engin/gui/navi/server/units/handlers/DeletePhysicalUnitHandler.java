/*
 * Deletes a stored physical or measuring unit after the user confirms a warning dialog. The
 * database delete and commit run in their own transaction. The tree item is removed only after a
 * successful commit. A DAOOperationException rolls the transaction back and is shown in an
 * exception dialog. Predefined units are wrapped in views, so canExecute rejects them and they
 * cannot be deleted here.
 */
package de.selnenia.ewms.engin.gui.navi.server.units.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.units.MeasuringUnitDAO;
import de.selnenia.ewms.core.client.units.PhysicalUnitDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.units.MeasuringUnitDefinition;
import de.selnenia.ewms.core.units.PhysicalUnitDefinition;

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

public class DeletePhysicalUnitHandler {


	@Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item, Scene scene) {
		final Alert alert = new Alert(AlertType.WARNING, "Test", ButtonType.OK, ButtonType.CANCEL);
		alert.initOwner(scene.getWindow());
		// The item's toString supplies the name shown in the question.
		alert.setContentText(String.format("Do you really want do delete '%s'?", item.getValue().toString()));

		alert.showAndWait().ifPresent(buttonType -> {
			if(buttonType == ButtonType.OK) {
				final Transaction trx = Transactions.begin();
				try {
					// Only the id is passed to the DAO. Which DAO is called depends on the runtime
					// type of the value.
					if(item.getValue() instanceof PhysicalUnitDefinition) {
						PhysicalUnitDAO.delete(trx, ((PhysicalUnitDefinition) item.getValue()).getId());
					} else if(item.getValue() instanceof MeasuringUnitDefinition) {
						MeasuringUnitDAO.delete(trx, ((MeasuringUnitDefinition) item.getValue()).getId());
					}
					// Committing before touching the tree keeps the item visible if the commit
					// throws.
					Transactions.commitSync(trx);
					item.getParent().getChildren().remove(item);
				} catch (DAOOperationException exc) {
					// Rollback comes before the dialog, and close in finally still runs afterwards
					// for both success and failure.
					Transactions.rollback(trx);
					final ExceptionDialog exceptionDialog = new ExceptionDialog(exc);
					exceptionDialog.setContentText(String.format("Error ocured during deleting of '%s'", item.getValue()));
					exceptionDialog.show();
				} finally {
					Transactions.close(trx);
				}

			}
		});
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// Only stored definitions qualify; predefined views fail both instanceof checks.
		if(item != null && (item.getValue() instanceof PhysicalUnitDefinition || item.getValue() instanceof MeasuringUnitDefinition)) {
			return true;
		}
		return false;
	}
}
