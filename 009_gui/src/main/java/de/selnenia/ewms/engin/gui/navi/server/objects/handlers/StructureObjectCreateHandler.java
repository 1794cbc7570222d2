/*
 * Opens the object edit part in create mode for a fresh, empty structure object, passing along the
 * current tree selection, which may be null.
 */
package de.selnenia.ewms.engin.gui.navi.server.objects.handlers;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;

public class StructureObjectCreateHandler {
    @Execute
    public void execute(MApplication app, @Optional @Named("org.eclipse.ui.selection") TreeItem<? extends UIModelElement> item) {
        // A new object is made on each call, so repeated creates never share state.
        StructureObject newObject = new StructureObject();
        EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.objecteditpart", app, newObject, item);
    }
}
