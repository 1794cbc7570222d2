/*
 * Starts a test server with its OPC UA endpoint enabled on a free port. It commits a class,
 * object, medium, source, variable and PLC instance through the transaction path, then feeds ten
 * one-second values through the raw values writer. start waits until the realtime and global views
 * both return a valid last value. The test then connects a Milo client, browses
 * Objects/EOS/Variables/variable/object to the instance node, and reads its current value and raw
 * history. Static fields carry the port, the entities and the time window from start to the test.
 */
package de.selnenia.ewms.server.opcua;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.TestServer;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.transactions.TransactionChangeset;
import de.selnenia.ewms.server.valueswriter.MeasurementsPool;

import java.net.ServerSocket;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryData;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;

/**
 * A Milo client on loopback finds an instance committed in the running server under
 * EOS/Variables, reads its current value from the realtime view and its raw history from the
 * global view.
 */
class EosOpcUAServerComponentTest {

	/**
	 * Found by binding a socket to port 0; the socket is closed before the server is started on
	 * that port.
	 */
	private static int port;
	private static VariableInstance instance;
	private static Variable variable;
	/**
	 * The window of the fed values: to is the Second_5 raster begin for the current time, and from
	 * lies 10 s before it.
	 */
	private static long from;
	private static long to;

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The extra opcua-server.cfg enables the OPC UA server on the chosen port.
		TestServer.start("Second_5", "Milli_250",
				Map.of("opcua-server.cfg", "opcua.server.enable = true\nopcua.server.tcp_port = " + port + "\n"));

		// A base-36 nanoTime suffix keeps names and tokens from repeating across runs.
		String suffix = Long.toString(System.nanoTime(), 36);
		StructureClass structureClass = new StructureClass();
		structureClass.setName("Boiler " + suffix);
		structureClass.setToken("B" + suffix);
		StructureObject object = new StructureObject();
		object.setName("Boiler " + suffix);
		object.setStructureClass(structureClass);
		Medium medium = new Medium("Gas" + suffix, "Gas");
		Source source = new Source("m" + suffix, "measured");
		variable = new Variable(structureClass, null, medium,
				PhysicalUnit.getPhysicalUnit("pressure").getMeasuringUnit(UsageDomains.DEFAULT), null, source);
		variable.setPlcRawValueAggregation(Aggregation.Avg);
		variable.setAggregation(Aggregation.Avg);
		instance = new VariableInstance(VariableInstanceType.PLC, SupplementValueStrategy.Rasterized, variable, object);
		// as the REST transaction service commits: the OPC UA server restarts with the new nodes
		User user = new User();
		Transaction trx = EntityManagerPool.createTransaction(user);
		EntityManager em = EntityManagerPool.getEntityManager(trx, user);
		// Entities are persisted in dependency order (class before object, medium and source
		// before variable, variable and object before instance), and each is recorded in the
		// transaction's changeset.
		for (Object entity : List.of(structureClass, object, medium, source, variable, instance)) {
			em.persist(entity);
			TransactionChangeset.changedOrNew(trx.getId(), entity);
		}
		// The order is prepare, commit, post-commit sync, then close.
		TransactionChangeset.prepareCommit(trx.getId(), user);
		EntityManagerPool.commit(trx.getId(), user);
		TransactionChangeset.doPostCommitSync(trx.getId());
		EntityManagerPool.close(trx, user);

		to = Raster.Second_5.getRasterBegin(System.currentTimeMillis());
		from = to - 10_000;
		List<MeasuredValue> values = new ArrayList<>();
		// Ten values, each one second long: [from, from+1000) holds 0 and [to-1000, to) holds 9,
		// since each value is (ts-from)/1000.
		for (long ts = from; ts < to; ts += 1000) {
			values.add(new MeasuredValue(ts, ts + 1000, (ts - from) / 1000, 1));
		}
		// The values are keyed by the instance that ORMCache holds under the committed id.
		MeasurementsPool.appendValues(Map.of(ORMCache.getVariableInstance(instance.getId()), values));
		MeasurementsPool.applyChanges(true);
		// Runs the raw values writer once so that the pooled values are stored.
		Server.getRawValuesWriter().execute();
		// the views read their values once their archives hold them
		for (RasterizedValues view : List.of(Server.getRawValuesViews().getRealtimeView(), Server.getRawValuesViews().getGlobalView())) {
			// Polls each view every 200 ms for up to 60 s. When the deadline passes, the loop just
			// ends and the test's assertions report the failure.
			for (long deadline = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < deadline; Thread.sleep(200)) {
				if (view.getValues(ORMCache.getVariableInstance(instance.getId()), Instant.ofEpochMilli(from), Instant.ofEpochMilli(to)).getLast().isValid()) {
					break;
				}
			}
		}
	}

	@AfterAll
	static void stop() {
		TestServer.stop();
	}

	@Test
	void clientBrowsesReadsAndReadsHistory() throws Exception {
		OpcUaClient client = null;
		NodeId instanceNode = null;
		// the server restarts after the commit; a client is connected once the instance shows
		for (long deadline = System.currentTimeMillis() + 60_000; instanceNode == null && System.currentTimeMillis() < deadline; Thread.sleep(500)) {
			if (client != null) {
				client.disconnect().get();
			}
			try {
				client = connect();
				NodeId variables = child(client, child(client, child(client, Identifiers.ObjectsFolder, "EOS"), "Variables"), variable.toString());
				instanceNode = child(client, variables, instance.getStructureObject().toString());
			} catch (Exception e) {
				instanceNode = null;
			}
		}
		try {
			// maxAge 0 asks for a current value; 9.0 is the last fed value.
			DataValue current = client.readValue(0, TimestampsToReturn.Source, instanceNode).get();
			assertEquals(9.0, current.getValue().getValue());

			// the end is exclusive, values stand at their end timestamps
			HistoryReadResult history = client.historyRead(
					new ReadRawModifiedDetails(false, new DateTime(new Date(from)), new DateTime(new Date(to + 1000)), uint(0), false),
					TimestampsToReturn.Source, false,
					List.of(new HistoryReadValueId(instanceNode, null, QualifiedName.NULL_VALUE, ByteString.NULL_VALUE))).get().getResults()[0];
			// The history arrives as an extension object and is decoded with the client's
			// serialization context.
			HistoryData data = (HistoryData) history.getHistoryData().decode(client.getStaticSerializationContext());
			// The values average per 5-second block: seconds 0 to 4 give (0+1+2+3+4)/5 = 2, and
			// seconds 5 to 9 give 7. They stand at their block ends, from+5000 and to, which is
			// why the request runs to to+1000.
			assertEquals(List.of(2.0, 7.0), Arrays.stream(data.getDataValues()).map(v -> v.getValue().getValue()).toList());
			assertEquals(List.of(from + 5000, to), Arrays.stream(data.getDataValues()).map(v -> v.getSourceTime().getJavaTime()).toList());
		} finally {
			// client is the one from the last loop attempt.
			client.disconnect().get();
		}
	}

	private static OpcUaClient connect() throws Exception {
		List<EndpointDescription> endpoints = DiscoveryClient.getEndpoints(String.format("opc.tcp://127.0.0.1:%d/eos", port)).get();
		EndpointDescription endpoint = endpoints.stream().filter(e -> SecurityPolicy.None.getUri().equals(e.getSecurityPolicyUri()))
				.findFirst().orElseThrow();
		OpcUaClient client = OpcUaClient.create(OpcUaClientConfig.builder()
				.setEndpoint(EndpointUtil.updateUrl(endpoint, "127.0.0.1", port)).build());
		client.connect().get();
		return client;
	}

	/**
	 * The child of the node with the browse name.
	 */
	private static NodeId child(OpcUaClient client, NodeId parent, String browseName) throws Exception {
		// Follows forward hierarchical references, subtypes included, to Object and Variable nodes
		// (their class masks are OR-ed). The first reference whose browse name matches is taken,
		// whatever its namespace. Throwing when none matches makes the retry loop try again.
		ReferenceDescription[] references = client.browse(new BrowseDescription(parent, BrowseDirection.Forward,
				Identifiers.HierarchicalReferences, true, uint(NodeClass.Object.getValue() | NodeClass.Variable.getValue()),
				uint(BrowseResultMask.All.getValue()))).get().getReferences();
		for (ReferenceDescription reference : references) {
			if (browseName.equals(reference.getBrowseName().getName())) {
				return reference.getNodeId().toNodeId(client.getNamespaceTable()).orElseThrow();
			}
		}
		throw new IllegalStateException(String.format("No child %s", browseName));
	}
}
