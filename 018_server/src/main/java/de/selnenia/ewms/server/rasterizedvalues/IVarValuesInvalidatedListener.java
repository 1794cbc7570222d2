/*
 * Callback interface that is told when a variable instance's rasterized values between two
 * timestamps are invalidated.
 */
package de.selnenia.ewms.server.rasterizedvalues;

import de.selnenia.ewms.core.variable.VariableInstance;

public interface IVarValuesInvalidatedListener {
    void valuesInvalidated(RasterizedValues rasterizedValues, VariableInstance varInstance, long fromTimestamp, long toTimestamp);
}
