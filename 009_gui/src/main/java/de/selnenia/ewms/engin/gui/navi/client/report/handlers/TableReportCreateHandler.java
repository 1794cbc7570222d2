/*
 * Starts creating a table report under the selected report profile. It builds an empty
 * TableReport, takes its profile from the selected tree item and opens the table report part
 * descriptor through EnginPartUtils.showCreateRootItemPart. canExecute enables it only when the
 * selected item holds a ReportProfile.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.handlers;

import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.core.report.TableReport;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class TableReportCreateHandler {
		
	public TableReportCreateHandler() {
	}	
			
	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		TableReport tableReport = new TableReport();
		// The cast holds only when the selection value is a ReportProfile, which canExecute checks
		// and which ReportProfileCreateMenuContribution requires before it adds this handler.
		tableReport.setProfile((ReportProfile)item.getValue());
		EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.report.tablereport", app, tableReport, item);
	}
	
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		if (item != null && item.getValue() instanceof ReportProfile) {
			return true;
		}
		return false;
	}	
	
}
