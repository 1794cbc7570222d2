/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz;

import de.selnenia.ui.fx.charts.xyz.axis.ItemColorPolicy;
import de.selnenia.ui.fx.charts.xyz.axis.XYZAxes;
import de.selnenia.ui.fx.charts.xyz.axis.XYZAxis;
import de.selnenia.ui.fx.charts.xyz.series.XYZSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * What the 2D and the 3D XYZ chart share: the axes, the series list, the notify switch (while
 * off, changes are not drawn; switching it on draws once), colors and axis ticks. Changes are
 * drawn together on the next turn of the JavaFX thread.
 */
public abstract class XYZChartBase extends Region {

	private static final Color[] DEFAULT_COLORS = { Color.ROYALBLUE, Color.CRIMSON, Color.FORESTGREEN,
			Color.DARKORANGE, Color.DARKVIOLET, Color.TEAL, Color.SADDLEBROWN, Color.DEEPPINK };

	private final XYZAxes axes;
	private final ObservableList<XYZSeries> seriesList = FXCollections.observableArrayList();
	private final InvalidationListener seriesChanged = o -> changed();
	private boolean notify = true;
	private boolean redrawPending;

	protected XYZChartBase(XYZAxes axes) {
		this.axes = axes;
		seriesList.addListener((ListChangeListener<XYZSeries>) c -> {
			while (c.next()) {
				c.getRemoved().forEach(s -> s.removeListener(seriesChanged));
				c.getAddedSubList().forEach(s -> s.addListener(seriesChanged));
			}
			changed();
		});
	}

	public XYZAxes getAxes() {
		return axes;
	}

	public ObservableList<XYZSeries> getSeriesList() {
		return seriesList;
	}

	public boolean isNotify() {
		return notify;
	}

	/** Switches drawing on or off; switching it on draws the chart with its current state. */
	public void setNotify(boolean notify) {
		this.notify = notify;
		changed();
	}

	/** Draws the chart again soon, unless notify is off. */
	protected void changed() {
		if (notify && !redrawPending) {
			redrawPending = true;
			Platform.runLater(() -> {
				redrawPending = false;
				if (this.notify) {
					redraw();
				}
			});
		}
	}

	protected abstract void redraw();

	/** The axis of the index (0 x, 1 y, 2 z, 3 w), or null. */
	protected XYZAxis axis(int index) {
		if (axes == null) {
			return null;
		}
		switch (index) {
		case 0:
			return axes.getXAxis();
		case 1:
			return axes.getYAxis();
		case 2:
			return axes.getZAxis();
		default:
			return axes.getWAxis();
		}
	}

	/** The bounds of the data of all series as min, max pairs of x, y, z and w (NaN where unknown). */
	protected double[] seriesBounds() {
		double[] b = new double[8];
		Arrays.fill(b, Double.NaN);
		for (XYZSeries series : seriesList) {
			XYZDataViewRange r = series.getDataViewRange();
			if (r != null) {
				include(b, new double[] { r.getMinX(), r.getMaxX(), r.getMinY(), r.getMaxY(), r.getMinZ(), r.getMaxZ(),
						r.getMinW(), r.getMaxW() });
			}
		}
		return b;
	}

	/** Replaces each bound by the fixed bound of its axis where the axis has one. */
	protected void applyAxisBounds(double[] b) {
		for (int i = 0; i < 4; i++) {
			XYZAxis axis = axis(i);
			if (axis != null && axis.getLowerBound() != null) {
				b[2 * i] = axis.getLowerBound();
			}
			if (axis != null && axis.getUpperBound() != null) {
				b[2 * i + 1] = axis.getUpperBound();
			}
		}
	}

	/** The bounds made usable for drawing: unknown ones become 0 to 1, empty ones are widened. */
	protected static void makeDrawable(double[] b) {
		for (int i = 0; i < b.length; i += 2) {
			if (!Double.isFinite(b[i]) || !Double.isFinite(b[i + 1])) {
				double known = Double.isFinite(b[i]) ? b[i] : Double.isFinite(b[i + 1]) ? b[i + 1] - 1 : 0;
				b[i] = known;
				b[i + 1] = known + 1;
			} else if (!(b[i + 1] > b[i])) {
				double pad = b[i] != 0 ? Math.abs(b[i]) * 0.05 : 0.5;
				b[i] -= pad;
				b[i + 1] += pad;
			}
		}
	}

	/** Widens the bounds (min, max pairs) by the finite values of other bounds. */
	protected static void include(double[] bounds, double[] other) {
		for (int i = 0; i < bounds.length; i += 2) {
			if (Double.isFinite(other[i])) {
				bounds[i] = Double.isNaN(bounds[i]) ? other[i] : Math.min(bounds[i], other[i]);
			}
			if (Double.isFinite(other[i + 1])) {
				bounds[i + 1] = Double.isNaN(bounds[i + 1]) ? other[i + 1] : Math.max(bounds[i + 1], other[i + 1]);
			}
		}
	}

	/** The title of the axis of the index, or an empty text without that axis. */
	protected String title(int index) {
		XYZAxis axis = axis(index);
		return axis != null ? axis.getTitle() : "";
	}

	/** The color of the axis of the index, black without that axis. */
	protected Color axisColor(int index) {
		XYZAxis axis = axis(index);
		return axis != null && axis.getColor() != null ? axis.getColor() : Color.BLACK;
	}

	protected static XYZDataViewRange toRange(double[] b) {
		return new XYZDataViewRange(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]);
	}

	/** The base color of the series, or one of a fixed set by its place in the list. */
	protected Color seriesColor(XYZSeries series) {
		if (series.getBaseColor() != null) {
			return series.getBaseColor();
		}
		int index = Math.max(0, seriesList.indexOf(series));
		return DEFAULT_COLORS[index % DEFAULT_COLORS.length];
	}

	/**
	 * The color of a value between min and max under the policy; the base color for the base
	 * color policy and for unknown values.
	 */
	protected static Color scaleColor(ItemColorPolicy policy, Color base, double value, double min, double max) {
		if (policy == null || policy == ItemColorPolicy.SeriesBaseColor || !Double.isFinite(value)) {
			return base;
		}
		double t = max > min ? Math.min(1, Math.max(0, (value - min) / (max - min))) : 0.5;
		switch (policy) {
		case WMonoscale:
			return Color.gray(0.9 - 0.8 * t);
		case WRedToGreen:
			return Color.hsb(120 * t, 0.9, 0.9);
		case WGreenToRed:
			return Color.hsb(120 * (1 - t), 0.9, 0.9);
		case WRedToBlue:
			return Color.RED.interpolate(Color.BLUE, t);
		case WBlueToRed:
			return Color.BLUE.interpolate(Color.RED, t);
		case WRGB:
			return Color.hsb(240 * t, 0.9, 0.9);
		case WBGR:
			return Color.hsb(240 * (1 - t), 0.9, 0.9);
		default:
			return base;
		}
	}

	/** Round tick values between min and max, at most about maxCount of them. */
	protected static double[] ticks(double min, double max, int maxCount) {
		if (!Double.isFinite(min) || !Double.isFinite(max) || !(max > min)) {
			return Double.isFinite(min) ? new double[] { min } : new double[0];
		}
		double step = tickStep(min, max, maxCount);
		List<Double> values = new ArrayList<>();
		for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-9; v += step) {
			values.add(Math.abs(v) < step * 1e-9 ? 0 : v);
		}
		return values.stream().mapToDouble(Double::doubleValue).toArray();
	}

	protected static double tickStep(double min, double max, int maxCount) {
		double raw = (max - min) / Math.max(1, maxCount);
		double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
		double fraction = raw / magnitude;
		return (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * magnitude;
	}

	/** The value with as many decimals as the tick step needs. */
	protected static String format(double value, double step) {
		int decimals = step > 0 && Double.isFinite(step) ? (int) Math.max(0, -Math.floor(Math.log10(step))) : 2;
		return String.format("%." + Math.min(decimals, 10) + "f", value);
	}
}
