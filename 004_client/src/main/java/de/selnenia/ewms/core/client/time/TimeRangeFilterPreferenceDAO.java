/*
 * Loads and stores time range filter preferences over REST. The transaction's string form is the
 * only value in either path. Saving throws DAOOperationException unless the returned
 * OperationResult is Success.
 */
package de.selnenia.ewms.core.client.time;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.time.TimeRangeFilterPreference;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class TimeRangeFilterPreferenceDAO {
	
	private static final String PREFIX = "timerange/prefs";
	
	/**
	 * Maps the response body directly to a TimeRangeFilterPreference, without reading any
	 * OperationResult.
	 */
	public static TimeRangeFilterPreference getUserPreferences(Transaction trx) {
		return Client.getWebTarget()
				 .path(String.format(PREFIX+"/get/trx=%s", trx))
				 .request()
				 .get(TimeRangeFilterPreference.class);
	}
	
	
	/**
	 * Posts prefs as JSON. Unlike the other saveOrUpdate methods it returns nothing on Success.
	 */
	public static void saveOrUpdate(Transaction trx, TimeRangeFilterPreference prefs) throws DAOOperationException {
		if (prefs == null) {
			System.out.println("test");
		}
		final String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
		final Response response = Client.getWebTarget().path(url).request().post(Entity.json(prefs));
		final OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

}
