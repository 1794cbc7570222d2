/*
 * Deletes the selected user after a confirmation dialog owned by the current window. On OK it
 * first closes any open editor for that user, then deletes the user by id in a transaction. Once
 * the delete is committed, it removes the node from its parent in the tree. A DAO failure is
 * logged, rolled back and shown in an error alert, and the tree is left as it was.
 */
package de.selnenia.ewms.engin.gui.navi.server.auth.handlers;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.auth.UserDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.navi.server.auth.parts.UserEditPart;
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

/**
 * Handler to delete a {@link User}.
 *
 */
public class UsersDeleteHandler {

   @Inject
   @Log
   private Logger logger;

   @Inject
   private MApplication app;

   /**
    * Asks for confirmation, closes the editor part of the {@link User} and deletes it.
    *
    * @param item
    *           TreeItem
    * @param scene
    *           Scene
    */
   @Execute
   public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) @Optional TreeItem<?> item, Scene scene) {
      User user = (User) item.getValue();

      Alert alert = new Alert(AlertType.CONFIRMATION);
      alert.initOwner(scene.getWindow());
      alert.setTitle("Confirmation Dialog");
      alert.setContentText(String.format("Do you shure you want delete \"%s\"?", user));
      // Any answer other than OK skips the deletion entirely.
      if (alert.showAndWait().get() == ButtonType.OK) {
         // Closing the editor first means no editor stays open on a user that is about to be
         // deleted.
         PartUtils.closePart(UserEditPart.ID, app, user);
         Transaction trx = Transactions.begin();
         try {
            UserDAO.delete(trx, user.getId());
            Transactions.commitSync(trx);
            // The node is removed only after the commit succeeds, so a failed delete leaves it
            // visible.
            item.getParent().getChildren().remove(item);
         }
         catch (DAOOperationException exc) {
            logger.error("Error deleting user", exc);
            Transactions.rollback(trx);
            Alert errorAlert = new Alert(AlertType.ERROR);
            errorAlert.setContentText(exc.getMessage());
            errorAlert.show();
         }
         finally {
            // Runs on every path, after either the commit or the rollback.
            Transactions.close(trx);
         }
      }

   }

   /**
    * Can execute only if a user is selected.
    *
    * @param item
    *           TreeItem
    * @return true if the selected item is a user
    */
   @CanExecute
   public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
      if (item != null && item.getValue() instanceof User) {
         return true;
      }
      return false;
   }
}
