/*
 * Adds a dynamic "Object" entry to a menu each time the menu is about to show. The entry's handler
 * is a new StructureObjectCreateHandler.
 */
package de.selnenia.ewms.engin.gui.navi.server.objects.handlers;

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
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class AddHandlerMenuContribution {
    @Inject
    private EModelService modelService;

    @AboutToShow
    public void aboutToShow(List<MMenuElement> items, @Optional @Named("org.eclipse.ui.selection") TreeItem<?> item) {
        MDirectMenuItem dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
        dynamicItem.setObject(new StructureObjectCreateHandler());

        // The entry is added only when nothing is selected or the selection is a navigation
        // element or a structure object; for any other selection the menu gets no entry.
        if (item == null || item.getValue() instanceof INavigationTreeElement || item.getValue() instanceof StructureObject) {
            dynamicItem.setLabel("Object");
            dynamicItem.setIconURI(StructureObject.DEFAULT_ICON.toString());
            items.add(dynamicItem);
        }
    }
}
