/*
 * Adds an "Export Data Profile" create entry to a dynamic menu each time the menu is about to
 * show. The entry is added only when nothing is selected or the selection is a navigation node, so
 * profile items never offer it.
 */
package de.selnenia.ewms.engin.gui.navi.server.export.handlers;

import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;

import java.util.List;

import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class ExportAddDynamicMenuContribution {

	@Inject
	private EModelService modelService;

	@AboutToShow
	public void aboutToShow(List<MMenuElement> items,
							@Optional @Named("org.eclipse.ui.selection") TreeItem<?> item
	) {

		if (item == null || item.getValue() instanceof INavigationTreeElement) {
			MDirectMenuItem dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
			// The handler instance is attached directly to the menu item, and e4 calls its
			// @Execute method when the entry is chosen.
			dynamicItem.setObject(new ExportDataProfileCreateHandler());
			dynamicItem.setLabel("Export Data Profile");
			// The icon comes from the profile type's default icon, so the menu entry matches the
			// tree items.
			dynamicItem.setIconURI(ExportDataProfile.DEFAULT_ICON.toString());
			items.add(dynamicItem);
		}


	}
}
