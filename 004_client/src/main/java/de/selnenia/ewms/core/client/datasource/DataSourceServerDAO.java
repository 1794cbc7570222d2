/*
 * Asks the server to import historical values for a time span and hands back its OperationResult
 * unchecked.
 */
package de.selnenia.ewms.core.client.datasource;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.OperationResult;

import java.time.Instant;

public class DataSourceServerDAO {
	private final static String PREFIX = "datasource/server";

	/**
	 * Both instants go into the path as epoch milliseconds, so sub-millisecond precision is
	 * dropped.
	 */
	public static OperationResult importHistoricalValues(Instant from, Instant to) {
		
		OperationResult result = Client.getWebTarget()
				.path(String.format("%s/import_historical_values/from=%d&to=%d", PREFIX, 
						from.toEpochMilli(),
						to.toEpochMilli()))
				.request()
				.get(OperationResult.class);
		return result;
	}

}
