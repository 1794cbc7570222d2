/*
 * Opens the editor for the selected report tree item, chosen by the type of its value. Report
 * profiles and table reports go through EnginPartUtils.showEditPart, each with its own part
 * descriptor. For a table report config it first looks for an existing table config part keyed by
 * the config and its structure object and activates that part. Only when no such part is found
 * does it open a new one in the editors part stack, with the config, its structure object and the
 * tree item placed in the part's named context.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.handlers;

import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.core.report.TableReport;
import de.selnenia.ewms.core.report.TableReportConfig;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.NamedContextValue;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ReportProfileEditHandler {
		
	public ReportProfileEditHandler() {
	}	
			
	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		// The selection is optional, so a missing selection makes the command do nothing.
		if (item == null) {
			return;
		}
		if (item.getValue() instanceof ReportProfile) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.report.reportprofile", app, item.getValue(), item);
		} else if (item.getValue() instanceof TableReport) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.report.tablereport", app, item.getValue(), item);
		} else if (item.getValue() instanceof TableReportConfig) {
			TableReportConfig tabelReportConfig = (TableReportConfig) item.getValue();
			// The lookup uses the config together with its structure object, the same pair that is
			// placed into a new part's context below.
			MPart part = PartUtils.findPart("de.selnenia.ewms.engin.gui.partdescriptor.report.tableconfig", 
					app, tabelReportConfig, tabelReportConfig.getStructureObject());
			if (part != null) {
				IEclipseContext context = app.getContext();
				EPartService partService = context.get(EPartService.class);
				// ACTIVATE shows the found part and gives it focus instead of opening another one.
				partService.showPart(part, EPartService.PartState.ACTIVATE);				
			} else {
				// The config and the structure object are stored in the context under their
				// runtime class names, so the editor must look them up by those names. The tree
				// item is stored under the edittreeitem key.
				PartUtils.showOrReplacePartWithNamedContext("de.selnenia.ewms.engin.gui.partstack.editors", 
						"de.selnenia.ewms.engin.gui.partdescriptor.report.tableconfig", 
						app, 
						true, 
						new NamedContextValue(tabelReportConfig.getClass().getName(), tabelReportConfig),
						new NamedContextValue(tabelReportConfig.getStructureObject().getClass().getName(), tabelReportConfig.getStructureObject()),
						new NamedContextValue("de.selnenia.ewms.engin.gui.services.edittreeitem", item));
			}
		}
	}
	
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// These are the same three value types that execute handles, so the command is disabled
		// for every other selection.
		if (item != null && (item.getValue() instanceof ReportProfile
		|| item.getValue() instanceof TableReport
		|| item.getValue() instanceof TableReportConfig)) {
			return true;
		}
		return false;
	}	
	
}
