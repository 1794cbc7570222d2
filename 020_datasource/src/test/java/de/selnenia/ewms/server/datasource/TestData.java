package de.selnenia.ewms.server.datasource;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataGroupType;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.worker.WorkerState;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.datasource.component.DataSourceServer;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.time.Instant;
import java.util.UUID;

import javax.persistence.EntityManager;

/**
 * Configuration data for the process interface tests, saved and committed the way the REST
 * services do it, so that the post-commit handlers (ORMCache, DataSourceServer) see it.
 */
public final class TestData {

	/**
	 * One user with no fields set, shared by every save.
	 */
	private static final User USER = new User();

	private TestData() {
	}

	/**
	 * Saves the objects in one transaction and commits it.
	 */
	public static void save(Object... objects) throws Exception {
		Transaction trx = EntityManagerPool.createServersideTransaction(USER);
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, USER);
			for (Object object : objects) {
				em.persist(object);
				TransactionChangeset.changedOrNew(trx.getId(), object);
			}
			TransactionChangeset.prepareCommit(trx.getId(), USER);
			EntityManagerPool.commit(trx.getId(), USER);
			// Handlers run before save returns, so ORMCache and DataSourceServer know the objects
			// at once.
			TransactionChangeset.doPostCommitSync(trx.getId());
		} finally {
			// Closed even when persisting or committing throws.
			EntityManagerPool.close(trx, USER);
		}
	}

	/**
	 * A data source of the toolbox that connects on start, with one read group sampled every second.
	 */
	public static DataGroup readGroup(String toolboxId, String host, Integer port, String instance, String namespace) {
		DataSource dataSource = new DataSource();
		dataSource.setToolboxId(toolboxId);
		// The random suffix keeps names unique across tests and runs on the same database.
		dataSource.setName(toolboxId + " " + UUID.randomUUID());
		dataSource.setHostIpAddr(host);
		dataSource.setHostPortNr(port);
		dataSource.setInstance(instance);
		dataSource.setAutoconnect(true);
		DataGroup group = new DataGroup("read", DataGroupType.Read, dataSource);
		group.setNamespace(namespace);
		group.setSampleRaster(Raster.Second_1);
		// Added on both sides, so the data source lists the group it is saved with.
		dataSource.getGroups().add(group);
		return group;
	}

	/**
	 * PLC instances of new variables, one per data source key, read by the group; saved with the
	 * group's data source and the group.
	 */
	public static VariableInstance[] saveWithInstances(DataGroup group, MeasuringUnit unit, String... dataSourceKeys)
			throws Exception {
		StructureClass structureClass = new StructureClass();
		structureClass.setName("class " + UUID.randomUUID());
		StructureObject structureObject = new StructureObject();
		structureObject.setName("object " + UUID.randomUUID());
		structureObject.setStructureClass(structureClass);
		Medium medium = new Medium("m" + UUID.randomUUID(), "medium");
		// Five shared objects, then a source, a variable and an instance per key. E.g. two keys
		// give 11 slots, with key i at 5+3i to 7+3i.
		Object[] objects = new Object[5 + 3 * dataSourceKeys.length];
		// Data source, group, class, object, medium first, so each object follows those it refers
		// to.
		objects[0] = group.getDataSource();
		objects[1] = group;
		objects[2] = structureClass;
		objects[3] = structureObject;
		objects[4] = medium;
		VariableInstance[] instances = new VariableInstance[dataSourceKeys.length];
		for (int i = 0; i < dataSourceKeys.length; i++) {
			Source source = new Source("s" + UUID.randomUUID(), "source " + i);
			Variable variable = new Variable(structureClass, null, medium, unit, null, source);
			variable.setAggregation(Aggregation.Avg);
			variable.setPlcRawValueAggregation(Aggregation.Avg);
			instances[i] = new VariableInstance(VariableInstanceType.PLC, SupplementValueStrategy.Rasterized, variable,
					structureObject);
			instances[i].setPlcDataGroup(group);
			instances[i].setPlcDatasourceKey(dataSourceKeys[i]);
			objects[5 + 3 * i] = source;
			objects[6 + 3 * i] = variable;
			objects[7 + 3 * i] = instances[i];
		}
		save(objects);
		return instances;
	}

	/**
	 * Waits until the view holds a valid value of the instance from the given time on, read by the
	 * connector of its group; that value.
	 */
	public static IVarValue awaitValue(RasterizedValues view, VariableInstance instance, long since) throws Exception {
		// Allows 90 s for the connector to connect and deliver a first reading.
		long end = System.currentTimeMillis() + 90_000;
		while (System.currentTimeMillis() < end) {
			// Any valid value from since to now counts. Slots before the first reading stay
			// invalid.
			for (IVarValue value : view.getValuesSync(instance, Instant.ofEpochMilli(since), Instant.now()).toArray()) {
				if (value.isValid()) {
					return value;
				}
			}
			Thread.sleep(500);
		}
		// Names the group's connector, or null when none exists.
		throw new AssertionError(String.format("No value of %s read by %s", instance,
				DataSourceServer.getBackgroundWorker(instance.getPlcDataGroup().getId())));
	}

	/**
	 * Waits until the connector of the group runs, its nodes initialized; that connector.
	 */
	public static AbstractToolboxConnector<?> awaitConnector(DataGroup group) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < end) {
			AbstractToolboxConnector<?> connector = DataSourceServer.getBackgroundWorker(group.getId());
			// A connector that exists but is not yet Running keeps the wait going.
			if (connector != null && connector.getState() == WorkerState.Running) {
				return connector;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("Connector of " + group + " not running");
	}
}
