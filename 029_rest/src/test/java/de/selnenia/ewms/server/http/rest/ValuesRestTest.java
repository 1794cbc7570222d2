/*
 * Checks that measured values appended over REST come back out of the realtime view. Five
 * one-second values are appended synchronously for a new PLC instance. The test then polls the
 * view's values for that window until the archive holds them, and checks the instance's current
 * value; snapshot groups of a new instance are listed as none.
 */
package de.selnenia.ewms.server.http.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.snapshot.GetVariableInstanceSnapshotGroupsRequest;
import de.selnenia.ewms.core.variable.snapshot.VariableInstanceSnapshotGroup;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;
import de.selnenia.ewms.server.RestServerFixture;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;

import org.junit.jupiter.api.Test;

/**
 * Measured values appended over REST reach the realtime view: its values (read in seconds) and its
 * current value; snapshot groups are listed by instance.
 */
class ValuesRestTest {

	@Test
	void appendedValuesAreReadBack() throws Exception {
		int instanceId = RestServerFixture.plcInstance("Pump");
		WebTarget rest = RestServerFixture.admin();
		// to is the begin of the current one-second raster and from is five seconds earlier, so
		// the window holds exactly five rasters. For example, a time of 10_000_700 gives to =
		// 10_000_000 and from = 9_995_000.
		long to = Raster.Second_1.getRasterBegin(System.currentTimeMillis());
		long from = to - 5_000;
		MeasuredValue[] values = new MeasuredValue[5];
		for (int i = 0; i < values.length; i++) {
			// Value i spans [from + i*1000, from + (i+1)*1000) with value i+1, so the rasters read
			// 1 to 5 in order.
			values[i] = new MeasuredValue(from + i * 1_000, from + (i + 1) * 1_000, i + 1, 1);
		}
		VarInstanceMeasuredValuesMap map = new VarInstanceMeasuredValuesMap();
		map.put(new VariableInstance(instanceId), values);
		// sync_exec=true makes the call return only after the append has run, so the result
		// reflects its outcome.
		OperationResult result = rest.path("measurements/append/measured_values_map/sync_exec=true").request()
				.post(Entity.json(map)).readEntity(OperationResult.class);
		assertEquals(ResultType.Success, result.getType(), result.toString());

		// the view serves the values once its archive holds them: its writer stores them every 10 s
		WebTarget varValues = rest.path("variable/instance/varvalues/get/view_type=RealtimeView&view_index=&id=" + instanceId
				+ "&from=" + from + "&to=" + to + "&raster=Second_1&aggr=Avg");
		// 30 s covers a few of the writer's 10 s store intervals.
		long deadline = System.currentTimeMillis() + 30_000;
		double[] read;
		do {
			Thread.sleep(500);
			// Polls every 500 ms; a NaN first value means the view has nothing for the window yet.
			read = varValues.request().get(IVarValuesCollection.class).stream().mapToDouble(IVarValue::getValue).toArray();
		} while (Double.isNaN(read[0]) && System.currentTimeMillis() < deadline);
		// Reached with NaNs once the deadline passes, in which case this assertion fails.
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5 }, read);

		IVarValuesCollection current = rest.path("variable/instance/currentvalue/get/id=" + instanceId).request().get(IVarValuesCollection.class);
		// The current value is that of the last appended value, 5.
		assertEquals(5, current.getFirst().getValue());
	}

	@Test
	void snapshotGroupsAreListedByInstance() throws Exception {
		int instanceId = RestServerFixture.plcInstance("Fan");
		// Only the instance list is set; the two nulls leave the request's other criteria open.
		GetVariableInstanceSnapshotGroupsRequest request = new GetVariableInstanceSnapshotGroupsRequest(null, null,
				new VariableInstance[] { new VariableInstance(instanceId) });
		VariableInstanceSnapshotGroup[] groups = RestServerFixture.admin().path("variable/instance/snapshot_group/get").request()
				.post(Entity.json(request), VariableInstanceSnapshotGroup[].class);
		// The instance is brand new, so no snapshot group holds it.
		assertEquals(0, groups.length);
	}
}
