/*
 * Deletes the selected structure object through the shared delete dialog in EnginPartUtils.
 * deleteObject gives that dialog two callbacks: one deletes the object by id and reports success,
 * and the other closes any object edit part showing it. Because deleteObject is static, it can be
 * called without a handler instance. The command is enabled only for a structure object that has
 * no children.
 */
package de.selnenia.ewms.engin.gui.navi.server.objects.handlers;

import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.Scene;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class StructureObjectDeleteHandler {
    @Inject
    @Log
    private Logger logger;

    @Inject
    private MApplication app;

    @Execute
    public void execute(Scene scene, @Optional @Named("org.eclipse.ui.selection") TreeItem<? extends UIModelElement> item) {
        deleteObject(logger, scene, app, item);
    }

    public static void deleteObject(Logger logger, Scene scene, MApplication app, TreeItem<? extends UIModelElement> item) {
        EnginPartUtils.showDeleteDialog(scene.getWindow(), app, item,

                // delete function
                (trx, obj) -> {
                    // The cast relies on the dialog passing the selected structure object;
                    // canExecute ensures this on the command path.
                    StructureObjectDAO.delete(trx, ((StructureObject) obj).getId());
                    return true;
                },

                // update function
                (trx, obj) -> PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.objecteditpart", app, obj)

        );
    }

    @CanExecute
    public boolean canExecute(@Optional @Named("org.eclipse.ui.selection") TreeItem<?> item) {
        if (item == null) {
            return false;
        }

        // Objects that have children cannot be deleted here; the check uses the children list
        // already on the object and does not reload it.
        if (item.getValue() instanceof StructureObject && ((StructureObject) item.getValue()).getChildren().isEmpty()) {
            return true;
        }

        return false;
    }
}
