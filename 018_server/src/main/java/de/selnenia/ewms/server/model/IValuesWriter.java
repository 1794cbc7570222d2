/*
 * Writes supplement values, either deleting one series over a timestamp range for a variable
 * instance or applying a batch of changes, each for a requesting user and returning success.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.SupplementValueChange;

public interface IValuesWriter {

	boolean deleteSupplementValue(VariableInstance varInst, Integer supplValueSerialNo, long startTs, long endTs, User requester);

	boolean applySupplementValuesChanges(SupplementValueChange[] changes, boolean allVarsMode, User requester);

}
