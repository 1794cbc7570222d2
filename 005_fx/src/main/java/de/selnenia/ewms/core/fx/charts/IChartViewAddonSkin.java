package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.fx.charts.skins.Chart2DDrawData;

import java.util.Collection;

/**
 * Skin interface to create the necessary chart series for the addon.
 * 
 *
 */
public interface IChartViewAddonSkin<DD> {

	/**
	 * create empty series and axes for visualization
	 * @return
	 */
	public int initAxes(int axisColorId, Collection<YAxis> yAxes);

	/**
	 * draw the current state
	 * @param data
	 */
	public void draw(Chart2DDrawData data);
	
	/**
	 * remove all series and axes that are managed by the addon (for this the addon needs 
	 * to take care of which axes and series where necessary for the current axes)
	 */
	public void removeAllSeries();
}
