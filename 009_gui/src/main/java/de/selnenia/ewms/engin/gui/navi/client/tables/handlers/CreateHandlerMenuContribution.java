/*
 * Builds the entries of the tables navigation context menu each time the menu is about to show,
 * based on the selected tree item. Each entry is a direct menu item whose object is a fresh
 * handler instance, so clicking it runs that handler's execute with the current selection.
 */
package de.selnenia.ewms.engin.gui.navi.client.tables.handlers;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.ui.model.UIModelElement;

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

@SuppressWarnings("rawtypes")
public class CreateHandlerMenuContribution {
    @Inject
    private EModelService modelService;

    @AboutToShow
    public void aboutToShow(
            List<MMenuElement> items,
            @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
        MDirectMenuItem dynamicItem;

        // The Table entry appears with no selection, on a navigation element, on a Table or on a
        // StructureClass; CreateTableHandler presets the class only in the last case.
        if (item == null || item.getValue() instanceof INavigationTreeElement || item.getValue() instanceof Table
                || item.getValue() instanceof StructureClass) {
            dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
            dynamicItem.setObject(new CreateTableHandler());
            dynamicItem.setIconURI(Table.DEFAULT_ICON.toString());
            dynamicItem.setLabel("Table");
            items.add(dynamicItem);
        }

        // Column Group and Column use the same test as their handlers' canExecute, so every entry
        // shown here can execute. A selected Table therefore gets all three entries, and a
        // ColumnGroup gets two.
        if (item != null && (item.getValue() instanceof Table || item.getValue() instanceof ColumnGroup)) {
            dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
            dynamicItem.setObject(new CreateColumnGroupHandler());
            dynamicItem.setIconURI(ColumnGroup.DEFAULT_ICON.toString());
            dynamicItem.setLabel("Column Group");
            items.add(dynamicItem);
        }

        if (item != null && (item.getValue() instanceof Table || item.getValue() instanceof ColumnGroup)) {
            dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
            dynamicItem.setObject(new CreateColumnHandler());
            dynamicItem.setIconURI(Column.DEFAULT_ICON.toString());
            dynamicItem.setLabel("Column");
            items.add(dynamicItem);
        }
    }
}
