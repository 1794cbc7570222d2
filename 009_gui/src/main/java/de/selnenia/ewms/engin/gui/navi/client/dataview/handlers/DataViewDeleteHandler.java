/*
 * Deletes the selected perspective or view node through the shared delete dialog. The first
 * callback deletes by id inside the dialog's transaction and always reports success. The second
 * callback closes the open editor part for the deleted object.
 */
package de.selnenia.ewms.engin.gui.navi.client.dataview.handlers;

import de.selnenia.ewms.core.client.dataview.ViewNodeDAO;
import de.selnenia.ewms.core.client.dataview.ViewPerspectiveDAO;
import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.dataview.ViewPerspective;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.Scene;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class DataViewDeleteHandler
{

    @Execute
    public void execute(Scene scene, MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item)
    {
        EnginPartUtils.showDeleteDialog(scene.getWindow(), app, item, (trx, obj) -> {

            // Runs with the dialog's transaction. Each branch deletes by id, and true is returned
            // even when neither branch matches.
            if (obj instanceof ViewPerspective)
            {
                ViewPerspectiveDAO.delete(trx, ((ViewPerspective) obj).getId());
            }
            else if (item.getValue() instanceof ViewNode)
            {
                ViewNodeDAO.delete(trx, ((ViewNode) obj).getId());
            }
            return true;
        }, (value, obj) -> {
            // After deletion, the editor part bound to the deleted object is closed.
            if (obj instanceof ViewPerspective)
            {
                PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.dataview.perspective", app, obj);
            }
            else if (item.getValue() instanceof ViewNode)
            {
                PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.dataview.node", app, obj);
            }
        });

    }

    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item)
    {
        // Enabled for any selection with a value, not only perspectives and nodes.
        if (item != null && item.getValue() != null)
        {
            return true;
        }
        return false;
    }
}
