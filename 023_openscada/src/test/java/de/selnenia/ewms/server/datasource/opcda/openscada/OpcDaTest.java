/*
 * Saves an OPC DA data source that does not connect on its own, calls connect directly on its data
 * client, and checks the result type, the start of its message and the client's Fault state.
 */
package de.selnenia.ewms.server.datasource.opcda.openscada;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.units.temperature.DegreeCelsius;
import de.selnenia.ewms.server.TestServer;
import de.selnenia.ewms.server.datasource.DataClient;
import de.selnenia.ewms.server.datasource.TestData;
import de.selnenia.ewms.server.datasource.component.DataSourceServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * No DCOM server runs here: the connect ends in state Fault with the reason.
 */
class OpcDaTest {

	@BeforeAll
	static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	void connectWithoutOpcDaServerFails() throws Exception {
		DataGroup group = TestData.readGroup(ProcessInterfaceFactory.ID, "127.0.0.1", null, "Matrikon.OPC.Simulation.1", null);
		group.getDataSource().setUser("user@domain");
		// With autoconnect off, the connect call below is the attempt whose result the test
		// receives.
		group.getDataSource().setAutoconnect(false);
		// getDataClient finds the client only because TestData.save runs the post-commit step that
		// DataSourceServer reacts to.
		TestData.saveWithInstances(group, DegreeCelsius.INSTANCE, "Random.Real8");
		DataClient<?> client = DataSourceServer.getDataClient(group.getDataSource().getId());

		OperationResult result = client.connect();

		assertEquals(ResultType.UnexprectedError, result.getType());
		// The full message is passed as the failure text, so the actual error shows when the
		// prefix does not match.
		assertTrue(result.getMessage().startsWith("Cannot extablish OPC DA Connection. Error: "), result.getMessage());
		assertEquals(DataClientState.Fault, client.getState());
	}
}
