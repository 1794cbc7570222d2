/*
 * Tests Chart2DView.toSeriesPoints on the FX thread: values are converted to the display unit, NaN
 * or quality-0 values become null y values, and with an x collection the values are paired by
 * position.
 */
package de.selnenia.ewms.core.fx.charts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.selnenia.ewms.core.fx.FxThread;
import de.selnenia.ewms.core.units.energy.Energy;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.jfree.data.SeriesPointList;

import org.junit.jupiter.api.Test;

/**
 * The series a chart draws from the values of a variable instance.
 */
class Chart2DViewTest {

	private static VarValue value(long ts, double value, double quality) {
		return new VarValue(ts, value, quality, ValueSource.Measured);
	}

	@Test
	void timeSeriesConvertsToTheDisplayUnitAndLeavesGapsForMissingOrInvalidValues() throws Exception {
		FxThread.run(() -> {
			// 2500 Wh with quality 1, a NaN value, and 4000 Wh with quality 0.
			IVarValuesCollection values = IVarValuesCollection.create(value(1000, 2500, 1), value(2000, Double.NaN, 0), value(3000, 4000, 0));

			SeriesPointList hiding = Chart2DView.toSeriesPoints(null, null, null, false, values, Energy.WATT_HOUR,
					Energy.KILOWATT_HOUR, false, null, null, true);
			assertEquals(3, hiding.size());
			assertEquals(1000L, hiding.get(0).getTimestamp());
			// 2500 Wh divided by 1000 gives 2.5 kWh.
			assertEquals(2.5, hiding.get(0).getYValue(), 1e-12);
			// The NaN value is a gap in both calls, whatever the last argument says.
			assertNull(hiding.get(1).getYValue());
			// quality 0 marks the value invalid
			assertNull(hiding.get(2).getYValue());

			// With the last argument false, invalid values are no longer hidden.
			SeriesPointList showing = Chart2DView.toSeriesPoints(null, null, null, false, values, Energy.WATT_HOUR,
					Energy.KILOWATT_HOUR, false, null, null, false);
			assertNull(showing.get(1).getYValue());
			// The quality-0 value 4000 Wh now shows as 4.0 kWh.
			assertEquals(4.0, showing.get(2).getYValue(), 1e-12);
		});
	}

	@Test
	void variableXAxisPairsValuesByPositionWithOneGapPointForMissingXValues() throws Exception {
		FxThread.run(() -> {
			// Only the first and last x values are valid (10 and 5); y has one value more than x.
			IVarValuesCollection x = IVarValuesCollection.create(value(1000, 10, 1), value(2000, Double.NaN, 0),
					value(3000, Double.NaN, 0), value(4000, 5, 1));
			IVarValuesCollection y = IVarValuesCollection.create(value(1000, 1, 1), value(2000, 2, 1), value(3000, 3, 1),
					value(4000, 4, 1), value(5000, 5, 1));

			// Pairs give (10, 1), one gap point, then (5, 4): three points.
			SeriesPointList points = Chart2DView.toSeriesPoints(x, Energy.WATT_HOUR, Energy.WATT_HOUR, false, y,
					Energy.WATT_HOUR, Energy.WATT_HOUR, false, null, null, true);

			// the first missing x value breaks the line at the smallest x so far, the second adds
			// nothing, and the y value without an x value is dropped
			assertEquals(3, points.size());
			// At the first gap the only x seen is 10, so the gap point sits there.
			assertEquals(10.0, points.get(1).getXValue(), 0);
			assertNull(points.get(1).getYValue());
			// The last point keeps the timestamp of its pair, 4000.
			assertEquals(4000L, points.get(2).getTimestamp());
			assertEquals(5.0, points.get(2).getXValue(), 0);
			assertEquals(4.0, points.get(2).getYValue(), 0);
		});
	}
}
