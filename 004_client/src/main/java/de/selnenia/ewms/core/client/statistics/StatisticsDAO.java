package de.selnenia.ewms.core.client.statistics;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.statistics.RasterizedValuesStatistics;

/**
 * Client-side access to server statistics, needing no transaction.
 */
public class StatisticsDAO {

	private final static String PREFIX = "statistics";

	/**
	 * Get statistics about rasterized values
	 * 
	 * @return The rasterized values statistics
	 */
	public static RasterizedValuesStatistics getRasterizedValuesStatistics() {
		return Client.getWebTarget()
				.path(String.format("%s/rasterized_values_statistics/get", PREFIX)).request()
				.get(RasterizedValuesStatistics.class);
	}

	/**
	 * Reset statistics about rasterized values
	 */
	public static void clearRasterizedValuesStatistics() {
		// The response is neither read nor checked, so a failed reset is not reported.
		Client.getWebTarget().path(String.format("%s/rasterized_values_statistics/clear", PREFIX)).request().get();
	}

}
