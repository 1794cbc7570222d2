/*
 * Provides global Statistic counters, one per category plus TOTAL, and getMisc derives whatever
 * part of TOTAL the categories do not account for.
 */
package de.selnenia.ewms.server.statistics;

public class Statistics
{
	public static final Statistic ARCHIVE = new Statistic();
	public static final Statistic CALCULATED = new Statistic();
	public static final Statistic CUSTOM = new Statistic();
	public static final Statistic SUPPLEMENT = new Statistic();
	public static final Statistic RAM_CACHE_READ = new Statistic();
	public static final Statistic RAM_CACHE_WRITE = new Statistic();
	public static final Statistic TOTAL = new Statistic();


	/**
	 * Builds a new Statistic whose time and steps are TOTAL minus the six category counters. For
	 * example, a total of 100 with categories summing to 80 gives 20. The result is negative if
	 * the categories exceed the total.
	 */
	public static synchronized Statistic getMisc()
	{
		Statistic misc = new Statistic();
		
		misc.increment(
				TOTAL.getAbsTime() - ARCHIVE.getAbsTime() - CALCULATED.getAbsTime() - 
					CUSTOM.getAbsTime() - SUPPLEMENT.getAbsTime() - RAM_CACHE_READ.getAbsTime() - RAM_CACHE_WRITE.getAbsTime(),
				TOTAL.getExecutionSteps() - ARCHIVE.getExecutionSteps() - CALCULATED.getExecutionSteps() - 
					CUSTOM.getExecutionSteps() - SUPPLEMENT.getExecutionSteps() - RAM_CACHE_READ.getExecutionSteps() - RAM_CACHE_WRITE.getExecutionSteps());
		
		return misc;
	}
	


}
