/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz.axis;

import javafx.scene.paint.Color;

/**
 * One axis of an XYZ chart: its name, color, unit text and optional fixed bounds (null lets the
 * chart take the bound from the data). The charts read it whenever they draw.
 */
public class XYZAxis {

	private String name;
	private Color color = Color.BLACK;
	private String measuringUnit;
	private Double lowerBound;
	private Double upperBound;

	public XYZAxis(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public String getMeasuringUnit() {
		return measuringUnit;
	}

	public void setMeasuringUnit(String measuringUnit) {
		this.measuringUnit = measuringUnit;
	}

	public Double getLowerBound() {
		return lowerBound;
	}

	public void setLowerBound(Double lowerBound) {
		this.lowerBound = lowerBound;
	}

	public Double getUpperBound() {
		return upperBound;
	}

	public void setUpperBound(Double upperBound) {
		this.upperBound = upperBound;
	}

	/** The title shown at the axis: "name [unit]", either part left out when empty. */
	public String getTitle() {
		String title = name != null ? name : "";
		if (measuringUnit != null && !measuringUnit.isEmpty()) {
			title = title.isEmpty() ? "[" + measuringUnit + "]" : title + " [" + measuringUnit + "]";
		}
		return title;
	}
}
