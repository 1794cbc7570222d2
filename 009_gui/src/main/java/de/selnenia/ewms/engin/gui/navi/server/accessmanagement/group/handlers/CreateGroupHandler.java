/*
 * Opens the user editor part for a new, empty User, passing the current tree selection along to
 * EnginPartUtils. GroupEditPart treats a user without an id as a new record and creates it on save
 * instead of updating.
 */
package de.selnenia.ewms.engin.gui.navi.server.accessmanagement.group.handlers;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.engin.gui.navi.server.accessmanagement.group.parts.GroupEditPart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateGroupHandler {
	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		EnginPartUtils.showCreateRootItemPart(GroupEditPart.ID, app, new User(), item);
	}
}
