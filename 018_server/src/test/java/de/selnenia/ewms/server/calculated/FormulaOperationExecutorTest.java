package de.selnenia.ewms.server.calculated;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import javafx.util.Pair;

import org.junit.jupiter.api.Test;

class FormulaOperationExecutorTest {

	@Test
	void movingWindowIsShiftedByItsOffset() {
		// intervals before and after the current value: width 3 centered is (1, 1), an offset of 1 moves it back
		assertEquals(new Pair<>(1, 1), FormulaOperationExecutor.getMovingOperationIntervals(new TreeMap<>(Map.of("Width", "3"))));
		assertEquals(new Pair<>(2, 0),
				FormulaOperationExecutor.getMovingOperationIntervals(new TreeMap<>(Map.of("Width", "3", "Offset", "1"))));
	}
}
