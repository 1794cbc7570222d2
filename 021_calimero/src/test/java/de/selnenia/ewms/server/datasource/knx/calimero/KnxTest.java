/*
 * Starts the shared test server and a local KNX peer, gives two group addresses values on the
 * peer, saves a read group whose two instances use those addresses as keys, and waits until the
 * realtime view holds each value.
 */
package de.selnenia.ewms.server.datasource.knx.calimero;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.units.temperature.DegreeCelsius;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.devices.KnxPeer;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.TestServer;
import de.selnenia.ewms.server.datasource.TestData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KnxTest {

	private static KnxPeer line;

	@BeforeAll
	static void startServer() throws Exception {
		TestServer.start();
		line = new KnxPeer();
	}

	@AfterAll
	static void stopLine() {
		// Only the peer is closed; a later TestServer.start returns the running server's workspace
		// instead of starting a new one.
		line.close();
	}

	@Test
	void readsGroupValuesIntoTheViews() throws Exception {
		// Values are set before the data source is saved, because it connects on start and its
		// reads can then already find them.
		line.setGroupValue("1/0/1", 21.5);
		line.setGroupValue("1/0/2", -3);
		DataGroup group = TestData.readGroup(ProcessInterfaceFactory.ID, "127.0.0.1", line.getPort(), null, null);
		// Taken before saving, so every value read after the group exists counts for awaitValue.
		long since = System.currentTimeMillis();
		VariableInstance[] instances = TestData.saveWithInstances(group, DegreeCelsius.INSTANCE, "1/0/1", "1/0/2");

		assertEquals(21.5, TestData.awaitValue(Server.getRawValuesViews().getRealtimeView(), instances[0], since).getValue());
		assertEquals(-3, TestData.awaitValue(Server.getRawValuesViews().getRealtimeView(), instances[1], since).getValue());
	}
}
