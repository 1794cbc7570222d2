/*
 * Static client-side access to two-dimensional characteristics. Each method builds a path under
 * PREFIX from the transaction and ids, sends it through the shared web target from Client, and
 * maps the JSON reply to model objects. Reads return the deserialized object or array directly.
 * saveOrUpdate, delete and createMissingInstances read an OperationResult and throw
 * DAOOperationException unless its type is Success, so callers see those failures only as that
 * exception. Every argument, including the transaction's string form, is written into the path
 * rather than passed as a query parameter.
 */
package de.selnenia.ewms.core.client.characteristic;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.PhysicalUnit;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class Characteristic2DDAO {

	/**
	 * Root segment of every request path this class builds, so it has to match the server's
	 * routes.
	 */
	public static final String PREFIX = "characteristic/2d";

	/**
	 * The transaction goes in through %s, that is its toString(); for id 7 the path reads
	 * characteristic/2d/get/trx=<trx>&id=7.
	 */
	public static Characteristic2D get(Transaction trx, int id) {
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id))
				.request()
				.get(Characteristic2D.class);
	}

	public static Characteristic2D[] getAll(Transaction trx) {
		return Client.getWebTarget()
				.path(String.format("%s/get_all/trx=%s", PREFIX, trx))
				.request()
				.get(Characteristic2D[].class);
	}

	public static Characteristic2D[] getByClass(Transaction trx, StructureClass structureClass) {
		return Client.getWebTarget()
				.path(String.format("%s/get_by_class/trx=%s&class_id=%d", PREFIX, trx, structureClass.getId()))
				.request()
				.get(Characteristic2D[].class);
	};

	public static Characteristic2D[] getAvailable(Transaction trx, StructureClass rootClass, PhysicalUnit inputPU, PhysicalUnit outputPU) {
		// Physical units are sent as their getKey() values, so a null unit throws
		// NullPointerException here before any request is made.
		String url = String.format("%s/get_available/trx=%s&root_class_id=%d&input_pu=%s&output_pu=%s", PREFIX, trx, rootClass.getId(), inputPU.getKey(), outputPU.getKey());
		return Client.getWebTarget()
				.path(url)
				.request()
				.get(Characteristic2D[].class);
	}

	public static int saveOrUpdate(Transaction trx, Characteristic2D c2d) throws DAOOperationException {
		String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
		Response response = Client.getWebTarget().path(url)
				.request()
				.post(Entity.json(c2d));
		// The HTTP status is not checked; the body is read as an OperationResult, and only its
		// type decides whether the call failed.
		OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		// Returns the object id reported in the result, cast to int.
		return (int) result.getObjectId();
	}

	public static void delete(Transaction trx, int id) throws DAOOperationException {
		// Deletion is sent as a GET request, and the reply is read directly into an
		// OperationResult.
		OperationResult result = Client.getWebTarget().path(String.format("%s/delete/trx=%s&id=%d", PREFIX, trx, id))
				.request()
				.get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	/**
	 * Only the id of c2d goes into the request, so no other field of the object is transmitted.
	 */
	public static void createMissingInstances(Transaction trx, Characteristic2D c2d) throws DAOOperationException {
		OperationResult result = Client.getWebTarget()
				.path(String.format("%s/create_missing_instances/trx=%s&id=%d", PREFIX, trx, c2d.getId()))
				.request()
				.get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
}
