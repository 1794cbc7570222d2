/*
 * Callback that receives the current values of variable instances, keyed by instance, whenever
 * they change.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;

import java.util.Map;

public interface ILastValuesChangedListener {

	void valuesChanged(Map<VariableInstance, IVarValue> currentValues);

}
