/*
 * Forwards every IProcessInterface call to one of several interfaces and lets callers rotate that
 * target through a fixed sequence: the master, then each slave in list order, then the master
 * again. The target is held in currentInterface and read once per call through the synchronized
 * getter. A switch made by one thread is therefore seen by calls that start after it, while a call
 * already running stays on the interface it started with.
 */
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
import de.selnenia.ewms.server.datasource.bundle.Activator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.fx.core.log.Logger;

/**
 * A wrapper to switch between master and slave process interfaces.
 *
 * @param <N> The type of nodes in the underlying process interface.
 */
public class ProcessInterfaceWrapper<N> implements IProcessInterface<N> {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(ProcessInterfaceWrapper.class.getName());

	private final IProcessInterface<N> masterInterface;
	/**
	 * The list is stored as given, not copied; its order sets the order in which slaves are tried.
	 */
	private final List<IProcessInterface<N>> slaveInterfaces;
	/**
	 * Starts as the master and is changed only by switchToAlternativeProcessInterface.
	 */
	private IProcessInterface<N> currentInterface;
	/**
	 * Index of the slave the next switch selects. Once it reaches the list size, the next switch
	 * returns to the master.
	 */
	private int nextSlaveInterfaceIndex = 0;

	/**
	 * Creates a new wrapper for the given interfaces.
	 *
	 * @param masterInterface The master data interface.
	 * @param slaveInterfaces The list of slave interfaces.
	 */
	public ProcessInterfaceWrapper(IProcessInterface<N> masterInterface, List<IProcessInterface<N>> slaveInterfaces) {
		this.masterInterface = masterInterface;
		this.slaveInterfaces = slaveInterfaces;
		currentInterface = masterInterface;
	}

	/**
	 * @return The current process interface depending on the used ProcessInterfaceWrapper
	 */
	public synchronized IProcessInterface<N> getCurrentInterface() {
		return currentInterface;
	}

	/**
	 * Switches from master to next slave interface or back to master if slaves exhausted.
	 */
	public synchronized void switchToAlternativeProcessInterface() {
		// With no slaves every switch leaves the master in use.
		if (slaveInterfaces.isEmpty()) {
			// nothing to do - no slaves configured
			return;
		}
		// Example with two slaves: from the master, the first switch picks slave 0 and sets the
		// index to 1. The second picks slave 1 and sets the index to 2. The third sees that 2
		// equals the size, returns to the master and resets the index to 0, so the cycle repeats.
		if (nextSlaveInterfaceIndex >= slaveInterfaces.size()) {
			// back to master if no slaves left
			currentInterface = masterInterface;
			nextSlaveInterfaceIndex = 0;
			logger.info(String.format("Switching to master process interface '%s'", currentInterface.getDataSource()));
		} else {
			currentInterface = slaveInterfaces.get(nextSlaveInterfaceIndex++);
			logger.info(String.format("Switching to alternative process interface '%s'", currentInterface.getDataSource()));
		}
	}

	@Override
	public IDataSource getDataSource() {
		return getCurrentInterface().getDataSource();
	}

	@Override
	public OperationResult doConnect() {
		// Connecting, disconnecting and state all go to the current target. After a switch, the
		// new target needs its own doConnect call, and the previous target is not disconnected
		// here.
		return getCurrentInterface().doConnect();
	}

	@Override
	public void doDisconnect() {
		getCurrentInterface().doDisconnect();
	}

	@Override
	public DataClientState getState() {
		return getCurrentInterface().getState();
	}

	@Override
	public SignalId[] getSignals(SignalId rootNode) throws ExecutionException, UnsupportedOperationException {
		return getCurrentInterface().getSignals(rootNode);
	}

	@Override
	public SignalId getFullSignalDefinition(SignalId signalId) throws ExecutionException {
		return getCurrentInterface().getFullSignalDefinition(signalId);
	}

	@Override
	public SignalDataValue getCurrentValue(SignalId node) throws ExecutionException {
		return getCurrentInterface().getCurrentValue(node);
	}

	@Override
	public Map<String, N> createNodes(DataGroup group, Collection<String> dataSourceKeys) throws Exception {
		// No record is kept of which interface created a node, so nodes created before a switch
		// are later passed to whichever interface is current.
		return getCurrentInterface().createNodes(group, dataSourceKeys);
	}

	@Override
	public boolean[] checkIsPresent(DataGroup group, ArrayList<N> toolboxNode) {
		return getCurrentInterface().checkIsPresent(group, toolboxNode);
	}

	@Override
	public boolean[] checkCanRead(DataGroup group, ArrayList<N> toolboxNode) {
		return getCurrentInterface().checkCanRead(group, toolboxNode);
	}

	@Override
	public Map<N, List<MeasuredValue>> readValues(DataGroup group, Set<N> nodes, long requestTs, long executionInterval, long timeoutMs, long readValueLastValidValueSearchTimespan)
			throws TimeoutException, ExecutionException, InterruptedException, IOException {
		return getCurrentInterface().readValues(group, nodes, requestTs, executionInterval, timeoutMs, readValueLastValidValueSearchTimespan);
	}

	@Override
	public Map<VariableInstance, Boolean> writeValues(DataGroup group, Table<N, VariableInstance, IVarValue> coreValues,
			long requestTs, long executionInterval, long timeoutMs) throws TimeoutException, ExecutionException, InterruptedException, IOException {
		return getCurrentInterface().writeValues(group, coreValues, requestTs, executionInterval, timeoutMs);
	}

}
