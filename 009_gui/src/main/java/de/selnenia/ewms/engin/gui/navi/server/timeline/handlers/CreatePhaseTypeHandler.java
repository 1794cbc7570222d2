/*
 * Opens a create editor for a new phase type that belongs to the selected timeline. canExecute
 * enables the command only when the selection is a tree item holding a Timeline, and execute
 * relies on that when it casts the value.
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

public class CreatePhaseTypeHandler {

    @Execute
    public void execute(MApplication app,
            @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
        Timeline timeline = (Timeline) item.getValue();
        // The new phase type is linked to its timeline before the part opens, so the editor starts
        // with the owner set. The tree item goes along as the creation context.
        PhaseType phaseType = new PhaseType();
        phaseType.setTimeline(timeline);
        EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.timeline.phasetype", app, phaseType, item);

    }

    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
        if (item != null && item.getValue() instanceof Timeline) {
            return true;
        }
        return false;
    }

}
