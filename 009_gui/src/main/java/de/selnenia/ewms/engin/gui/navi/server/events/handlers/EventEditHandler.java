/*
 * Opens the editor part for the selected Event or EventAction, choosing the part descriptor by the
 * value's type. canExecute enables the command only for these two types. CreateEventsTreeHandler
 * also calls execute directly on every tree click, so execute tolerates a null item and ignores
 * any other value.
 */
package de.selnenia.ewms.engin.gui.navi.server.events.handlers;

import de.selnenia.ewms.core.events.Event;
import de.selnenia.ewms.core.events.EventAction;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class EventEditHandler {

    @Execute
    public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
        // A direct call from a tree click may pass no item; in that case nothing opens.
        if ( item == null ) {
            return;
        }
        UIModelElement selection = item.getValue();

        // Events and actions open in separate descriptors; any other value opens nothing.
        if ( selection instanceof Event ) {
            EnginPartUtils.showEditPart( "de.selnenia.ewms.engin.gui.partdescriptor.events.event", app, selection, item );
        } else if ( selection instanceof EventAction ) {
            EnginPartUtils.showEditPart( "de.selnenia.ewms.engin.gui.partdescriptor.events.eventaction", app, selection, item );
        }
    }

    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
        // Both a null item and a value of any other type disable the command.
        return ((item != null) && ((item.getValue() instanceof Event) || (item.getValue() instanceof EventAction)));
    }
}
