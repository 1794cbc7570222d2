/*
 * Deletes the selected user after a confirmation dialog owned by the current scene's window. On OK
 * it closes any open editor for that user, deletes by id and commits synchronously, and only then
 * removes the tree item from its parent. A DAOOperationException is logged, rolled back and shown
 * in an error alert, leaving the tree item in place. canExecute enables the command only when the
 * selection is a tree item holding a User.
 */
package de.selnenia.ewms.engin.gui.navi.server.accessmanagement.group.handlers;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.auth.UserDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.navi.server.accessmanagement.group.parts.GroupEditPart;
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

public class GroupsDeleteHandler {
	@Inject @Log
	private Logger logger;
	
	@Inject
	private MApplication app;
	
	@Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item, Scene scene) {
		// The cast relies on canExecute having admitted only items whose value is a User.
		User user = (User)item.getValue();
		
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.initOwner(scene.getWindow());
		alert.setTitle("Confirmation Dialog");
		alert.setContentText(String.format("Do you shure you want delete \"%s\"?", user));

		java.util.Optional<ButtonType> result = alert.showAndWait();
		if (result.get() == ButtonType.OK){
			// The user's editor part is closed before the delete, so no editor stays open on the
			// record being removed.
			PartUtils.closePart(GroupEditPart.ID, app, user);
			
			Transaction trx = Transactions.begin();
			try {
				UserDAO.delete(trx, user.getId());
				Transactions.commitSync(trx);
				
				// Runs only after the commit succeeds; if the DAO throws, control jumps to the
				// catch and the item stays in the tree.
				item.getParent().getChildren().remove(item);
			}
			catch ( DAOOperationException exc ) {
				logger.error("Error deleting user", exc);
				// Rollback comes before close in finally, so the failed delete is undone before
				// the transaction is released.
				Transactions.rollback(trx);
				
				Alert errorAlert = new Alert(AlertType.ERROR);
				errorAlert.setContentText(exc.getMessage());
				errorAlert.show();
			}
			finally {
				Transactions.close(trx);
			}			
		}
		
	}
	
	@CanExecute
	public boolean canExecute( @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		if( item != null && item.getValue() instanceof User ) {
			return true;
		}
		return false;
	}
}
