/*
 * Checks the formula interpreter's operator order, with a=10, b=3 and c=2.
 */
package de.selnenia.ewms.core.variable.calculated;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class FormulaInterpreterTest {

    private static final Map<String, Double> ARGS = Map.of("a", 10d, "b", 3d, "c", 2d);

    private static Double calculate(String formula) {
        return FormulaCalculator.calculate(FormulaInterpreter.getOperationTreeDeprecated(formula), ARGS);
    }

    @Test
    void arithmeticChainsRunLeftToRight() {
        // 10-3+2 gives 9 from left to right; right to left would give 5.
        assertEquals(9d, calculate("a-b+c"));
        // Multiplication first: 10-6+2 = 6.
        assertEquals(6d, calculate("a-b*c+c"));
    }

    @Test
    void arithmeticBindsTighterThanComparison() {
        // A comparison yields 1 for true: 13 > 2.
        assertEquals(1d, calculate("a+b>c"));
        // Both sides are worked out first: 7 >= 4 gives 1.
        assertEquals(1d, calculate("a-b>=c*c"));
    }

    @Test
    void mapWithOneTestResultPair() {
        // a equals the test value 10, so the paired result 7 is returned.
        assertEquals(7d, calculate("Map(a,10,7)"));
    }
}
