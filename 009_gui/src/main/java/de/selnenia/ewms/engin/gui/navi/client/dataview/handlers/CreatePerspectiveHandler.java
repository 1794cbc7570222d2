/*
 * Opens the create part for a new, unsaved view perspective whose target part stack is preset to
 * the left monitoring stack. The optional current selection is handed to that part and may be
 * null.
 */
package de.selnenia.ewms.engin.gui.navi.client.dataview.handlers;

import de.selnenia.ewms.core.dataview.ViewPerspective;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreatePerspectiveHandler
{

    @Execute
    public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item)
    {
        ViewPerspective perspective = new ViewPerspective();
        perspective.setTargetPartStackId("de.selnenia.ewms.monitoring.gui.partstack.left");
        EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.dataview.perspective", app, perspective, item);
    }

}
