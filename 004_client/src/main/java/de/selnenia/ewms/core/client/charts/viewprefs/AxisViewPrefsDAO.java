/*
 * Client-side access to axis view preferences over the REST service. Each static method builds a
 * path under the axis_view_prefs prefix, writes the transaction's string form and any id into it,
 * and sends it through the shared web target from Client. Reads return the deserialized object.
 * Saving and deleting read an OperationResult and turn any non-success into a
 * DAOOperationException.
 */
package de.selnenia.ewms.core.client.charts.viewprefs;

import de.selnenia.ewms.core.charts.viewprefs.AxisViewPrefs;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class AxisViewPrefsDAO {
	private static final String PREFIX = "axis_view_prefs";

	public static AxisViewPrefs get(Transaction trx, int id) {
		AxisViewPrefs ret = Client.getWebTarget()
				.path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id))
				.request().get(AxisViewPrefs.class);

		return ret;
	}

	/**
	 * The prefs are posted as JSON, and only the Success result type is accepted; the id of the
	 * saved record comes back in the result and is narrowed to int before it is returned.
	 */
	public static int saveOrUpdate(Transaction trx, AxisViewPrefs axisViewPrefs) throws DAOOperationException {
		String url = String.format(PREFIX + "/save_or_update/trx=%s", trx);
		Response response = Client.getWebTarget().path(url)
				.request().post(Entity.json(axisViewPrefs));
		OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		return (int) result.getObjectId();
	}

	public static void delete(Transaction trx, int id) throws DAOOperationException {
		OperationResult result = Client.getWebTarget()
				.path(String.format(PREFIX + "/delete/trx=%s&id=%d", trx, id))
				.request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
}
