/*
 * Checks the structure model over REST on the shared server. Each test creates its own class,
 * object, variable and PLC instance through RestServerFixture.plcInstance, using a name no other
 * test uses, committed in the fixture's own transaction. The tests then read the model back,
 * attach a data group to an instance, or query a view preference, each in a transaction of its
 * own.
 */
package de.selnenia.ewms.server.http.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataGroupType;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.server.RestServerFixture;
import de.selnenia.ewms.server.cache.ORMCache;

import javax.ws.rs.client.WebTarget;

import org.junit.jupiter.api.Test;

/**
 * A class, an object, a variable and an instance saved in a transaction, committed, and read back in
 * another one; the data source of an instance, and a view preference without a structure object.
 */
class StructureRestTest {

	@Test
	void committedModelIsReadBack() throws Exception {
		// plcInstance has already committed, so reading in a new transaction shows that the commit
		// is visible to others.
		int instanceId = RestServerFixture.plcInstance("Boiler");
		WebTarget rest = RestServerFixture.admin();
		Transaction trx = rest.path("transaction/begin").request().get(Transaction.class);
		// Resources take their parameters in the path, such as trx=...&id=..., not in a query
		// string.
		VariableInstance instance = rest.path("variable/instance/get/trx=" + trx + "&id=" + instanceId).request().get(VariableInstance.class);
		assertEquals(VariableInstanceType.PLC, instance.getType());

		// The returned instance holds only references, so the object, its class and the variable
		// are each fetched by id.
		StructureObject object = rest.path("structure/object/get/trx=" + trx + "&id=" + instance.getStructureObject().getId())
				.request().get(StructureObject.class);
		assertEquals("Boiler 1", object.getName());
		assertEquals("Boiler", rest.path("structure/class/get/trx=" + trx + "&id=" + object.getStructureClass().getId())
				.request().get(StructureClass.class).getName());
		Variable variable = rest.path("variable/get/trx=" + trx + "&id=" + instance.getVariable().getId()).request().get(Variable.class);
		// The unit id is the one plcInstance passes to MeasuringUnit.getMeasuringUnit.
		assertEquals("temperature / kelvin", variable.getMeasuringUnit().getId());
		// Closes the read-only transaction so it does not stay open on the server.
		rest.path("transaction/close/trx=" + trx).request().get();
	}

	@Test
	void instanceDatasourceIsSet() throws Exception {
		int instanceId = RestServerFixture.plcInstance("Valve");
		WebTarget rest = RestServerFixture.admin();
		Transaction trx = rest.path("transaction/begin").request().get(Transaction.class);
		// The data source is saved first, and its returned id is wrapped in a new DataSource to
		// serve as the group's parent.
		DataSource dataSource = new DataSource();
		dataSource.setToolboxId("toolbox");
		dataSource.setName("PLC");
		DataGroup group = new DataGroup("Read", DataGroupType.Read, new DataSource(RestServerFixture.save(rest, "datasource/source", trx, dataSource)));
		// The id returned by save is the group id that set_datasource below expects.
		int groupId = RestServerFixture.save(rest, "datasource/source/datasource/datagroup", trx, group);

		// Binds the instance to the group under the key DB1.W2 inside the still-open transaction.
		OperationResult result = rest.path("variable/instance/set_datasource/trx=" + trx + "&id=" + instanceId + "&data_group_id=" + groupId
				+ "&datasource_key=DB1.W2").request().get(OperationResult.class);
		assertEquals(ResultType.Success, result.getType(), result.toString());
		// The test runs in the server's JVM, so it reads the server-side ORMCache directly and
		// sees the key before the rollback.
		assertEquals("DB1.W2", ORMCache.getVariableInstance(instanceId).getPlcDatasourceKey());
		// Rolled back, so the data source, the group and the binding are not kept.
		rest.path("transaction/rollback/trx=" + trx).request().get();
	}

	@Test
	void viewPreferenceWithoutStructureObject() throws Exception {
		WebTarget rest = RestServerFixture.admin();
		Transaction trx = rest.path("transaction/begin").request().get(Transaction.class);
		// the client sends an empty id when there is no structure object: no preference yet
		assertEquals(204, rest.path("preferences/user_content_view_prefs/get/trx=" + trx + "&content_view_key=view&structure_object_id=")
				.request().get().getStatus());
		// The transaction only read, so closing it is enough.
		rest.path("transaction/close/trx=" + trx).request().get();
	}
}
