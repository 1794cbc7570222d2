/*
 * Static client-side access to instances of two-dimensional characteristics. An instance can be
 * looked up by its own id or by the pair of characteristic and structure object, and all instances
 * of one characteristic can be listed. saveOrUpdate and applyCurveValuesChanges post JSON bodies
 * and turn any OperationResult other than Success into DAOOperationException. Every request goes
 * through Client's shared web target, with all arguments written into the path.
 */
package de.selnenia.ewms.core.client.characteristic;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DFunctionChange;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class Characteristic2DInstanceDAO {

	public static final String PREFIX = "characteristic/2d_instance";

	public static Characteristic2DInstance get(Transaction trx, int id) {
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id))
				.request()
				.get(Characteristic2DInstance.class);
	}

	/**
	 * Finds the single instance for this characteristic and object pair by putting both ids into
	 * the path.
	 */
	public static Characteristic2DInstance get(Transaction trx, Characteristic2D characteristic2d, StructureObject structureObject) {
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&c2d_id=%d&object_id=%d", PREFIX, trx, characteristic2d.getId(), structureObject.getId()))
				.request()
				.get(Characteristic2DInstance.class);
	}

	public static Characteristic2DInstance[] getAll(Transaction trx, Characteristic2D characteristic2d) {
		return Client.getWebTarget()
				.path(String.format("%s/get_all/trx=%s&c2d_id=%d", PREFIX, trx, characteristic2d.getId()))
				.request()
				.get(Characteristic2DInstance[].class);
	}

	public static int saveOrUpdate(Transaction trx, Characteristic2DInstance c2di) throws DAOOperationException {
		String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
		Response response = Client.getWebTarget()
				.path(url)
				.request()
				.post(Entity.json(c2di));
		// The HTTP status is ignored; only the type field of the returned body decides whether an
		// exception is thrown.
		OperationResult or = response.readEntity(OperationResult.class);
		if (or.getType() != ResultType.Success) {
			throw new DAOOperationException(or);
		}
		// Returns the saved instance's id taken from the result, cast to int.
		return (int)or.getObjectId();
	}

	/**
	 * Posts the whole changes array as one JSON body aimed at the instance id; an empty array is
	 * still sent as a request.
	 */
	public static void applyCurveValuesChanges(Transaction trx, Characteristic2DInstance instance, Characteristic2DFunctionChange[] changes) throws DAOOperationException {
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
