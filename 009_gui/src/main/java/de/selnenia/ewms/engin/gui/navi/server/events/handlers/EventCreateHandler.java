/*
 * Creates a blank Event and opens it in the event create part as a new root item, passing along
 * whatever tree item is currently selected.
 */
package de.selnenia.ewms.engin.gui.navi.server.events.handlers;

import de.selnenia.ewms.core.events.Event;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class EventCreateHandler {

    @Execute
    public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
        // A new unsaved event each time the command runs.
        Event event = new Event();
        EnginPartUtils.showCreateRootItemPart( "de.selnenia.ewms.engin.gui.partdescriptor.events.event", app, event, item );
    }
}
