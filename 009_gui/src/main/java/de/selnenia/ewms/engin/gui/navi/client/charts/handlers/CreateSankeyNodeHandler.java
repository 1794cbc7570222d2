/*
 * Creates a Sankey node under a selected chart or node and opens its creation part. canExecute
 * limits the selection to those two types, and execute relies on that when it casts.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.charts.SankeyNode;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateSankeyNodeHandler {

	@Execute
	public void execute(MApplication app,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		SankeyNode sankeyNode = new SankeyNode();

		SankeyChart chart = null;
		SankeyNode parentNode = null;
		// For a chart selection the parent stays null, making a top-level node; for a node
		// selection the parent is that node and the chart is taken from it, so the new node joins
		// the same chart.
		if (item.getValue() instanceof SankeyChart) {
			chart = (SankeyChart) item.getValue();
		} else {
			// Any value that is not a SankeyChart is cast to SankeyNode, which holds only under
			// canExecute's check.
			parentNode = (SankeyNode) item.getValue();
			chart = parentNode.getChart();
		}

		sankeyNode.setChart(chart);
		sankeyNode.setParentNode(parentNode);

		EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.sankeynode", app, sankeyNode, item);
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// Enabled only for a SankeyChart or SankeyNode selection, matching the two cases execute
		// handles.
		if (item != null && (item.getValue() instanceof SankeyChart || item.getValue() instanceof SankeyNode)) {
			return true;
		}

		return false;
	}
}
