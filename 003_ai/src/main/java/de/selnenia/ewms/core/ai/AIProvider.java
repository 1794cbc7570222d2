package de.selnenia.ewms.core.ai;

/**
 * Service looked up by AIProviders to build models.
 */
public interface AIProvider {

	/**
	 * Create a new model
	 *
	 * @param params
	 * @return the model
	 */
	AINetworkModel createModel(AINetworkParams params);
}
