/*
 * Opens the create part for a brand-new, empty ResourceDirectory through EnginPartUtils, passing
 * along the active tree selection. The selection is optional and may be null, so the part receives
 * whatever item the command was invoked on, or none.
 */
package de.selnenia.ewms.engin.gui.navi.server.resources.handlers;

import de.selnenia.ewms.core.resources.ResourceDirectory;
import de.selnenia.ewms.engin.gui.navi.server.resources.parts.EditResourceDirectoryPart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateResourceDirectoryHandler {
	
	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		EnginPartUtils.showCreateRootItemPart(EditResourceDirectoryPart.ID, app, new ResourceDirectory(), item);
	}
}
