/*
 * Stand-in for the maker's JFreeChart extensions (not served by any package registry).
 */
package de.selnenia.jfree.chart.plot;

import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;

/**
 * An XY plot that remembers its zoom steps: each zoom (a mouse drag or wheel step, which zooms
 * several axes with notification off) records the ranges of all axes, a pan changes the last
 * record. {@link #unzoomAxes()} goes one step back, {@link #resetAxesZoom()} returns every axis to
 * its auto range (the original bounds of an
 * {@link de.selnenia.jfree.chart.axis.UnzoomableNumberAxis}), {@link #applyLastZoom()} applies the
 * last step again after the data were redrawn.
 */
public class UnzoomableXYPlot extends XYPlot {

	private static final long serialVersionUID = 1L;

	private final Deque<Map<ValueAxis, Range>> zoomSteps = new ArrayDeque<>();
	private boolean zoomPending;

	public UnzoomableXYPlot(XYDataset dataset, ValueAxis domainAxis, ValueAxis rangeAxis, XYItemRenderer renderer) {
		super(dataset, domainAxis, rangeAxis, renderer);
	}

	public boolean canUnzoom() {
		return !zoomSteps.isEmpty();
	}

	/** Goes back to the zoom before the last one, or to the auto ranges after the first one. */
	public void unzoomAxes() {
		if (zoomSteps.isEmpty()) {
			return;
		}
		zoomSteps.removeLast();
		if (zoomSteps.isEmpty()) {
			resetAxesZoom();
		} else {
			applyLastZoom();
		}
	}

	/** Forgets all zoom steps and puts every axis back to its auto range. */
	public void resetAxesZoom() {
		zoomSteps.clear();
		zoomPending = false;
		for (ValueAxis axis : axes().keySet()) {
			axis.setAutoRange(true);
		}
	}

	/** Sets the axes again to the ranges of the last zoom step, if there is one. */
	public void applyLastZoom() {
		Map<ValueAxis, Range> last = zoomSteps.peekLast();
		if (last == null) {
			return;
		}
		Map<ValueAxis, Range> current = axes();
		for (Map.Entry<ValueAxis, Range> entry : last.entrySet()) {
			if (current.containsKey(entry.getKey())) {
				entry.getKey().setRange(entry.getValue(), true, false);
			}
		}
		fireChangeEvent();
	}

	@Override
	public void zoomDomainAxes(double factor, PlotRenderingInfo info, Point2D source, boolean useAnchor) {
		super.zoomDomainAxes(factor, info, source, useAnchor);
		zoomed(factor);
	}

	@Override
	public void zoomDomainAxes(double lowerPercent, double upperPercent, PlotRenderingInfo info, Point2D source) {
		super.zoomDomainAxes(lowerPercent, upperPercent, info, source);
		zoomed(1);
	}

	@Override
	public void zoomRangeAxes(double factor, PlotRenderingInfo info, Point2D source, boolean useAnchor) {
		super.zoomRangeAxes(factor, info, source, useAnchor);
		zoomed(factor);
	}

	@Override
	public void zoomRangeAxes(double lowerPercent, double upperPercent, PlotRenderingInfo info, Point2D source) {
		super.zoomRangeAxes(lowerPercent, upperPercent, info, source);
		zoomed(1);
	}

	@Override
	public void panDomainAxes(double percent, PlotRenderingInfo info, Point2D source) {
		super.panDomainAxes(percent, info, source);
		panned();
	}

	@Override
	public void panRangeAxes(double percent, PlotRenderingInfo info, Point2D source) {
		super.panRangeAxes(percent, info, source);
		panned();
	}

	@Override
	public void setNotify(boolean notify) {
		if (notify && zoomPending) {
			zoomPending = false;
			zoomSteps.addLast(axes());
		}
		super.setNotify(notify);
	}

	/** A factor of 0 or less is the zoom back to the auto ranges, which ends all zoom steps. */
	private void zoomed(double factor) {
		if (factor <= 0) {
			zoomSteps.clear();
			zoomPending = false;
		} else if (isNotify()) {
			zoomSteps.addLast(axes());
		} else {
			zoomPending = true;
		}
	}

	private void panned() {
		if (!zoomSteps.isEmpty()) {
			zoomSteps.removeLast();
		}
		zoomSteps.addLast(axes());
	}

	/** The current range of every domain and range axis. */
	private Map<ValueAxis, Range> axes() {
		Map<ValueAxis, Range> ranges = new LinkedHashMap<>();
		for (int i = 0; i < getDomainAxisCount(); i++) {
			if (getDomainAxis(i) != null) {
				ranges.put(getDomainAxis(i), getDomainAxis(i).getRange());
			}
		}
		for (int i = 0; i < getRangeAxisCount(); i++) {
			if (getRangeAxis(i) != null) {
				ranges.put(getRangeAxis(i), getRangeAxis(i).getRange());
			}
		}
		return ranges;
	}
}
