package de.selnenia.ewms.core.client.structure;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.PropertyValue;

import java.util.Collection;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Saves property values in bulk; all values go out in one request and share one result.
 */
public class PropertyValueDAO {

	private final static String PREFIX = "structure/property_value";

	/**
	 * Save or update a list of property values
	 * 
	 * @param trx The active transaction
	 * @param propertyValues A collection of property values
	 * @throws DAOOperationException If the operation did not succeed
	 */
	public static void saveOrUpdate(Transaction trx, Collection<PropertyValue> propertyValues)
			throws DAOOperationException {

		// Converted to an array so both overloads send the same JSON body.
		saveOrUpdate(trx, propertyValues.toArray(new PropertyValue[0]));
	}

	/**
	 * Save or update a list of property values
	 * 
	 * @param trx The active transaction
	 * @param propertyValues An array of property values
	 * @throws DAOOperationException If the operation did not succeed
	 */
	public static void saveOrUpdate(Transaction trx, PropertyValue... propertyValues)
			throws DAOOperationException {
		// A single failure result makes the whole batch throw; there is no per-value outcome.
		String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(propertyValues));
		OperationResult result = response.readEntity(OperationResult.class);

		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
}
