/*
 * Extends JFreeChart's XYSeries so each added item can carry a timestamp and a meta value. Both
 * are kept in maps keyed by a running item counter that add, removeLast and clear maintain.
 */
package de.selnenia.ewms.core.fx.charts.skins;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.jfree.data.xy.XYSeries;

class XYTimeSeries extends XYSeries {
	private static final long serialVersionUID = -8373594311257291761L;
	
	private int itemNumber = 0;
	private Map<Integer, Instant> itemTs = new HashMap<>();
	private Map<Integer, Double> itemMeta = new HashMap<>();
	
	public XYTimeSeries(Comparable<?> key, boolean autoSort) {
		super(key, autoSort);
	}
	
	public void add(Number x, Number y, Instant ts, Double m) {
		// Passing false means no series change event is sent for this add.
		add(x, y, false);
		
		// timestamp and meta value are stored by item index
		if (ts != null) {
			itemTs.put(itemNumber, ts);
		}
		if (m != null) {
			itemMeta.put(itemNumber, m);
		}
		
		itemNumber++;
	}
	
	public Instant getItemTimestamp(int item) {
		return itemTs.get(item);
	}
	
	public double getItemMeta(int item) {
		// The result is unboxed, so a meta value must have been stored for that item.
		return itemMeta.get(item);
	}
	
	public void removeLast() {
		// The counter is decremented first so that it names the last item's index before that
		// index is removed.
		itemNumber--;
		remove(itemNumber);
		
		itemTs.remove(itemNumber);
		itemMeta.remove(itemNumber);
	}
	
	@Override
	public void clear() {
		super.clear();
		itemTs.clear();
		itemMeta.clear();
		// Resetting the counter makes the next add store its entries at index 0 again.
		itemNumber = 0;
	}
}
