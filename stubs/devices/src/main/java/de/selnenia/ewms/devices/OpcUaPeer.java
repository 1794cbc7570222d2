/*
 * Stand-in for an OPC UA server of a plant (no such server here): a loopback Milo server with a
 * folder of double variables that keep their history.
 */
package de.selnenia.ewms.devices;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryData;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;

/**
 * A Milo server on a free port of 127.0.0.1 (security None, anonymous) with the folder
 * {@value #FOLDER} under Objects in the namespace {@value #NAMESPACE_URI}; its variables have string
 * node ids. Each value set is also kept as history, which raw history reads return.
 */
public class OpcUaPeer implements AutoCloseable {

	public static final String NAMESPACE_URI = "urn:ewms:devices:opcua-peer";
	public static final String FOLDER = "Plant";
	public static final String PATH = "peer";

	private final int port;
	private final OpcUaServer server;
	private final PeerNamespace namespace;

	public OpcUaPeer() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		EndpointConfiguration endpoint = EndpointConfiguration.newBuilder()
				.setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
				.setBindAddress("127.0.0.1")
				.setHostname("127.0.0.1")
				.setBindPort(port)
				.setPath("/" + PATH)
				.setSecurityPolicy(SecurityPolicy.None)
				.setSecurityMode(MessageSecurityMode.None)
				.addTokenPolicies(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS)
				.build();
		OpcUaServerConfig config = OpcUaServerConfig.builder()
				.setApplicationUri("urn:ewms:devices:opcua-peer:server")
				.setApplicationName(LocalizedText.english("OPC UA peer"))
				.setProductUri("urn:ewms:devices:opcua-peer")
				.setEndpoints(Set.of(endpoint))
				.setCertificateManager(new DefaultCertificateManager())
				.setIdentityValidator(new AnonymousIdentityValidator())
				.build();
		server = new OpcUaServer(config);
		namespace = new PeerNamespace(server);
		namespace.startup();
		server.startup().get();
	}

	public String getEndpointUrl() {
		return String.format("opc.tcp://127.0.0.1:%d/%s", port, PATH);
	}

	public int getPort() {
		return port;
	}

	/**
	 * Sets the value of the variable with the given node id at the given time, creating the
	 * variable first if needed; the value is added to its history.
	 */
	public void setValue(String id, double value, Instant time) {
		namespace.setValue(id, value, time);
	}

	@Override
	public void close() throws Exception {
		server.shutdown().get();
		namespace.shutdown();
	}

	private static class PeerNamespace extends ManagedNamespaceWithLifecycle {

		private final Map<NodeId, List<DataValue>> histories = new ConcurrentHashMap<>();
		private UaFolderNode folder;

		PeerNamespace(OpcUaServer server) {
			super(server, NAMESPACE_URI);
			getLifecycleManager().addStartupTask(() -> {
				folder = new UaFolderNode(getNodeContext(), newNodeId(FOLDER), newQualifiedName(FOLDER),
						LocalizedText.english(FOLDER));
				getNodeManager().addNode(folder);
				folder.addReference(new Reference(folder.getNodeId(), Identifiers.Organizes,
						Identifiers.ObjectsFolder.expanded(), false));
			});
		}

		synchronized void setValue(String id, double value, Instant time) {
			NodeId nodeId = newNodeId(id);
			DataValue dataValue = new DataValue(new Variant(value), StatusCode.GOOD, new DateTime(Date.from(time)),
					new DateTime(Date.from(time)));
			UaVariableNode node = (UaVariableNode) getNodeManager().get(nodeId);
			if (node == null) {
				node = UaVariableNode.builder(getNodeContext())
						.setNodeId(nodeId)
						.setBrowseName(newQualifiedName(id))
						.setDisplayName(LocalizedText.english(id))
						.setDataType(Identifiers.Double)
						.setTypeDefinition(Identifiers.BaseDataVariableType)
						.setAccessLevel(AccessLevel.CurrentRead, AccessLevel.CurrentWrite, AccessLevel.HistoryRead)
						.setUserAccessLevel(AccessLevel.CurrentRead, AccessLevel.CurrentWrite, AccessLevel.HistoryRead)
						.setHistorizing(true)
						.build();
				getNodeManager().addNode(node);
				folder.addOrganizes(node);
				histories.put(nodeId, new CopyOnWriteArrayList<>());
			}
			node.setValue(dataValue);
			histories.get(nodeId).add(dataValue);
		}

		@Override
		public void historyRead(HistoryReadContext context, HistoryReadDetails readDetails,
				TimestampsToReturn timestamps, List<HistoryReadValueId> readValueIds) {
			List<HistoryReadResult> results = new ArrayList<>();
			for (HistoryReadValueId readValueId : readValueIds) {
				List<DataValue> history = histories.get(readValueId.getNodeId());
				if (history == null || !(readDetails instanceof ReadRawModifiedDetails)) {
					results.add(new HistoryReadResult(new StatusCode(StatusCodes.Bad_NodeIdUnknown), null, null));
					continue;
				}
				ReadRawModifiedDetails raw = (ReadRawModifiedDetails) readDetails;
				long start = raw.getStartTime().getJavaTime();
				long end = raw.getEndTime().getJavaTime();
				DataValue[] values = history.stream()
						.filter(v -> v.getSourceTime().getJavaTime() >= start && v.getSourceTime().getJavaTime() <= end)
						.toArray(DataValue[]::new);
				ExtensionObject data = ExtensionObject.encode(getServer().getSerializationContext(), new HistoryData(values));
				results.add(new HistoryReadResult(StatusCode.GOOD, null, data));
			}
			context.success(results);
		}

		@Override
		public void onDataItemsCreated(List<DataItem> dataItems) {
		}

		@Override
		public void onDataItemsModified(List<DataItem> dataItems) {
		}

		@Override
		public void onDataItemsDeleted(List<DataItem> dataItems) {
		}

		@Override
		public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
		}
	}
}
