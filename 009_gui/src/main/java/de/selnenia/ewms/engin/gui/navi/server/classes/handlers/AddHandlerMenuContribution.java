/*
 * Fills the add menu of the classes tree with a single entry that runs
 * StructureClassCreateHandler, with its label and icon chosen by the selected node. The branches
 * match that handler's. No selection, a navigation root or a class gives "Class", and an objects
 * folder gives "Object". A property-groups folder gives "Property Group", and a property group
 * gives "Property".
 */
package de.selnenia.ewms.engin.gui.navi.server.classes.handlers;

import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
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

public class AddHandlerMenuContribution {

	@Inject
	private EModelService modelService;

	@AboutToShow
	public void aboutToShow(List<MMenuElement> items, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// The item is created before the type checks but added to the menu only in a matching
		// branch; any other selection, such as a property or an object, adds no entry.
		MDirectMenuItem dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
		dynamicItem.setObject(new StructureClassCreateHandler());

		if (item == null
				|| item.getValue() instanceof INavigationTreeElement
				|| item.getValue() instanceof StructureClass) {
			dynamicItem.setLabel("Class");
			dynamicItem.setIconURI(StructureClass.DEFAULT_ICON.toString());
			items.add(dynamicItem);
		} else if (item.getValue() instanceof CreateClassesTreeHandler.ObjectsFolder) {
			dynamicItem.setLabel("Object");
			dynamicItem.setIconURI(StructureObject.DEFAULT_ICON.toString());
			items.add(dynamicItem);
		} else if (item.getValue() instanceof CreateClassesTreeHandler.PropertyGroupFolder) {
			dynamicItem.setLabel("Property Group");
			dynamicItem.setIconURI(PropertyGroup.DEFAULT_ICON.toString());
			items.add(dynamicItem);
		} else if (item.getValue() instanceof PropertyGroup) {
			dynamicItem.setLabel("Property");
			dynamicItem.setIconURI(Property.DEFAULT_ICON.toString());
			items.add(dynamicItem);
		}
	}
}
