/*
 * Creates a Y-axis attached to the selected 2D chart and opens its creation part; canExecute
 * enables this only for a Chart2D selection.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.Chart2D;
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

public class CreateYAxisHandler {

	@Execute
	public void execute(MApplication app,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		YAxis yaxis = new YAxis();
		// The cast holds only under canExecute's check; any other value type would throw a
		// ClassCastException.
		yaxis.setChart((Chart2D) item.getValue());
		EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.yaxis", app, yaxis, item);
	}

	@CanExecute
	public boolean canExecute(
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// A missing selection or any value other than a Chart2D disables the command.
		if (item != null
				&& item.getValue() instanceof Chart2D) {
			return true;
		}

		return false;
	}
}
