/*
 * Lets the user change a selected account's password through a modal dialog and stores the result
 * in one transaction. The old-password field appears only when the user returned by UserDAO.get()
 * is not an admin, so an admin sets a new password without giving the old one. Both values are
 * encrypted before they reach UserDAO.changePassword. On a DAO error the transaction is rolled
 * back and an alert shows the message.
 */
package de.selnenia.ewms.engin.gui.navi.server.auth.handlers;

import de.selnenia.ewms.core.auth.StrongPasswordEncryptor;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.auth.UserDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.navi.server.auth.parts.UserChangePasswordDialog;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;

/**
 * Handler for changing {@link User} password.
 *
 */
public class UsersChangePasswordHandler {

   /**
    * Opens the change password dialog for the selected user and stores the new password.
    *
    * @param item
    *           treeitem
    * @param scene
    *           Scene
    */
   @Execute
   public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item, Scene scene) {
      User user = (User) item.getValue();
      User currentUser = UserDAO.get();
      // Passing !isAdmin() decides whether the dialog asks for the old password. Without that
      // field, getOldPassword() returns null.
      UserChangePasswordDialog dialog = new UserChangePasswordDialog(scene.getWindow(), !currentUser.isAdmin());
      dialog.showAndWait().ifPresent(bt -> {
         if (bt == ButtonType.OK) {
            Transaction trx = Transactions.begin();
            try {
               StrongPasswordEncryptor encryptor = new StrongPasswordEncryptor();
               // A null or empty entry becomes null rather than an encrypted value. For an admin
               // this is the normal case for the old password.
               String encOldPswd = (dialog.getOldPassword() != null && !dialog.getOldPassword().isEmpty()) ? encryptor.encryptPassword(dialog.getOldPassword()) : null;
               String encNewPswd = (dialog.getNewPassword() != null && !dialog.getNewPassword().isEmpty()) ? encryptor.encryptPassword(dialog.getNewPassword()) : null;
               UserDAO.changePassword(trx, user.getDomain(), user.getLogin(), encOldPswd, encNewPswd);
               // The commit comes before the close in finally, so the change is stored before the
               // transaction is released.
               Transactions.commitSync(trx);
            }
            catch (DAOOperationException exc) {
               Transactions.rollback(trx);
               Alert alert = new Alert(Alert.AlertType.ERROR);
               alert.setContentText(exc.getMessage());
               alert.show();
            }
            finally {
               Transactions.close(trx);
            }
         }
      });
   }

   /**
    * Can execute only if a user is selected.
    *
    * @param item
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
