/*
 * Fetches, saves and deletes graph chart definitions on the remote service over REST under
 * graphs/graph, writing the transaction and id into each path and mapping JSON bodies onto
 * GraphChart.
 */
package de.selnenia.ewms.core.client.graphs;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.graph.GraphChart;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class GraphDefinitionDAO {
	private final static String PREFIX = "graphs/graph";
	
	public static GraphChart get(Transaction trx, int id) {		
		return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d",trx,id)).request().get(GraphChart.class);
	}
	
	/**
	 * Reads the whole get_all list in one request and maps the JSON array onto GraphChart[].
	 */
	public static GraphChart[] getAll(Transaction trx) {
		return Client.getWebTarget().path(String.format(PREFIX + "/get_all/trx=%s",trx)).request().get(GraphChart[].class);
	}
	
	/**
	 * A Success result yields the object id from the OperationResult cast to int; any other result
	 * type becomes a DAOOperationException carrying the result.
	 */
	public static int saveOrUpdate(Transaction trx, GraphChart vp) throws DAOOperationException {
    	final String url = String.format(PREFIX + "/save_or_update/trx=%s", trx);
    	
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(vp));		
		OperationResult result = response.readEntity(OperationResult.class);		
		
		if (result.getType() == ResultType.Success)
			return (int) result.getObjectId();
		else
			throw new DAOOperationException(result);		
    }
	
	/**
	 * The delete is sent as a GET request that reads back an OperationResult; only a Success type
	 * lets the call return.
	 */
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		OperationResult result = Client.getWebTarget().path(String.format(PREFIX + "/delete/trx=%s&id=%d",trx,id)).request().get(OperationResult.class);
		
		if (result.getType() != ResultType.Success) 
			throw new DAOOperationException(result);
	}
}
