/*
 * Computes the range to recompute after dependency arguments change: from the raster begin of the
 * change to whichever is later, the raster end of the change or the end of the computed values.
 * The range runs to the end because each state is built from the state before it.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;

public class StateModelDependencyManager implements IDependencyManager {
	@Override
	public TsInterval getDependentInterval(RasterizedValues rasterizedValues, VariableInstance instance,
			long argsChangedFromTs, long argsChangedToTs) {
		IComputationBounds valuesBounds = rasterizedValues.getComputationBounds();
		long begin = rasterizedValues.getRaster().getRasterBegin(argsChangedFromTs);
		long end = Math.max(valuesBounds.getValuesEndTs(),
				rasterizedValues.getRaster().getRasterEnd(argsChangedToTs));
		return new TsInterval(begin, end);
	}
}
