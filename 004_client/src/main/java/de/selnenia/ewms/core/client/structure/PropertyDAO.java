package de.selnenia.ewms.core.client.structure;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.StructureClass;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Client-side access to properties. Overloads of get are told apart by the parameters they put
 * into the path.
 */
public class PropertyDAO {

	private static final String PREFIX = "structure/property";

	/**
	 * Get property by its id
	 * 
	 * @param trx The active transaction
	 * @param id The id of the property
	 * @return The property if found and otherwise null
	 */
	public static Property get(Transaction trx, Integer id) {
		// A null id is formatted by %d as the text "null", so the server receives id=null.
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id)).request().get(Property.class);
	}

	/**
	 * Get property by its property group and property key
	 * 
	 * @param trx The active transaction
	 * @param propertyGroupKey The key of the property group the property is in
	 * @param propertyKey The key of the property
	 * @return The property if found and otherwise null
	 */
	public static Property get(Transaction trx, String propertyGroupKey, String propertyKey) {
		// Keys are inserted without escaping, so they must not contain '&', '=' or '/'.
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&group_key=%s&property_key=%s", PREFIX, trx, propertyGroupKey,
						propertyKey))
				.request().get(Property.class);
	}

	/**
	 * Get properties by structure class (sub) and property type (super)
	 * 
	 * @param trx The active transaction
	 * @param structureClass The type of structure class
	 * @param propertyTypeId The super type of the property
	 * @return An array of properties
	 */
	public static Property[] get(Transaction trx, StructureClass structureClass,
			String propertyTypeId) {
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&structure_class_id=%d&property_type_id=%s", PREFIX, trx,
						structureClass.getId(),
						propertyTypeId))
				.request().get(Property[].class);
	}

	/**
	 * Get all properties by property group
	 * 
	 * @param trx The active transaction
	 * @param propertyGroup The property group
	 * @return An array of properties
	 */
	public static Property[] get(Transaction trx, PropertyGroup propertyGroup) {
		// Delegates to the group-key lookup, so this returns the same array as get(trx, key).
		return get(trx, propertyGroup.getKey());
	}

	/**
	 * Get all properties by property group key
	 * 
	 * @param trx The active transaction
	 * @param groupKey The key of the property group
	 * @return An array of properties
	 */
	public static Property[] get(Transaction trx, String groupKey) {
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&group_key=%s", PREFIX, trx, groupKey))
				.request().get(Property[].class);
	}

	/**
	 * Save or update a property
	 * 
	 * @param trx The active transaction
	 * @param property The property
	 * @return The id that was assigned to the property if it was saved, or is already saved
	 * @throws DAOOperationException If the operation did not succeed
	 */
	public static int saveOrUpdate(Transaction trx, Property property)
			throws DAOOperationException {
		String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(property));
		OperationResult result = response.readEntity(OperationResult.class);

		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		} else {
			// The server id is cast to int, keeping only the low 32 bits.
			return (int) result.getObjectId();
		}
	}

	/**
	 * Delete a property
	 * 
	 * @param trx The active transaction
	 * @param id The id of the property
	 * @throws DAOOperationException If the operation did not succeed
	 */
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		OperationResult result = Client.getWebTarget()
				.path(String.format("%s/delete/trx=%s&id=%d", PREFIX, trx, id)).request()
				.get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
}
