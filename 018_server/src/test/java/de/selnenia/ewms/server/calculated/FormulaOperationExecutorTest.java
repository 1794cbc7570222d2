/*
 * Calls the static FormulaOperationExecutor methods directly on small series with one value per
 * second. The tests check how the moving-window parameters split into intervals before and after
 * each value, a centered moving average, previous and next value on a single value, and the
 * valid-value operations. The execute helper builds the input series, copies the parameters into a
 * TreeMap and passes null for the remaining arguments. Each test reads back only the values or
 * their validity.
 */
package de.selnenia.ewms.server.calculated;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.calculated.FormulaOperation;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javafx.util.Pair;

import org.junit.jupiter.api.Test;

class FormulaOperationExecutorTest {

	@Test
	void movingWindowIsShiftedByItsOffset() {
		// intervals before and after the current value: width 3 centered is (1, 1), an offset of 1 moves it back
		assertEquals(new Pair<>(1, 1), FormulaOperationExecutor.getMovingOperationIntervals(new TreeMap<>(Map.of("Width", "3"))));
		// An offset of 1 moves one interval from after the value to before it, so (1, 1) becomes
		// (2, 0).
		assertEquals(new Pair<>(2, 0),
				FormulaOperationExecutor.getMovingOperationIntervals(new TreeMap<>(Map.of("Width", "3", "Offset", "1"))));
	}

	@Test
	void centeredMovingAverageTakesEachValueWithItsNeighbours() throws Exception {
		// width 3 centered: the value before, the value itself and the value after; fewer at both ends
		IVarValue[] result = execute(FormulaOperation.MovingAverage, Map.of("Width", "3"), 1, 2, 3, 4, 5);
		// The ends have only one neighbour: (1+2)/2 = 1.5 and (4+5)/2 = 4.5; inner values average
		// three, for example (1+2+3)/3 = 2.
		assertArrayEquals(new double[] { 1.5, 2, 3, 4, 4.5 }, Arrays.stream(result).mapToDouble(IVarValue::getValue).toArray());
	}

	@Test
	void previousAndNextValueOfASingleValueAreNaN() throws Exception {
		for (FormulaOperation operation : new FormulaOperation[] { FormulaOperation.PrevValue, FormulaOperation.NextValue }) {
			// With no parameters and a single value there is no neighbour, so the result is one
			// value that is not valid.
			IVarValue[] result = execute(operation, Map.of(), 7);
			assertEquals(1, result.length, operation.name());
			assertFalse(result[0].isValid(), operation.name());
		}
	}

	@Test
	void nextAndLastValidOfWidthOneTakeTheCurrentValue() throws Exception {
		for (FormulaOperation operation : new FormulaOperation[] { FormulaOperation.NextValid, FormulaOperation.LastValid }) {
			// With no parameters each value is its own result, so 7 and 8 come back unchanged.
			IVarValue[] result = execute(operation, Map.of(), 7, 8);
			assertArrayEquals(new double[] { 7, 8 }, Arrays.stream(result).mapToDouble(IVarValue::getValue).toArray(), operation.name());
		}
	}

	/**
	 * Runs the operation over one value a second, starting at the second second of 1970.
	 */
	private static IVarValue[] execute(FormulaOperation operation, Map<String, String> operationParameters,
			double... values) throws Exception {
		IVarValue[] series = new IVarValue[values.length];
		// Value i gets the timestamp (i + 1) * 1000 ms, so the series starts at 1000 and steps by
		// one second.
		Arrays.setAll(series, i -> new VarValue((i + 1) * 1000L, values[i], 1, ValueSource.Calculated));
		// The values go in as a single input collection, and the parameters are copied into a
		// TreeMap.
		return FormulaOperationExecutor.executeOperation(operation, new IVarValuesCollection[] { IVarValuesCollection.create(series) },
				new TreeMap<>(operationParameters), null, null, Raster.Second_1, null).toArray();
	}
}
