/*
 * Opens a create editor for a new, empty Timeline through the root-item variant of EnginPartUtils,
 * passing the current selection along. There is no CanExecute method, so the framework treats the
 * command as always enabled.
 */
package de.selnenia.ewms.engin.gui.navi.server.timeline.handlers;

import de.selnenia.ewms.core.time.Timeline;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateTimelineHandler {

    @Execute
    public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
        EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.timeline", app, new Timeline(), item);
    }

}
