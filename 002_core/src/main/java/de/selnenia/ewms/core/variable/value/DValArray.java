/*
 * Splits the time span from–to into equal steps, one double per step. toVarValuesCollection turns
 * each element into a VarValue stamped at the end of its step, and non-finite elements become NaN
 * values.
 */
package de.selnenia.ewms.core.variable.value;

import lombok.SneakyThrows;

public class DValArray {
    private final long from;
    private final long to;
    private final double[] values;

    public DValArray(long from, long to, double[] values) {
        // The span must be positive and divide evenly by the array length: from 0 to 900 with 3
        // values gives step 300, while to 1000 fails because 333*3 is not 1000. An empty array
        // throws ArithmeticException.
        if (from >= to) throw new IllegalArgumentException();
        long step = (to - from)/values.length;
        if(step*values.length!=to-from) throw new IllegalArgumentException();

        this.from = from;
        this.to = to;
        this.values = values;
    }

    public long getFrom() {
        return from;
    }

    public long getTo() {
        return to;
    }

    public double[] getValues() {
        return values;
    }

    @SneakyThrows
    public IVarValuesCollection toVarValuesCollection() {
        try (IVarValuesCollection result = new IVarValuesCollection()) {
            long step = (to - from)/values.length;

            for (int i = 0; i< values.length; i++) {
                // With from 0 and step 300, element 0 is stamped 300 and element 2 is stamped 900,
                // which equals to.
                long endTs = from + (i+1)*step;
                double dVal = values[i];
                if(Double.isFinite(dVal))
                    result.add(new VarValue(endTs, dVal, 1, ValueSource.Mixed));
                else
                    result.add(VarValue.nan(endTs));
            }

            return result;
        }
    }
}
