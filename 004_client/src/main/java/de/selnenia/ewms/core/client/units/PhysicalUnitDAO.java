/*
 * Reads, saves and deletes physical unit definitions over REST through Client.getWebTarget().
 * Dynamic definitions are read within a transaction, and predefined ones without one. Saves and
 * deletes check the returned OperationResult and throw DAOOperationException for any type other
 * than Success.
 */
package de.selnenia.ewms.core.client.units;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.units.PhysicalUnitDefinition;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class PhysicalUnitDAO {
	
	private static final String PREFIX = "units/physical_unit";
	
	/**
	 * Reads by id from the get_dynamic endpoint.
	 */
	public static PhysicalUnitDefinition get(Transaction trx, int id) {
		return Client.getWebTarget()
				 .path(String.format(PREFIX+"/get_dynamic/trx=%s&id=%d", trx, id))
				 .request().get(PhysicalUnitDefinition.class);
	}
	
	public static PhysicalUnitDefinition[] getAllDynamic(Transaction trx) {
		return Client.getWebTarget()
				 .path(String.format(PREFIX+"/get_all_dynamic/trx=%s", trx))
				 .request().get(PhysicalUnitDefinition[].class);
	}
	
	/**
	 * This is the only request here without a transaction. String.format has nothing to fill in,
	 * so the path is PREFIX followed by /get_all_predefined.
	 */
	public static PhysicalUnitDefinition[] getAllPredefined() {
		return Client.getWebTarget()
				 .path(String.format(PREFIX+"/get_all_predefined"))
				 .request().get(PhysicalUnitDefinition[].class);
	}
	
	/**
	 * Posts the definition as JSON and, on Success, returns its object id cast to int.
	 */
	public static int saveOrUpdate(Transaction trx, PhysicalUnitDefinition def) throws DAOOperationException {
		final String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
		final Response response = Client.getWebTarget().path(url).request().post(Entity.json(def));
		final OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		return (int) result.getObjectId();
	}
	
	/**
	 * Deletes by id inside the given transaction.
	 */
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		final OperationResult result = Client.getWebTarget()
				 						 .path(String.format(PREFIX+"/delete/trx=%s&id=%d", trx, id))
				 						 .request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
	
	

}
