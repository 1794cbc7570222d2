/*
 * Reads, saves and deletes 2D chart view preferences through REST calls below
 * charts/chart_view_prefs on the shared Client web target. Preferences are addressed either by
 * their own id or by a chart id paired with an optional structure object. The two-argument chart
 * delete forwards with a null object to the three-argument form. Save and delete read an
 * OperationResult and throw DAOOperationException unless it reports Success.
 */
package de.selnenia.ewms.core.client.charts.viewprefs;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.viewprefs.Chart2DViewPrefs;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class Chart2DViewPrefsDAO {
	private static final String PREFIX = "charts/chart_view_prefs";

	/**
	 * The chart must be non-null because its id is always written into the path; a null structure
	 * object leaves the object_id value empty.
	 */
	public static Chart2DViewPrefs get(Transaction trx, Chart2D chart, StructureObject structureObject) {
		Chart2DViewPrefs ret = Client.getWebTarget()
				.path(String.format(PREFIX + "/get/trx=%s&chart_id=%d&object_id=%s", trx, chart.getId(),
						structureObject != null ? structureObject.getId().toString() : ""))
				.request().get(Chart2DViewPrefs.class);

		return ret;
	}

	/**
	 * Posts the prefs as JSON and returns the id carried by the OperationResult, narrowed to int;
	 * any result type other than Success is thrown as a DAOOperationException instead.
	 */
	public static int saveOrUpdate(Transaction trx, Chart2DViewPrefs chartViewPrefs) throws DAOOperationException {
		String url = String.format(PREFIX + "/save_or_update/trx=%s", trx);
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(chartViewPrefs));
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

	public static void delete(Transaction trx, Chart2D chart) throws DAOOperationException {
		delete(trx, chart, null);
	}

	public static void delete(Transaction trx, Chart2D chart, StructureObject structureObject)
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
