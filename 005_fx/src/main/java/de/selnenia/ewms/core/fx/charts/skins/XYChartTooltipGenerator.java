/*
 * Builds the hover text for one JFreeChart XY item. The first line is the series key with its line
 * breaks flattened and the y value formatted in the measuring unit of this generator's y axis. On
 * non-time x axes the x value is added next, and last comes the item's local timestamp. The
 * timestamp comes from the per-item map of an XYTimeSeries, or otherwise from the x value read as
 * epoch milliseconds. If no unit is found for the y axis, it returns null and no tooltip is shown.
 */
package de.selnenia.ewms.core.fx.charts.skins;

import de.selnenia.ewms.core.charts.XAxisType;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.charts.viewprefs.AxisViewPrefs;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.charts.Chart2DView;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;
import de.selnenia.ewms.core.units.time.Time;
import de.selnenia.jfree.data.time.FixedLengthTimeSeriesCollection;
import de.selnenia.ui.formats.TimeFormatType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.general.Series;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

class XYChartTooltipGenerator implements XYToolTipGenerator {
	
	private final YAxis yAxis;
	private final Chart2DView chartView;
	
	public XYChartTooltipGenerator(YAxis yAxis, Chart2DView chartView) {
		this.yAxis = yAxis;
		this.chartView = chartView;
	}

	/**
	 * Throws NoSuchElementException if no axis preference has a null y axis.
	 */
	private MeasuringUnit getXAxisMU() {
		if (chartView.getConfig().getXAxisType() == XAxisType.Duration) {
			// Duration x values are formatted in days.
			return Time.DAY;
		}
		// the x axis is the one without a y axis
		return chartView.getViewPrefs().getAxesViewPrefs().stream().filter(avp -> (avp.getYAxis() == null)).findFirst().get().getMeasuringUnit();
	}
	
	private MeasuringUnit getYAxisMU() {
		// Without view preferences there is no unit, so generateToolTip returns null.
		if (chartView.getViewPrefs() == null) {
			return null;
		}
		
		for (AxisViewPrefs pref : chartView.getViewPrefs().getAxesViewPrefs()) {
			if (yAxis.equals(pref.getYAxis())) {
				return pref.getMeasuringUnit();
			}
		}
		
		return null;
	}
	
	@Override
	public String generateToolTip(XYDataset dataset, int series, int item) {
		double y = dataset.getYValue(series, item);
		double x = dataset.getXValue(series, item);
		Instant timestamp;
		
		if (dataset instanceof XYSeriesCollection 
				&& ((XYSeriesCollection) dataset).getSeries(series) instanceof XYTimeSeries) {
			XYTimeSeries xyTimeSeries = (XYTimeSeries) ((XYSeriesCollection) dataset).getSeries(series);
			// This is null for items added without a timestamp, and then the timestamp line is
			// left out.
			timestamp = xyTimeSeries.getItemTimestamp(item);
		} else {
			// The x value is truncated to whole milliseconds, for example 1500.7 becomes 1500.
			timestamp = Instant.ofEpochMilli((long) x);
		}
		
		// Titles spanning several lines are flattened, so "A\r\n<B>" becomes "A <B>".
		String key = dataset.getSeriesKey(series).toString().replaceAll("\r", " ").replaceAll("\n", "");
		
		// add the value
		MeasuringUnit yMu = getYAxisMU();
		if (yMu == null) {
			return null;
		}
		
		String values = String.format("%s: %s", key, yMu.formatValue(y, MeasuringUnitFormats.getOptimalFormat(y), true));
		
		// add the duration as x value if needed
		if (chartView.getConfig().getXAxisType() != XAxisType.Time) {
			String keyX = chartView.getConfig().getLocalXAxisTitle();
			MeasuringUnit duration = getXAxisMU();
			String valueX = duration.formatValue(x, MeasuringUnitFormats.getOptimalFormat(x), true);
			
			// With no x axis title, the value goes on the same line after a comma; with one, it
			// goes on a new line as "title: value".
			if (keyX == null || keyX.isEmpty()) {
				values += String.format(", %s", valueX);
			} else {
				values += String.format("\r\n%s: %s", keyX, valueX);
			}
		} 
		
		if (timestamp != null) {
			// ZoneOffset.systemDefault is the inherited ZoneId method, so the time shown is in the
			// JVM's default zone.
			LocalDateTime time = LocalDateTime.ofInstant(timestamp, ZoneOffset.systemDefault());
			
			// Timestamps on a whole second are shown without milliseconds.
			TimeFormatType timeFormat = (time.getNano() == 0) ? TimeFormatType.DateTimeHMs : TimeFormatType.DateTimeHMsMs;
			
			values += "\r\n" + String.format(Messages.chart_renderers_XYChartRenderer_Timestamp, timeFormat.format(time));
		}
		
		return values;
		
	}

	@SuppressWarnings("unused")
	private Series getSeries(XYDataset dataset, int series) {
		if (dataset instanceof FixedLengthTimeSeriesCollection) {
			return ((FixedLengthTimeSeriesCollection) dataset).getSeries(series);
		} else if (dataset instanceof XYSeriesCollection) {
			return ((XYSeriesCollection) dataset).getSeries(series);
		}
		return null;
	}
}
