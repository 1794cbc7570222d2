/*
 * Reads, saves and deletes events over REST under the events/event prefix, using the same path
 * layout and result handling as the event-action calls.
 */
package de.selnenia.ewms.core.client.events;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.events.Event;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class EventDAO {
	private final static String PREFIX = "events/event";
	
	public static Event get(Transaction trx, int id) {		
		return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d",trx,id)).request().get(Event.class);
	}
	
	public static Event[] getAll(Transaction trx) {
		return Client.getWebTarget().path(String.format(PREFIX + "/get_all/trx=%s",trx)).request().get(Event[].class);
	}	
	
	/**
	 * Returns the id reported in the OperationResult, so a caller learns the id given to a newly
	 * saved event; any result type other than Success raises DAOOperationException instead.
	 */
	public static int saveOrUpdate(Transaction trx, Event event) throws DAOOperationException {
    	final String url = String.format(PREFIX + "/save_or_update/trx=%s", trx);
    	
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(event));		
		OperationResult result = response.readEntity(OperationResult.class);		
		
		if (result.getType() == ResultType.Success)
			return (int) result.getObjectId();
		else
			throw new DAOOperationException(result);		
    }
	
	/**
	 * The delete is sent as a GET request, and the method returns quietly only when the server
	 * answers with a Success result.
	 */
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		OperationResult result = Client.getWebTarget().path(String.format(PREFIX + "/delete/trx=%s&id=%d",trx,id)).request().get(OperationResult.class);
		
		if (result.getType() != ResultType.Success) 
			throw new DAOOperationException(result);
	}
}
