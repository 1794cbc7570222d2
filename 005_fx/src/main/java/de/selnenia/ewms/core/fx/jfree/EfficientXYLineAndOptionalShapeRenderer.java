package de.selnenia.ewms.core.fx.jfree;

import java.awt.Paint;
import java.awt.Shape;
import java.util.HashMap;
import java.util.Map;

/**
 * Efficient line and shape renderer whose items may have their own paint, fill paint and shape,
 * and may show or hide their shape, over the settings of their series. The lines are drawn item
 * by item, so that each segment takes the paint of the item it leads to. Setting an item value
 * sends no change event; the chart redraws with its next dataset change.
 */
public class EfficientXYLineAndOptionalShapeRenderer extends EfficientXYLineAndShapeRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by series and item index, not by value. The entries stay until cleared, so after the
	 * data shifts they point at other items.
	 */
	private final Map<Long, Paint> itemPaints = new HashMap<>();
	private final Map<Long, Paint> itemFillPaints = new HashMap<>();
	private final Map<Long, Shape> itemShapes = new HashMap<>();
	private final Map<Long, Boolean> itemShapesVisible = new HashMap<>();
	private final Map<Long, Boolean> itemShapesFilled = new HashMap<>();

	public EfficientXYLineAndOptionalShapeRenderer() {
		// Overrides the path drawing that the superclass constructor, which runs first, turned on.
		setDrawSeriesLineAsPath(false);
	}

	private static Long key(int series, int item) {
		// Series in the high 32 bits, item in the low ones. Series 1, item 2 gives 0x100000002.
		// The mask keeps a negative item from spilling into the series bits: series 0, item -1
		// gives 0xFFFFFFFF.
		return ((long) series << 32) | (item & 0xffffffffL);
	}

	/**
	 * A null paint falls back to the series paint, but its key still counts as an item setting in
	 * isRepeatable.
	 */
	public void setItemPaint(int series, int item, Paint paint) {
		itemPaints.put(key(series, item), paint);
	}

	public void setItemFillPaint(int series, int item, Paint paint) {
		itemFillPaints.put(key(series, item), paint);
	}

	public void setItemShape(int series, int item, Shape shape) {
		itemShapes.put(key(series, item), shape);
	}

	public void setItemShapeVisible(int series, int item, boolean visible) {
		itemShapesVisible.put(key(series, item), visible);
	}

	public void setItemShapeFilled(int series, int item, boolean filled) {
		itemShapesFilled.put(key(series, item), filled);
	}

	/** Drops the paints and fill paints of all items, so that they take their series' again. */
	public void clearSeriesItemPaints(boolean notify) {
		// Only paints are dropped; shapes and shape flags stay.
		itemPaints.clear();
		itemFillPaints.clear();
		if (notify) {
			fireChangeEvent();
		}
	}

	/** Drops the shapes and shape flags of all items, so that they take their series' again. */
	public void clearSeriesItemShapes(boolean notify) {
		itemShapes.clear();
		itemShapesVisible.clear();
		itemShapesFilled.clear();
		if (notify) {
			fireChangeEvent();
		}
	}

	@Override
	public Paint getItemPaint(int series, int item) {
		Paint paint = itemPaints.get(key(series, item));
		return paint != null ? paint : super.getItemPaint(series, item);
	}

	@Override
	public Paint getItemFillPaint(int series, int item) {
		Paint paint = itemFillPaints.get(key(series, item));
		return paint != null ? paint : super.getItemFillPaint(series, item);
	}

	@Override
	public Shape getItemShape(int series, int item) {
		Shape shape = itemShapes.get(key(series, item));
		return shape != null ? shape : super.getItemShape(series, item);
	}

	@Override
	public boolean getItemShapeVisible(int series, int item) {
		Boolean visible = itemShapesVisible.get(key(series, item));
		return visible != null ? visible : super.getItemShapeVisible(series, item);
	}

	@Override
	public boolean getItemShapeFilled(int series, int item) {
		Boolean filled = itemShapesFilled.get(key(series, item));
		return filled != null ? filled : super.getItemShapeFilled(series, item);
	}

	/** An item with settings of its own, or after one with settings of its own, is always drawn. */
	@Override
	protected boolean isRepeatable(int series, int item) {
		// An item that follows one with settings of its own may not look like it, so it is drawn
		// as well. For item 0 the key of item -1 is checked; only setting item -1 puts anything
		// there.
		return !hasItemSettings(key(series, item)) && !hasItemSettings(key(series, item - 1));
	}

	private boolean hasItemSettings(Long key) {
		return itemPaints.containsKey(key) || itemFillPaints.containsKey(key) || itemShapes.containsKey(key)
				|| itemShapesVisible.containsKey(key) || itemShapesFilled.containsKey(key);
	}
}
