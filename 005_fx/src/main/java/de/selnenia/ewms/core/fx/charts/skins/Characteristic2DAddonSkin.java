/*
 * Turns a chart's characteristic series into an editable curve on an XY chart view skin. During
 * axis setup, initAxes reserves a dataset slot on the series' y axis, creates a renderer for that
 * slot and records the slot index. draw depends on that slot and renderer: it builds a
 * CharacteristicView for the curve, wires the view's mouse and key handlers into the chart canvas,
 * and puts the view's point series into the reserved slot. On each later draw, the previous view's
 * mouse handler is unhooked first, so only the newest curve reacts to input. removeAllSeries
 * empties whichever dataset is current.
 */
package de.selnenia.ewms.core.fx.charts.skins;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DFunction;
import de.selnenia.ewms.core.characteristic.Characteristic2DFunctionChange;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.charts.Characteristic2DSeries;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.LineType;
import de.selnenia.ewms.core.charts.XAxisType;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.fx.charts.Chart2DView;
import de.selnenia.ewms.core.fx.charts.IChartViewAddonSkin;
import de.selnenia.ewms.core.fx.charts.addons.Characteristic2DDrawData;
import de.selnenia.ewms.core.fx.charts.addons.Chart2DCharacteristicAddon;
import de.selnenia.ewms.core.fx.jfree.EfficientXYLineAndOptionalShapeRenderer;
import de.selnenia.jfree.chart.axis.UnzoomableNumberAxis;
import de.selnenia.jfree.chart.plot.UnzoomableXYPlot;
import de.selnenia.ui.fx.utils.FXUtils;

import java.awt.Color;
import java.awt.Stroke;
import java.util.Collection;

import javafx.scene.input.MouseEvent;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeriesCollection;

public class Characteristic2DAddonSkin implements IChartViewAddonSkin<Characteristic2DDrawData> {

	private final Chart2DCharacteristicAddon addon;

	private final XYChartViewSkin chartViewSkin;

	private final Chart2DView chartView;

	private final ChartViewer chartViewer;

	private final UnzoomableXYPlot plot;

	/**
	 * Series taken from the chart config during the last draw that reached the editor branch.
	 */
	private Characteristic2DSeries characteristic2DSeries;

	/**
	 * View built by the previous draw; null until then, and used to detach its mouse handler
	 * before a new view is created.
	 */
	private CharacteristicView characteristicView;

	private EfficientXYLineAndOptionalShapeRenderer characteristicRenderer;

	private XYSeriesCollection characteristicDataset;

	/**
	 * Plot dataset slot reserved by initAxes for the curve; it stays null until a matching y axis
	 * has been seen.
	 */
	private Integer characteristicDatasetIndex = null;

	public Characteristic2DAddonSkin(Chart2DCharacteristicAddon addon, XYChartViewSkin chartViewSkin) {
		this.addon = addon;
		this.chartViewSkin = chartViewSkin;
		this.chartView = chartViewSkin.getSkinnable();
		this.chartViewer = chartViewSkin.getViewContent();
		this.plot = chartViewSkin.getPlot();
	}

	/**
	 * Returns the next free dataset index. With no characteristic series configured, datasetCount
	 * comes back unchanged. Example: datasetCount 3 and one matching axis gives slot 3 to the
	 * curve and returns 4.
	 */
	@Override
	public int initAxes(int datasetCount, Collection<YAxis> yAxes) {
		Chart2D config = this.chartView.getConfig();
		
		if (config.getCharacteristic2DSeries() == null) {
			return datasetCount;
		}
		
		// Only an axis equal to the series' y axis gets a slot; if more than one matches, the
		// fields keep the values from the last one.
		for (YAxis yAxis : yAxes) {
			if (!yAxis.equals(config.getCharacteristic2DSeries().getYAxis())) {
				continue;
			}
			
            UnzoomableNumberAxis valueAxis = this.chartViewSkin.getOrCreateNumberAxis(yAxis);

            characteristicDataset = new XYSeriesCollection();
            characteristicRenderer = new EfficientXYLineAndOptionalShapeRenderer();
            // Fill paint must be on so draw can give points a white fill, and CharacteristicView
            // can mark the selected point black.
            characteristicRenderer.setUseFillPaint(true);
            characteristicRenderer.setDefaultToolTipGenerator(new XYChartTooltipGenerator(yAxis, this.chartView));

            this.characteristicDatasetIndex = datasetCount;
            // The post-increment hands over the current index and then advances it, so the
            // returned count already covers the reserved slot.
            this.chartViewSkin.addDatasetToNumberAxis(datasetCount++, characteristicDataset, valueAxis, characteristicRenderer);
		}
		
		return datasetCount;
	}
	
    @Override
	public void draw(Chart2DDrawData chartDrawData) {
    	if (this.chartView == null)
    		return;
    	
    	// A repeat draw detaches the old view's mouse handler and live handler so the stale curve
    	// stops reacting. While no view exists yet, a filter is added instead that focuses the
    	// canvas on any mouse event, which lets key presses such as Delete reach it.
    	if (this.characteristicView != null) {
    		this.chartViewer.getCanvas().removeMouseHandler(this.characteristicView.getMouseHandler());
    		this.chartViewer.getCanvas().clearLiveHandler();
    		this.chartViewer.setOnKeyPressed(null);
    	} else {
    		this.chartViewer.getCanvas().addEventFilter(MouseEvent.ANY, e -> this.chartViewer.getCanvas().requestFocus());
    	}
            
       	final Characteristic2DInstance characteristic2dInstance = this.addon.getCharacteristic2dInstance();
    	// Without an instance nothing is drawn, but the old handlers have already been removed
    	// above.
    	if (characteristic2dInstance == null) {
    		return;
    	}
    	
    	final Chart2D config = chartView.getConfig();
    	
		// The editor is only built for a configured characteristic series on a Variable x axis.
		if (config.getCharacteristic2DSeries() != null && config.getXAxisType() == XAxisType.Variable) {
			this.characteristic2DSeries = config.getCharacteristic2DSeries();
			
			final ValueAxis rangeAxis = this.chartViewSkin.getOrCreateNumberAxis(this.characteristic2DSeries.getYAxis());
	    	if (rangeAxis == null) {
	    		return;
	    	}
	    	rangeAxis.setVisible(true);
	    	
			final Characteristic2D characteristic2d = this.characteristic2DSeries.getCharacteristic();
				final Characteristic2DDrawData c2ddd = chartDrawData.getAddonDrawData(this.addon);
	            final Characteristic2DFunction curve;
	            // A curve carried in the addon's draw data wins. Otherwise a fresh function is
	            // built from the characteristic's measuring units and the instance's result
	            // bounds.
	            if (c2ddd != null && c2ddd.getCharacteristic2DFunction() != null) {
	            	curve = c2ddd.getCharacteristic2DFunction();
	            } else {
	            	curve = new Characteristic2DFunction(
	                        characteristic2d.getInputMeasuringUnit(), characteristic2d.getOutputMeasuringUnit(),
	                        characteristic2dInstance.getResultInputValuesBounds(), characteristic2dInstance.getResultOutputValuesBounds()
	                );
	            }
	            
	            // The change is stamped with the draw data's curve timestamp, so it is only
	            // recorded when draw data is present.
	            Runnable applyChangesCallback = () -> {
	            	// Commit happens before the null check, so edits are committed even when no
	            	// change can be recorded.
	            	curve.commitChanges();
	            	
	            	if (c2ddd == null) {
	            		return;
	            	}
	            	// Both timestamp arguments take the same curve timestamp from the draw data.
	            	this.addon.addCharacteristicCurveChange(
	            		new Characteristic2DFunctionChange(c2ddd.getCharacteristicCurveTimestamp(), c2ddd.getCharacteristicCurveTimestamp(), curve)
	            	);
	            };
	            
	            // updateAxisBounds is passed as the range callback; the view calls it after a drag
	            // leaves a point outside the other points' extent.
	            this.characteristicView = new CharacteristicView(curve, this.plot, this.characteristicRenderer, rangeAxis, this.chartViewer, this.chartView, () -> this.chartViewSkin.updateAxisBounds(), applyChangesCallback);
	            this.chartViewer.getCanvas().addMouseHandler(this.characteristicView.getMouseHandler());
	            this.chartViewer.getCanvas().removeAuxiliaryMouseHandler(this.chartViewer.getCanvas().getMouseHandler("anchor"));
	            this.chartViewer.getCanvas().setOnKeyReleased(this.characteristicView.getKeyHandler());
	            
	            XYTimeSeries series = this.characteristicView.getClickSeries();
	            
	            // A new collection is built on each draw. The view's series is its only series, so
	            // the settings for series index 0 below apply to the curve.
	            this.characteristicDataset = new XYSeriesCollection();
	
	            final XYLineAndShapeRenderer lineAndShapeRenderer = this.characteristicRenderer;
	            Stroke stroke = LineType.Solid.createStroke(2.0f);
	            Color characteristicColor;
	            // The JavaFX default colour is converted to AWT for the renderer, and red is used
	            // when none is set.
	            if (this.characteristic2DSeries.getDefaultColor() != null) {
	                    characteristicColor = FXUtils.getAwtColor(this.characteristic2DSeries.getDefaultColor());
	            } else {
	                characteristicColor = Color.RED;
	            }
	
	            lineAndShapeRenderer.setSeriesPaint(0, characteristicColor);
	            lineAndShapeRenderer.setSeriesLinesVisible(0, true);
	            lineAndShapeRenderer.setSeriesStroke(0, stroke);
	            lineAndShapeRenderer.setSeriesFillPaint(0, Color.WHITE);
	            
	            this.characteristicDataset.addSeries(series);
	            
	            // Replaces the dataset in the slot reserved by initAxes, so the plot shows the
	            // newly built series.
	            this.plot.setDataset(this.characteristicDatasetIndex, this.characteristicDataset);
		}
    }
    
    @Override
	public void removeAllSeries() {
    	// Before initAxes has created a dataset there is nothing to clear.
    	if (this.characteristicDataset != null) {
    		this.characteristicDataset.removeAllSeries();
    	}
    }
}
