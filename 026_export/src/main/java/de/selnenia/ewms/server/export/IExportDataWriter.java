/*
 * Defines what an export writer supplies: a descriptor, parsing of an options text into its own
 * options type, and an export call that takes pending intervals per variable and returns those it
 * did not write. Two default helpers prepare that input: splitToSlices groups each variable's
 * intervals into raster slices keyed by slice begin in a Guava table, and splitByTimestamp cuts
 * them at one instant into the before and after maps of InvalidationIntervals.
 */
package de.selnenia.ewms.server.export;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.export.IExportDataWriterDescriptor;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.time.TsIntervals;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public interface IExportDataWriter<O> {
	IExportDataWriterDescriptor getDescriptor();
	
	O parseOptions(String optionsText);
	
	/**
	 * ExportDataSchedule treats a null or empty result as fully written and requeues all input
	 * intervals when this throws.
	 */
	Map<VariableInstance, TsIntervals> export(String jobName, O options, RasterizedValues rasterizedValues, ComplexRaster dataRaster, ComplexRaster dataSliceSize, Map<VariableInstance, TsIntervals> invalidatedIntervals) throws Exception; 

	default Table<VariableInstance, Instant, TsIntervals> splitToSlices(ComplexRaster dataSliceSize, Map<VariableInstance, TsIntervals> invalidatedIntervals) {
		HashBasedTable<VariableInstance, Instant, TsIntervals> table = HashBasedTable.create();
		// With a YEAR slice size nothing is split: each variable gets exactly one cell holding its
		// whole TsIntervals object.
		if(ComplexRaster.YEAR.equals(dataSliceSize)) {
			// a year slice size puts all intervals of a variable into one slice starting at epoch
			Instant sliceBegin = Instant.ofEpochMilli(0);
			for(Entry<VariableInstance, TsIntervals> entry : invalidatedIntervals.entrySet()) {
				table.put(entry.getKey(), sliceBegin, entry.getValue());
			}
			return table;
		}
		else {
			for(Entry<VariableInstance, TsIntervals> entry : invalidatedIntervals.entrySet()) {
				// Each piece returned by split is keyed by the raster begin derived from its first
				// interval; empty pieces produce no cell.
				for(TsIntervals intervals : entry.getValue().split(dataSliceSize)) {
					if (!intervals.isEmpty()) {
						VariableInstance instance = entry.getKey();
						Instant firstIntervalBegin = Instant.ofEpochMilli(intervals.getIntervals().iterator().next().getFromTs());
						Instant sliceBegin = dataSliceSize.getRasterBegin(firstIntervalBegin.plusNanos(1));
						// Table.put replaces an existing cell, so two pieces of one variable that
						// map to the same slice begin keep only the last.
						table.put(instance, sliceBegin, intervals);
					}
				}
			}
			
			return table;
		}
	}
	
	default InvalidationIntervals splitByTimestamp(Instant timestamp, Map<VariableInstance, TsIntervals> invalidatedIntervals) {
		InvalidationIntervals intervals = new InvalidationIntervals(timestamp);
		
		for(Entry<VariableInstance, TsIntervals> entry : invalidatedIntervals.entrySet()) {
			VariableInstance instance = entry.getKey();
			TsIntervals toSplit = entry.getValue();
			
			for(TsInterval interval : toSplit.getIntervals()) {
				// An interval ending exactly at the timestamp goes wholly before, and one starting
				// exactly at it goes wholly after; with timestamp 200, an interval 50 to 200 lands
				// only in before.
				if (interval.getToTs() <= timestamp.toEpochMilli()) {
					TsIntervals beforeIntervals = intervals.getBeforeTsIntervals().get(instance);
					if (beforeIntervals == null) {
						beforeIntervals = new TsIntervals();
						intervals.getBeforeTsIntervals().put(instance, beforeIntervals);
					}
					beforeIntervals.addInterval(interval);
				}
				else if (interval.getFromTs() >= timestamp.toEpochMilli()) {
					TsIntervals afterIntervals = intervals.getAfterTsIntervals().get(instance);
					if (afterIntervals == null) {
						afterIntervals = new TsIntervals();
						intervals.getAfterTsIntervals().put(instance, afterIntervals);
					}
					afterIntervals.addInterval(interval);
				}
				else {
					// A straddling interval is cut at the timestamp: with timestamp 200, an
					// interval 100 to 300 becomes 100 to 200 before and 200 to 300 after.
					TsIntervals beforeIntervals = intervals.getBeforeTsIntervals().get(instance);
					if (beforeIntervals == null) {
						beforeIntervals = new TsIntervals();
						intervals.getBeforeTsIntervals().put(instance, beforeIntervals);
					}
					
					TsIntervals afterIntervals = intervals.getAfterTsIntervals().get(instance);
					if (afterIntervals == null) {
						afterIntervals = new TsIntervals();
						intervals.getAfterTsIntervals().put(instance, afterIntervals);
					}
					
					beforeIntervals.addInterval(interval.getFromTs(), timestamp.toEpochMilli());
					afterIntervals.addInterval(timestamp.toEpochMilli(), interval.getToTs());
				}
			}
		}
		
		return intervals;
	}
	
	/**
	 * Holds the result of splitByTimestamp; the getters return the mutable maps themselves, and a
	 * variable appears in a map only if at least one interval went to that side.
	 */
	static class InvalidationIntervals {
		private final Instant timestamp;
		private final Map<VariableInstance, TsIntervals> beforeTsIntervals;
		private final Map<VariableInstance, TsIntervals> afterTsIntervals;
		
		public InvalidationIntervals(Instant timestamp) {
			this.beforeTsIntervals = new HashMap<>();
			this.afterTsIntervals = new HashMap<>();
			
			this.timestamp = timestamp;
		}

		public Instant getTimestamp() {
			return this.timestamp;
		}
		
		public Map<VariableInstance, TsIntervals> getBeforeTsIntervals() {
			return this.beforeTsIntervals;
		}

		public Map<VariableInstance, TsIntervals> getAfterTsIntervals() {
			return this.afterTsIntervals;
		}
	}
}
