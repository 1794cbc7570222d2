/*
 * Opens the edit part for the selected timeline or phase type, choosing the part descriptor by the
 * value's type. execute repeats the canExecute check itself because the navigation tree also calls
 * it directly on a single click, where the framework check does not run first.
 */
package de.selnenia.ewms.engin.gui.navi.server.timeline.handlers;

import de.selnenia.ewms.core.time.PhaseType;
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

public class TimelineEditHandler {

    @Execute
    public void execute(MApplication app,
            @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
        // A null item or any other value, such as the navigation root, returns without opening
        // anything.
        if (!canExecute(item)) {
            return;
        }

        if (item.getValue() instanceof Timeline) {
            EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.timeline", app, item.getValue(), item);
        } else if (item.getValue() instanceof PhaseType) {
            EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.timeline.phasetype", app, item.getValue(), item);

        }
    }

    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
        if (item != null && (item.getValue() instanceof Timeline || item.getValue() instanceof PhaseType)) {
            return true;
        }
        return false;
    }

}
