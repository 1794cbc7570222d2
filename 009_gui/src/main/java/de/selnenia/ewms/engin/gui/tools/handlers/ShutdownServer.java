/*
 * Shows a warning alert with OK and Cancel, owned by the active window, and asks the server to
 * shut down only when OK is chosen. A DAOOperationException from the shutdown call is shown in an
 * exception dialog owned by the same window.
 */
package de.selnenia.ewms.engin.gui.tools.handlers;

import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.db.DAOOperationException;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Shutdown current server
 */
public class ShutdownServer {

	@Execute
	public void execute(Scene scene) {
		Alert alert = new Alert(Alert.AlertType.WARNING, "Are you shure you want shutdown server", ButtonType.OK, ButtonType.CANCEL);
		alert.initOwner(scene.getWindow());

		// showAndWait blocks until the alert closes, and closing it without a button gives an
		// empty Optional, so nothing happens.
		alert.showAndWait().ifPresent((b) -> {
			if (ButtonType.OK == b) {
				try {
					ServerDAO.shutdownServer();
				} catch (DAOOperationException e) {
					ExceptionDialog ed = new ExceptionDialog(e);
					ed.initOwner(scene.getWindow());
					ed.show();
				}
			}
		});
	}

}
