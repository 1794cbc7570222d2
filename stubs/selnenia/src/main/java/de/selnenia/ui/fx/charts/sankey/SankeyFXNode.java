/*
 * Stand-in for the maker's Sankey chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.sankey;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.StringConverter;

/**
 * A node of a {@link SankeyFXChart}: a bar in a column, labelled with its text, its value and
 * optionally a graphic. Its column is fixed by {@link #setFixedHorizontalPosition(int)}, or else
 * the chart places it one column right of its rightmost source.
 */
public class SankeyFXNode {

	private final Node graphic;
	private final String label;
	private final StringConverter<Double> valueFormatter;

	private final DoubleProperty value = new SimpleDoubleProperty(this, "value");
	private final ObjectProperty<Paint> fill = new SimpleObjectProperty<>(this, "fill", Color.GRAY);
	private boolean showGraphic = true;

	private boolean horizontalPositionFixed;
	private int horizontalPosition;

	/**
	 * @param graphic the icon shown beside the label, or null
	 * @param label the text of the node
	 * @param valueFormatter turns the value into the text shown under the label
	 */
	public SankeyFXNode(Node graphic, String label, StringConverter<Double> valueFormatter) {
		this.graphic = graphic;
		this.label = label;
		this.valueFormatter = valueFormatter;
	}

	public Node getGraphic() {
		return graphic;
	}

	public String getLabel() {
		return label;
	}

	/** The value as text, through the value formatter of the node. */
	public String formatValue(double v) {
		return valueFormatter != null ? valueFormatter.toString(v) : String.valueOf(v);
	}

	public DoubleProperty valueProperty() {
		return value;
	}

	public double getValue() {
		return value.get();
	}

	public void setValue(double value) {
		this.value.set(value);
	}

	public ObjectProperty<Paint> fillProperty() {
		return fill;
	}

	public void setFill(Paint fill) {
		this.fill.set(fill);
	}

	public boolean isShowGraphic() {
		return showGraphic;
	}

	public void setShowGraphic(boolean showGraphic) {
		this.showGraphic = showGraphic;
	}

	/** Puts the node into the given column (0 is the leftmost). */
	public void setFixedHorizontalPosition(int column) {
		horizontalPositionFixed = true;
		horizontalPosition = column;
	}

	/** The column of the node: the fixed one, else the one the chart gave it. */
	public int getHorizontalPosition() {
		return horizontalPosition;
	}

	boolean isHorizontalPositionFixed() {
		return horizontalPositionFixed;
	}

	void setComputedHorizontalPosition(int column) {
		horizontalPosition = column;
	}

	@Override
	public String toString() {
		return label;
	}
}
