/*
 * Abstract base for Chart2DView skins that fixes their common operations: crosshair listener and
 * position, drawing from a Chart2DDrawData pass, and clearing the selection.
 */
package de.selnenia.ewms.core.fx.charts.skins;

import de.selnenia.ewms.core.fx.charts.Chart2DView;
import de.selnenia.ewms.core.fx.charts.CrosshairValueChangedListener;

public abstract class Chart2DViewSkinBase extends ChartViewSkinBase<Chart2DView> {

	protected Chart2DViewSkinBase(Chart2DView control) {
		super(control);
	}

	public abstract void setCrosshairValueChangedListener(CrosshairValueChangedListener captureStart);

	public abstract void setCrosshairPosition(double crosshairValue, Double time);

	public abstract void draw(Chart2DDrawData drawData);

	public abstract void clearSelection();

}
