/*
 * Creates a new Characteristic2DSeries for the Chart2D selected in the navigation tree and opens
 * the characteristic 2D series edit part for it, passing the selected item on. canExecute enables
 * the command only while the selection holds a Chart2D, and the unchecked cast in execute relies
 * on that.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.Characteristic2DSeries;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateCharacteristic2DSeriesHandler {

	@Execute
	public void execute(MApplication app,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {

		Characteristic2DSeries c2ds = new Characteristic2DSeries();

		// The selected item's value becomes the new series' chart before the part opens.
		c2ds.setChart((Chart2D) item.getValue());

		EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.chart.characteristic2dserieseditpart",
				app, c2ds, item);

	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {

		// A missing selection or any other value type disables the command.
		if (item != null) {
			if (item.getValue() instanceof Chart2D)
				return true;
		}

		return false;
	}

}
