/*
 * Creates a new Chart2D and opens the 2D chart create part for it as a root item, passing the
 * selected tree item on.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateChartHandler {

	@Execute
	public void execute(MApplication app,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {

		Chart2D chart = new Chart2D();

		// With no selection, or a selection that is not a ChartGroup, no group is set. When a
		// ChartGroup is selected, it becomes the chart's group.
		if (item != null) {
			if (item.getValue() instanceof ChartGroup) {
				chart.setChartGroup((ChartGroup) item.getValue());
			}
		}

		EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.chart", app, chart, item);

	}

}
