/*
 * Callback that receives a model together with its current iteration and epoch.
 */
package de.selnenia.ewms.core.ai;

public interface TrainingListener {

	void iterationDone(AINetworkModel model, int iteration, int epoch);
}
