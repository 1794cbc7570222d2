/*
 * Mirrors the 2D chart view preference client for 3D charts, sending every call to paths under
 * charts/chart3d_view_prefs on the web target from Client. Lookup and delete by chart take the
 * chart id plus an optional structure object, and delete by chart alone delegates with a null
 * object. Each write checks the returned OperationResult and raises DAOOperationException when its
 * type is not Success.
 */
package de.selnenia.ewms.core.client.charts.viewprefs;

import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.viewprefs.Chart3DViewPrefs;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class Chart3DViewPrefsDAO {
	private static final String PREFIX = "charts/chart3d_view_prefs";

	/**
	 * A null structure object yields an empty object_id value, while the chart itself must not be
	 * null because getId is called on it.
	 */
	public static Chart3DViewPrefs get(Transaction trx, Chart3D chart, StructureObject structureObject) {
		Chart3DViewPrefs ret = Client.getWebTarget()
				.path(String.format(PREFIX + "/get/trx=%s&chart_id=%d&object_id=%s", trx, chart.getId(),
						structureObject != null ? structureObject.getId().toString() : ""))
				.request().get(Chart3DViewPrefs.class);

		return ret;
	}

	public static int saveOrUpdate(Transaction trx, Chart3DViewPrefs chartViewPrefs) throws DAOOperationException {
		String url = String.format(PREFIX + "/save_or_update/trx=%s", trx);
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(chartViewPrefs));
		OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		return (int) result.getObjectId();
	}

	/**
	 * Removes a single preference record addressed by its own id rather than by chart and object.
	 */
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		OperationResult result = Client.getWebTarget()
				.path(String.format(PREFIX + "/delete/trx=%s&id=%d", trx, id))
				.request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	/**
	 * Same as calling the three-argument delete with no structure object, so the request carries
	 * an empty object_id.
	 */
	public static void delete(Transaction trx, Chart3D chart) throws DAOOperationException {
		delete(trx, chart, null);
	}

	public static void delete(Transaction trx, Chart3D chart, StructureObject structureObject)
			throws DAOOperationException {
		OperationResult result = Client.getWebTarget()
				.path(String.format(PREFIX + "/delete/trx=%s&chart_id=%d&object_id=%s", trx, chart.getId(),
						structureObject != null ? structureObject.getId() : ""))
				.request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
}
