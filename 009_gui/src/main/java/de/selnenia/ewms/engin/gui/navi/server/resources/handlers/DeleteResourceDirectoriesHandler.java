/*
 * Deletes the selected resource directory after the user confirms in a modal dialog. On OK it
 * first closes any open edit part for that directory, then deletes it by id in a transaction,
 * commits, and removes the item from its parent in the tree. A DAOOperationException is logged,
 * rolled back and shown in an error alert owned by the same window. canExecute enables the command
 * only when the selection holds a ResourceDirectory.
 */
package de.selnenia.ewms.engin.gui.navi.server.resources.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.resources.ResourceDirectoryDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.resources.ResourceDirectory;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class DeleteResourceDirectoriesHandler {

	@Inject
	@Log
	private Logger logger;

	@Inject
	private MApplication app;

	@Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item, Scene scene) {
		// The cast depends on canExecute having already checked that the value is a
		// ResourceDirectory.
		ResourceDirectory rd = (ResourceDirectory) item.getValue();
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.initOwner(scene.getWindow());
		alert.setTitle("Confirmation Dialog");
		alert.setContentText(String.format("Do you shure you want delete \"%s\"?", rd));
		// Only the OK button continues; Cancel leaves everything untouched.
		if (alert.showAndWait().get() == ButtonType.OK) {
			// Closing the edit part before deleting means no open editor stays bound to the
			// removed directory.
			PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.editresourcedirectory", app, rd);

			Transaction trx = Transactions.begin();
			try {
				ResourceDirectoryDAO.delete(trx, rd.getId());
				Transactions.commitSync(trx);
				// The tree item is removed only after a successful commit, so after a failure the
				// tree still shows the directory.
				item.getParent().getChildren().remove(item);
			} catch (DAOOperationException exc) {
				logger.error("Error deleting resource directory", exc);
				Transactions.rollback(trx);
				Alert errorAlert = new Alert(AlertType.ERROR);
				errorAlert.initOwner(scene.getWindow());
				errorAlert.setContentText(exc.getMessage());
				errorAlert.show();
			} finally {
				// Runs after both the commit path and the rollback path.
				Transactions.close(trx);
			}
		}
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		if (item != null && item.getValue() instanceof ResourceDirectory) {
			return true;
		}
		return false;
	}
}
