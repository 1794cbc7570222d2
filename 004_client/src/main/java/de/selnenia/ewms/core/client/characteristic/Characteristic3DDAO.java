/*
 * Static client-side access to three-dimensional characteristics. Paths are formatted under PREFIX
 * and sent through Client's shared web target, and JSON replies are mapped to Characteristic3D
 * objects or arrays. saveOrUpdate, delete and createMissingInstances read an OperationResult and
 * throw DAOOperationException unless its type is Success. Besides lookups by id, by class and by
 * matching physical units, one characteristic can be fetched by variable name.
 */
package de.selnenia.ewms.core.client.characteristic;

import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.PhysicalUnit;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class Characteristic3DDAO {

	/**
	 * Root segment shared by every request path in this class.
	 */
	public static final String PREFIX = "characteristic/3d";

	public static Characteristic3D get(Transaction trx, int id) {
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id))
				.request()
				.get(Characteristic3D.class);
	}

	public static Characteristic3D[] getAll(Transaction trx) {
		return Client.getWebTarget()
				.path(String.format("%s/get_all/trx=%s", PREFIX, trx))
				.request()
				.get(Characteristic3D[].class);
	}

	public static Characteristic3D[] getByClass(Transaction trx, StructureClass structureClass) {
		return Client.getWebTarget()
				.path(String.format("%s/get_by_class/trx=%s&class_id=%d", PREFIX, trx, structureClass.getId()))
				.request()
				.get(Characteristic3D[].class);
	};

	/**
	 * Takes two input units and two output units. outputWPU may be null, but the other three must
	 * not be, because getKey is called on them unconditionally.
	 */
	public static Characteristic3D[] getAvailable(Transaction trx, StructureClass rootClass, PhysicalUnit inputXPU, PhysicalUnit inputYPU, PhysicalUnit outputZPU, PhysicalUnit outputWPU) {
		// When outputWPU is null an empty string is formatted in, so the path ends with
		// output_w_pu= and nothing after it.
		String url = String.format("%s/get_available/trx=%s&root_class_id=%d&input_x_pu=%s&input_y_pu=%s&output_z_pu=%s&output_w_pu=%s", PREFIX, trx, rootClass.getId(), inputXPU.getKey(), inputYPU.getKey(), outputZPU.getKey(), outputWPU != null ? outputWPU.getKey() : "");
		return Client.getWebTarget()
				.path(url)
				.request()
				.get(Characteristic3D[].class);
	}

	public static int saveOrUpdate(Transaction trx, Characteristic3D c3d) throws DAOOperationException {
		String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
		Response response = Client.getWebTarget().path(url)
				.request()
				.post(Entity.json(c3d));
		// The HTTP status is not checked; only the result type decides whether the save is treated
		// as failed.
		OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		// Returns the object id reported by the server, cast to int.
		return (int) result.getObjectId();
	}

	public static void delete(Transaction trx, int id) throws DAOOperationException {
		// Deletion goes out as a GET request, and the reply is read straight into an
		// OperationResult.
		OperationResult result = Client.getWebTarget().path(String.format("%s/delete/trx=%s&id=%d", PREFIX, trx, id))
				.request()
				.get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	/**
	 * Only the id of c3d goes into the path, so no other state of the object reaches the server.
	 */
	public static void createMissingInstances(Transaction trx, Characteristic3D c3d) throws DAOOperationException {
		OperationResult result = Client.getWebTarget()
				.path(String.format("%s/create_missing_instances/trx=%s&id=%d", PREFIX, trx, c3d.getId()))
				.request()
				.get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	/**
	 * variableName fills the var_name segment, and the reply is one characteristic rather than an
	 * array.
	 */
	public static Characteristic3D getByName(Transaction trx, String variableName) {
		return Client.getWebTarget()
				.path(String.format("%s/get_by_name/trx=%s&var_name=%s", PREFIX, trx, variableName))
				.request()
				.get(Characteristic3D.class);
	}
}
