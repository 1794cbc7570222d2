/*
 * Describes a custom calculation algorithm and builds instances of it over given rasterized
 * values; unless overridden, getDependencyManager returns a new DefaultDependencyManager on each
 * call.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.core.variable.custom.AlgorithmDescriptor;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;

public interface ICustomCalculationAlgorithmFactory {

	public abstract AlgorithmDescriptor getAlgorithmDescriptor();

	public default IDependencyManager getDependencyManager() {
		return new DefaultDependencyManager();
	}

	public abstract ICustomCalculationAlgorithm create(RasterizedValues rasterizedValues);

}
