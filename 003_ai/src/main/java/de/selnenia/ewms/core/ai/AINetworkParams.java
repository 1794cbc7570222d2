/*
 * Holds the training data and network shape that a provider receives when it creates a model. The
 * arrays are kept by reference, not copied, so later changes made by the caller show through the
 * getters.
 */
package de.selnenia.ewms.core.ai;

public class AINetworkParams {

	private final double[][] inputs;
	private final double[][] outputs;
	private final int numHiddenNodes;
	private final int numHiddenLayers;
	private final double learningRate;

	/**
	 * No checks are made: null arrays, zero or negative counts and any learning rate are stored
	 * exactly as given.
	 */
	public AINetworkParams(final double[][] inputs, final double[][] outputs, final int numHiddenNodes, final int numHiddenLayers, final double learningRate) {
		this.inputs = inputs;
		this.outputs = outputs;
		this.numHiddenNodes = numHiddenNodes;
		this.numHiddenLayers = numHiddenLayers;
		this.learningRate = learningRate;
	}

	public double[][] getInputs() {
		return this.inputs;
	}

	public double[][] getOutputs() {
		return this.outputs;
	}

	public int getNumHiddenLayers() {
		return this.numHiddenLayers;
	}

	public int getNumHiddenNodes() {
		return this.numHiddenNodes;
	}

	public double getLearningRate() {
		return this.learningRate;
	}
}
