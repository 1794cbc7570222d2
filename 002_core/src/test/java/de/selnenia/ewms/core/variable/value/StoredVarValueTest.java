package de.selnenia.ewms.core.variable.value;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StoredVarValueTest {

	@Test
	void copyToANewEndKeepsStartAndValue() {
		// as the duration curve moves each value to the next raster slot
		IStoredVarValue copy = (IStoredVarValue) new StoredVarValue(1000, 2000, 5, 1, ValueSource.Supplement).copy(3000);
		assertEquals(1000, copy.getStartTimestamp());
		assertEquals(3000, copy.getEndTimestamp());
		assertEquals(5, copy.getValue());
	}
}
