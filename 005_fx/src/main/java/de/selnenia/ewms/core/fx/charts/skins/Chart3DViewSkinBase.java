package de.selnenia.ewms.core.fx.charts.skins;

import de.selnenia.ewms.core.fx.charts.Chart3DView;
import de.selnenia.ui.fx.charts.xyz.series.XYZItem;

import java.time.Instant;

import javafx.collections.ObservableList;

/**
 * Skin for 3D chart views; subclasses draw from a Chart3DDrawData and manage item selection by
 * time.
 */
public abstract class Chart3DViewSkinBase extends ChartViewSkinBase<Chart3DView> {

	protected Chart3DViewSkinBase(Chart3DView control) {
		super(control);
	}
	
	/**
	 * Draw the diagram
	 * @param drawData the chart data
	 */
	public abstract void draw(Chart3DDrawData drawData);
	
	/**
	 * Select all items with timestamps in the given time interval.
	 * @param from start time
	 * @param to end time
	 */
	public abstract void selectItems(Instant from, Instant to);

	/**
	 * Get the selected items
	 * @return selected items
	 */
	public abstract ObservableList<XYZItem> getSelectedItems(); 

}
