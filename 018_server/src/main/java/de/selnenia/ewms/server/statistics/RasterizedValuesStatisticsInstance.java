/*
 * Keeps a running total duration per variable instance in one shared instance and can copy those
 * totals into a RasterizedValuesStatistics object. Callers add elapsed nanoseconds with addNanos,
 * read a snapshot with toStatistics, and reset everything with clear.
 */
package de.selnenia.ewms.server.statistics;

import de.selnenia.ewms.core.statistics.RasterizedValuesStatistics;
import de.selnenia.ewms.core.statistics.VariableInstancesStatistics;
import de.selnenia.ewms.core.variable.VariableInstance;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

public class RasterizedValuesStatisticsInstance
{
	public static final RasterizedValuesStatisticsInstance INSTANCE = new RasterizedValuesStatisticsInstance();
	
	private final ConcurrentMap<VariableInstance, AtomicReference<Duration>> instanceStatistics = new ConcurrentHashMap<>();
	
	public void clear()
	{
		this.instanceStatistics.clear();
	}
	
	/**
	 * Creates a zero entry the first time an instance is seen, then adds atomically with
	 * getAndUpdate. For example, adding 500 and then 1500 nanos gives a total of 2000 ns.
	 */
	public void addNanos(VariableInstance instance, long nanos)
	{
		AtomicReference<Duration> duration = this.instanceStatistics.get(instance);
		if (duration == null)
		{
			duration = new AtomicReference<>(Duration.ZERO);
			this.instanceStatistics.put(instance, duration);
		}
		
		duration.getAndUpdate(d -> d.plusNanos(nanos));
	}
	
	public RasterizedValuesStatistics toStatistics()
	{
		RasterizedValuesStatistics stats = new RasterizedValuesStatistics();
		
		for (Map.Entry<VariableInstance, AtomicReference<Duration>> entry : this.instanceStatistics.entrySet())
		{
			// Each entry's current total is read once while iterating, so the result is a copy
			// that later additions do not change.
			stats.getInstanceStatistics().add(new VariableInstancesStatistics(entry.getKey(), entry.getValue().get()));
		}
		
		return stats;
	}
}
