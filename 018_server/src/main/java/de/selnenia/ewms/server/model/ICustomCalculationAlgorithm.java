/*
 * Computes one variable instance's values for the timestamp range startTs to endTs, and may throw
 * any exception.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;

public interface ICustomCalculationAlgorithm {

	IVarValuesCollection calculate(VariableInstance varInstance, long startTs, long endTs) throws Exception;

}
