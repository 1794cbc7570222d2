/*
 * Opens the edit part for the selected perspective or view node, picking the part descriptor by
 * the value's type. The navigation tree also calls execute directly on a single click.
 */
package de.selnenia.ewms.engin.gui.navi.client.dataview.handlers;

import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.dataview.ViewPerspective;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class DataViewEditHandler
{

    @Execute
    public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item)
    {
        // The direct call from the navigation click bypasses canExecute, so a null item is checked
        // here too.
        if (item == null)
        {
            return;
        }
        // Values of any other type are ignored without feedback.
        if (item.getValue() instanceof ViewPerspective)
        {
            EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.dataview.perspective", app, item.getValue(), item);
        }
        else if (item.getValue() instanceof ViewNode)
        {
            EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.dataview.node", app, item.getValue(), item);
        }
    }

    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item)
    {
        // Enabled only for perspective or node values.
        if (item == null || item.getValue() == null)
        {
            return false;
        }
        if (item.getValue() instanceof ViewPerspective || item.getValue() instanceof ViewNode)
        {
            return true;
        }
        return false;
    }
}
