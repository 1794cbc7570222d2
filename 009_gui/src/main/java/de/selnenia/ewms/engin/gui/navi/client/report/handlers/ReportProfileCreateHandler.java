/*
 * Starts creating a report profile: it builds an empty ReportProfile and opens the report profile
 * part descriptor for it through EnginPartUtils.showCreateRootItemPart, passing the active tree
 * selection, which may be null. ReportProfileCreateMenuContribution attaches an instance to its
 * "Profile" menu entry.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.handlers;

import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class ReportProfileCreateHandler {
		
	public ReportProfileCreateHandler() {
	}	
			
	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		ReportProfile profile = new ReportProfile();
		EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.report.reportprofile", app, profile, item);
	}
	
}
