/*
 * Opens the edit part for the selected export data profile. The class runs both as an e4 handler
 * and through direct calls from the navigation tree's single-click callback. canExecute applies
 * the same null and type test as execute.
 */
package de.selnenia.ewms.engin.gui.navi.server.export.handlers;

import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;

public class ExportEditHandler {

	@Execute
	public void execute(
			MApplication app,
			@Optional @Named("org.eclipse.ui.selection") TreeItem<? extends UIModelElement> item
	) {
		// Direct callers may pass null as well as e4, so a null selection returns without doing
		// anything.
		if (item == null) {
			return;
		}
		UIModelElement selection = item.getValue();
		if (selection instanceof ExportDataProfile) {
			// Both the profile and its tree item are passed, so the edit part can work with the
			// value and its position in the tree.
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.export.exportdataprofile.editpart", app, selection, item);
		}
	}

	@CanExecute
	public boolean canExecute(
			@Optional @Named("org.eclipse.ui.selection") TreeItem<?> item
	) {
		return item != null && item.getValue() instanceof ExportDataProfile;
	}

}
