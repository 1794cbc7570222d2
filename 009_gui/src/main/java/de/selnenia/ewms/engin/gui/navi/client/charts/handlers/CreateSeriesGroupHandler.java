/*
 * Creates a series group bound to the selected Y-axis and opens its creation part; canExecute
 * enables this only for a Y-axis selection.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateSeriesGroupHandler {

	@Execute
	public void execute(MApplication app,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		SeriesGroup seriesGroup = new SeriesGroup();
		// The cast holds only under canExecute's check; a non-YAxis value would throw a
		// ClassCastException here.
		seriesGroup.setYAxis((YAxis) item.getValue());
		// The selected tree item is handed to the part together with the new group.
		EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.seriesgroup", app,
				seriesGroup, item);
	}

	@CanExecute
	public boolean canExecute(
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		if (item != null
				&& item.getValue() instanceof YAxis) {
			return true;
		}

		return false;
	}
}
