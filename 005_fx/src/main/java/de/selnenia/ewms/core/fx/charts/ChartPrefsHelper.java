/*
 * Saves a 2D chart's view preferences together with its axes and series inside the caller's
 * transaction, storing each returned id back on its object. Committing or rolling back is left to
 * the caller. Items without an id are removed from their list, saved after the chart and the
 * stored items, and then appended to the end of that list.
 */
package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ewms.core.charts.viewprefs.AxisViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Chart2DViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Series2DViewPrefs;
import de.selnenia.ewms.core.client.charts.viewprefs.AxisViewPrefsDAO;
import de.selnenia.ewms.core.client.charts.viewprefs.Chart2DViewPrefsDAO;
import de.selnenia.ewms.core.client.charts.viewprefs.SeriesViewPrefsDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;

import java.util.LinkedList;
import java.util.List;

public class ChartPrefsHelper {

	public static void persist(Transaction trx, Chart2DViewPrefs chartViewPrefs) throws DAOOperationException {
		// Positions are assigned before new series are set aside, so they follow the caller's list
		// order. For example, [A(id 4), B(new), C(id 7)] gets positions 0, 1 and 2, and the list
		// ends as [A, C, B] with B still at position 1.
		int index = 0;
		for (Series2DViewPrefs seriesViewPrefs : chartViewPrefs.getSeriesViewPrefs()) {
			seriesViewPrefs.setVisualOrderPosition(index++);
		}
		
		// new series (without id) are taken out and saved after the chart and the existing series
		List<Series2DViewPrefs> saveSeriesLater = new LinkedList<Series2DViewPrefs>();
		for (Series2DViewPrefs seriesViewPrefs : chartViewPrefs.getSeriesViewPrefs())
			if (seriesViewPrefs.getId() == null) saveSeriesLater.add(seriesViewPrefs);
		chartViewPrefs.getSeriesViewPrefs().removeAll(saveSeriesLater);
		// new axes (without id) are taken out and saved after the chart and the existing axes
		List<AxisViewPrefs> saveAxisLater = new LinkedList<AxisViewPrefs>();
		for (AxisViewPrefs axisViewPrefs : chartViewPrefs.getAxesViewPrefs())
			if (axisViewPrefs.getId() == null) saveAxisLater.add(axisViewPrefs);
		chartViewPrefs.getAxesViewPrefs().removeAll(saveAxisLater);
		
		// If any save from here on throws, the set-aside axes and series stay out of their lists,
		// because they are only added back at the end.
		Integer prefsId = Chart2DViewPrefsDAO.saveOrUpdate(trx, chartViewPrefs);
		chartViewPrefs.setId(prefsId);
		for (AxisViewPrefs yAxisViewPrefs : chartViewPrefs.getAxesViewPrefs()) {
			Integer axisId = AxisViewPrefsDAO.saveOrUpdate(trx, yAxisViewPrefs);
			yAxisViewPrefs.setId(axisId);
		}
		for (AxisViewPrefs axisViewPrefs : saveAxisLater) {
			Integer axisId = AxisViewPrefsDAO.saveOrUpdate(trx, axisViewPrefs);
			axisViewPrefs.setId(axisId);
		}
		// New axes, now holding ids, go to the end of the axes list whatever their earlier
		// position.
		chartViewPrefs.getAxesViewPrefs().addAll(saveAxisLater);
		for (Series2DViewPrefs seriesViewPrefs : chartViewPrefs.getSeriesViewPrefs()) {
			Integer seriesId = SeriesViewPrefsDAO.saveOrUpdate(trx, seriesViewPrefs);
			seriesViewPrefs.setId(seriesId);
		}
		for (Series2DViewPrefs seriesViewPrefs : saveSeriesLater) {
			Integer seriesId = SeriesViewPrefsDAO.saveOrUpdate(trx, seriesViewPrefs);
			seriesViewPrefs.setId(seriesId);
		}
		// New series are appended last as well. Their stored visual order positions still reflect
		// the original order.
		chartViewPrefs.getSeriesViewPrefs().addAll(saveSeriesLater);
	}
	
}
