/*
 * Opens the user editor for a new, unsaved User when the create command runs, passing along the
 * current tree selection, which may be absent.
 */
package de.selnenia.ewms.engin.gui.navi.server.auth.handlers;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.engin.gui.navi.server.auth.parts.UserEditPart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateUserHandler {

   @Execute
   public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
      // The fresh User has no id, and UserEditPart treats a null id as a record to insert on save.
      EnginPartUtils.showCreateRootItemPart(UserEditPart.ID, app, new User(), item);
   }
}
