/*
 * Stand-in for the maker's Sankey chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.sankey;

import javafx.beans.value.ObservableDoubleValue;
import javafx.util.StringConverter;

/**
 * A flow between two nodes of a {@link SankeyFXChart}, drawn as a band whose width is
 * proportional to its value.
 */
public class SankeyFXLink {

	private final SankeyFXNode source;
	private final SankeyFXNode target;
	private final ObservableDoubleValue value;
	private final StringConverter<Double> valueFormatter;

	public SankeyFXLink(SankeyFXNode source, SankeyFXNode target, ObservableDoubleValue value,
			StringConverter<Double> valueFormatter) {
		this.source = source;
		this.target = target;
		this.value = value;
		this.valueFormatter = valueFormatter;
	}

	public SankeyFXNode getSource() {
		return source;
	}

	public SankeyFXNode getTarget() {
		return target;
	}

	public ObservableDoubleValue valueProperty() {
		return value;
	}

	public double getValue() {
		return value.get();
	}

	/** The value as text, through the value formatter of the link. */
	public String formatValue() {
		return valueFormatter != null ? valueFormatter.toString(getValue()) : String.valueOf(getValue());
	}
}
