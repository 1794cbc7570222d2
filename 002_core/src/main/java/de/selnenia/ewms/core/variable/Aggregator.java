/*
 * Regroups time-ordered variable values into coarser raster buckets, reducing each bucket with the
 * given Aggregation's aggregateAndConvert. The overloads handle a fixed Raster target, a
 * VirtualRaster target and a ComplexRaster that dispatches to one of the two.
 */
package de.selnenia.ewms.core.variable;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;

import java.time.Instant;
import java.util.ArrayList;

public class Aggregator {

	
	public static IVarValue[] aggregate(IVarValue[] values, Raster raster, VirtualRaster targetRaster, Aggregation aggr) {

		// Hourly values into an hourly virtual raster need no regrouping, so the input array
		// itself is returned.
		if (raster == Raster.Hour && targetRaster == VirtualRaster.Hour) return values;
		

		ArrayList<IVarValue> elValues = new ArrayList<>(100);
		
		// Overall collapses all values into a single aggregated value.
		if (targetRaster == VirtualRaster.Overall) {
			
			for (IVarValue val : values)
				elValues.add(val);
			
			return new IVarValue[] {aggr.aggregateAndConvert(elValues)};
		}
		
		
		// Requires at least one value. The first bucket end is taken 1 ms after the raster start
		// of the first value's end timestamp, so that start instant is not mistaken for the end of
		// the previous bucket.
		long fromTs = raster.getRasterBegin(values[0].getEndTimestamp());
		ArrayList<IVarValue> result = new ArrayList<>(values.length);
		Instant nextRasterEnd = targetRaster.getRasterEnd(Instant.ofEpochMilli(fromTs+1));
		
		for (IVarValue value : values) {
			
			// Values must be ordered by end timestamp; a value belongs to the open bucket if it
			// ends at or before that bucket's end.
			if (value.getEndTimestamp() <= nextRasterEnd.toEpochMilli()) {
				elValues.add(value);
			}else {
				result.add(aggr.aggregateAndConvert(elValues));
				elValues.clear();
				elValues.add(value);
				// The next bucket end comes from the value that opened it, so gaps in the data
				// skip whole buckets without emitting empty results.
				nextRasterEnd = targetRaster.getRasterEnd(Instant.ofEpochMilli(value.getEndTimestamp()));
			}
			
		}
		
		if (elValues.size() > 0)
			result.add(aggr.aggregateAndConvert(elValues));
		
		return result.toArray(new IVarValue[0]);
	}
	
	public static IVarValue[] aggregate(IVarValue[] values, Raster raster, Raster targetRaster, Aggregation aggr) {
		
		// The target must be no finer than the source and a whole multiple of it, e.g. a 900000 ms
		// target over a 600000 ms source is rejected.
		if (targetRaster.toMilli() < raster.toMilli())
			throw new IllegalArgumentException("Target raster cannot be smaller than values raster");
		
		if (targetRaster.toMilli() % raster.toMilli() != 0)
			throw new IllegalArgumentException(String.format("Target raster %s is not in values raster %s", targetRaster.name(), raster.name()));

		if (raster == targetRaster) return values;
		
		
		ArrayList<IVarValue> elValues = new ArrayList<>(100);
		
		long fromTs = raster.getRasterBegin(values[0].getEndTimestamp());
		ArrayList<IVarValue> result = new ArrayList<>(values.length);
		long nextRasterEnd = targetRaster.getRasterEnd(fromTs+1);
		
		for (IVarValue value : values) {
			
			if (value.getEndTimestamp() <= nextRasterEnd) {
				elValues.add(value);
			}else {
				result.add(aggr.aggregateAndConvert(elValues));
				elValues.clear();
				elValues.add(value);
				nextRasterEnd = targetRaster.getRasterEnd(value.getEndTimestamp());
			}
			
		}
		
		if (elValues.size() > 0)
			result.add(aggr.aggregateAndConvert(elValues));
		
		return result.toArray(new IVarValue[0]);
	}

	public static IVarValue[] aggregate(IVarValue[] values, Raster raster, ComplexRaster targetRaster, Aggregation aggr) {
		
		// A set fixed raster takes precedence over the virtual one.
		if (targetRaster.getRaster() != null)
			return aggregate(values, raster, targetRaster.getRaster(), aggr);
		else
			return aggregate(values, raster, targetRaster.getVirtualRaster(), aggr);
	}

	
	

	
	
}
