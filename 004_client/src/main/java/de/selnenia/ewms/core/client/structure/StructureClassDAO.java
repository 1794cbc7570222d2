package de.selnenia.ewms.core.client.structure;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Client-side access to structure classes and their hierarchy, variables and objects.
 */
public class StructureClassDAO {

	private final static String PREFIX = "structure/class";

	/**
	 * Get a structure class by id
	 * 
	 * @param trx The active transaction
	 * @param id The id of the structure class
	 * @return The structure class if it was found, and otherwise null
	 */
	public static StructureClass get(Transaction trx, int id) {
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id)).request()
				.get(StructureClass.class);
	}

	/**
	 * Get all root classes
	 * 
	 * @param trx The active transaction
	 * @return An array of root classes
	 */
	public static StructureClass[] getRootClasses(Transaction trx) {
		return Client.getWebTarget()
				.path(String.format("%s/get_roots/trx=%s", PREFIX, trx)).request()
				.get(StructureClass[].class);
	}

	/**
	 * Get all structure classes
	 * 
	 * @param trx The active transaction
	 * @return An array of structure classes
	 */
	public static StructureClass[] getAll(Transaction trx) {
		return Client.getWebTarget()
				.path(String.format("%s/get_all/trx=%s", PREFIX, trx)).request()
				.get(StructureClass[].class);
	}

	/**
	 * Get all structure classes that implement/extend a specific structure class
	 * 
	 * @param trx The active transaction
	 * @param id The id of the structure class that all results have to extend
	 * @return An array of structure classes
	 */
	public static StructureClass[] getAllExtendClasses(Transaction trx, int id) {
		return Client.getWebTarget()
				.path(String.format("%s/get_all_extenders/trx=%s&id=%d", PREFIX, trx, id)).request()
				.get(StructureClass[].class);
	}
	
	/**
	 * Get all parent structure classes (all upper classes that this class implements/extends)
	 * 
	 * @param trx The active transaction
	 * @param id The id of the structure class  that implements/extends all results
	 * @return An array of structure classes
	 */
	public static StructureClass[] getAllParentClasses(Transaction trx, int id) {
		return Client.getWebTarget()
				.path(String.format("%s/get_all_parents/trx=%s&id=%d", PREFIX, trx, id)).request()
				.get(StructureClass[].class);
	}
	
	/**
	 * Get all variables that exist for a given structure class
	 * 
	 * @param trx The active transaction
	 * @param id The id of the structure class that all results have to extend
	 * @return An array of variables
	 */
	public static Variable[] getAllVariables(Transaction trx, int id) {
		return Client.getWebTarget()
				.path(String.format("%s/get_all_variables/trx=%s&id=%d", PREFIX, trx, id)).request()
				.get(Variable[].class);
	}
	
	/**
	 * Get all variables that exist for a given structure class
	 * 
	 * @param trx The active transaction
	 * @param structureClass The structure class that all results have to extend
	 * @return An array of variables
	 */
	public static Variable[] getAllVariables(Transaction trx, StructureClass structureClass) {
		// Convenience overload that forwards the class id.
		return getAllVariables(trx, structureClass.getId());
	}

	/**
	 * Get all objects whose structure class is or extents the given structure class
	 * 
	 * @param trx The active transaction
	 * @param id The id of the structure class that all results have to extend
	 * @return An array of structure objects
	 */
	public static StructureObject[] getAllObjects(Transaction trx, int id) {
		return Client.getWebTarget()
				.path(String.format("%s/get_all_objects/trx=%s&id=%d", PREFIX, trx, id)).request()
				.get(StructureObject[].class);
	}

	/**
	 * Get all objects whose structure class is or extents the given structure class
	 * 
	 * @param trx The active transaction
	 * @param structureClass The structure class that all results have to extend
	 * @return An array of structure objects
	 */
	public static StructureObject[] getAllObjects(Transaction trx, StructureClass structureClass) {
		// Same request as the id overload, built from the class's id.
		return Client.getWebTarget()
				.path(String.format("%s/get_all_objects/trx=%s&id=%d", PREFIX, trx, structureClass.getId()))
				.request().get(StructureObject[].class);
	}

	/**
	 * Get all objects whose structure class is or extents the given structure class
	 * 
	 * @param structureClass The structure class that all results have to extend
	 * @return An collection of structure objects
	 */
	public static Collection<StructureObject> getAllObjects(StructureClass structureClass) {
		// A null class yields an empty, immutable list and makes no request.
		if (structureClass == null) {
			return Collections.emptyList();
		}
		// Opens its own transaction and always closes it in finally, even when the request throws.
		Transaction trx = Transactions.begin();
		try {
			// Arrays.asList gives a fixed-size list, so callers cannot add or remove elements.
			return Arrays.asList(getAllObjects(trx, structureClass));
		} finally {
			Transactions.close(trx);
		}
	}

	/**
	 * Get all structure classes that can be possible connection parents for connection children implementing
	 * the class with the given id
	 * 
	 * @param trx The active transaction
	 * @param connectionChildClassId The id of the connection child class the possible parents have to
	 *            implement
	 * @return An array of structure classes
	 */
	public static StructureClass[] getAllConnectionParents(Transaction trx, int connectionChildClassId) {
		return Client.getWebTarget()
				.path(String.format(
						"%s/get_all_connection_parents/trx=%s&id=%d", PREFIX, trx,
						connectionChildClassId))
				.request().get(StructureClass[].class);
	}

	/**
	 * Get all structure objects that can be possible connection parents for a connection child whose
	 * structure class
	 * is the structure class with the corresponding id.
	 * 
	 * @param trx The active transaction
	 * @param connectionChildClassId The id of the connection child class the possible parents have to
	 *            implement
	 * @return An array of structure objects
	 */
	public static StructureObject[] getAllowedParentObjects(Transaction trx,
			int connectionChildClassId) {
		return Client.getWebTarget()
				.path(String.format(
						"%s/get_all_allowed_parent_objects/trx=%s&id=%d", PREFIX, trx,
						connectionChildClassId))
				.request().get(StructureObject[].class);
	}

	/**
	 * Check if childClass equals parentClass or implements or extends parentClass
	 * 
	 * @param trx The active transaction
	 * @param parentClass The parent class that the child class has to extend/implement (or be identical)
	 * @param childClass The child class that has to extend/implement (or be identical) to the parent class
	 * @return True if the required situations are true and false otherwise
	 */
	public static boolean isSubclass(Transaction trx, StructureClass parentClass,
			StructureClass childClass) {
		// Equal ids, including both null, count as subclass without asking the server;
		// Objects.equals makes boxed ids compare by value.
		if (Objects.equals(parentClass.getId(), childClass.getId())) {
			return true;
		}
		// Unboxing throws NullPointerException if the server returns no boolean.
		return (boolean) Client.getWebTarget()
				.path(String.format("%s/is_subclass/trx=%s&parent_id=%d&child_id=%d", PREFIX, trx,
						parentClass.getId(), childClass.getId()))
				.request().get(Boolean.class);
	}

	/**
	 * Save or update a structure class
	 * 
	 * @param trx The active transaction
	 * @param structureClass The structure class that should be saved or updated or its id
	 * @return The id that was assigned to the structure class if it was saved, or is already saved
	 * @throws DAOOperationException If the operation did not succeed
	 */
	public static int saveOrUpdate(Transaction trx, StructureClass structureClass)
			throws DAOOperationException {
		String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(structureClass));
		OperationResult result = response.readEntity(OperationResult.class);

		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		} else {
			// The server id is narrowed to int before returning.
			return (int) result.getObjectId();
		}
	}

	/**
	 * Delete a structure class
	 * 
	 * @param trx The active transaction
	 * @param id The id of the structure class
	 * @throws DAOOperationException If the operation did not succeed
	 */
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		// Delete is sent as GET; the operation result decides success, not the HTTP status.
		OperationResult result = Client.getWebTarget()
				.path(String.format("%s/delete/trx=%s&id=%d", PREFIX, trx, id)).request()
				.get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
}
