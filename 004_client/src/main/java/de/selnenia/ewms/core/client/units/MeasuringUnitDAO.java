/*
 * Reads, saves and deletes measuring unit definitions over REST. Single reads and dynamic lists
 * pass the transaction, while predefined units are looked up by physical-unit key alone. Saves and
 * deletes throw DAOOperationException unless the OperationResult is Success.
 */
package de.selnenia.ewms.core.client.units;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.units.MeasuringUnitDefinition;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class MeasuringUnitDAO {
	
	private static final String PREFIX = "units/measuring_unit";
	
	/**
	 * Reads by id from the get_dynamic endpoint.
	 */
	public static MeasuringUnitDefinition get(Transaction trx, int id) {
		return Client.getWebTarget()
				 .path(String.format(PREFIX+"/get_dynamic/trx=%s&id=%d", trx, id))
				 .request().get(MeasuringUnitDefinition.class);
	}
	
	/**
	 * Spaces in pukey become %20 before it enters the path. A null pukey throws
	 * NullPointerException before any request is sent.
	 */
	public static MeasuringUnitDefinition[] getAllDynamic(Transaction trx, String pukey) {
		return Client.getWebTarget()
				 .path(String.format(PREFIX+"/get_all_dynamic/trx=%s&pu_key=%s", trx, pukey.replaceAll(" ", "%20")))
				 .request().get(MeasuringUnitDefinition[].class);
	}
	
	/**
	 * Needs no transaction, and puKey goes into the path unchanged.
	 */
	public static MeasuringUnitDefinition[] getAllPredefined(String puKey) {
		return Client.getWebTarget()
				 .path(String.format(PREFIX+"/get_all_predefined/pu_key=%s", puKey))
				 .request().get(MeasuringUnitDefinition[].class);
	}
	
	/**
	 * On Success it returns the saved definition's object id, cast to int.
	 */
	public static int saveOrUpdate(Transaction trx, MeasuringUnitDefinition def) throws DAOOperationException {
		final String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
		final Response response = Client.getWebTarget().path(url).request().post(Entity.json(def));
		final OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		return (int) result.getObjectId();
	}
	
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		final OperationResult result = Client.getWebTarget()
				 						 .path(String.format(PREFIX+"/delete/trx=%s&id=%d", trx, id))
				 						 .request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
	
	

}
