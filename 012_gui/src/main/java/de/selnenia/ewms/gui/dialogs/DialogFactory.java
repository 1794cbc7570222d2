/*
 * Shows an exception to the user in one of three ways. An expected DAO error gets a plain error
 * alert, any other DAO result type gets an ExceptionDialog headed by that type, and any other
 * exception gets an ExceptionDialog with its message.
 */
package de.selnenia.ewms.gui.dialogs;

import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;

import javafx.scene.control.Alert;
import javafx.stage.Window;

import org.controlsfx.dialog.ExceptionDialog;

public class DialogFactory {

	public static void showExceptionDialog(String titleText, Exception exception, Window owner) {
		if (exception instanceof DAOOperationException) {
			final DAOOperationException daoOperationException = (DAOOperationException) exception;
			final OperationResult result = daoOperationException.getOperationResult();
			// For expected errors, no internal message means the exception message alone is shown;
			// otherwise the result message becomes the header and the internal message the body.
			if (result.getType() == ResultType.ExpectedError) {
				final Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.initOwner(owner);
				alert.setTitle(titleText);
				if (result.getInternalMessage() == null)
					alert.setContentText(exception.getMessage());
				else {
					alert.setHeaderText(result.getMessage());
					alert.setContentText(result.getInternalMessage());
				}
				// show() returns without waiting for the user to close the alert.
				alert.show();
			} else {
				// Unexpected DAO results name their result type in the header and show the
				// exception's toString as the body.
				final ExceptionDialog dlg = new ExceptionDialog(exception);
				dlg.initOwner(owner);
				dlg.setTitle(titleText);
				dlg.setHeaderText(result.getType().toString());
				dlg.setContentText(exception.toString());
				dlg.show();
			}
		} else {
			final ExceptionDialog dlg = new ExceptionDialog(exception);
			dlg.initOwner(owner);
			dlg.setTitle(titleText);
			dlg.setContentText(exception.getMessage());
			dlg.show();
		}
	}

}
