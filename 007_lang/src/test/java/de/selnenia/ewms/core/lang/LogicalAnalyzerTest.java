/*
 * Checks checkVarNameToken on a valid token, an empty token and a token with a special character
 * and a blank.
 */
package de.selnenia.ewms.core.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.lang.model.AnalysisError;

import java.util.List;

import org.junit.jupiter.api.Test;

class LogicalAnalyzerTest {

	@Test
	void varNameTokenMustHoldNoBlankOrSpecialCharacter() {
		assertTrue(LogicalAnalyzer.checkVarNameToken("K_in2").isEmpty());
		assertEquals(1, LogicalAnalyzer.checkVarNameToken("").size());

		// The '.' at index 1 and the blank at index 3 each give one error, in text order, with
		// offset and column both equal to the index.
		List<AnalysisError> errors = LogicalAnalyzer.checkVarNameToken("a.b c");
		assertEquals(2, errors.size());
		assertEquals(1, errors.get(0).getLocation().getOffset());
		assertEquals(3, errors.get(1).getLocation().getStartColumn());
	}
}
