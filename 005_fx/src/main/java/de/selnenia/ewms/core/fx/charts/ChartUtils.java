package de.selnenia.ewms.core.fx.charts;

import java.util.Locale;
import java.util.TimeZone;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.TickUnitSource;

/**
 * Helpers shared by the JFreeChart based charts.
 */
public final class ChartUtils {

	/**
	 * Only static helpers, so no instances.
	 */
	private ChartUtils() {
	}

	/**
	 * The date tick units of a time axis, with labels formatted for the zone and locale.
	 */
	public static TickUnitSource createStandardDateTickUnits(TimeZone zone, Locale locale) {
		return DateAxis.createStandardDateTickUnits(zone, locale);
	}
}
