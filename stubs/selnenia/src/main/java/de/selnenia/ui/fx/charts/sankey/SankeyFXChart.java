/*
 * Stand-in for the maker's Sankey chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.sankey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.collections.ObservableSet;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;

/**
 * A Sankey diagram: the nodes are bars in columns, with heights proportional to their values (or
 * to their larger in- or outflow), the links are curved bands in the color of their source,
 * with widths proportional to their values. Nodes of a column are ordered by the positions of
 * their sources, so that bands cross little.
 */
public class SankeyFXChart extends Region {

	private static final double NODE_WIDTH = 14;
	private static final double NODE_GAP = 12;
	private static final double MARGIN = 10;
	private static final double LABEL_GAP = 4;
	private static final double COLUMN_PREF_WIDTH = 180;

	private final ObservableSet<SankeyFXNode> nodes;
	private final ObservableSet<SankeyFXLink> links;

	private final Map<SankeyFXNode, Rectangle> bars = new HashMap<>();
	private final Map<SankeyFXNode, Label> labels = new HashMap<>();
	private final Map<SankeyFXLink, Path> bands = new HashMap<>();
	private final InvalidationListener relayout = o -> requestLayout();

	public SankeyFXChart(ObservableSet<SankeyFXNode> nodes, ObservableSet<SankeyFXLink> links) {
		this.nodes = nodes;
		this.links = links;
		getStyleClass().add("sankey-chart");
		nodes.addListener((InvalidationListener) o -> rebuild());
		links.addListener((InvalidationListener) o -> rebuild());
		rebuild();
	}

	private void rebuild() {
		bars.keySet().forEach(n -> n.valueProperty().removeListener(relayout));
		bands.keySet().forEach(l -> l.valueProperty().removeListener(relayout));
		bars.clear();
		labels.clear();
		bands.clear();
		getChildren().clear();

		for (SankeyFXLink link : links) {
			Path band = new Path();
			band.setManaged(false);
			band.setStroke(null);
			band.fillProperty().bind(link.getSource().fillProperty());
			band.setOpacity(0.4);
			Tooltip.install(band, new Tooltip(String.format("%s \u2192 %s: %s", link.getSource().getLabel(),
					link.getTarget().getLabel(), link.formatValue())));
			link.valueProperty().addListener(relayout);
			bands.put(link, band);
			getChildren().add(band);
		}
		for (SankeyFXNode node : nodes) {
			Rectangle bar = new Rectangle();
			bar.setManaged(false);
			bar.fillProperty().bind(node.fillProperty());
			Label label = new Label();
			label.textProperty().bind(Bindings.createStringBinding(
					() -> node.getLabel() + "\n" + node.formatValue(node.getValue()), node.valueProperty()));
			label.setGraphic(node.isShowGraphic() ? node.getGraphic() : null);
			node.valueProperty().addListener(relayout);
			bars.put(node, bar);
			labels.put(node, label);
			getChildren().addAll(bar, label);
		}
		requestLayout();
	}

	@Override
	protected double computePrefWidth(double height) {
		return Math.max(2, columns().size()) * COLUMN_PREF_WIDTH;
	}

	@Override
	protected double computePrefHeight(double width) {
		return 400;
	}

	@Override
	protected void layoutChildren() {
		List<List<SankeyFXNode>> columns = columns();
		Insets insets = getInsets();
		double left = insets.getLeft() + MARGIN;
		double top = insets.getTop() + MARGIN;
		double width = Math.max(0, getWidth() - left - insets.getRight() - MARGIN);
		double height = Math.max(0, getHeight() - top - insets.getBottom() - MARGIN);

		// The scale (pixels per value unit) is the one at which the fullest column just fits.
		Map<SankeyFXNode, Double> sizes = new HashMap<>();
		double scale = Double.NaN;
		for (List<SankeyFXNode> column : columns) {
			double total = 0;
			for (SankeyFXNode node : column) {
				double size = size(node);
				sizes.put(node, size);
				total += size;
			}
			if (total > 0) {
				double columnScale = Math.max(0, height - NODE_GAP * (column.size() - 1)) / total;
				scale = Double.isNaN(scale) ? columnScale : Math.min(scale, columnScale);
			}
		}
		if (Double.isNaN(scale)) {
			scale = 0;
		}

		double columnStep = columns.size() > 1 ? Math.max(0, width - NODE_WIDTH) / (columns.size() - 1) : 0;
		for (int c = 0; c < columns.size(); c++) {
			List<SankeyFXNode> column = columns.get(c);
			double columnHeight = NODE_GAP * (column.size() - 1);
			for (SankeyFXNode node : column) {
				columnHeight += sizes.get(node) * scale;
			}
			double x = left + c * columnStep;
			double y = top + Math.max(0, (height - columnHeight) / 2);
			boolean labelLeft = c > 0 && c == columns.size() - 1;
			for (SankeyFXNode node : column) {
				double h = sizes.get(node) * scale;
				Rectangle bar = bars.get(node);
				bar.setX(x);
				bar.setY(y);
				bar.setWidth(NODE_WIDTH);
				bar.setHeight(h);
				Label label = labels.get(node);
				double lw = label.prefWidth(-1);
				double lh = label.prefHeight(lw);
				label.resizeRelocate(labelLeft ? x - LABEL_GAP - lw : x + NODE_WIDTH + LABEL_GAP, y + (h - lh) / 2, lw, lh);
				y += h + NODE_GAP;
			}
		}

		// Bands leave a source in the order of their targets and enter a target in the order of
		// their sources, stacked from the top of each bar.
		List<SankeyFXLink> drawn = new ArrayList<>();
		for (SankeyFXLink link : links) {
			if (bars.containsKey(link.getSource()) && bars.containsKey(link.getTarget())) {
				drawn.add(link);
			}
		}
		Map<SankeyFXNode, Double> outOffsets = new HashMap<>();
		Map<SankeyFXLink, Double> sourceY = new HashMap<>();
		drawn.sort(Comparator.comparingDouble(l -> bars.get(l.getTarget()).getY()));
		for (SankeyFXLink link : drawn) {
			double offset = outOffsets.getOrDefault(link.getSource(), 0.0);
			sourceY.put(link, bars.get(link.getSource()).getY() + offset);
			outOffsets.put(link.getSource(), offset + link.getValue() * scale);
		}
		Map<SankeyFXNode, Double> inOffsets = new HashMap<>();
		drawn.sort(Comparator.comparingDouble(l -> bars.get(l.getSource()).getY()));
		for (SankeyFXLink link : drawn) {
			double offset = inOffsets.getOrDefault(link.getTarget(), 0.0);
			double w = link.getValue() * scale;
			inOffsets.put(link.getTarget(), offset + w);
			double y0 = sourceY.get(link);
			double y1 = bars.get(link.getTarget()).getY() + offset;
			double x0 = bars.get(link.getSource()).getX() + NODE_WIDTH;
			double x1 = bars.get(link.getTarget()).getX();
			double xm = (x0 + x1) / 2;
			bands.get(link).getElements().setAll(new MoveTo(x0, y0), new CubicCurveTo(xm, y0, xm, y1, x1, y1),
					new LineTo(x1, y1 + w), new CubicCurveTo(xm, y1 + w, xm, y0 + w, x0, y0 + w), new ClosePath());
		}
	}

	/** The height of a node in value units: its value, or its in- or outflow if larger. */
	private double size(SankeyFXNode node) {
		double in = 0;
		double out = 0;
		for (SankeyFXLink link : links) {
			if (link.getTarget() == node) {
				in += link.getValue();
			}
			if (link.getSource() == node) {
				out += link.getValue();
			}
		}
		return Math.max(Math.max(0, node.getValue()), Math.max(in, out));
	}

	/**
	 * The nodes by column. A node without a fixed column goes one column right of its rightmost
	 * source (column 0 without sources). Column 0 is sorted by label, every further column by the
	 * mean position of the sources of its nodes, then by label.
	 */
	private List<List<SankeyFXNode>> columns() {
		for (SankeyFXNode node : nodes) {
			if (!node.isHorizontalPositionFixed()) {
				node.setComputedHorizontalPosition(column(node, nodes.size()));
			}
		}
		List<List<SankeyFXNode>> columns = new ArrayList<>();
		for (SankeyFXNode node : nodes) {
			int c = Math.max(0, node.getHorizontalPosition());
			while (columns.size() <= c) {
				columns.add(new ArrayList<>());
			}
			columns.get(c).add(node);
		}
		Map<SankeyFXNode, Double> ranks = new HashMap<>();
		Comparator<SankeyFXNode> byLabel = Comparator.comparing(n -> String.valueOf(n.getLabel()));
		for (List<SankeyFXNode> column : columns) {
			Map<SankeyFXNode, Double> centers = new HashMap<>();
			for (SankeyFXNode node : column) {
				double sum = 0;
				int count = 0;
				for (SankeyFXLink link : links) {
					Double rank = link.getTarget() == node ? ranks.get(link.getSource()) : null;
					if (rank != null) {
						sum += rank;
						count++;
					}
				}
				centers.put(node, count > 0 ? sum / count : 0);
			}
			column.sort(Comparator.comparingDouble((SankeyFXNode n) -> centers.get(n)).thenComparing(byLabel));
			for (int i = 0; i < column.size(); i++) {
				ranks.put(column.get(i), (i + 0.5) / column.size());
			}
		}
		columns.removeIf(List::isEmpty);
		return columns;
	}

	private int column(SankeyFXNode node, int depthLeft) {
		if (node.isHorizontalPositionFixed() || depthLeft <= 0) {
			return node.getHorizontalPosition();
		}
		int column = 0;
		for (SankeyFXLink link : links) {
			if (link.getTarget() == node) {
				column = Math.max(column, column(link.getSource(), depthLeft - 1) + 1);
			}
		}
		return column;
	}
}
