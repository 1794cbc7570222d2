/*
 * Opens the matching edit part for the selected tree item: structure objects go to the object edit
 * part, variable instances go to the instance edit part, and other values are ignored. The command
 * is enabled only for those two value types.
 */
package de.selnenia.ewms.engin.gui.navi.server.objects.handlers;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;

public class StructureObjectEditHandler {
    @Execute
    public void execute(MApplication app, @Optional @Named("org.eclipse.ui.selection") TreeItem<? extends UIModelElement> item) {
        if (item == null) {
            return;
        }

        UIModelElement selection = item.getValue();

        // The two branches differ only in the part descriptor id; both pass the selection and its
        // tree item.
        if (selection instanceof StructureObject) {
            EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.objecteditpart", app, selection, item);
        }
        else if (selection instanceof VariableInstance) {
            EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.vai.instanceedit", app, selection, item);
        }
    }

    @CanExecute
    public boolean canExecute(@Optional @Named("org.eclipse.ui.selection") TreeItem<?> item) {
        // && binds tighter than ||, so this reads as: a null item, or a value that is neither a
        // structure object nor a variable instance.
        if (item == null || !(item.getValue() instanceof StructureObject) && !(item.getValue() instanceof VariableInstance)) {
            return false;
        }

        return true;
    }
}
