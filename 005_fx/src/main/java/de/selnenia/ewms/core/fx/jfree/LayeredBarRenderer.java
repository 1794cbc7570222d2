package de.selnenia.ewms.core.fx.jfree;

import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

/**
 * Bars of the series drawn over one another, each a little narrower, with optional item paints.
 */
public class LayeredBarRenderer extends org.jfree.chart.renderer.category.LayeredBarRenderer implements IOptionalItemColorRenderer {

	private static final long serialVersionUID = 1L;

	private final Map<Long, Paint> itemPaints = new HashMap<>();

	@Override
	public void setItemPaint(int row, int column, Paint paint) {
		// Row in the high 32 bits, column in the low ones. The mask keeps a negative column from
		// spilling into the row bits.
		itemPaints.put(((long) row << 32) | (column & 0xffffffffL), paint);
	}

	@Override
	public Paint getItemPaint(int row, int column) {
		Paint paint = itemPaints.get(((long) row << 32) | (column & 0xffffffffL));
		// An unset or null item paint falls back to the series paint.
		return paint != null ? paint : super.getItemPaint(row, column);
	}
}
