/*
 * Creates a 2D variable series under a selected Y-axis or series group and opens its creation
 * part. canExecute admits only those two value types, which the cast in execute relies on.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.VarSeries2D;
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

public class CreateSeriesHandler {

	@Execute
	public void execute(MApplication app,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		VarSeries2D sankeyNode = new VarSeries2D();
		
		// Under a Y-axis the series gets no group; under a series group it takes the group's own
		// Y-axis, so the series and its group share one axis.
		if (item.getValue() instanceof YAxis) {
			sankeyNode.setYAxis((YAxis) item.getValue());
		}
		else {
			// Any value that is not a YAxis is cast to SeriesGroup, which holds only under
			// canExecute's check.
			SeriesGroup seriesGroup = (SeriesGroup) item.getValue();
			YAxis yAxis = seriesGroup.getYAxis();
			sankeyNode.setYAxis(yAxis);
			sankeyNode.setSeriesGroup(seriesGroup);
		}
		
		
		// The selected tree item is passed to the part together with the new series.
		EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.varseries2d", app, sankeyNode, item);
	}

	@CanExecute
	public boolean canExecute(
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		if (item != null
				&& (item.getValue() instanceof YAxis || item.getValue() instanceof SeriesGroup)) {
			return true;
		}

		return false;
	}
}
