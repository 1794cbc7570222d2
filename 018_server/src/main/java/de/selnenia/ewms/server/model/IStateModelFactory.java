/*
 * Narrows the factory so create returns a StateModel, and makes getDependencyManager abstract
 * again so implementers must supply one.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;

public interface IStateModelFactory<S, P> extends ICustomCalculationAlgorithmFactory {

	@Override
	public abstract StateModel<S, P> create(RasterizedValues rasterizedValues);

	@Override
	public abstract IDependencyManager getDependencyManager();

}
