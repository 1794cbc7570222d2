/*
 * Checks that the S7 connector turns the bytes of a PLC data block into typed values in the
 * realtime view. The test server is started once for the class, and one S7Peer is shared by every
 * test and closed afterwards. The test fills data block 5 of the peer, reads it as a group through
 * the connector's factory on loopback, saves two instances that pick values out of that block by
 * type and byte offset, and waits for both values to arrive.
 */
package de.selnenia.ewms.server.datasource.profinet.s7connector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.units.temperature.DegreeCelsius;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.devices.S7Peer;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.TestServer;
import de.selnenia.ewms.server.datasource.TestData;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class S7Test {

	private static S7Peer plc;

	@BeforeAll
	static void startServer() throws Exception {
		TestServer.start();
		// The peer is created only after the server has started, and its port is passed to the
		// group below.
		plc = new S7Peer();
	}

	@AfterAll
	static void stopPlc() throws Exception {
		plc.close();
	}

	@Test
	void readsDataBlockBytesIntoTheViews() throws Exception {
		// DB 5: a REAL at byte 2, a WORD at byte 8
		plc.setDataBlock(5, ByteBuffer.allocate(12).putFloat(2, 21.5f).putShort(8, (short) 7).array());
		// The group targets data block 5 on the peer's own loopback port; the JSON holds the
		// connection settings passed to the connector.
		DataGroup group = TestData.readGroup(ProcessInterfaceFactory.ID, "127.0.0.1", plc.getPort(),
				"{\"Rack\":0,\"Slot\":2,\"DisableReadOverUploadData\":true}", "DB5");
		// This time is taken before the instances exist and is handed to each awaitValue call as
		// its lower bound.
		long since = System.currentTimeMillis();
		VariableInstance[] instances = TestData.saveWithInstances(group, DegreeCelsius.INSTANCE,
				"{\"Type\":\"REAL\",\"ByteOffset\":2}", "{\"Type\":\"WORD\",\"ByteOffset\":8}");

		// ByteBuffer writes big-endian, so bytes 2 to 5 hold the float bits. 21.5 is exact in
		// float, so it compares equal to the double 21.5.
		assertEquals(21.5, TestData.awaitValue(Server.getRawValuesViews().getRealtimeView(), instances[0], since).getValue());
		// The short is written big-endian into bytes 8 and 9, as 0x00 0x07, which reads back as
		// the WORD value 7.
		assertEquals(7, TestData.awaitValue(Server.getRawValuesViews().getRealtimeView(), instances[1], since).getValue());
	}
}
