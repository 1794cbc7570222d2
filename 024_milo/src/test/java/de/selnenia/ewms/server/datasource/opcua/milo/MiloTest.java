/*
 * Sets up once a Milo-based OPC UA peer, an imported seed value, a history of 42 on the peer, and
 * a read group with Temperature, Setpoint and Pressure, where Pressure has no value on the peer
 * yet. Tests then browse and read, write, activate the later node, and import history. The static
 * fields are shared by all tests; the activation test expects Pressure still unavailable.
 */
package de.selnenia.ewms.server.datasource.opcua.milo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.IdentifierType;
import de.selnenia.ewms.core.datasource.SignalId;
import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.units.temperature.DegreeCelsius;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.devices.OpcUaPeer;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.TestServer;
import de.selnenia.ewms.server.datasource.AbstractToolboxConnector;
import de.selnenia.ewms.server.datasource.DataClient;
import de.selnenia.ewms.server.datasource.TestData;
import de.selnenia.ewms.server.datasource.component.DataSourceServer;
import de.selnenia.ewms.server.db.rawmeasurements.MeasurementsStorageUtils;
import de.selnenia.ewms.server.schedules.Jobs;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OPC UA client against a Milo server on loopback: browse, read, write, history import, and the
 * activation of a node that appears later.
 */
class MiloTest {

	private static OpcUaPeer peer;
	/**
	 * Wall-clock time before the history is written; each test's time range is measured from it.
	 */
	private static long start;
	private static DataGroup group;
	private static VariableInstance temperature;
	private static VariableInstance setpoint;
	private static VariableInstance pressure;

	@BeforeAll
	static void startServer() throws Exception {
		TestServer.start();
		peer = new OpcUaPeer();
		start = System.currentTimeMillis();
		// the views take imported values within their time range: a value imported first begins it
		DataGroup seedGroup = TestData.readGroup(ProcessInterfaceFactory.ID, "127.0.0.1", peer.getPort(),
				OpcUaPeer.PATH, OpcUaPeer.NAMESPACE_URI);
		// This data source never connects; it only owns the seed instance.
		seedGroup.getDataSource().setAutoconnect(false);
		VariableInstance seed = TestData.saveWithInstances(seedGroup, DegreeCelsius.INSTANCE, "Seed")[0];
		IVarValuesCollection seedValues = new IVarValuesCollection();
		// The seed covers 100 to 99 seconds before start, so the views' range begins early enough
		// to take the history from 70 to 25 seconds ago.
		seedValues.add(new MeasuredValue(start - 100_000, start - 99_000, 1, 1));
		seedValues.close();
		MeasurementsStorageUtils.importMeasurements(Long.MAX_VALUE, new HashMap<>(Map.of(seed, seedValues)), true);

		// history before the data source reads: 42 each second from 70 s to 25 s ago
		for (long ts = start - 70_000; ts <= start - 25_000; ts += 1000) {
			// From 70 000 to 25 000 ms before start in 1000 ms steps: 46 values of 42.
			peer.setValue("Temperature", 42, Instant.ofEpochMilli(ts));
		}
		// The current value 21.5 is newer than all history, so a live read returns 21.5, not 42.
		peer.setValue("Temperature", 21.5, Instant.ofEpochMilli(start));
		peer.setValue("Setpoint", 20, Instant.ofEpochMilli(start));
		group = TestData.readGroup(ProcessInterfaceFactory.ID, "127.0.0.1", peer.getPort(), OpcUaPeer.PATH,
				OpcUaPeer.NAMESPACE_URI);
		// Pressure is requested, but the peer has no Pressure value, so its node starts
		// unavailable.
		VariableInstance[] instances = TestData.saveWithInstances(group, DegreeCelsius.INSTANCE, "Temperature",
				"Setpoint", "Pressure");
		temperature = instances[0];
		setpoint = instances[1];
		pressure = instances[2];
		// Every test needs the running connector with its nodes initialised.
		TestData.awaitConnector(group);
	}

	@AfterAll
	static void stopPeer() throws Exception {
		peer.close();
	}

	@Test
	void browsesAndReadsIntoTheViews() throws Exception {
		DataClient<?> client = DataSourceServer.getDataClient(group.getDataSource().getId());
		// A null parent lists the top level; the path goes Objects, then the peer's folder, then
		// Temperature.
		SignalId objects = find(client.getSignals(null), "Objects");
		SignalId plant = find(client.getSignals(objects), OpcUaPeer.FOLDER);
		assertEquals(OpcUaPeer.NAMESPACE_URI, find(client.getSignals(plant), "Temperature").getNamespace());

		// The realtime view from start on holds the live 21.5; the 42s all lie before start.
		assertEquals(21.5, TestData.awaitValue(Server.getRawValuesViews().getRealtimeView(), temperature, start).getValue());
	}

	@Test
	void writesValues() throws Exception {
		@SuppressWarnings("unchecked")
		DataClient<NodeId> client = (DataClient<NodeId>) DataSourceServer.getDataClient(group.getDataSource().getId());
		// Resolves the key Setpoint in the group's namespace to a NodeId; the table pairs that
		// node and the instance with the value to write.
		NodeId node = client.getProcessInterface().createNodes(group, java.util.List.of("Setpoint")).get("Setpoint");
		Table<NodeId, VariableInstance, IVarValue> values = HashBasedTable.create();
		values.put(node, setpoint, new VarValue(System.currentTimeMillis(), 23, 1, ValueSource.Measured));

		Map<VariableInstance, Boolean> written = client.getProcessInterface().writeValues(group, values,
				System.currentTimeMillis(), 1000, 5000);

		// Exactly one entry, the Setpoint instance, must report success.
		assertEquals(Map.of(setpoint, true), written);
		SignalId signal = new SignalId(OpcUaPeer.NAMESPACE_URI, "Setpoint", IdentifierType.String);
		// Compared as a double through Number, so the check does not depend on the boxed type the
		// peer returns.
		assertEquals(23.0, ((Number) client.getCurrentValue(signal).getValue()).doubleValue());
	}

	@Test
	void activatesANodeThatAppearsLater() throws Exception {
		AbstractToolboxConnector<?> connector = TestData.awaitConnector(group);
		// The single unavailable node is Pressure.
		assertEquals(1, connector.getToolboxNodes().getUnavailableNodes().size());

		peer.setValue("Pressure", 5, Instant.now());
		// Runs the saved job synchronously, so the assertions below see its result.
		Jobs.executeSync(saveSchedule("de.selnenia.ewms.server.datasource.schedules.activateunavailabletoolboxnodes",
				Raster.Minute_1));

		assertTrue(connector.getToolboxNodes().getUnavailableNodes().isEmpty());
		assertTrue(connector.getToolboxNodes().getAvailableNodeInstances().containsValue(pressure));
	}

	@Test
	void importsHistoricalValues() throws Exception {
		Jobs.executeSync(saveSchedule("de.selnenia.ewms.server.datasource.schedules.importhistoricalvaluesjog",
				Raster.Minute_5));

		// The window 60 to 30 seconds before start lies inside the 70 to 25 seconds of history, so
		// each valid value there should be 42.
		IVarValue[] imported = Server.getRawValuesViews().getGlobalView().getValuesSync(temperature,
				Instant.ofEpochMilli(start - 60_000), Instant.ofEpochMilli(start - 30_000)).toArray();
		// The length check keeps an empty result from passing, since allMatch is true on an empty
		// stream.
		assertTrue(imported.length > 0 && Arrays.stream(imported).allMatch(v -> v.isValid() && v.getValue() == 42),
				() -> Arrays.toString(imported));
	}

	private static int saveSchedule(String jobId, Raster interval) throws Exception {
		Schedule schedule = new Schedule();
		schedule.setName(jobId);
		schedule.setJobId(jobId);
		schedule.setExecutionInterval(ComplexRaster.of(interval));
		// A begin one day back makes the schedule already due when it is executed.
		schedule.setJobBegin(LocalDateTime.now().minusDays(1));
		TestData.save(schedule);
		return schedule.getId();
	}

	/**
	 * First signal with that display name; otherwise fails, listing every signal found.
	 */
	private static SignalId find(SignalId[] signals, String displayName) {
		return Arrays.stream(signals).filter(s -> displayName.equals(s.getDisplayName())).findFirst()
				.orElseThrow(() -> new AssertionError(displayName + " not in " + Arrays.toString(signals)));
	}
}
