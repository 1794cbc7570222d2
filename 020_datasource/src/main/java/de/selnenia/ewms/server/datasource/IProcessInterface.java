package de.selnenia.ewms.server.datasource;

import com.google.common.collect.Table;

import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.IDataSource;
import de.selnenia.ewms.core.datasource.SignalId;
import de.selnenia.ewms.core.datasource.opcua.datatypes.SignalDataValue;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.MeasuredValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * A process interface implementation for connecting to a specific data source.
 *
 * @param <N> The node type.
 */
public interface IProcessInterface<N> {

	/**
	 * Returns the data source for this process interface.
	 * @return The data source.
	 */
	public IDataSource getDataSource();
	
	/**
	 * Attempts to connect to the underlying data sources.
	 * @return an OperationResult
	 */
	public OperationResult doConnect();
	
	/**
	 * Stops the underlying connection.
	 */
	public void doDisconnect();

	/**
	 * The current state of the data client.
	 * @return The state.
	 */
	public DataClientState getState();

	/**
	 * Reads all signals directly beneath the specified signal.
	 * @param rootSignalId The signal whose children are read.
	 * @return The signals read from the source.
	 * @throws UnsupportedOperationException If reading signals is not supported
	 * @throws ExecutionException If the signal is not found
	 */
	public SignalId[] getSignals(SignalId rootSignalId) throws ExecutionException, UnsupportedOperationException;

	/**
	 * Returns the entire signal definition from the given id's minimal definition
	 * @param signalId The id of the signal to read a value for
	 * @return The full id of the signal
	 * @throws ExecutionException If the signal is not found
	 */
	public SignalId getFullSignalDefinition(SignalId signalId) throws ExecutionException;

	/**
	 * Reads the current value of a signal.
	 * 
	 * @param signalId
	 *            The signal node to read.
	 * @return The value read.
	 * @throws ExecutionException
	 *             A signal was not found or read.
	 */
	public SignalDataValue getCurrentValue(SignalId signalId) throws ExecutionException;

	/**
	 * Creates nodes with the given names and returns a map of idValueDescr-node
	 *
	 * @param group The datagroup to create the nodes for.
	 * @param dataSourceKeys The id's of the nodes to create
	 * @return A map of idValueDescr-node
	 */
	public Map<String, N> createNodes(DataGroup group, Collection<String> dataSourceKeys) throws Exception;

	/**
	 * Checks if the given nodes are present in the underlying CPU.
	 * @param group The datagroup to check for.
	 * @param nodes The nodes to check for.
	 * @return An array containing true if present for each node.
	 */
	public boolean[] checkIsPresent(DataGroup group, ArrayList<N> nodes);

	/**
	 * Checks if the given nodes are available in the underlying CPU.
	 * @param group The datagroup to check for.
	 * @param nodes The nodes to check for.
	 * @return An array containing true if readable for each node.
	 */
	public boolean[] checkCanRead(DataGroup group, ArrayList<N> nodes);

	/**
	 * Reads the values for the specified nodes.
	 * @param group The datagroup to read values for.
	 * @param nodes The nodes to read.
	 * @param requestTs The request timestamp for the read values. Typically the start of the execution interval.
	 * @param executionInterval The length of the execution interval.
	 * @param timeoutMs The timeout for the read operation.
	 * @param readValueLastValidValueSearchTimespan The timespan in which we'll search for a last valid value.
	 * @return A map of each node's value.
	 * @throws TimeoutException If the timeout is reached.
	 * @throws InterruptedException If reading the value is interrupted
	 * @throws ExecutionException If an exception occurred while reading the values.
	 */
	public Map<N, List<MeasuredValue>> readValues(DataGroup group, Set<N> nodes, long requestTs, long executionInterval, long timeoutMs, long readValueLastValidValueSearchTimespan)
			throws TimeoutException, ExecutionException, InterruptedException, IOException;

	/**
	 * Writes the specified values.
	 * @param group The datagroup to write values for.
	 * @param writeValues The values to write.
	 * @param requestTs The timestamp at which the values are requested to be written. Typically the start of the execution interval.
	 * @param executionInterval The length of the execution interval.
	 * @param timeoutMs The timeout for the write operation.
	 * @return A map containing an entry for each requested node and if the write was successful.
	 * @throws TimeoutException If the timeout is reached.
	 * @throws InterruptedException If writing the values is interrupted
	 * @throws ExecutionException If an exception occurred while writing the values.
	 */
	public Map<VariableInstance, Boolean> writeValues(DataGroup group, Table<N, VariableInstance, IVarValue> writeValues, long requestTs, long executionInterval, long timeoutMs)
			throws TimeoutException, ExecutionException, InterruptedException, IOException;

}
