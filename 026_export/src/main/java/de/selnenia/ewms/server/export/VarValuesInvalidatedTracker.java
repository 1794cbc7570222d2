/*
 * Collects, per variable instance, the time ranges whose rasterized values were invalidated, as a
 * listener on RasterizedValues, so an export schedule can take them later. Every method runs under
 * the same write lock, so listener additions, reads and requeueing by the schedule do not
 * interleave. Clearing swaps in a new map instead of emptying the old one, so the old map's
 * contents stay in place.
 */
package de.selnenia.ewms.server.export;

import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.time.TsIntervals;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.server.rasterizedvalues.IVarValuesInvalidatedListener;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValuesState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VarValuesInvalidatedTracker implements IVarValuesInvalidatedListener {

	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock writeLock = readWriteLock.writeLock();

	private final ExportDataProfile exportJob;
	private Map<VariableInstance, TsIntervals> invalidatedIntervals;
	
	public VarValuesInvalidatedTracker(ExportDataProfile job) {
		this.invalidatedIntervals = new HashMap<>();

		this.exportJob = job;
	}
	
	@Override
	public void valuesInvalidated(RasterizedValues rasterizedValues, VariableInstance instance, long from, long to) {

        // Invalidations during initialization are ignored, and so are those for instances the
        // profile's applyInvalidationListener rejects.
        if(rasterizedValues.getState() == RasterizedValuesState.Initialization) {
            return;
        }
		
		if (!exportJob.applyInvalidationListener(instance))
			return;

		writeLock.lock();
		try {
			// The first invalidation of an instance creates its TsIntervals; later ranges for it
			// are added to that same object.
			TsIntervals intervals = invalidatedIntervals.get(instance);
			if (intervals == null) {
				intervals = new TsIntervals();
				invalidatedIntervals.put(instance, intervals);
			}
			
			intervals.addInterval(from, to);
		}
		finally {
			writeLock.unlock();
		}
	}
	

	public Map<VariableInstance, TsIntervals> getInvalidatedIntervals(boolean clear) {
		writeLock.lock();
		try {
			// The result is a copy of the map and its TsIntervals; later invalidations do not
			// show through it.
			Map<VariableInstance, TsIntervals> copy = new HashMap<>();
			for (Entry<VariableInstance, TsIntervals> entry : invalidatedIntervals.entrySet())
				copy.put(entry.getKey(), entry.getValue().copy());
			Map<VariableInstance, TsIntervals> result = Collections.unmodifiableMap(copy);

			// Clearing happens after the copy and inside the same lock, so no invalidation can
			// slip in between and be lost.
			if (clear)
				invalidatedIntervals = new HashMap<>();

			return result;
		} finally {
			writeLock.unlock();
		}
	}
	
	public void addInvalidatedIntervals(Map<VariableInstance, TsIntervals> intervals) {
		writeLock.lock();

		try {
			for(Entry<VariableInstance, TsIntervals> entry : intervals.entrySet()) {
				// extend our invalidated intervals
				TsIntervals prevTsIntervals = invalidatedIntervals.get(entry.getKey());
				// When the instance is new, the caller's TsIntervals object itself is stored, so
				// later invalidations for that instance are added into that object.
				if (prevTsIntervals == null) {
					// we have no intervals for this variable yet, so simply add all
					invalidatedIntervals.put(entry.getKey(), entry.getValue());
				}
				else {
					// we have to extend the interval, so extend one by another
					for(TsInterval interval : entry.getValue().getIntervals())
						prevTsIntervals.addInterval(interval);
				}
			}
		} finally {
			writeLock.unlock();
		}
	}
}
