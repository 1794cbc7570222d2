/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz.series;

import de.selnenia.ui.fx.charts.xyz.XYZDataViewRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A series of measured items, drawn as points of the default item size (none when NaN) and,
 * with a line width above 0, joined by a line in their order.
 */
public class XYZItemSeries extends XYZSeries {

	private final List<XYZItem> items = new ArrayList<>();
	private double defaultItemSize = 6;
	private double lineWidth;

	public XYZItemSeries(String name) {
		super(name);
	}

	public List<XYZItem> getItems() {
		return Collections.unmodifiableList(items);
	}

	public void addItem(XYZItem item) {
		items.add(item);
		fireChanged();
	}

	public void addItems(Collection<? extends XYZItem> newItems) {
		items.addAll(newItems);
		fireChanged();
	}

	public void clearItems() {
		items.clear();
		fireChanged();
	}

	public double getDefaultItemSize() {
		return defaultItemSize;
	}

	public void setDefaultItemSize(double defaultItemSize) {
		this.defaultItemSize = defaultItemSize;
		fireChanged();
	}

	public double getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
		fireChanged();
	}

	/** The bounds of the finite values of the items (NaN where there are none). */
	@Override
	public XYZDataViewRange getDataViewRange() {
		double[] b = { Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN };
		for (XYZItem item : items) {
			double[] values = { item.getX(), item.getY(), item.getZ(), item.getW() };
			for (int i = 0; i < 4; i++) {
				if (Double.isFinite(values[i])) {
					b[2 * i] = Double.isNaN(b[2 * i]) ? values[i] : Math.min(b[2 * i], values[i]);
					b[2 * i + 1] = Double.isNaN(b[2 * i + 1]) ? values[i] : Math.max(b[2 * i + 1], values[i]);
				}
			}
		}
		return new XYZDataViewRange(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]);
	}
}
