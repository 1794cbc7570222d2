/*
 * Opens the schedule part descriptor to create a new, empty Schedule through
 * EnginPartUtils.showCreateRootItemPart. It passes along the current selection, which is optional
 * and so may be null.
 */
package de.selnenia.ewms.engin.gui.navi.server.schedules.handlers;

import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateScheduleHandler {

	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.schedules", app, new Schedule(), item);
	}

}
