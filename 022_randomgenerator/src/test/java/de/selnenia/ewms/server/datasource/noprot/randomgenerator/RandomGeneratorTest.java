/*
 * Saves a random generator read group with two instances and checks that each instance gets a
 * valid value in both the realtime and the global view.
 */
package de.selnenia.ewms.server.datasource.noprot.randomgenerator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.units.temperature.DegreeCelsius;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.TestServer;
import de.selnenia.ewms.server.datasource.TestData;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RandomGeneratorTest {

	@BeforeAll
	static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	void readGroupDeliversValuesIntoTheViews() throws Exception {
		// Host, port, instance and namespace are all null here; the data source gets only the
		// toolbox id.
		DataGroup group = TestData.readGroup(ProcessInterfaceFactory.ID, null, null, null, null);
		long since = System.currentTimeMillis();
		VariableInstance[] instances = TestData.saveWithInstances(group, DegreeCelsius.INSTANCE, "a", "b");

		for (VariableInstance instance : instances) {
			for (RasterizedValues view : new RasterizedValues[] { Server.getRawValuesViews().getRealtimeView(),
					Server.getRawValuesViews().getGlobalView() }) {
				// awaitValue polls this view for up to 90 seconds and fails with the group's
				// connector in its message.
				IVarValue value = TestData.awaitValue(view, instance, since);
				// The value is random, so only the bounds 0 inclusive to 100 exclusive are
				// checked.
				assertTrue(value.getValue() >= 0 && value.getValue() < 100, () -> "random value " + value);
			}
		}
	}
}
