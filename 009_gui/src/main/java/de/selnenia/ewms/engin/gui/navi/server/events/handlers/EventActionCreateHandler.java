/*
 * Creates a new EventAction for the Event selected in the navigation tree and opens it in the
 * event action create part. canExecute enables the command only when an Event is selected, and
 * execute checks the same condition again before creating anything.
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

public class EventActionCreateHandler {

    @Execute
    public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
        // Returns without effect when the selected value is not an Event.
        if ( !(item.getValue() instanceof Event) ) {
            return;
        }
        // The new action is tied to the selected event before the part opens, and the tree item is
        // passed along with it to showCreatePart.
        EventAction eventAction = new EventAction();
        eventAction.setEvent( (Event) item.getValue() );
        EnginPartUtils.showCreatePart( "de.selnenia.ewms.engin.gui.partdescriptor.events.eventaction", app, eventAction, item );
    }

    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
        // A missing selection and a selection of any other type, including an EventAction, both
        // disable the command.
        if ( item == null || !(item.getValue() instanceof Event) ) {
            return false;
        }
        return true;
    }
}
