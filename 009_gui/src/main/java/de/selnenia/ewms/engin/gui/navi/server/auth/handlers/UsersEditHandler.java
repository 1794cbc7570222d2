package de.selnenia.ewms.engin.gui.navi.server.auth.handlers;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.engin.gui.navi.server.auth.parts.UserEditPart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

/**
 * Handler to open the editor for a {@link User} selected in the users model tree.
 *
 */
public class UsersEditHandler {

   /**
    * Delegates to {@link EnginPartUtils#showEditPart} with the {@link UserEditPart} id and the {@link User}.
    *
    * @param app
    *           MApplication
    * @param item
    *           TreeItem
    */
   @Execute
   public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
      // No selection means nothing to edit, so the handler returns quietly.
      if (item == null) {
         return;
      }
      UIModelElement selection = (UIModelElement) item.getValue();
      // Non-user selections are ignored.
      if (selection instanceof User) {
         EnginPartUtils.showEditPart(UserEditPart.ID, app, selection, item);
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
