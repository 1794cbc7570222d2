/*
 * Manages view nodes on the REST server: reads by id or all, save-or-update, delete and fetching
 * the children of a node, each call building a path under PREFIX with the transaction and id
 * embedded in it. Writes report through OperationResult and turn any non-Success into
 * DAOOperationException, while reads return whatever the typed GET produces.
 */
package de.selnenia.ewms.core.client.dataview;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class ViewNodeDAO {
	private final static String PREFIX = "dataview/node";
	
	public static ViewNode get(Transaction trx, int id) {
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id))
				.request()
				.get(ViewNode.class);
	}
	
	public static ViewNode[] getAll(Transaction trx) {
		return Client.getWebTarget()
				.path(String.format("%s/get_all/trx=%s", PREFIX, trx))
				.request()
				.get(ViewNode[].class);
	}
	
	/**
	 * The OperationResult is read regardless of HTTP status; on Success the server's object id,
	 * cast to int, is returned as the saved node's id.
	 */
	public static int saveOrUpdate(Transaction trx, ViewNode vp) throws DAOOperationException {
		String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
		Response response = Client.getWebTarget()
			.path(url)
			.request()
			.post(Entity.json(vp));
		
		OperationResult result = response.readEntity(OperationResult.class);		
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		return (int) result.getObjectId();
	}
	
	/**
	 * Deletion is issued as a GET; only a Success result lets the method return normally.
	 */
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		OperationResult result =
				Client.getWebTarget()
				.path(String.format("%s/delete/trx=%s&id=%d", PREFIX, trx, id))
				.request()
				.get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
	
	/**
	 * Only the parent's id is used, inserted with %s, so the parent must already have an id
	 * assigned by the server.
	 */
	public static ViewNode[] getChildren(Transaction trx, ViewNode parentNode) {
		return Client.getWebTarget()
				.path(String.format("%s/get_children/trx=%s&id=%s", PREFIX, trx, parentNode.getId()))
				.request()
				.get(ViewNode[].class);
	}
	
}
