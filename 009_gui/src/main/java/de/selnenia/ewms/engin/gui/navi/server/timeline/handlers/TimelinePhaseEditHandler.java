/*
 * Opens the phase list editor for the selected timeline. As in TimelineEditHandler, execute checks
 * canExecute itself because the navigation tree calls it directly on a click; any other selection
 * is silently ignored.
 */
package de.selnenia.ewms.engin.gui.navi.server.timeline.handlers;

import de.selnenia.ewms.core.time.Timeline;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class TimelinePhaseEditHandler {

    @Execute
    public void execute(MApplication app,
            @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
        if (canExecute(item)) {
            // This descriptor id is the same string as PhaseEditPart.ID, so the click opens that
            // part for the timeline.
            EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.timeline.phase", app, item.getValue(), item);
        }
    }

    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
        if (item != null && item.getValue() instanceof Timeline) {
            return true;
        }
        return false;
    }

}
