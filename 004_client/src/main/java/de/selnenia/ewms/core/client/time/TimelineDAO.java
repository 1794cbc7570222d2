/*
 * Reads, saves and deletes timelines over REST. Each method formats a path under PREFIX with the
 * transaction's string form and sends it through Client.getWebTarget(). Saves and deletes check
 * the OperationResult and throw DAOOperationException for any type other than Success.
 */
package de.selnenia.ewms.core.client.time;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.time.Timeline;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class TimelineDAO {
	
	private static final String PREFIX = "timeline";
	
	public static Timeline get(Transaction trx, int id) {
		return Client.getWebTarget()
				 .path(String.format(PREFIX+"/get/trx=%s&id=%d", trx, id))
				 .request().get(Timeline.class);
	}
	
	/**
	 * Takes no filter; every timeline the endpoint returns comes back as one array.
	 */
	public static Timeline[] getAll(Transaction trx) {
		return Client.getWebTarget()
				 .path(String.format(PREFIX+"/get_all/trx=%s", trx))
				 .request().get(Timeline[].class);
	}
	
	/**
	 * Posts the timeline as JSON and, on Success, returns the OperationResult's object id cast to
	 * int.
	 */
	public static int saveOrUpdate(Transaction trx, Timeline timeline) throws DAOOperationException {
		final String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
		final Response response = Client.getWebTarget().path(url).request().post(Entity.json(timeline));
		final OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		return (int) result.getObjectId();
	}
	
	/**
	 * The id is formatted with %s, which for an int gives the same decimal text as %d, so the path
	 * has the same shape as the other delete calls.
	 */
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		final OperationResult result = Client.getWebTarget()
				 						 .path(String.format(PREFIX+"/delete/trx=%s&id=%s", trx, id))
				 						 .request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
	
	

}
