/*
 * Sends event-action reads, saves and deletes to a remote REST service through the shared Client
 * web target, and each call blocks until the server replies. Every method builds a path under the
 * events/event_action prefix and writes the transaction and ids into that path segment. Reads map
 * the JSON body straight onto the model types. saveOrUpdate and delete read an OperationResult and
 * throw DAOOperationException unless its type is Success.
 */
package de.selnenia.ewms.core.client.events;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.events.Event;
import de.selnenia.ewms.core.events.EventAction;
import de.selnenia.ewms.core.events.EventActionJobDescriptor;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class EventActionDAO {
	private final static String PREFIX = "events/event_action";
	
	/**
	 * The transaction is written out through %s, which uses its toString, so get(trx, 42) requests
	 * events/event_action/get/trx=<trx text>&id=42.
	 */
	public static EventAction get(Transaction trx, int id) {		
		return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d",trx,id)).request().get(EventAction.class);
	}
	
	/**
	 * A null event fails with a NullPointerException at event.getId() before any request is sent.
	 */
	public static EventAction[] getByEvent(Transaction trx, Event event) {		
		return Client.getWebTarget().path(String.format(PREFIX + "/get_by_event/trx=%s&event_id=%d",trx,event.getId())).request().get(EventAction[].class);
	}
	
	public static EventActionJobDescriptor[] getJobDescriptors() {
		return Client.getWebTarget().path(String.format(PREFIX + "/get_job_descriptors")).request().get(EventActionJobDescriptor[].class);
	}		
	
	/**
	 * Posts the action as JSON and returns the server-assigned object id as an int on success; any
	 * other result type is thrown with the result attached.
	 */
	public static int saveOrUpdate(Transaction trx, EventAction event) throws DAOOperationException {
		String url = String.format(PREFIX + "/save_or_update/trx=%s", trx);
		
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(event));		
		OperationResult result = response.readEntity(OperationResult.class);		
		
		if (result.getType() == ResultType.Success)
			return (int) result.getObjectId();
		else
			throw new DAOOperationException(result);		
	}
	
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		OperationResult result = Client.getWebTarget().path(String.format(PREFIX + "/delete/trx=%s&id=%d",trx,id)).request().get(OperationResult.class);
		
		if (result.getType() != ResultType.Success) 
			throw new DAOOperationException(result);
	}
}
