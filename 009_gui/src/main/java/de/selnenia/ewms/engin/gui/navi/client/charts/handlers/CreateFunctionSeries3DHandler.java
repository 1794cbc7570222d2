/*
 * Creates a new FunctionSeries3D for the Chart3D selected in the navigation tree and opens the 3D
 * function series create part for it, passing the selected item on. canExecute enables the command
 * only while the selection holds a Chart3D, and the unchecked cast in execute relies on that.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.FunctionSeries3D;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateFunctionSeries3DHandler {

	@Execute
	public void execute(MApplication app,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {

		FunctionSeries3D series = new FunctionSeries3D();

		// The selected item's value becomes the new series' chart before the part opens.
		series.setChart((Chart3D) item.getValue());

		EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.functionseries3d", app, series, item);

	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {

		// A missing selection or any other value type disables the command.
		if (item != null) {
			if (item.getValue() instanceof Chart3D)
				return true;
		}

		return false;
	}

}
