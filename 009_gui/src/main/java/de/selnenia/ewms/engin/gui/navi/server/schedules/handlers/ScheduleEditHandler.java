/*
 * Opens the schedule editor part for a selected tree item that holds a Schedule. The navigation
 * tree's click handler also calls execute directly, outside the command framework. For that reason
 * execute repeats the canExecute check itself, and a null item or a non-Schedule item returns
 * without doing anything.
 */
package de.selnenia.ewms.engin.gui.navi.server.schedules.handlers;

import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class ScheduleEditHandler {
    
    @Execute
    public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
        if (!canExecute(item))
        	return;

		if (item.getValue() instanceof Schedule)
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.schedules", app, (UIModelElement)item.getValue(), item);    
    }
    
    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		if (item != null && item.getValue() instanceof Schedule)
			return true;
		else
			return false;
	}
}
