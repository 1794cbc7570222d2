/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz.series;

import de.selnenia.ui.fx.charts.xyz.XYZDataViewRange;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.paint.Color;

/**
 * A series of an XYZ chart with a name, a base color (null lets the chart choose one) and an
 * opacity factor. Charts listen to it and draw again when it reports a change.
 */
public abstract class XYZSeries implements Observable {

	private final String name;
	private Color baseColor;
	private double opacityFactor = 1;
	private final List<InvalidationListener> listeners = new CopyOnWriteArrayList<>();

	protected XYZSeries(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Color getBaseColor() {
		return baseColor;
	}

	public void setBaseColor(Color baseColor) {
		this.baseColor = baseColor;
		fireChanged();
	}

	public double getOpacityFactor() {
		return opacityFactor;
	}

	/** How opaque the series is drawn, from 0 (invisible) to 1. */
	public void setOpacityFactor(double opacityFactor) {
		this.opacityFactor = opacityFactor;
		fireChanged();
	}

	/** The bounds of the series' own data, or null when it has none of its own. */
	public XYZDataViewRange getDataViewRange() {
		return null;
	}

	@Override
	public void addListener(InvalidationListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(InvalidationListener listener) {
		listeners.remove(listener);
	}

	/** Tells the charts that show the series to draw it again. */
	protected void fireChanged() {
		for (InvalidationListener listener : listeners) {
			listener.invalidated(this);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
