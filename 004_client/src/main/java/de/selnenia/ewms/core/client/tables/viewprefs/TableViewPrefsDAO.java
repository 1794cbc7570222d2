/*
 * Reads, saves and deletes table view preferences over REST. Each method builds a path under
 * PREFIX from the transaction's string form and ids, then sends it through Client.getWebTarget().
 * A preference is keyed by table and, optionally, by structure object. Saves and deletes read an
 * OperationResult and throw DAOOperationException for any type other than Success, so a caller
 * gets either a normal return or that exception.
 */
package de.selnenia.ewms.core.client.tables.viewprefs;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.tables.viewprefs.TableViewPrefs;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class TableViewPrefsDAO {
	
	private static final String PREFIX = "tables/table_view_prefs";
	
	/**
	 * With no structure object the path ends in object_id= with nothing after it. The table id on
	 * its own then selects the preference.
	 */
	public static TableViewPrefs get(Transaction trx, Table table, StructureObject structureObject) {
		return Client.getWebTarget()
					 .path(String.format(PREFIX+"/get/trx=%s&table_id=%d&object_id=%s", trx, table.getId(), structureObject != null ? structureObject.getId().toString() : ""))
					 .request().get(TableViewPrefs.class);
	}
	
	/**
	 * Posts the preferences as JSON. On Success it returns the result's object id, cast to int.
	 */
	public static int saveOrUpdate(Transaction trx, TableViewPrefs tableViewPrefs) throws DAOOperationException {
		final String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
		final Response response = Client.getWebTarget().path(url).request().post(Entity.json(tableViewPrefs));
		final OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		return (int) result.getObjectId();
	}
	
	/**
	 * Deletes one preference by its own id, not by table.
	 */
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		final OperationResult result = Client.getWebTarget()
				 						 .path(String.format(PREFIX+"/delete/trx=%s&id=%d", trx, id))
				 						 .request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
	
	/**
	 * Passes null as the structure object, so the path carries an empty object_id and the delete
	 * addresses the table-level preference.
	 */
	public static void delete(Transaction trx, Table table) throws DAOOperationException {
		delete(trx, table, null);
	}
	
	/**
	 * Builds the same table_id/object_id pair as get, so the same key that reads a preference
	 * deletes it.
	 */
	public static void delete(Transaction trx, Table table, StructureObject structureObject) throws DAOOperationException {
		final OperationResult result = Client.getWebTarget()
				 						 .path(String.format(PREFIX+"/delete/trx=%s&table_id=%d&object_id=%s", trx, table.getId(), structureObject != null ? structureObject.getId() : ""))
				 						 .request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
	
	
	

}
