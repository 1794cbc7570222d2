/*
 * Fills a dynamic create menu each time it is about to open. A "Profile" entry backed by
 * ReportProfileCreateHandler is always added. A "Table Report" entry backed by
 * TableReportCreateHandler is added only when the selected tree item holds a ReportProfile,
 * because a new table report takes its profile from that selection.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.handlers;

import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.core.report.TableReport;

import java.util.List;

import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class ReportProfileCreateMenuContribution {

	@Inject
	private EModelService modelService;
	
	@AboutToShow
	public void aboutToShow(List<MMenuElement> items, 
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		
		// Items are created through the model service; each one carries its handler instance and
		// an icon URI taken from the domain class's DEFAULT_ICON.
		MDirectMenuItem dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
		dynamicItem.setObject(new ReportProfileCreateHandler());
		dynamicItem.setIconURI(ReportProfile.DEFAULT_ICON.toString());
		dynamicItem.setLabel("Profile");
		items.add(dynamicItem);

		// The selection is optional, so item itself may be null; a null value fails the instanceof
		// test.
		if (item != null
		&& item.getValue() instanceof ReportProfile) {
			dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
			dynamicItem.setObject(new TableReportCreateHandler());
			dynamicItem.setIconURI(TableReport.DEFAULT_ICON.toString());
			dynamicItem.setLabel("Table Report");
			items.add(dynamicItem);
		}
	}	
	
}
