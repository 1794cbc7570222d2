package de.selnenia.ewms.core.fx.jfree;

import java.awt.Paint;

/**
 * A category renderer whose items may have their own paint over the paint of their series.
 */
public interface IOptionalItemColorRenderer {

	/**
	 * Paints the item of the row (series) and column (category) with its own paint.
	 */
	void setItemPaint(int row, int column, Paint paint);
}
