/*
 * Starts a test server, creates a boiler PLC instance, appends a ten-second series and waits until
 * the global view serves it; then it saves two export profiles for that instance and appends a
 * second series. The CSV test polls the export folder until it finds the two 5-second rows. The
 * PostgreSQL test marks the range invalid on its profile's schedule and wakes the schedule until
 * two rows reach a separate database. Static fields carry the instance, the profiles and the last
 * appended range from setup into the tests and teardown; the random suffix keeps entity names and
 * table names apart between runs.
 */
package de.selnenia.ewms.server.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.export.ExportDataPolicy;
import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TsIntervals;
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
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.TestServer;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.export.acron.AcronCSVDataWriter;
import de.selnenia.ewms.server.export.component.ExportDataServerComponent;
import de.selnenia.ewms.server.export.postgres.PostgresDBDataWriter;
import de.selnenia.ewms.server.export.postgres.PostgresExportOptions;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.transactions.TransactionChangeset;
import de.selnenia.ewms.server.valueswriter.MeasurementsPool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two export profiles saved in a running server take the series appended to their instance from
 * the global view: the CSV profile every second, the PostgreSQL profile (hourly) when woken on
 * demand.
 */
class ExportDataServerComponentTest {

	/**
	 * Name of the export database; a system property can override it.
	 */
	private static final String EXPORT_DB = System.getProperty("ewms.test.export.db", "ewms_export_test");

	private static Path workspace;

	/**
	 * Base-36 nano time, used in the names, token, medium and source keys, and table names.
	 */
	private static final String suffix = Long.toString(System.nanoTime(), 36);
	private static VariableInstance instance;
	private static ExportDataProfile postgresProfile;
	private static ExportDataProfile csvProfile;
	/**
	 * from and to are overwritten by every appendSeries call, so the tests see the range of the
	 * second series.
	 */
	private static long from;
	private static long to;

	@BeforeAll
	static void start() throws Exception {
		// Its returned workspace is where the CSV writer's export folder is looked up.
		workspace = TestServer.start("Second_5", "Milli_250", Map.of());

		StructureClass structureClass = new StructureClass();
		structureClass.setName("Boiler " + suffix);
		structureClass.setToken("B" + suffix);
		StructureObject object = new StructureObject();
		object.setName("Boiler 1");
		object.setStructureClass(structureClass);
		Medium medium = new Medium("Gas" + suffix, "Gas");
		Source source = new Source("m" + suffix, "measured");
		Variable variable = new Variable(structureClass, null, medium,
				PhysicalUnit.getPhysicalUnit("pressure").getMeasuringUnit(UsageDomains.DEFAULT), null, source);
		variable.setPlcRawValueAggregation(Aggregation.Avg);
		variable.setAggregation(Aggregation.Avg);
		instance = new VariableInstance(VariableInstanceType.PLC, SupplementValueStrategy.Rasterized, variable, object);
		// All six entities are persisted in this order within one transaction.
		commit(structureClass, object, medium, source, variable, instance);
		// the view reads its values only once its archive holds some (the first series)
		appendSeries();
		RasterizedValues view = Server.getRawValuesViews().getGlobalView();
		// Polls every 200 ms for up to 60 s until the last value of the range is valid; if the
		// deadline passes, the loop simply ends.
		for (long deadline = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			if (view.getValues(ORMCache.getVariableInstance(instance.getId()), Instant.ofEpochMilli(from), Instant.ofEpochMilli(to)).getLast().isValid()) {
				break;
			}
		}

		// This profile runs hourly, so its test wakes it rather than waiting.
		postgresProfile = createProfile("Postgres " + suffix, PostgresDBDataWriter.ID, new PostgresExportOptions("127.0.0.1", 5432,
				"ewms", "ewms", EXPORT_DB, "values_" + suffix, "instances_" + suffix, true).toJson(), Raster.Hour);
		// The CSV writer takes no options and runs every second.
		csvProfile = createProfile("CSV " + suffix, AcronCSVDataWriter.DESCRIPTOR.getId(), null, Raster.Second_1);
		// longer than a VARCHAR(255) column holds
		csvProfile.setDescription("Exported every second. ".repeat(20));
		commit(postgresProfile, csvProfile);
		// This second call sets from and to to the new series' range, which the tests assert
		// against.
		appendSeries();
	}

	/**
	 * Persists and commits the entities as the REST transaction service does.
	 */
	private static void commit(Object... entities) throws Exception {
		// A new, empty User is passed to every pool call.
		User user = new User();
		Transaction trx = EntityManagerPool.createTransaction(user);
		EntityManager em = EntityManagerPool.getEntityManager(trx, user);
		for (Object entity : entities) {
			em.persist(entity);
			// Each entity is registered with the changeset as changed or new before the commit.
			TransactionChangeset.changedOrNew(trx.getId(), entity);
		}
		// Order: prepare the changeset, commit the database, run the post-commit step
		// synchronously, then close.
		TransactionChangeset.prepareCommit(trx.getId(), user);
		EntityManagerPool.commit(trx.getId(), user);
		TransactionChangeset.doPostCommitSync(trx.getId());
		EntityManagerPool.close(trx, user);
	}

	/**
	 * Appends 0 .. 9 in the ten seconds before the current five seconds.
	 */
	private static void appendSeries() throws Exception {
		// to is rounded down to a 5-second boundary and from is ten seconds earlier; for example,
		// now = 12_345_678 gives to = 12_345_000 and from = 12_335_000.
		to = Raster.Second_5.getRasterBegin(System.currentTimeMillis());
		from = to - 10_000;
		List<MeasuredValue> values = new ArrayList<>();
		for (long ts = from; ts < to; ts += 1000) {
			// Each value is its offset from from in seconds, so the series is 0 to 9.
			values.add(new MeasuredValue(ts, ts + 1000, (ts - from) / 1000, 1));
		}
		MeasurementsPool.appendValues(Map.of(ORMCache.getVariableInstance(instance.getId()), values));
		MeasurementsPool.applyChanges(true);
		// Runs the writer at once rather than waiting for its next turn.
		Server.getRawValuesWriter().execute();
	}

	private static ExportDataProfile createProfile(String name, String writerId, String options, Raster executionInterval) {
		ExportDataProfile profile = new ExportDataProfile();
		profile.setName(name);
		profile.setDataWriterId(writerId);
		profile.setDataWriterOptions(options);
		// At the 5-second data raster, the values average in groups of five: 0..4 gives 2.0 and
		// 5..9 gives 7.0.
		profile.setDataRaster(ComplexRaster.of(Raster.Second_5));
		profile.setExecutionInterval(executionInterval);
		// Only the instances listed on the profile are exported.
		profile.setExportPolicy(ExportDataPolicy.SelectedInstances);
		profile.getVariableInstances().add(instance);
		return profile;
	}

	@AfterAll
	static void stop() throws Exception {
		// The profiles are removed through the same pool and changeset path, this time without
		// prepareCommit, before the server stops; the tables are dropped afterwards.
		User user = new User();
		Transaction trx = EntityManagerPool.createTransaction(user);
		EntityManager em = EntityManagerPool.getEntityManager(trx, user);
		for (ExportDataProfile profile : List.of(postgresProfile, csvProfile)) {
			em.remove(em.find(ExportDataProfile.class, profile.getId()));
			TransactionChangeset.removed(trx.getId(), profile);
		}
		EntityManagerPool.commit(trx.getId(), user);
		TransactionChangeset.doPostCommitSync(trx.getId());
		EntityManagerPool.close(trx, user);
		TestServer.stop();
		try (Connection conn = connectExportDb(); Statement stmt = conn.createStatement()) {
			// IF EXISTS lets the drop pass even when the export never created a table.
			stmt.execute(String.format("DROP TABLE IF EXISTS values_%s, instances_%s", suffix, suffix));
		}
	}

	@Test
	void csvProfileExportsPeriodically() throws Exception {
		// The folder is named after the profile, the view, the raster and the slice.
		Path folder = workspace.resolve("export")
				.resolve(String.format("CSV %s (GlobalView, Raster Second_5, Slice Overall)", suffix));
		List<String> lines = List.of();
		// Polls every 200 ms for up to 60 s until at least two lines are found.
		for (long deadline = System.currentTimeMillis() + 60_000; lines.size() < 2 && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			lines = csvLines(folder);
		}
		// UTC time with hyphens between hours, minutes and seconds and a literal trailing U.
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss'U'").withZone(ZoneOffset.UTC);
		String name = AcronCSVDataWriter.mapToName(instance);
		// Each line is begin;name;value;1;end followed by an empty last field; the expected rows
		// are 2.0 for the first five seconds and 7.0 for the next five.
		assertEquals(List.of(String.join(";", format.format(Instant.ofEpochMilli(from)), name, "2.0", "1", format.format(Instant.ofEpochMilli(from + 5000)), ""),
				String.join(";", format.format(Instant.ofEpochMilli(from + 5000)), name, "7.0", "1", format.format(Instant.ofEpochMilli(to)), "")), lines);
	}

	@Test
	void postgresProfileExportsOnDemand() throws Exception {
		// The component is looked up by its registered id.
		ExportDataServerComponent component = (ExportDataServerComponent) Server.getServerComponent("com.eos.server.export");
		ExportDataSchedule schedule = component.getSchedule(postgresProfile);
		TsIntervals intervals = new TsIntervals();
		intervals.addInterval(from, to);
		// The whole appended range is marked invalid for the instance, and the wakes below then
		// export it.
		schedule.getInvalidationTracker().addInvalidatedIntervals(Map.of(ORMCache.getVariableInstance(instance.getId()), intervals));

		List<Double> values = List.of();
		// Each pass wakes the schedule; until the table exists, exportedValues returns an empty
		// list.
		for (long deadline = System.currentTimeMillis() + 60_000; values.size() < 2 && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			schedule.wake();
			values = exportedValues();
		}
		assertEquals(List.of(2.0, 7.0), values);
	}

	@Test
	void longDescriptionIsSaved() throws Exception {
		EntityManager em = Server.getEntityManagerFactory().createEntityManager();
		try {
			// The 460-character description must come back unchanged through a fresh entity
			// manager.
			assertEquals(csvProfile.getDescription(), em.find(ExportDataProfile.class, csvProfile.getId()).getDescription());
		} finally {
			em.close();
		}
	}

	private static List<String> csvLines(Path folder) throws Exception {
		// A folder that does not exist yet counts as no lines.
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		List<String> lines = new ArrayList<>();
		try (Stream<Path> files = Files.list(folder)) {
			// Only files whose names start with "A_FROM_" are read, in name order.
			for (Path file : files.filter(f -> f.getFileName().toString().startsWith("A_FROM_")).sorted().toList()) {
				lines.addAll(Files.readAllLines(file));
			}
		}
		return lines;
	}

	private static List<Double> exportedValues() throws Exception {
		List<Double> values = new ArrayList<>();
		try (Connection conn = connectExportDb(); Statement stmt = conn.createStatement()) {
			// The table is checked in the metadata first, so polling before the writer creates it
			// does not fail.
			if (!conn.getMetaData().getTables(null, null, "values_" + suffix, null).next()) {
				return values;
			}
			// Ordered by begin_ts, so the list follows time order.
			ResultSet rs = stmt.executeQuery(String.format("SELECT value FROM values_%s WHERE var_instance_id = %d ORDER BY begin_ts", suffix, instance.getId()));
			while (rs.next()) {
				values.add(rs.getDouble(1));
			}
		}
		return values;
	}

	private static Connection connectExportDb() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + EXPORT_DB, "ewms", "ewms");
	}
}
