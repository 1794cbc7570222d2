/*
 * Checks that a value pushed into the in-memory cache several slots after an earlier run of equal
 * values is still returned, together with that run, when a later read covers both.
 */
package de.selnenia.ewms.server.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;

import org.junit.jupiter.api.Test;

class JavaVarValuesCacheTest {

	@Test
	void aValueOfTheSequenceBeyondItsEndIsKept() {
		JavaVarValuesCache cache = new JavaVarValuesCache(Raster.Second_1);
		VariableInstance instance = new VariableInstance(1);
		// a cluster begins at 1000 seconds; its first two slots hold the same value, a sequence
		long begin = 1_000_000;
		// Both values fall in the first two one-second slots from begin and are pushed in one
		// collection, so they form one run.
		cache.push(instance, "key", IVarValuesCollection.create(value(begin), value(begin + 1000)));
		// the same value five slots after the begin
		cache.push(instance, "key", IVarValuesCollection.create(value(begin + 5000)));

		// The read spans 7000 ms from one second before begin; the test expects index 1 (the run)
		// and index 5 (the later push) to both hold 7.
		IVarValue[] values = cache.get(instance, "key", begin - 1000, begin + 6000).toArray();
		assertEquals(7, values[1].getValue());
		assertEquals(7, values[5].getValue());
	}

	private static IVarValue value(long endTimestamp) {
		// Each value carries the same 7, so neighbouring pushes are equal and can join into a run.
		return new VarValue(endTimestamp, 7, 1, ValueSource.Calculated);
	}
}
