/*
 * Adds a "Variable" entry to a dynamic menu when the active tree selection is a structure class or
 * a folder element. The entry carries a new VAICreateHandler, which builds the new variable from
 * that same selection. Nothing is added when the selection is missing or has any other type.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.handlers;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.variable.Variable;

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

public class VAIAddMenuContribution {

	@Inject
	private EModelService modelService;

	@AboutToShow
	public void aboutToShow(List<MMenuElement> items,
		@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {

		if(item != null
			&& (item.getValue() instanceof StructureClass
				|| item.getValue() instanceof CreateNaviTreeHandler.FolderElement)) {

			// Each call builds a fresh menu item, and the handler object is attached directly
			// through setObject.
			MDirectMenuItem dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
			dynamicItem.setObject(new VAICreateHandler());
			dynamicItem.setLabel("Variable");
			dynamicItem.setIconURI(Variable.DEFAULT_ICON.toString());

			items.add(dynamicItem);
		}
	}
}
