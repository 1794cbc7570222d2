/*
 * Adds context menu entries for a selected table report config each time the menu is about to
 * open. It adds a "Clear config" entry backed by TableReportConfigClearConfigHandler and an
 * enable/disable toggle backed by TableReportConfigEnableDisableHandler. Any other selection, or
 * none, adds nothing.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.handlers;

import de.selnenia.ewms.core.report.TableReportConfig;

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

public class ReportProfileDynamicMenuContribution {

	@Inject
	private EModelService modelService;
	
	@AboutToShow
	public void aboutToShow(List<MMenuElement> items, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		if (item != null
		&& item.getValue() instanceof TableReportConfig) {
			TableReportConfig config = (TableReportConfig) item.getValue();
			
			MDirectMenuItem dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
			dynamicItem.setObject(new TableReportConfigClearConfigHandler());
			dynamicItem.setLabel("Clear config");
			items.add(dynamicItem);
			
			dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
			dynamicItem.setObject(new TableReportConfigEnableDisableHandler());
			// The label follows the config's current state, so an enabled config shows "Disable".
			// The toggle handler writes the updated config back into the tree item, so the next
			// time the menu opens it offers the opposite action.
			dynamicItem.setLabel(config.isEnabled() ? "Disable" : "Enable");
			items.add(dynamicItem);
		}
	}	
	
}
