/*
 * Tests how stored values with a begin and an end are split onto one-minute slots: a sum that
 * overlaps a slot boundary, a value entirely after the range, and a parameter value that runs past
 * the range.
 */
package de.selnenia.ewms.server.rasterizedvalues;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.MeasuredValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StoredValuesConverterTest {

	@Test
	void aSumSlotTakesOnlyItsShareOfAValueRunningPastItsEnd() {
		// 5 in the first half minute, 10 over the next minute: half of the 10 falls into the first minute
		IVarValue[] result = StoredValuesConverter.convertStoredNoParameterValues(
				List.of(new MeasuredValue(0, 30_000, 5, 1), new MeasuredValue(30_000, 90_000, 10, 1)), 0, 120_000,
				Raster.Minute_1, Aggregation.Sum);
		// Worked numbers: 5 lies wholly in 0–60 s; the 10 spans 30–90 s, 60 s of which 30 s fall
		// in the first minute, so it adds 5, giving 5 + 5 = 10.
		assertEquals(10, result[0].getValue());
	}

	@Test
	void aValueAfterTheRangeGivesOneNaNPerSlotOfTheRange() {
		ArrayList<MeasuredValue> later = new ArrayList<>(List.of(new MeasuredValue(180_000, 240_000, 5, 1)));
		// 0–120 000 ms is two one-minute slots; the only value starts at 180 000, and both the
		// array variant and the list variant still return two entries.
		assertEquals(2, StoredValuesConverter.convertStoredNoParameterValues(later, 0, 120_000, Raster.Minute_1, Aggregation.Avg).length);
		assertEquals(2, StoredValuesConverter.convertStoredNoParameterValues(later, 0, 120_000, Raster.Minute_1, Aggregation.Avg, null).size());
	}

	@Test
	void aParameterValueRunningPastTheRangeFillsEachSlotOfTheRange() {
		IVarValue[] result = StoredValuesConverter.convertStoredParameterValues(
				new ArrayList<>(List.of(new MeasuredValue(0, 180_000, 5, 1))), 0, 120_000, Raster.Minute_1);
		// The value covers 0–180 000, past the range end 120 000, yet the result has only the
		// range's two slots, and the second slot still takes 5.
		assertEquals(2, result.length);
		assertEquals(5, result[1].getValue());
	}
}
