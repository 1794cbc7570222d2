/*
 * Manages view perspectives on the REST server, mirroring ViewNodeDAO's pattern: reads by id, all,
 * or by target part stack, save-or-update, delete, and the root view nodes of a perspective. Every
 * call builds a path under PREFIX that embeds the transaction's string form and ids. Write
 * operations check the returned OperationResult and throw DAOOperationException on anything but
 * Success. The root nodes fetched here are the starting point for walking a tree with
 * ViewNodeDAO.getChildren.
 */
package de.selnenia.ewms.core.client.dataview;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.dataview.ViewPerspective;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class ViewPerspectiveDAO {
	private final static String PREFIX = "dataview/perspective";
	
	public static ViewPerspective get(Transaction trx, int id) {
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id))
				.request()
				.get(ViewPerspective.class);
	}
	
	public static ViewPerspective[] getAll(Transaction trx) {
		return Client.getWebTarget()
				.path(String.format("%s/get_all/trx=%s", PREFIX, trx))
				.request()
				.get(ViewPerspective[].class);
	}
	
	/**
	 * The part stack id is placed in the path as given under the key target_id, so the server
	 * filters perspectives by that exact string.
	 */
	public static ViewPerspective[] getByTargetPartStack(Transaction trx, String targetPartStatckId) {
		return Client.getWebTarget()
				.path(String.format("%s/get_by_target/trx=%s&target_id=%s", PREFIX, trx, targetPartStatckId))
				.request()
				.get(ViewPerspective[].class);
	}
	
	/**
	 * On Success the object id from the result is cast to int and returned, giving a new
	 * perspective its server-assigned id; otherwise the failed result is thrown.
	 */
	public static int saveOrUpdate(Transaction trx, ViewPerspective vp) throws DAOOperationException {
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
	 * Sent as a GET like the other deletes; a non-Success result becomes a DAOOperationException.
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
	 * Only the perspective's id is sent, so it must already be saved; the returned nodes are the
	 * tops of the tree that getChildren expands.
	 */
	public static ViewNode[] getRootNodes(Transaction trx, ViewPerspective perspective) {
		return Client.getWebTarget()
				.path(String.format("%s/get_root_nodes/trx=%s&id=%s", PREFIX, trx, perspective.getId()))
				.request()
				.get(ViewNode[].class);
	}
}
