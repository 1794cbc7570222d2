/*
 * Opens the export data profile edit part for a new, empty profile, passing the current tree
 * selection to EnginPartUtils.showCreateRootItemPart.
 */
package de.selnenia.ewms.engin.gui.navi.server.export.handlers;

import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;

public class ExportDataProfileCreateHandler {
	@Execute
	public void execute(
			MApplication app,
			@Optional @Named("org.eclipse.ui.selection") TreeItem<? extends UIModelElement> item
	) {
		// A fresh profile is created on each call, so two create parts never share one instance.
		ExportDataProfile exportDataProfile = new ExportDataProfile();

		EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.export.exportdataprofile.editpart", app, exportDataProfile, item);



	}

}
