/*
 * Reloads the children of the selected lazy tree item; canExecute enables the command only while
 * the active selection is a LazyTreeItem.
 */
package de.selnenia.ewms.engin.gui.navi.handlers;

import de.selnenia.ui.fx.controls.tree.LazyTreeItem;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;

public class RefreshHandler {

    @Execute
    public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
        // The unchecked cast relies on canExecute having accepted the selection; the element type
        // of the item is not checked.
        LazyTreeItem<UIModelElement> naviItem = (LazyTreeItem<UIModelElement>) item;
        naviItem.refreshChildren();
    }

    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
        return item instanceof LazyTreeItem;
    }

}
