/*
 * Looks up, saves and deletes per-series view preferences of 2D charts via REST paths under
 * charts/chart2d/var_series_view_prefs. A series preference is keyed by its parent chart
 * preferences, the series, the variable instance and an optional timeline phase. getOrDefault
 * builds on get so that callers always receive an object tied to those four values. Writes follow
 * the shared pattern of reading an OperationResult and throwing DAOOperationException on anything
 * but Success.
 */
package de.selnenia.ewms.core.client.charts.viewprefs;

import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.viewprefs.Chart2DViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Series2DViewPrefs;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.time.TimelinePhase;
import de.selnenia.ewms.core.variable.VariableInstance;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class SeriesViewPrefsDAO {
	private static final String PREFIX = "charts/chart2d/var_series_view_prefs";

	public static Series2DViewPrefs get(Transaction trx, Chart2DViewPrefs chartViewPrefs, VarSeries2D varSeries,
			VariableInstance varInstance, TimelinePhase phase) {
		// Without a saved parent there is no id to query with, so null is returned without any
		// request; getOrDefault then treats this like a missing record.
		if (chartViewPrefs.getId() == null) {
			// not saved chart prefs
			return null;
		}
		Series2DViewPrefs ret = Client.getWebTarget()
				.path(String.format(PREFIX + "/get/trx=%s&cvp_id=%d&var_series_id=%d&var_inst_id=%d&phase_id=%s", trx,
						chartViewPrefs.getId(), varSeries.getId(), varInstance.getId(),
						phase != null ? phase.getId().toString() : ""))
				.request().get(Series2DViewPrefs.class);

		return ret;
	}

	public static Series2DViewPrefs getOrDefault(Transaction trx, Chart2DViewPrefs chartViewPrefs,
			VarSeries2D varSeries, VariableInstance varInstance, TimelinePhase phase) {
		Series2DViewPrefs prefs = get(trx, chartViewPrefs, varSeries, varInstance, phase);
		if (prefs == null) {
			// A fresh Series2DViewPrefs is built when nothing is stored or when the chart prefs
			// are not yet saved.
			prefs = new Series2DViewPrefs(chartViewPrefs, varSeries, varInstance, null);
		}

		// These setters run for loaded and new objects alike, so the returned prefs always point
		// at the caller's objects, including the phase passed in, rather than at the instances
		// deserialized from the response.
		prefs.setChartViewPrefs(chartViewPrefs);
		prefs.setSeries(varSeries);
		prefs.setVariableInstance(varInstance);
		prefs.setTimelinePhase(phase);
		return prefs;
	}

	public static int saveOrUpdate(Transaction trx, Series2DViewPrefs seriesViewPrefs) throws DAOOperationException {
		String url = String.format(PREFIX + "/save_or_update/trx=%s", trx);
		Response response = Client.getWebTarget().path(url)
				.request().post(Entity.json(seriesViewPrefs));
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
