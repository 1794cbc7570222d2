/*
 * Reads, saves and deletes phase types over REST. Every method formats a path under PREFIX that
 * holds the transaction's string form and sends it through Client.getWebTarget(). Reads map the
 * response body straight to a PhaseType or to an array. Saves and deletes read an OperationResult
 * and throw DAOOperationException unless its type is Success.
 */
package de.selnenia.ewms.core.client.time;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.time.PhaseType;
import de.selnenia.ewms.core.time.Timeline;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class PhaseTypeDAO {
	
	private static final String PREFIX = "timeline/phase_type";
	
	public static PhaseType get(Transaction trx, int id) {
		return Client.getWebTarget()
				 .path(String.format(PREFIX+"/get/trx=%s&id=%d", trx, id))
				 .request().get(PhaseType.class);
	}
	
	/**
	 * Passes no filter, so all phase types of the transaction's scope are requested.
	 */
	public static PhaseType[] getAll(Transaction trx) {
		return Client.getWebTarget()
				 .path(String.format(PREFIX+"/get_all/trx=%s", trx))
				 .request().get(PhaseType[].class);
	}
	
	/**
	 * Filters by the timeline's key, not its id. A null timeline throws NullPointerException
	 * before any request is sent.
	 */
	public static PhaseType[] getAll(Transaction trx, Timeline timeline) {
		return Client.getWebTarget()
				 .path(String.format(PREFIX+"/get_all/trx=%s&timeline_key=%s", trx, timeline.getKey()))
				 .request().get(PhaseType[].class);
	}
	
	/**
	 * On Success it returns the stored object's id, narrowed to int by the cast.
	 */
	public static int saveOrUpdate(Transaction trx, PhaseType phaseType) throws DAOOperationException {
		final String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
		final Response response = Client.getWebTarget().path(url).request().post(Entity.json(phaseType));
		final OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		return (int) result.getObjectId();
	}
	
	/**
	 * Only pt's id goes into the request path; none of its other fields are sent.
	 */
	public static void delete(Transaction trx, PhaseType pt) throws DAOOperationException {
		final OperationResult result = Client.getWebTarget()
				 						 .path(String.format(PREFIX+"/delete/trx=%s&id=%d", trx, pt.getId()))
				 						 .request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
	
	

}
