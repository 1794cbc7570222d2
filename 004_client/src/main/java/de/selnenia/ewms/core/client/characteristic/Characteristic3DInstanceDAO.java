/*
 * Static client-side access to instances of three-dimensional characteristics. Instances can be
 * read by their own id or by characteristic plus structure object, or listed per characteristic.
 * Saves and curve changes are posted as JSON, and any OperationResult whose type is not Success
 * becomes a DAOOperationException. Every request goes through Client's shared web target, with all
 * arguments written into the path.
 */
package de.selnenia.ewms.core.client.characteristic;

import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DFunctionChange;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class Characteristic3DInstanceDAO {

	public static final String PREFIX = "characteristic/3d_instance";

	public static Characteristic3DInstance get(Transaction trx, int id) {
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id))
				.request()
				.get(Characteristic3DInstance.class);
	}

	/**
	 * Looks up the one instance for this characteristic and object pair, with both ids put into
	 * the path.
	 */
	public static Characteristic3DInstance get(Transaction trx, Characteristic3D characteristic3d, StructureObject structureObject) {
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&c3d_id=%d&object_id=%d", PREFIX, trx, characteristic3d.getId(), structureObject.getId()))
				.request()
				.get(Characteristic3DInstance.class);
	}

	public static Characteristic3DInstance[] getAll(Transaction trx, Characteristic3D characteristic3d) {
		// The path is formatted first and then handed to the web target; the characteristic's id
		// selects which instances come back.
		String path = String.format("%s/get_all/trx=%s&c3d_id=%d", PREFIX, trx, characteristic3d.getId());
		return Client.getWebTarget().path(path)
				.request()
				.get(Characteristic3DInstance[].class);
	}

	public static int saveOrUpdate(Transaction trx, Characteristic3DInstance c3di) throws DAOOperationException {
		String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
		Response response = Client.getWebTarget().path(url)
				.request()
				.post(Entity.json(c3di));
		// The HTTP status is not checked; the body's result type alone decides success.
		OperationResult or = response.readEntity(OperationResult.class);
		if (or.getType() != ResultType.Success) {
			throw new DAOOperationException(or);
		}
		// Returns the saved instance's id from the result, cast to int.
		return (int) or.getObjectId();
	}

	/**
	 * Sends the whole array of changes as one JSON body against the instance id, and fails with
	 * DAOOperationException unless the server reports Success.
	 */
	public static void applyCurveValuesChanges(Transaction trx, Characteristic3DInstance instance, Characteristic3DFunctionChange[] changes) throws DAOOperationException {
		String url = String.format("%s/apply_curve_changes/trx=%s&id=%d", PREFIX, trx, instance.getId());
		Response response = Client.getWebTarget()
				.path(url)
				.request()
				.post(Entity.json(changes));
		OperationResult or = response.readEntity(OperationResult.class);
		if (or.getType() != ResultType.Success) {
			throw new DAOOperationException(or);
		}
	}
}
