/*
 * Interactive editor for a Characteristic2DFunction drawn on a JFreeChart plot. updateSeriesPoints
 * mirrors the function's points into clickSeries, converting each from the function's units to the
 * axes' display units, and paints the selected point black. The mouse handler claims a single
 * primary click only near a point or where one may be inserted. A press then selects or adds a
 * point, a drag moves it, and a release commits the edit through applyChangesCallback and may ask
 * for new axis ranges. The key handler deletes the selected point on Delete or Backspace. After
 * every edit the series is rebuilt so the chart follows the function.
 */
package de.selnenia.ewms.core.fx.charts.skins;

import de.selnenia.ewms.core.characteristic.Characteristic2DFunction;
import de.selnenia.ewms.core.charts.viewprefs.AxisViewPrefs;
import de.selnenia.ewms.core.fx.charts.Chart2DView;
import de.selnenia.ewms.core.fx.jfree.EfficientXYLineAndOptionalShapeRenderer;
import de.selnenia.ewms.core.units.MeasuringUnitValue;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.time.Instant;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.fx.interaction.MouseHandlerFX;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;

public class CharacteristicView {
    private final XYTimeSeries clickSeries;
    private final XYPlot plot;
    private final ChartViewer chartViewer;
    private final Chart2DView chartView;
    private final Characteristic2DFunction function;
    private final ValueAxis domainAxis;
    private final ValueAxis rangeAxis;
    private final EfficientXYLineAndOptionalShapeRenderer renderer;
    /**
     * Selected point: the target of drags and deletes and the one highlighted. It is null until a
     * press selects or adds a point.
     */
    private Characteristic2DFunction.FunctionPoint currentPoint;
    private final Runnable updateRangesCallback;
    private final Runnable applyChangesCallback;
    /**
     * Set by a drag, then read and reset on release to decide whether axis ranges need updating.
     */
    private boolean pointDraged = false;
    
    /**
     * updateSeriesPoints runs last because it needs the renderer, function and chart view already
     * assigned.
     */
    public CharacteristicView(Characteristic2DFunction curve, XYPlot plot, EfficientXYLineAndOptionalShapeRenderer renderer, final ValueAxis rangeAxis, final ChartViewer chartViewer, final Chart2DView chartView, final Runnable udpateRangesCallback, final Runnable applyChangesCallback) {
        this.clickSeries = new XYTimeSeries(chartView.getConfig().getCharacteristic2DSeries().getResultTitle(), false);

        this.plot = plot;
        this.chartViewer = chartViewer;
        this.function = curve;
        this.chartView = chartView;
        // The domain axis comes from the plot, while the range axis is passed in because the curve
        // uses its own y axis rather than necessarily the plot's first one.
        this.domainAxis = this.plot.getDomainAxis();
        this.rangeAxis = rangeAxis;
        this.updateRangesCallback = udpateRangesCallback;
        this.applyChangesCallback = applyChangesCallback;
        
        this.renderer = renderer;

        this.updateSeriesPoints();
    }

    public XYTimeSeries getClickSeries() {
        return this.clickSeries;
    }
    
    public MouseHandlerFX getMouseHandler() {
    	return mouseHandler;
    }
    
    public EventHandler<KeyEvent> getKeyHandler() {
    	return keyHandler;
    }
    
    private AxisViewPrefs getXAxisViewPrefs() {
    	return this.chartView.getViewPrefs().getXAxisViewPrefs();
    }
    
    private AxisViewPrefs getYAxisViewPrefs() {
    	// Picks the view prefs of the characteristic series' y axis; Optional.get throws
    	// NoSuchElementException if no prefs match that axis.
    	return this.chartView.getViewPrefs().getYAxesViewPrefs().stream().filter(yap -> yap.getYAxis().equals(this.chartView.getConfig().getCharacteristic2DSeries().getYAxis())).findAny().get();
    }
    
    /**
     * Clears per-item paints and shapes before refilling, so a highlight left from an earlier
     * selection does not stay on an item index that now holds another point.
     */
    private void updateSeriesPoints() {
        this.clickSeries.clear();
        this.renderer.clearSeriesItemPaints(false);
        this.renderer.clearSeriesItemShapes(false);

        int i = 0;
        for (Characteristic2DFunction.FunctionPoint point : this.function.getPoints()) {
        	// Point values are stored in the function's units and converted into the units the
        	// axes display.
        	double chartInput = this.getXAxisViewPrefs().getMeasuringUnit().convert(point.getInput(), this.function.getInputMU());
        	double chartOutput = this.getYAxisViewPrefs().getMeasuringUnit().convert(point.getOutput(), this.function.getOutputMU());
            this.clickSeries.add(chartInput, chartOutput, Instant.now(), null);

            // Index i is the item's position in clickSeries, and series 0 is the curve's series in
            // the renderer, so only the selected point gets the black fill.
            if (point.equals(this.currentPoint)) {
                this.renderer.setItemFillPaint(0, i, Color.BLACK);
            }

            i++;
        }
    }

    /**
     * Maps a pixel position to data values using the data area from the last render and the edge
     * of this view's own range axis. The hit tolerance is 1% of each axis' visible range; for
     * example, an x range of 0–200 gives xEpsilon 2.
     */
    private ClickData getClickData(MouseEvent e) {
        //   Get the mouse-click position
        double x = e.getX();
        double y = e.getY();

        //   Get the rendering info
        ChartRenderingInfo info = this.chartViewer.getCanvas().getRenderingInfo();
        Rectangle2D dataArea = info.getPlotInfo().getDataArea();

        //   Get the coordinates of the data point (in the chart's data)
        RectangleEdge domainAxisEdge = this.plot.getDomainAxisEdge();
        Integer rangeAxisIndex = this.plot.getRangeAxisIndex(this.rangeAxis);
        RectangleEdge rangeAxisEdge = this.plot.getRangeAxisEdge(rangeAxisIndex);
        double chartX = this.domainAxis.java2DToValue(x, dataArea, domainAxisEdge);
        double chartY = this.rangeAxis.java2DToValue(y, dataArea, rangeAxisEdge);
        double xEpsilon = this.domainAxis.getRange().getLength() * 0.01;
        double yEpsilon = this.rangeAxis.getRange().getLength() * 0.01;

        return new ClickData(chartX, chartY, xEpsilon, yEpsilon);
    }
    
    /**
     * Immutable holder for one pointer position in axis units and its per-axis hit tolerance.
     */
    private static class ClickData {
        private final double chartX;
        private final double chartY;
        private final double xEpsilon;
        private final double yEpsilon;

        public ClickData(double chartX, double chartY, double xEpsilon, double yEpsilon) {
            this.chartX = chartX;
            this.chartY = chartY;
            this.xEpsilon = xEpsilon;
            this.yEpsilon = yEpsilon;
        }

        public double getChartX() {
            return this.chartX;
        }

        public double getChartY() {
            return this.chartY;
        }

        public double getXEpsilon() {
            return this.xEpsilon;
        }

        public double getYEpsilon() {
            return this.yEpsilon;
        }
    }

    private EventHandler<KeyEvent> keyHandler = new EventHandler<KeyEvent>() {
		@Override
		public void handle(KeyEvent event) {
			if (event.getCode() == KeyCode.DELETE || event.getCode() == KeyCode.BACK_SPACE) {
				if (CharacteristicView.this.currentPoint != null) {
					// Selection moves to the nearest remaining point at or below the removed
					// input, else to the one above, and becomes null when the function is empty.
					CharacteristicView.this.function.removePoint(CharacteristicView.this.currentPoint);
					
					double input = CharacteristicView.this.currentPoint.getInput();
					CharacteristicView.this.currentPoint = CharacteristicView.this.function.getFloorPoint(input);
					if (CharacteristicView.this.currentPoint == null) {
						CharacteristicView.this.currentPoint = CharacteristicView.this.function.getCeilingPoint(input);
					}
					
					// The deletion is committed before the series is rebuilt.
					CharacteristicView.this.applyChangesCallback.run();
					
					// With notifications off, the rebuild raises no per-point events; turning them
					// back on sends a single change.
					CharacteristicView.this.clickSeries.setNotify(false);
					CharacteristicView.this.updateSeriesPoints();
					CharacteristicView.this.clickSeries.setNotify(true);
				}
			}
		}
    };
    
    private final MouseHandlerFX mouseHandler = new MouseHandlerFX() {
        
        @Override
        public String getID() {
            return "EOS.Characteristic";
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void handleMouseClicked(ChartCanvas canvas, MouseEvent e) {
        }

        // Decides whether this handler takes the gesture: only a single primary click within
        // tolerance of an existing point, or at a place where canInsertPoint allows a new one. Any
        // other press returns false and so is not claimed by this handler.
        @Override
        public boolean hasMatchingModifiers(MouseEvent e) {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 1) {
            	final ClickData clickData = CharacteristicView.this.getClickData(e);
                
                MeasuringUnitValue inputValue = new MeasuringUnitValue(getXAxisViewPrefs().getMeasuringUnit(), clickData.getChartX());
                MeasuringUnitValue outputValue = new MeasuringUnitValue(getYAxisViewPrefs().getMeasuringUnit(), clickData.getChartY());
                MeasuringUnitValue xEpsilon = new MeasuringUnitValue(getXAxisViewPrefs().getMeasuringUnit(), clickData.getXEpsilon());
                MeasuringUnitValue yEpsilon = new MeasuringUnitValue(getYAxisViewPrefs().getMeasuringUnit(), clickData.getYEpsilon());
                
                if (CharacteristicView.this.function.findPoint(inputValue, outputValue, xEpsilon, yEpsilon) != null) {
                    return true;
                } else if (CharacteristicView.this.function.canInsertPoint(inputValue, outputValue, xEpsilon, yEpsilon)) {
                	return true;
                }
            }
            
            return false;
        }
        
        @Override
        public void handleMouseMoved(ChartCanvas canvas, MouseEvent e) {
        }

        @Override
        public void handleMousePressed(ChartCanvas canvas, MouseEvent e) {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 1) {
            	final ClickData clickData = CharacteristicView.this.getClickData(e);
            	
            	MeasuringUnitValue inputValue = new MeasuringUnitValue(getXAxisViewPrefs().getMeasuringUnit(), clickData.getChartX());
                MeasuringUnitValue outputValue = new MeasuringUnitValue(getYAxisViewPrefs().getMeasuringUnit(), clickData.getChartY());
                MeasuringUnitValue xEpsilon = new MeasuringUnitValue(getXAxisViewPrefs().getMeasuringUnit(), clickData.getXEpsilon());
                MeasuringUnitValue yEpsilon = new MeasuringUnitValue(getYAxisViewPrefs().getMeasuringUnit(), clickData.getYEpsilon());
                
            	// An existing point within tolerance is selected; failing that, a new point is
            	// added at the cursor and becomes the selection.
            	CharacteristicView.this.currentPoint = CharacteristicView.this.function.findPoint(inputValue, outputValue, xEpsilon, yEpsilon);
            	if (currentPoint == null) {
            		CharacteristicView.this.currentPoint = CharacteristicView.this.function.addPoint(inputValue, outputValue);
            	}
            	
            	// Plot notifications are held off so the rebuilt series is redrawn once, not once
            	// per point.
            	CharacteristicView.this.plot.setNotify(false);
                CharacteristicView.this.updateSeriesPoints();
                CharacteristicView.this.plot.setNotify(true);
            }
        }

        @Override
        public void handleMouseDragged(ChartCanvas canvas, MouseEvent e) {
            if (CharacteristicView.this.currentPoint != null) {
            	final ClickData clickData = CharacteristicView.this.getClickData(e);
            	
            	MeasuringUnitValue inputValue = new MeasuringUnitValue(getXAxisViewPrefs().getMeasuringUnit(), clickData.getChartX());
                MeasuringUnitValue outputValue = new MeasuringUnitValue(getYAxisViewPrefs().getMeasuringUnit(), clickData.getChartY());
                
            	// movePoint returns the point that now stands for the moved one, and that point is
            	// kept as the selection for later drag events.
            	CharacteristicView.this.currentPoint = CharacteristicView.this.function.movePoint(CharacteristicView.this.currentPoint, inputValue, outputValue);
            	CharacteristicView.this.pointDraged = true;
            	
            	CharacteristicView.this.plot.setNotify(false);
                CharacteristicView.this.updateSeriesPoints();
                CharacteristicView.this.plot.setNotify(true);
            }
        }

        @Override
        public void handleMouseReleased(ChartCanvas canvas, MouseEvent e) {
        	if (CharacteristicView.this.currentPoint != null) {
        		// Only a drag can trigger a range update. With more than one point, the update
        		// happens only if the moved point lies outside the bounding box of the other
        		// points, compared in function units. Example: others span x 0–10 and y 0–5, and
        		// the point is dragged to (12, 3), so it is outside and the ranges update.
        		boolean updateRanges = CharacteristicView.this.pointDraged;
        		if (updateRanges && CharacteristicView.this.function.size() > 1) {
            		double x = CharacteristicView.this.currentPoint.getInput();
            		double y = CharacteristicView.this.currentPoint.getOutput();
            		
            		double minX = Double.POSITIVE_INFINITY;
            		double minY = Double.POSITIVE_INFINITY;
            		double maxX = Double.NEGATIVE_INFINITY;
            		double maxY = Double.NEGATIVE_INFINITY;

        			for (Characteristic2DFunction.FunctionPoint point : CharacteristicView.this.function.getPoints()) {
        				if (point.equals(currentPoint)) {
        					continue;
        				}
        				
        				minX = Math.min(minX, point.getInput());
        				maxX = Math.max(maxX, point.getInput());
        				minY = Math.min(minY, point.getOutput());
        				maxY = Math.max(maxY, point.getOutput());
        			}
        			
            		updateRanges = !new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY).contains(x , y);
        		}
        		
        		// Every release with a selection commits, including a plain press that only
        		// selected or added a point.
        		CharacteristicView.this.applyChangesCallback.run();
        		
            	if (updateRanges) {
                	CharacteristicView.this.updateRangesCallback.run();
            	}
        	}
        	
        	// Reset and clearLiveHandler run even when nothing was selected, so the next gesture
        	// starts fresh.
        	CharacteristicView.this.pointDraged = false;
        	
        	canvas.clearLiveHandler();
        }

        @Override
        public void handleScroll(ChartCanvas canvas, ScrollEvent e) {
        }
    };
}
