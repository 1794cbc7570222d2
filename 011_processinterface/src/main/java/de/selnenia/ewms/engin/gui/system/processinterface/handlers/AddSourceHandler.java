/*
 * Opens the create part for a brand-new, empty DataSource through the root-item variant of
 * EnginPartUtils. The current selection is passed along unread, and no enable check restricts the
 * command.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.handlers;

import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class AddSourceHandler {
	
	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<UIModelElement> item) {
		
		// create new DataSource
		DataSource newDataSource = new DataSource();
		
		// show create part
		EnginPartUtils.showCreateRootItemPart(
				"de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.datasource", app, newDataSource, item);
		
	}

}
