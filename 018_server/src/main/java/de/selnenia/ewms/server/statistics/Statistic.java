/*
 * Accumulates total execution time in nanoseconds (getAbsTimeSek divides by one billion) and a
 * total step count. Both are added together in increment.
 */
package de.selnenia.ewms.server.statistics;

import java.util.concurrent.atomic.AtomicLong;

public class Statistic
{
	private AtomicLong executionTime = new AtomicLong(0);
	private AtomicLong executionSteps = new AtomicLong(0);

	public long getAbsTime()
	{
		return executionTime.get();
	}

	public double getAbsTimeSek()
	{
		return executionTime.get() / 1_000_000_000d;
	}

	/**
	 * Returns the average time per step. For example, 3,000,000 over 1,500 steps gives 2000. With
	 * no steps it returns 0 instead of dividing by zero.
	 */
	public double getRelTime()
	{
		if (executionSteps.get() == 0L)
			return 0;
		double msProMillion = executionTime.get() / (double) executionSteps.get();
		return msProMillion;
	}
	
	long getExecutionSteps()
	{
		return this.executionSteps.get();
	}

	public synchronized void increment(long executionTime, long executionSteps)
	{
		this.executionTime.addAndGet(executionTime);
		this.executionSteps.addAndGet(executionSteps);
	}

}
