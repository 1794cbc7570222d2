/*
 * Starts creating a report template: it builds an empty ReportTemplate and opens the report
 * template part descriptor for it through EnginPartUtils.showCreateRootItemPart, passing the
 * active tree selection, which is optional and may be null.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.handlers;

import de.selnenia.ewms.core.report.ReportTemplate;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateTemplateHandler {
		
	public CreateTemplateHandler() {
	}	
			
	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		ReportTemplate template = new ReportTemplate();
		EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.report.reporttemplate", app, template, item);
	}
	
}
