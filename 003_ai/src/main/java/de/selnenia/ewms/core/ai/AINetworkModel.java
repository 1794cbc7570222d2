/*
 * Contract for a network model that is set up, fitted, queried with input rows and scored.
 */
package de.selnenia.ewms.core.ai;

public interface AINetworkModel {

	void init();

	void fit();

	double[][] getOutput(double[][] inputs);

	void setTrainingListener(TrainingListener... listener);

	double getScore();
}
