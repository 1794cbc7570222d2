/*
 * Opens the edit part for the selected resource directory, handing both the directory and its tree
 * item to EnginPartUtils.showEditPart. execute returns quietly for a missing selection or any
 * non-directory value. canExecute applies the same ResourceDirectory test, so the command is
 * disabled in those cases.
 */
package de.selnenia.ewms.engin.gui.navi.server.resources.handlers;

import de.selnenia.ewms.core.resources.ResourceDirectory;
import de.selnenia.ewms.engin.gui.navi.server.resources.parts.EditResourceDirectoryPart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class EditResourceDirectoriesHandler {

	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {

		// Also reached directly from the navigation tree's click callback with the clicked item,
		// not only through the command.
		if (item == null) {
			return;
		}

		UIModelElement selection = item.getValue();

		if (selection instanceof ResourceDirectory) {
			EnginPartUtils.showEditPart(EditResourceDirectoryPart.ID, app, selection, item);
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
