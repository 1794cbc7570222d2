package de.selnenia.ewms.server.datasource;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * A process interface that can also read stored past values of its nodes.
 */
public interface IHistorizableProcessInterface<N> extends IProcessInterface<N> {

	/**
	 * Reads historical values for the specified nodes from the given source.
	 * 
	 * @param namespace      The namespace of the signals.
	 * @param dataPath       The data path of the signals.
	 * @param dataPaths      The nodes to read the values for.
	 * @param start          The start of the range to read.
	 * @param end            The end of the range to read.
	 * @param sampleRaster   A raster on which the values should be sampled.
	 * @return The values read from the source.
	 * @throws ExecutionException If the signal or the range is not found
	 * @throws InterruptedException If reading the value is interrupted
	 * @throws IOException If an error occurs accessing the external source
	 */
	public Map<N, IVarValuesCollection> readHistoricalValues(String namespace, String dataPath, Set<N> dataPaths, Instant start, Instant end, Raster sampleRaster)
			throws ExecutionException, InterruptedException, IOException;

	/**
	 * Checks if the given nodes are historizing in the underlying process interface. Historizing means, that the underlying interface stores the last X changed values of each node.
	 * @param namespace The namespace of the signals.
	 * @param dataPath The data path of the signals.
	 * @param dataPaths The nodes to check for.
	 * @return  A map containing the historizing state of each node.
	 * @throws ExecutionException If checking historizing is not supported, the signal or the range is not found
	 * @throws InterruptedException If "Is historizing" is interrupted
	 * @throws IOException If an error occurs accessing the external source
	 */
	public Map<N, Boolean> isHistorizing(String namespace, String dataPath, Set<N> dataPaths) throws ExecutionException, InterruptedException, IOException;
	
}
