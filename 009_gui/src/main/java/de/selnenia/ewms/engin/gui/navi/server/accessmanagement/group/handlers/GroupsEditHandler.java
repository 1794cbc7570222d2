/*
 * Opens the editor part for the selected user, handing the tree item to
 * EnginPartUtils.showEditPart together with the part id. The navigation tree also calls execute
 * directly on single clicks, bypassing canExecute, which is why execute repeats its null and type
 * checks.
 */
package de.selnenia.ewms.engin.gui.navi.server.accessmanagement.group.handlers;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.engin.gui.navi.server.accessmanagement.group.parts.GroupEditPart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class GroupsEditHandler {
	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		// A missing selection is ignored without any message.
		if( item == null) {
			return;
		}
		
		UIModelElement selection = item.getValue();
		
		// Items holding anything other than a User are ignored, matching canExecute.
		if(selection instanceof User) {
			EnginPartUtils.showEditPart(GroupEditPart.ID, app, selection, item);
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
