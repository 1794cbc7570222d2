/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz;

import de.selnenia.ui.fx.charts.xyz.axis.ItemColorPolicy;
import de.selnenia.ui.fx.charts.xyz.axis.XYZAxes;
import de.selnenia.ui.fx.charts.xyz.series.AreaSurfaceEditMode;
import de.selnenia.ui.fx.charts.xyz.series.XYAreaBounds;
import de.selnenia.ui.fx.charts.xyz.series.XYZAreaSeries;
import de.selnenia.ui.fx.charts.xyz.series.XYZFunctionSeries;
import de.selnenia.ui.fx.charts.xyz.series.XYZItem;
import de.selnenia.ui.fx.charts.xyz.series.XYZItemSeries;
import de.selnenia.ui.fx.charts.xyz.series.XYZSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * A top view of XYZ series on a canvas: x across, y upwards. Surfaces are filled cell by cell in
 * the color of z (of w when they have one and colors are not derived from z) and get z isolines
 * in their series color, w isolines if switched on, and the outline of their area bounds. Items
 * are dots colored from w (from z when derived from the Z axis); with a line width they are
 * joined by a line. The edit area series is changed by brush strokes: the left button raises the
 * surface, the right button lowers it, Shift with the left button evens it; the edit listener is
 * called when a stroke ends.
 */
public class XYZChart2D extends XYZChartBase {

	private static final double LEFT = 64;
	private static final double TOP = 12;
	private static final double RIGHT = 96;
	private static final double BOTTOM = 44;
	private static final double CELL = 4;

	private final Canvas canvas = new Canvas();
	private boolean deriveItemColorFromZAxis;
	private ItemColorPolicy zAxisColorPolicy = ItemColorPolicy.SeriesBaseColor;
	private ItemColorPolicy wAxisColorPolicy = ItemColorPolicy.SeriesBaseColor;
	private boolean showWIsolines;
	private XYZDataViewRange defaultViewRange;
	private XYZAreaSeries editAreaSeries;
	private Runnable editEventListener;

	/** Bounds of the last drawing as min, max pairs of x, y, z and w. */
	private double[] view = { 0, 1, 0, 1, 0, 1, 0, 1 };
	private Point2D strokeStart;
	private Point2D lastEdit;

	public XYZChart2D(XYZAxes axes) {
		super(axes);
		getChildren().add(canvas);
		widthProperty().addListener(o -> changed());
		heightProperty().addListener(o -> changed());
		canvas.setOnMousePressed(e -> {
			if (editAreaSeries != null && inPlot(e)) {
				strokeStart = toData(e.getX(), e.getY());
				lastEdit = null;
				edit(e);
			}
		});
		canvas.setOnMouseDragged(e -> {
			if (strokeStart != null && inPlot(e)) {
				edit(e);
			}
		});
		canvas.setOnMouseReleased(e -> {
			if (strokeStart != null) {
				strokeStart = null;
				if (lastEdit != null && editAreaSeries != null) {
					if (editEventListener != null) {
						editEventListener.run();
					} else {
						editAreaSeries.update();
					}
				}
			}
		});
	}

	public void setDeriveItemColorFromZAxis(boolean deriveItemColorFromZAxis) {
		this.deriveItemColorFromZAxis = deriveItemColorFromZAxis;
		changed();
	}

	public void setZAxisColorPolicy(ItemColorPolicy zAxisColorPolicy) {
		this.zAxisColorPolicy = zAxisColorPolicy;
		changed();
	}

	public void setWAxisColorPolicy(ItemColorPolicy wAxisColorPolicy) {
		this.wAxisColorPolicy = wAxisColorPolicy;
		changed();
	}

	public void setShowWIsolines(boolean showWIsolines) {
		this.showWIsolines = showWIsolines;
		changed();
	}

	/** The bounds to show; where a bound is NaN (or the range is null), the data decide. */
	public void setDefaultViewRange(XYZDataViewRange defaultViewRange) {
		this.defaultViewRange = defaultViewRange;
		changed();
	}

	/** The surface that mouse strokes edit, or null for none. */
	public void setEditAreaSeries(XYZAreaSeries editAreaSeries) {
		this.editAreaSeries = editAreaSeries;
	}

	/** Called when a stroke has edited the edit area series. */
	public void setEditEventListener(Runnable editEventListener) {
		this.editEventListener = editEventListener;
	}

	@Override
	protected double computePrefWidth(double height) {
		return 500;
	}

	@Override
	protected double computePrefHeight(double width) {
		return 400;
	}

	@Override
	protected void layoutChildren() {
		canvas.setWidth(getWidth());
		canvas.setHeight(getHeight());
	}

	private double plotWidth() {
		return Math.max(1, canvas.getWidth() - LEFT - RIGHT);
	}

	private double plotHeight() {
		return Math.max(1, canvas.getHeight() - TOP - BOTTOM);
	}

	@Override
	protected void redraw() {
		GraphicsContext g = canvas.getGraphicsContext2D();
		g.setFill(Color.WHITE);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

		double[] b = seriesBounds();
		boolean[] given = new boolean[8];
		if (defaultViewRange != null) {
			double[] d = { defaultViewRange.getMinX(), defaultViewRange.getMaxX(), defaultViewRange.getMinY(),
					defaultViewRange.getMaxY(), defaultViewRange.getMinZ(), defaultViewRange.getMaxZ(),
					defaultViewRange.getMinW(), defaultViewRange.getMaxW() };
			for (int i = 0; i < 8; i++) {
				if (Double.isFinite(d[i])) {
					b[i] = d[i];
					given[i] = true;
				}
			}
		}
		view = b.clone();
		makeDrawable(view);

		// Surfaces are sampled at the centers of cells of CELL pixels; their values widen the z
		// and w bounds that the default view range leaves open.
		int nx = (int) Math.ceil(plotWidth() / CELL);
		int ny = (int) Math.ceil(plotHeight() / CELL);
		double[] xs = new double[nx];
		double[] ys = new double[ny];
		for (int i = 0; i < nx; i++) {
			xs[i] = toDataX(LEFT + (i + 0.5) * CELL);
		}
		for (int j = 0; j < ny; j++) {
			ys[j] = toDataY(TOP + plotHeight() - (j + 0.5) * CELL);
		}
		Map<XYZSeries, double[][][]> surfaces = new LinkedHashMap<>();
		for (XYZSeries series : getSeriesList()) {
			double[][][] zw = series instanceof XYZAreaSeries ? ((XYZAreaSeries) series).getZW(xs, ys)
					: series instanceof XYZFunctionSeries ? ((XYZFunctionSeries) series).getZW(xs, ys) : null;
			if (zw != null) {
				surfaces.put(series, zw);
				double[] sampled = new double[8];
				Arrays.fill(sampled, Double.NaN);
				for (double[][] column : zw) {
					for (double[] v : column) {
						include(sampled, new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN, value(v, 0),
								value(v, 0), value(v, 1), value(v, 1) });
					}
				}
				for (int i = 4; i < 8; i++) {
					if (!given[i] && Double.isFinite(sampled[i])) {
						b[i] = Double.isNaN(b[i]) ? sampled[i] : (i % 2 == 0 ? Math.min(b[i], sampled[i]) : Math.max(b[i], sampled[i]));
					}
				}
			}
		}
		view = b;
		makeDrawable(view);

		g.save();
		g.beginPath();
		g.rect(LEFT, TOP, plotWidth(), plotHeight());
		g.clip();
		for (Map.Entry<XYZSeries, double[][][]> surface : surfaces.entrySet()) {
			drawSurface(g, surface.getKey(), surface.getValue(), xs, ys);
		}
		for (XYZSeries series : getSeriesList()) {
			if (series instanceof XYZItemSeries) {
				drawItems(g, (XYZItemSeries) series);
			}
		}
		g.restore();
		drawAxes(g);
		drawLegend(g);
	}

	private void drawSurface(GraphicsContext g, XYZSeries series, double[][][] zw, double[] xs, double[] ys) {
		boolean hasW = series instanceof XYZAreaSeries ? ((XYZAreaSeries) series).hasW() : ((XYZFunctionSeries) series).hasW();
		boolean byZ = deriveItemColorFromZAxis || !hasW;
		ItemColorPolicy policy = byZ ? zAxisColorPolicy : wAxisColorPolicy;
		Color base = seriesColor(series);
		double opacity = series.getOpacityFactor() * (policy == ItemColorPolicy.SeriesBaseColor ? 0.25 : 0.85);
		double[][] z = new double[xs.length][ys.length];
		double[][] w = new double[xs.length][ys.length];
		for (int i = 0; i < xs.length; i++) {
			for (int j = 0; j < ys.length; j++) {
				z[i][j] = value(zw[i][j], 0);
				w[i][j] = value(zw[i][j], 1);
				if (Double.isFinite(z[i][j])) {
					double v = byZ ? z[i][j] : w[i][j];
					Color color = scaleColor(policy, base, v, view[byZ ? 4 : 6], view[byZ ? 5 : 7]);
					g.setFill(color.deriveColor(0, 1, 1, opacity));
					g.fillRect(LEFT + i * CELL, TOP + plotHeight() - (j + 1) * CELL, CELL + 0.5, CELL + 0.5);
				}
			}
		}
		g.setLineDashes();
		g.setLineWidth(1);
		g.setStroke(base.darker());
		for (double level : ticks(view[4], view[5], 8)) {
			isoline(g, z, level);
		}
		if (showWIsolines && hasW) {
			g.setStroke(Color.DIMGRAY);
			g.setLineDashes(4, 3);
			for (double level : ticks(view[6], view[7], 8)) {
				isoline(g, w, level);
			}
			g.setLineDashes();
		}
		XYAreaBounds bounds = series instanceof XYZAreaSeries ? ((XYZAreaSeries) series).getXYAreaBounds() : null;
		if (bounds != null && bounds.getPoints().length > 1) {
			Point2D[] points = bounds.getPoints();
			g.setStroke(base);
			g.setLineWidth(2);
			g.beginPath();
			for (int i = 0; i <= points.length; i++) {
				Point2D p = points[i % points.length];
				if (i == 0) {
					g.moveTo(toPixelX(p.getX()), toPixelY(p.getY()));
				} else {
					g.lineTo(toPixelX(p.getX()), toPixelY(p.getY()));
				}
			}
			g.stroke();
		}
	}

	/** Draws the line where the grid values cross the level (marching squares over the cells). */
	private void isoline(GraphicsContext g, double[][] values, double level) {
		for (int i = 0; i + 1 < values.length; i++) {
			for (int j = 0; j + 1 < values[i].length; j++) {
				double[] corners = { values[i][j], values[i + 1][j], values[i + 1][j + 1], values[i][j + 1] };
				double[][] at = { { i, j }, { i + 1, j }, { i + 1, j + 1 }, { i, j + 1 } };
				List<double[]> crossings = new ArrayList<>();
				for (int k = 0; k < 4; k++) {
					double a = corners[k];
					double c = corners[(k + 1) % 4];
					if (Double.isFinite(a) && Double.isFinite(c) && (a - level) * (c - level) < 0) {
						double t = (level - a) / (c - a);
						double[] p = at[k];
						double[] q = at[(k + 1) % 4];
						crossings.add(new double[] { p[0] + t * (q[0] - p[0]), p[1] + t * (q[1] - p[1]) });
					}
				}
				for (int k = 0; k + 1 < crossings.size(); k += 2) {
					double[] p = crossings.get(k);
					double[] q = crossings.get(k + 1);
					g.strokeLine(LEFT + (p[0] + 0.5) * CELL, TOP + plotHeight() - (p[1] + 0.5) * CELL,
							LEFT + (q[0] + 0.5) * CELL, TOP + plotHeight() - (q[1] + 0.5) * CELL);
				}
			}
		}
	}

	private void drawItems(GraphicsContext g, XYZItemSeries series) {
		Color base = seriesColor(series);
		if (series.getLineWidth() > 0) {
			g.setStroke(base.deriveColor(0, 1, 1, series.getOpacityFactor()));
			g.setLineWidth(series.getLineWidth());
			g.beginPath();
			boolean drawing = false;
			for (XYZItem item : series.getItems()) {
				if (!Double.isFinite(item.getX()) || !Double.isFinite(item.getY())) {
					drawing = false;
				} else if (drawing) {
					g.lineTo(toPixelX(item.getX()), toPixelY(item.getY()));
				} else {
					g.moveTo(toPixelX(item.getX()), toPixelY(item.getY()));
					drawing = true;
				}
			}
			g.stroke();
		}
		double size = series.getDefaultItemSize();
		if (!(size > 0)) {
			return;
		}
		ItemColorPolicy policy = deriveItemColorFromZAxis ? zAxisColorPolicy : wAxisColorPolicy;
		for (XYZItem item : series.getItems()) {
			double v = deriveItemColorFromZAxis ? item.getZ() : item.getW();
			Color color = scaleColor(policy, base, v, view[deriveItemColorFromZAxis ? 4 : 6], view[deriveItemColorFromZAxis ? 5 : 7]);
			g.setFill(color.deriveColor(0, 1, 1, series.getOpacityFactor()));
			g.fillOval(toPixelX(item.getX()) - size / 2, toPixelY(item.getY()) - size / 2, size, size);
		}
	}

	private void drawAxes(GraphicsContext g) {
		g.setStroke(Color.GRAY);
		g.setLineWidth(1);
		g.setLineDashes();
		g.strokeRect(LEFT, TOP, plotWidth(), plotHeight());
		g.setFont(Font.font("SansSerif", 10));
		g.setFill(Color.BLACK);
		double xStep = tickStep(view[0], view[1], 8);
		g.setTextAlign(TextAlignment.CENTER);
		g.setTextBaseline(VPos.TOP);
		for (double v : ticks(view[0], view[1], 8)) {
			g.strokeLine(toPixelX(v), TOP + plotHeight(), toPixelX(v), TOP + plotHeight() + 4);
			g.fillText(format(v, xStep), toPixelX(v), TOP + plotHeight() + 6);
		}
		double yStep = tickStep(view[2], view[3], 6);
		g.setTextAlign(TextAlignment.RIGHT);
		g.setTextBaseline(VPos.CENTER);
		for (double v : ticks(view[2], view[3], 6)) {
			g.strokeLine(LEFT - 4, toPixelY(v), LEFT, toPixelY(v));
			g.fillText(format(v, yStep), LEFT - 6, toPixelY(v));
		}
		g.setTextAlign(TextAlignment.CENTER);
		g.setTextBaseline(VPos.BOTTOM);
		g.setFill(axisColor(0));
		g.fillText(title(0), LEFT + plotWidth() / 2, canvas.getHeight() - 4);
		g.save();
		g.translate(14, TOP + plotHeight() / 2);
		g.rotate(-90);
		g.setTextBaseline(VPos.CENTER);
		g.setFill(axisColor(1));
		g.fillText(title(1), 0, 0);
		g.restore();

		// The color scale of the item colors, when they follow a scale.
		int index = deriveItemColorFromZAxis ? 2 : 3;
		ItemColorPolicy policy = deriveItemColorFromZAxis ? zAxisColorPolicy : wAxisColorPolicy;
		if (policy != null && policy != ItemColorPolicy.SeriesBaseColor && (index == 2 || axis(3) != null)) {
			double x = LEFT + plotWidth() + 12;
			double min = view[2 * index];
			double max = view[2 * index + 1];
			for (int i = 0; i < (int) plotHeight(); i++) {
				g.setFill(scaleColor(policy, Color.GRAY, min + (max - min) * i / plotHeight(), min, max));
				g.fillRect(x, TOP + plotHeight() - i - 1, 12, 1.5);
			}
			double step = tickStep(min, max, 6);
			g.setFill(Color.BLACK);
			g.setTextAlign(TextAlignment.LEFT);
			g.setTextBaseline(VPos.CENTER);
			for (double v : ticks(min, max, 6)) {
				g.fillText(format(v, step), x + 16, TOP + plotHeight() - (v - min) / (max - min) * plotHeight());
			}
			g.save();
			g.translate(canvas.getWidth() - 8, TOP + plotHeight() / 2);
			g.rotate(-90);
			g.setTextAlign(TextAlignment.CENTER);
			g.fillText(title(index), 0, 0);
			g.restore();
		}
	}

	private void drawLegend(GraphicsContext g) {
		g.setFont(Font.font("SansSerif", 11));
		g.setTextAlign(TextAlignment.LEFT);
		g.setTextBaseline(VPos.CENTER);
		double y = TOP + 10;
		for (XYZSeries series : getSeriesList()) {
			String name = series.getName() != null ? series.getName().replaceAll("[\\r\\n]+", " ") : "";
			if (name.isEmpty()) {
				continue;
			}
			g.setFill(seriesColor(series));
			g.fillRect(LEFT + 8, y - 4, 8, 8);
			g.setFill(Color.BLACK);
			g.fillText(name, LEFT + 20, y);
			y += 14;
		}
	}

	private void edit(MouseEvent e) {
		Point2D point = toData(e.getX(), e.getY());
		if (lastEdit != null && toPixel(lastEdit).distance(e.getX(), e.getY()) < 3) {
			return;
		}
		AreaSurfaceEditMode mode = e.getButton() == MouseButton.SECONDARY ? AreaSurfaceEditMode.Reduce
				: e.isShiftDown() ? AreaSurfaceEditMode.Equate : AreaSurfaceEditMode.Amplify;
		editAreaSeries.modifySurface(mode, strokeStart, point, (view[1] - view[0]) * 0.05, (view[3] - view[2]) * 0.05,
				(view[5] - view[4]) * 0.02, (view[7] - view[6]) * 0.02);
		lastEdit = point;
		redraw();
	}

	private boolean inPlot(MouseEvent e) {
		return e.getX() >= LEFT && e.getX() <= LEFT + plotWidth() && e.getY() >= TOP && e.getY() <= TOP + plotHeight();
	}

	private static double value(double[] values, int index) {
		return values != null && values.length > index ? values[index] : Double.NaN;
	}

	private double toPixelX(double x) {
		return LEFT + (x - view[0]) / (view[1] - view[0]) * plotWidth();
	}

	private double toPixelY(double y) {
		return TOP + plotHeight() - (y - view[2]) / (view[3] - view[2]) * plotHeight();
	}

	private Point2D toPixel(Point2D data) {
		return new Point2D(toPixelX(data.getX()), toPixelY(data.getY()));
	}

	private double toDataX(double px) {
		return view[0] + (px - LEFT) / plotWidth() * (view[1] - view[0]);
	}

	private double toDataY(double py) {
		return view[2] + (TOP + plotHeight() - py) / plotHeight() * (view[3] - view[2]);
	}

	private Point2D toData(double px, double py) {
		return new Point2D(toDataX(px), toDataY(py));
	}

}
