/*
 * Callback that supplies the points of a custom series for a context object and time range, given
 * the target X and Y units to use.
 */
package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.jfree.data.SeriesPoint;

import java.util.List;

/**
 * callback to load custom series data
 * 
 *
 */
public interface LoadCustomSeriesDataCallback {

	public List<SeriesPoint> loadData(VarSeries2D series, StructureObject ctxObject, MeasuringUnit targetXUnit,
			MeasuringUnit targetYUnit, ITimeRangeFilter timeRange);
}
