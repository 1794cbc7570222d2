/*
 * Builds the entries of a dynamic creation menu each time it is about to open, choosing them by
 * the type of the selected tree item's value. Each entry is a direct menu item made through the
 * injected model service, carrying a new handler instance as its object plus an icon and a label,
 * and is appended to the list the framework passes in. Several blocks can fire for one selection:
 * a Chart2D value gets both the chart-level entries and its Y-axis entries. With no selection,
 * only the four chart-level entries appear.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.Characteristic2DSeries;
import de.selnenia.ewms.core.charts.Characteristic3DSeries;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.charts.SankeyNode;
import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.XAxisType;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;

import java.util.List;

import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

/**
 * Dynamic menu contribution offering the chart elements that can be created
 * for the current selection.
 */
public class CreateHandlerMenuContribution {

    /**
     * Injected workbench model service, used as the factory for every menu item added below.
     */
    @Inject
    private EModelService modelService;

    /**
     * Called by the framework before the menu opens; items is the list to fill, and item is null
     * when nothing is selected because the selection is optional.
     */
    @AboutToShow
    public void aboutToShow(List<MMenuElement> items,
	    @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {

	// ChartGroup
	if (item == null || item.getValue() instanceof INavigationTreeElement
		|| item.getValue() instanceof ChartGroup || item.getValue() instanceof Chart2D) {
	    // Reached with no selection, a navigation tree element, a chart group or a 2D chart; a
	    // Chart3D or Sankey selection does not get these top-level entries.
	    MDirectMenuItem dynamicItem = modelService
		    .createModelElement(MDirectMenuItem.class);

	    dynamicItem.setObject(new CreateChartGroupHandler());
	    dynamicItem.setIconURI(ChartGroup.DEFAULT_ICON.toString());
	    dynamicItem.setLabel("Chart Group");

	    // The order of the add calls is the order in which the entries appear in the menu.
	    items.add(dynamicItem);
	    
	    // Chart2D
	    dynamicItem = modelService
		    .createModelElement(MDirectMenuItem.class);

	    dynamicItem.setObject(new CreateChartHandler());
	    dynamicItem.setIconURI(Chart2D.XY_CHART_ICON.toString());
	    dynamicItem.setLabel("Chart");

	    items.add(dynamicItem);
	    
	    // Chart3D
	    dynamicItem = modelService
		    .createModelElement(MDirectMenuItem.class);

	    dynamicItem.setObject(new CreateChart3DHandler());
	    dynamicItem.setIconURI(Chart3D.DEFAULT_ICON.toString());
	    dynamicItem.setLabel("3D Chart");

	    items.add(dynamicItem);
	    
	    // SankeyChart
		dynamicItem = modelService.createModelElement(MDirectMenuItem.class);

		dynamicItem.setObject(new CreateSankeyChartHandler());
		dynamicItem.setIconURI(SankeyChart.DEFAULT_ICON.toString());
		dynamicItem.setLabel("Sankey Chart");

		items.add(dynamicItem);
	}
	
	// Chart2DSeries
	if (item != null && item.getValue() instanceof Chart2D) {
	    Chart2D chart = (Chart2D) item.getValue();
	    // Every 2D chart selection offers a Y-axis entry, whatever series it already has.
	    MDirectMenuItem dynamicItem = modelService
		    .createModelElement(MDirectMenuItem.class);

	    // YAxis
	    dynamicItem.setObject(new CreateYAxisHandler());
	    dynamicItem.setIconURI(YAxis.DEFAULT_ICON.toString());
	    dynamicItem.setLabel("Y-Axis");
	    items.add(dynamicItem);

	    // Characteristic2D Series
	    if (chart.getCharacteristic2DSeries() == null && chart.getXAxisType() == XAxisType.Variable) {
		// Offered only while the chart has no characteristic series and its x-axis type is
		// Variable; otherwise the entry is left out.
		dynamicItem = modelService
			.createModelElement(MDirectMenuItem.class);
		dynamicItem.setObject(new CreateCharacteristic2DSeriesHandler());
		dynamicItem.setIconURI(Characteristic2DSeries.DEFAULT_ICON.toString());
		dynamicItem.setLabel("Characteristic2D Series");
		items.add(dynamicItem);
	    }
	}
	
	// Chart3DSeries
	if (item != null && item.getValue() instanceof Chart3D) {
	    Chart3D chart = (Chart3D) item.getValue();
	    // Both 3D series entries reuse the 2D variable-series icon.
	    MDirectMenuItem dynamicItem = modelService
		    .createModelElement(MDirectMenuItem.class);

	    // VariableSeries
	    dynamicItem.setObject(new CreateVarSeries3DHandler());
	    dynamicItem.setIconURI(VarSeries2D.DEFAULT_ICON.toString());
	    dynamicItem.setLabel("3D Var Series");
	    items.add(dynamicItem);
	    
	    // FunctionSeries
	    dynamicItem = modelService
		    .createModelElement(MDirectMenuItem.class);
	    dynamicItem.setObject(new CreateFunctionSeries3DHandler());
	    dynamicItem.setIconURI(VarSeries2D.DEFAULT_ICON.toString());
	    dynamicItem.setLabel("3D Function Series");
	    items.add(dynamicItem);

	    // Characteristic3D Series
	    if (chart.getCharacteristic3DSeries() == null) {
		// Offered only while the 3D chart has no characteristic series yet.
		dynamicItem = modelService
			.createModelElement(MDirectMenuItem.class);
		dynamicItem.setObject(new CreateCharacteristic3DSeriesHandler());
		dynamicItem.setIconURI(Characteristic3DSeries.DEFAULT_ICON.toString());
		dynamicItem.setLabel("Characteristic3D Series");
		items.add(dynamicItem);
	    }
	}

	// SankeyNode
	if (item != null && (item.getValue() instanceof SankeyChart || item.getValue() instanceof SankeyNode)) {
	    // Offered for a Sankey chart or an existing node; the handler decides from the selection
	    // whether the new node is top-level or a child.
	    MDirectMenuItem dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
	    dynamicItem.setObject(new CreateSankeyNodeHandler());
	    dynamicItem.setIconURI(SankeyNode.DEFAULT_ICON.toString());
	    dynamicItem.setLabel("Node");
	    items.add(dynamicItem);
	}

	// SeriesGroup, Series2D
	if (item != null && (item.getValue() instanceof YAxis || item.getValue() instanceof SeriesGroup)) {

	    // A rendering group is offered only under a Y-axis, so a SeriesGroup selection shows just
	    // the Series entry; this item sets no icon.
	    if (item.getValue() instanceof YAxis) {
		MDirectMenuItem dynamicItem = modelService
			.createModelElement(MDirectMenuItem.class);

		dynamicItem.setObject(new CreateSeriesGroupHandler());
		dynamicItem.setLabel("Rendering Group");
		items.add(dynamicItem);
	    }

	    // The Series entry is shown for both Y-axis and series group selections.
	    MDirectMenuItem dynamicItem = modelService
		    .createModelElement(MDirectMenuItem.class);
	    dynamicItem.setObject(new CreateSeriesHandler());
	    dynamicItem.setIconURI(VarSeries2D.DEFAULT_ICON.toString());
	    dynamicItem.setLabel("Series");
	    items.add(dynamicItem);
	}
    }
}
