package de.selnenia.ewms.core.client.structure;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.StructureClass;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Client-side access to property groups, which are identified by string key, not by id.
 */
public class PropertyGroupDAO {

	private final static String PREFIX = "structure/propertygroup";

	/**
	 * Get property group by its key
	 * 
	 * @param trx The active transaction
	 * @param key The key of the property group
	 * @return The property group
	 */
	public static PropertyGroup get(Transaction trx, String key) {
		// The key is formatted into the path unescaped.
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&key=%s", PREFIX, trx, key)).request()
				.get(PropertyGroup.class);
	}

	/**
	 * Get all property groups in which a specific structure class is contained
	 * 
	 * @param trx The active transaction
	 * @param structureClass The structure class
	 * @return An array of property groups
	 */
	public static PropertyGroup[] getByStructureClass(Transaction trx, StructureClass structureClass) {
		return Client.getWebTarget()
				.path(String.format("%s/get_by_class/trx=%s&class_id=%d", PREFIX, trx,
						structureClass.getId()))
				.request().get(PropertyGroup[].class);
	}

	/**
	 * Get all property groups including groups of super classes in which a specific structure class is
	 * contained
	 * 
	 * @param trx The active transaction
	 * @param structureClass The structure class
	 * @return An array of property groups
	 */
	public static PropertyGroup[] getAllByStructureClass(Transaction trx, StructureClass structureClass) {
		return Client.getWebTarget()
				.path(String.format("%s/get_all_by_class/trx=%s&class_id=%d", PREFIX, trx,
						structureClass.getId()))
				.request().get(PropertyGroup[].class);
	}

	/**
	 * Save or update a property group
	 * 
	 * @param trx The active transaction
	 * @param propertyGroup The property group
	 * @throws DAOOperationException If the operation did not succeed
	 */
	public static void saveOrUpdate(Transaction trx, PropertyGroup propertyGroup)
			throws DAOOperationException {
		// Unlike the other DAOs, no id is returned; a group is addressed by its key, which the
		// caller already has.
		String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(propertyGroup));
		OperationResult result = response.readEntity(OperationResult.class);

		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	/**
	 * Delete a property group
	 * 
	 * @param trx The active transaction
	 * @param key The key of the property group
	 * @throws DAOOperationException If the operation did not succeed
	 */
	public static void delete(Transaction trx, String key) throws DAOOperationException {
		OperationResult result = Client.getWebTarget()
				.path(String.format("%s/delete/trx=%s&key=%s", PREFIX, trx, key)).request()
				.get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
}
