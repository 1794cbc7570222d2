/*
 * Fills a dynamic menu with two entries for creating 2D and 3D characteristics. It does this only
 * when nothing is selected, or when the selection holds a navigation tree element or a
 * StructureClass. Each entry carries a fresh handler object, which the workbench runs when the
 * entry is chosen.
 */
package de.selnenia.ewms.engin.gui.navi.server.characteristics.handlers;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;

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

public class CharacteristicsAddDynamicMenuContribution {

	/**
	 * Creates the menu model elements; field injection fills it when the workbench builds this
	 * object, before aboutToShow can be called.
	 */
	@Inject
	private EModelService modelService;

	@AboutToShow
	public void aboutToShow(List<MMenuElement> items,
			@Named(IServiceConstants.ACTIVE_SELECTION)
			@Optional TreeItem<?> item) {
		// Any other selection, such as an existing characteristic or instance, leaves the list
		// untouched, so the menu gets no create entries.
		if (item == null || item.getValue() instanceof INavigationTreeElement || item.getValue() instanceof StructureClass) {
			// Create menu item
			MDirectMenuItem dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
			dynamicItem.setObject(new CharacteristicsCreateC2DHandler()); 
			dynamicItem.setLabel("2D Characteristic");
			dynamicItem.setIconURI(Characteristic2D.DEFAULT_ICON.toString());
			items.add(dynamicItem);

			// A second element is created rather than reusing the first, because the first is
			// already in the list.
			dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
			dynamicItem.setObject(new CharacteristicsCreateC3DHandler()); 
			dynamicItem.setLabel("3D Characteristic");
			dynamicItem.setIconURI(Characteristic3D.DEFAULT_ICON.toString());
			items.add(dynamicItem);
		}
	}
}
