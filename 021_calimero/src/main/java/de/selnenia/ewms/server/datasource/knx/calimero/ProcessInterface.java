/*
 * Reads and writes KNX group addresses as floating-point values over a KNXnet/IP tunnel. doConnect
 * opens the tunnel and a process communicator on it, and doDisconnect closes both; every read,
 * check and write goes through that communicator, so doConnect must succeed first. createNodes
 * turns data source keys into group addresses, which the check, read and write methods later cast
 * back to GroupAddress. Connect, disconnect and state changes run under the instance lock, and
 * getState reads the volatile state without it.
 */
package de.selnenia.ewms.server.datasource.knx.calimero;

import com.google.common.collect.Table;

import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.IDataSource;
import de.selnenia.ewms.core.datasource.SignalId;
import de.selnenia.ewms.core.datasource.opcua.SignalStatusCode;
import de.selnenia.ewms.core.datasource.opcua.SignalValueDataType;
import de.selnenia.ewms.core.datasource.opcua.datatypes.SignalDataValue;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.server.datasource.IProcessInterface;
import de.selnenia.ewms.server.datasource.bundle.Activator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.fx.core.log.Logger;

import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.KNXAddress;
import tuwien.auto.calimero.KNXFormatException;
import tuwien.auto.calimero.KNXInvalidResponseException;
import tuwien.auto.calimero.knxnetip.KNXnetIPConnection;
import tuwien.auto.calimero.link.KNXNetworkLink;
import tuwien.auto.calimero.link.KNXNetworkLinkIP;
import tuwien.auto.calimero.link.medium.TPSettings;
import tuwien.auto.calimero.process.ProcessCommunicator;
import tuwien.auto.calimero.process.ProcessCommunicatorImpl;

/**
 * Process interface for KNX that uses Calimero's KNXAddress as the node type, so all node maps and
 * sets here are keyed by KNX addresses. It reaches the KNX line over KNXnet/IP tunnelling to the
 * data source's host and port; each data source key is a group address (e.g. "1/0/1") whose value
 * is a KNX float (2 or 4 bytes on read, 2 bytes on write).
 */
public class ProcessInterface implements IProcessInterface<KNXAddress> {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(ProcessInterface.class.getName());

	private final IDataSource dataSource;

	/**
	 * Volatile because getState reads it without the lock that doConnect and doDisconnect hold
	 * while they write it.
	 */
	private volatile DataClientState state = DataClientState.New;
	private KNXNetworkLink link;
	private ProcessCommunicator communicator;
	
	public ProcessInterface(IDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	public IDataSource getDataSource() { return dataSource;	}
	
	@Override
	public synchronized OperationResult doConnect() {
		// A non-empty IP address wins over the host name.
		boolean useIpAddr = dataSource.getHostIpAddr() != null && !dataSource.getHostIpAddr().isEmpty();
		String host = useIpAddr ? dataSource.getHostIpAddr() : dataSource.getHostName();
		// A missing port falls back to Calimero's default KNXnet/IP port.
		int port = dataSource.getHostPortNr() != null ? dataSource.getHostPortNr() : KNXnetIPConnection.DEFAULT_PORT;
		// A previous tunnel is closed first so that it does not stay open beside the new one.
		if (link != null)
			doDisconnect();
		try {
			state = DataClientState.Connecting;
			// InetSocketAddress(0) binds the local end to the wildcard address and a free
			// ephemeral port; TP1 sets the medium of the KNX line behind the tunnel.
			link = KNXNetworkLinkIP.newTunnelingLink(new InetSocketAddress(0), new InetSocketAddress(host, port), false,
					TPSettings.TP1);
			communicator = new ProcessCommunicatorImpl(link);
			state = DataClientState.Connected;
			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			// The catch takes every Exception, so an interrupt is caught here too; setting the
			// flag again keeps it visible to the caller.
			if (exc instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			state = DataClientState.Fault;
			logger.error(String.format("Cannot establish KNXnet/IP tunnel to %s:%d", host, port), exc);
			return new OperationResult(ResultType.UnexprectedError,
					String.format("Cannot establish KNXnet/IP tunnel to %s:%d. Error: %s", host, port, exc.getMessage()));
		}
	}
	
	@Override
	public synchronized void doDisconnect() {
		if (communicator != null) {
			communicator.detach();
		}
		if (link != null) {
			link.close();
		}
		state = DataClientState.Disconnected;
	}
	
	@Override
	public DataClientState getState() {
		// A tunnel that the KNXnet/IP server closed counts as disconnected.
		if (state == DataClientState.Connected && !link.isOpen()) {
			return DataClientState.Disconnected;
		}
		return state;
	}
	
	@Override
	public SignalId[] getSignals(SignalId rootNode) throws ExecutionException, UnsupportedOperationException {
		// group addresses cannot be browsed on a KNX line
		throw new UnsupportedOperationException("KNX group addresses cannot be browsed");
	}
	
	@Override
	public SignalId getFullSignalDefinition(SignalId signalId) throws ExecutionException {
		return signalId;
	}
	
	@Override
	public SignalDataValue getCurrentValue(SignalId node) throws ExecutionException {
		try {
			// The identifier is parsed as a group address. A bad format and a failed read are both
			// wrapped in the ExecutionException below.
			double value = communicator.readFloat(new GroupAddress(node.getIdentifier()));
			// The timestamp is the local time when the answer arrived, and the status is always
			// GOOD.
			SignalDataValue dataValue = new SignalDataValue(value, SignalStatusCode.GOOD, Instant.now());
			dataValue.setValueTypeId(SignalValueDataType.Double);
			return dataValue;
		} catch (Exception exc) {
			throw new ExecutionException(String.format("Error reading group address %s", node.getIdentifier()), exc);
		}
	}
	
	@Override
	public Map<String, KNXAddress> createNodes(DataGroup group, Collection<String> dataSourceKeys) throws Exception {
		// Keys that are no group address are logged and left out.
		Map<String, KNXAddress> nodes = new TreeMap<>();
		for (String dataSourceKey : dataSourceKeys) {
			try {
				nodes.put(dataSourceKey, new GroupAddress(dataSourceKey));
			} catch (KNXFormatException exc) {
				logger.error(String.format("Cannot parse group address '%s'. Example: 1/0/1", dataSourceKey));
			}
		}
		return nodes;
	}

	/**
	 * A group address is present when a device on the line answers its read.
	 */
	@Override
	public boolean[] checkIsPresent(DataGroup droup, ArrayList<KNXAddress> toolboxNode) {
		boolean[] result = new boolean[toolboxNode.size()];
		for (int i = 0; i < result.length; i++) {
			try {
				// The cast holds for nodes made by createNodes, which only creates GroupAddress
				// objects.
				communicator.readFloat((GroupAddress) toolboxNode.get(i));
				result[i] = true;
			} catch (KNXInvalidResponseException | KNXFormatException exc) {
				// answered, but with no float
				result[i] = true;
			} catch (Exception exc) {
				// A timeout or any other failure counts as not present.
				result[i] = false;
			}
		}
		return result;
	}

	@Override
	public boolean[] checkCanRead(DataGroup droup, ArrayList<KNXAddress> toolboxNode) {
		boolean[] result = new boolean[toolboxNode.size()];
		for (int i = 0; i < result.length; i++) {
			try {
				// An answer that decodes to NaN or infinity counts as not readable.
				result[i] = Double.isFinite(communicator.readFloat((GroupAddress) toolboxNode.get(i)));
			} catch (Exception exc) {
				result[i] = false;
			}
		}
		return result;
	}
	
	@Override
	public Map<KNXAddress, List<MeasuredValue>> readValues(DataGroup group, Set<KNXAddress> nodes, long requestTs, long executionInterval,
			long timeoutMs, long maxAgeMs) throws TimeoutException, ExecutionException, InterruptedException, IOException {
		Map<KNXAddress, List<MeasuredValue>> values = new HashMap<>();
		for (KNXAddress node : nodes) {
			try {
				// One failing address does not stop the loop. It is logged and left out of the
				// map, so callers see it as missing rather than as an error.
				double value = communicator.readFloat((GroupAddress) node);
				// Each value covers the interval that ends at the request.
				values.put(node, Collections.singletonList(
						new MeasuredValue(requestTs - executionInterval, requestTs, value, 1.0)));
			} catch (InterruptedException exc) {
				// Rethrown so that a cancelled read cycle stops at once instead of going on to the
				// next address.
				throw exc;
			} catch (Exception exc) {
				logger.error(String.format("Error reading group address %s", node), exc);
			}
		}
		// Nothing answered: the line or the tunnel is gone.
		if (!nodes.isEmpty() && values.isEmpty()) {
			throw new ExecutionException("No group address answered", null);
		}
		return values;
	}

	@Override
	public Map<VariableInstance, Boolean> writeValues(DataGroup group, Table<KNXAddress, VariableInstance, IVarValue> writeValues,
			long requestTs, long executionInterval, long timeoutMs)
			throws TimeoutException, ExecutionException, InterruptedException, IOException {
		// The LinkedHashMap keeps the order of cellSet. If one VariableInstance appears under
		// several addresses, the last write decides its entry.
		Map<VariableInstance, Boolean> result = new LinkedHashMap<>();
		for (Table.Cell<KNXAddress, VariableInstance, IVarValue> cell : writeValues.cellSet()) {
			boolean written = false;
			try {
				// Write errors are never thrown. Each one becomes false in the result, so the
				// caller must check every entry.
				communicator.write((GroupAddress) cell.getRowKey(), cell.getValue().getValue(), false);
				written = true;
			} catch (Exception exc) {
				logger.error(String.format("Error writing group address %s", cell.getRowKey()), exc);
			}
			result.put(cell.getColumnKey(), written);
		}
		return result;
	}

}
