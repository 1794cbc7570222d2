package de.selnenia.ewms.server.datasource.knx.calimero;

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
import de.selnenia.ewms.server.datasource.IProcessInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import tuwien.auto.calimero.KNXAddress;

/**
 * Process interface for KNX that uses Calimero's KNXAddress as the node type, so all node maps and
 * sets here are keyed by KNX addresses.
 */
public class ProcessInterface implements IProcessInterface<KNXAddress> {

	private final IDataSource dataSource;
	
	/**
	 * The data source is stored as given, without a null check, and stays fixed for the life of
	 * this instance because the field is final.
	 */
	public ProcessInterface(IDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * Returns the same instance that was passed to the constructor.
	 */
	public IDataSource getDataSource() { return dataSource;	}
	
	@Override
	public OperationResult doConnect() { return null; }
	
	@Override
	public void doDisconnect() { }
	
	@Override
	public DataClientState getState() { return null; }
	
	@Override
	public SignalId[] getSignals(SignalId rootNode) throws ExecutionException, UnsupportedOperationException {
		return null;
	}
	
	@Override
	public SignalId getFullSignalDefinition(SignalId signalId) throws ExecutionException {
		return null;
	}
	
	@Override
	public SignalDataValue getCurrentValue(SignalId node) throws ExecutionException { return null; }
	
	@Override
	public Map<String, KNXAddress> createNodes(DataGroup group, Collection<String> dataSourceKeys) throws Exception {
		return null;
	}
	@Override
	public boolean[] checkIsPresent(DataGroup droup, ArrayList<KNXAddress> toolboxNode) {
		return null;
	}
	@Override
	public boolean[] checkCanRead(DataGroup droup, ArrayList<KNXAddress> toolboxNode) { return null; }
	
	@Override
	public Map<KNXAddress, List<MeasuredValue>> readValues(DataGroup group, Set<KNXAddress> nodes, long requestTs, long executionInterval,
			long timeoutMs, long maxAgeMs) throws TimeoutException, ExecutionException, InterruptedException, IOException {
		return null;
	}

	@Override
	public Map<VariableInstance, Boolean> writeValues(DataGroup group, Table<KNXAddress, VariableInstance, IVarValue> writeValues,
			long requestTs, long executionInterval, long timeoutMs)
			throws TimeoutException, ExecutionException, InterruptedException, IOException {
		return null;
	}

}
