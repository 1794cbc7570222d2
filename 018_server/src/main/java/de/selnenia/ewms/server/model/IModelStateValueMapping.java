/*
 * Extracts the value at a given timestamp from a model state of type S.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.core.variable.value.IVarValue;

public interface IModelStateValueMapping<S> {

	IVarValue extract(S state, long timestamp);

}
