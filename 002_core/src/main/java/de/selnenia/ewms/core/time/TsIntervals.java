/*
 * Maintains a list of disjoint intervals sorted by start and folds each added span into its
 * neighbours when they overlap or touch. The queries and split rely on that order and walk the
 * list front to back. split cuts the set along ComplexRaster boundaries into one TsIntervals per
 * raster slice. getIntervals returns the internal list itself, so callers see later additions.
 */
package de.selnenia.ewms.core.time;

import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.ewms.core.virtualtime.ZoneIdWithOffset;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class TsIntervals {
	private ArrayList<TsInterval> intervals = new ArrayList<TsInterval>();

	public void addInterval(TsInterval interval) {
		addInterval(interval.getFromTs(), interval.getToTs());
	}

	public void addInterval(Instant from, Instant to) {
		addInterval(from.toEpochMilli(), to.toEpochMilli());
	}

	/**
	 * Walks the sorted list. A span that ends strictly before the current entry is inserted in
	 * front of it, and one that starts after every entry is appended. Any other span merges into
	 * the first entry it reaches, which then absorbs following entries whose intersect duration is
	 * at least 0. Example: with [0,10] and [20,30], adding (10,20) gives [0,20], which touches
	 * [20,30] with duration 0, so the list becomes [0,30].
	 */
	public synchronized void addInterval(long fromTs, long toTs) {
		if (intervals.isEmpty()) {
			intervals.add(new TsInterval(fromTs, toTs));
			return;
		}

		for (int i = 0; i < intervals.size(); i++) {
			final TsInterval interval = intervals.get(i);
			if (toTs < interval.getFromTs()) {
				intervals.add(i, new TsInterval(fromTs, toTs));
				return;
			}

			if (interval.getToTs() < fromTs) {
				if (i + 1 < intervals.size()) {
					continue;
				} else {
					intervals.add(new TsInterval(fromTs, toTs));
					return;
				}
			}

			interval.merge(fromTs, toTs);
			intervalMerged: while (i + 1 < intervals.size()) {
				final TsInterval nextInterval = intervals.get(i + 1);

				if (interval.getIntersectDuration(nextInterval) < 0) {
					break intervalMerged;
				}

				interval.merge(nextInterval.getFromTs(), nextInterval.getToTs());
				intervals.remove(i + 1);
			}

			return;
		}
	}

	public Collection<TsInterval> getIntervals() {
		return intervals;
	}

	/**
	 * Only a positive overlap counts, so a span that just touches a stored interval is not an
	 * intersection.
	 */
	public boolean hasIntersections(long fromTs, long toTs) {
		for (TsInterval interval : getIntervals()) {
			if (interval.getIntersectDuration(fromTs, toTs) > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks against a single stored interval; because touching spans merge on insert, a range
	 * covered by adjacent added spans still lies inside one entry.
	 */
	public boolean containsInterval(long fromTs, long toTs) {
		for (TsInterval interval : getIntervals()) {
			if (interval.getFromTs() <= fromTs && interval.getToTs() >= toTs) {
				return true;
			}
		}

		return false;
	}

	public synchronized boolean isEmpty() {
		return intervals.isEmpty();
	}

	/**
	 * Returns one TsIntervals per raster slice in time order, or an empty array when there are no
	 * intervals; OVERALL returns a single copy.
	 */
	public TsIntervals[] split(ComplexRaster sliceSize) {
		if (ComplexRaster.OVERALL.equals(sliceSize)) {
			return new TsIntervals[] { copy() };
		}

		ArrayList<TsIntervals> slices = new ArrayList<>();
		Instant currentSliceBegin = null;
		Instant currentSliceEnd;

		TsIntervals intervals = null;
		for (TsInterval interval : getIntervals()) {

			// The start is looked up one nanosecond later in the raster; addInterval(Instant,
			// Instant) goes through toEpochMilli, which drops that nanosecond again, so stored
			// bounds stay whole milliseconds.
			Instant intervalBegin = Instant.ofEpochMilli(interval.getFromTs()).plusNanos(1);
			Instant intervalEnd = Instant.ofEpochMilli(interval.getToTs());

			if (currentSliceBegin == null) {
				currentSliceBegin = sliceSize.getRasterBegin(intervalBegin);
				intervals = new TsIntervals();
			} else if (currentSliceBegin.isBefore(sliceSize.getRasterBegin(intervalBegin))) {
				slices.add(intervals);
				intervals = new TsIntervals();
				currentSliceBegin = sliceSize.getRasterBegin(intervalBegin);
			}

			currentSliceEnd = sliceSize.getRasterEnd(intervalBegin);

			// While the interval runs past the slice end, the part up to that end closes the
			// slice, and the next slice starts one nanosecond after it.
			while (currentSliceEnd.isBefore(intervalEnd)) {
				intervals.addInterval(intervalBegin, currentSliceEnd);
				slices.add(intervals);
				intervals = new TsIntervals();

				currentSliceBegin = currentSliceEnd.plusNanos(1);
				currentSliceEnd = sliceSize.getRasterEnd(currentSliceBegin);
				intervalBegin = currentSliceBegin;
			}

			intervals.addInterval(intervalBegin, intervalEnd);
		}

		if (intervals != null) {
			slices.add(intervals);
		}

		return slices.toArray(l -> new TsIntervals[l]);
	}

	public TsIntervals copy() {
		TsIntervals copy = new TsIntervals();

		getIntervals().forEach(i -> {
			copy.addInterval(i.getFromTs(), i.getToTs());
		});

		return copy;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TsIntervals)) {
			return false;
		}

		final TsIntervals intervals = (TsIntervals) obj;

		if (getIntervals().size() != intervals.getIntervals().size()) {
			return false;
		}

		final Iterator<TsInterval> objIterator = intervals.getIntervals().iterator();

		for (TsInterval i : getIntervals()) {
			final TsInterval objInterval = objIterator.next();

			if (!i.equals(objInterval)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Positions are weighted 3, 9, 27 and so on, so the same intervals in another order hash
	 * differently; int overflow simply wraps.
	 */
	@Override
	public int hashCode() {
		int hashCode = TsIntervals.class.hashCode();
		
		int multiplicator = 3;
		for (TsInterval i : getIntervals()) {
			hashCode += multiplicator * i.hashCode();
			multiplicator *= 3;
		}
		
		return hashCode;
	}
	
	@Override
	public String toString() {
		String str = "";
		
		for (TsInterval interval : intervals) {
			str += interval.toString() + " ";
		}
		
		return str;
	}
	
	/**
	 * Demonstration: the spans that meet at midnight merge, so the last four entries print as one
	 * interval, three in all, before the Minute_10 split.
	 */
	public static void main(String[] args) {
		VirtualZone.INSTANCE.addZoneOffset(Instant.ofEpochMilli(0), new ZoneIdWithOffset(ZoneId.systemDefault(), ZoneOffset.ofHours(0)));
		
		TsIntervals intervals = new TsIntervals();
		intervals.addInterval(LocalDateTime.of(2021, 10, 1, 0, 0).atZone(ZoneId.systemDefault()).toInstant(), LocalDateTime.of(2021, 10, 1, 2, 0).atZone(ZoneId.systemDefault()).toInstant());
		// 1/10 0:00 - 1/10 2:00
		intervals.addInterval(LocalDateTime.of(2021, 10, 2, 0, 0).atZone(ZoneId.systemDefault()).toInstant(), LocalDateTime.of(2021, 10, 3, 2, 0).atZone(ZoneId.systemDefault()).toInstant());
		intervals.addInterval(LocalDateTime.of(2021, 10, 4, 0, 0).atZone(ZoneId.systemDefault()).toInstant(), LocalDateTime.of(2021, 10, 5, 0, 0).atZone(ZoneId.systemDefault()).toInstant());
		intervals.addInterval(LocalDateTime.of(2021, 10, 5, 0, 0).atZone(ZoneId.systemDefault()).toInstant(), LocalDateTime.of(2021, 10, 6, 0, 0).atZone(ZoneId.systemDefault()).toInstant());
		
		intervals.addInterval(LocalDateTime.of(2021, 10, 6, 0, 0).atZone(ZoneId.systemDefault()).toInstant(), LocalDateTime.of(2021, 10, 7, 0, 0).atZone(ZoneId.systemDefault()).toInstant());
		intervals.addInterval(LocalDateTime.of(2021, 10, 7, 0, 0).atZone(ZoneId.systemDefault()).toInstant(), LocalDateTime.of(2021, 10, 8, 4, 0).atZone(ZoneId.systemDefault()).toInstant());
		
		System.out.println(intervals.toString());
		
		TsIntervals[] slices = intervals.split(ComplexRaster.of(Raster.Minute_10));
		for (final TsIntervals slice : slices) {
			System.out.println(slice.toString());
		}
	}
}
