/*
 * Creates a new Sankey chart and opens its creation part through the shared part utility. If the
 * selection is a chart group the chart is assigned to it; otherwise the chart is created without a
 * group.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateSankeyChartHandler {

	@Execute
	public void execute(MApplication app,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {

		SankeyChart chart = new SankeyChart();

		// A null selection or any other value type leaves the chart ungrouped.
		if (item != null && item.getValue() instanceof ChartGroup) {
			final ChartGroup group = (ChartGroup) item.getValue();
			chart.setChartGroup(group);
		}

		// The selection is passed along even when it is null.
		EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.sankeychart", app, chart, item);
	}
}
