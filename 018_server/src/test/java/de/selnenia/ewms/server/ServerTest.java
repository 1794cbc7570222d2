/*
 * Runs the server end to end in two JVMs on one temporary workspace and a shared test database.
 * start writes the server config and runs FirstRun in a child process, which creates the instances
 * and the first five seconds of values. It then launches the server in this JVM on the same
 * workspace. The value test reads both views before and after appending five more seconds; the
 * schedule test commits a schedule and polls for the backup it writes.
 */
package de.selnenia.ewms.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.log.LogLevel;
import de.selnenia.ewms.core.log.LogType;
import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.core.server.ServerState;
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
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.logger.LogDB;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.transactions.TransactionChangeset;
import de.selnenia.ewms.server.valueswriter.MeasurementsPool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server on the test database (ewms.test.db, default ewms_test) in a new workspace. A first
 * server process configures a measured and a calculated instance (twice the measured one), appends
 * five seconds of values and ends; this process starts the server again on that workspace, finds
 * them archived and appends five more seconds. A committed schedule runs its job.
 */
class ServerTest {

	@TempDir
	static Path workspace;

	/**
	 * Base 36 of the nanosecond clock, added to names and source values so each run creates new
	 * rows on the shared database.
	 */
	private static String suffix = Long.toString(System.nanoTime(), 36);
	/**
	 * to is the begin of the current ten-second raster, so from..to spans ten seconds with middle
	 * at the half; a value appended at ts is (ts % 10000) / 1000, the second within ten seconds.
	 */
	private static long to = Raster.Second_10.getRasterBegin(System.currentTimeMillis());
	private static long from = to - 10_000;
	private static long middle = from + 5_000;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(workspace.resolve("config"));
		Files.writeString(workspace.resolve("config/server.cfg"), String.join("\n", "db.host = 127.0.0.1",
				"db.name = " + System.getProperty("ewms.test.db", "ewms_test"), "db.login = ewms", "db.password = ewms",
				"cache.ram.factory = com.eos.server.cache.java.factory", "rawvalues.cluster_size = Minute_1",
				"global.raster = Second_5", "realtime.raster = Milli_250"));
		// The child uses the surefire class path when set, else this JVM's, and gets the workspace
		// as its instance area so it reads the config written above; inheritIO puts its output
		// into the test log.
		Process firstRun = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-D" + ResourcesPlugin.INSTANCE_AREA + "=" + workspace, FirstRun.class.getName(), suffix,
				Long.toString(from), Long.toString(middle)).inheritIO().start();
		// FirstRun exits with 1 on any Throwable, so a failure in the child fails the whole class
		// here.
		assertEquals(0, firstRun.waitFor());

		// Reached only after waitFor, so the two servers never use the workspace at the same time.
		System.setProperty(ResourcesPlugin.INSTANCE_AREA, workspace.toString());
		Server.launch();
	}

	@AfterAll
	static void stop() {
		Server.stopHost();
	}

	@Test
	void valuesReachTheViewsTheFormulaAndTheArchives() throws Exception {
		assertEquals(ServerState.Running, Server.getServerState());
		assertEquals("1.3.0", Server.getInfo().getCoreComponent().getVersion().toString());
		// the server log keeps what is logged
		assertTrue(Arrays.stream(LogDB.getLastMessages(LogType.Logger, 1000, LogLevel.DEBUG))
				.anyMatch(message -> message.getMessage().equals("Server is running")));
		VariableInstance measured = instance("m" + suffix);
		VariableInstance calculated = instance("c" + suffix);
		RasterizedValues realtimeView = Server.getRawValuesViews().getRealtimeView();
		RasterizedValues globalView = Server.getRawValuesViews().getGlobalView();
		// each second four times in the realtime raster
		double[] realtime = new double[40];
		// Integer division: the 250 ms realtime raster gives four slots per second, so slot i
		// holds second i / 4, and slots 4 to 7 hold 1.
		Arrays.setAll(realtime, i -> i / 4);

		assertArrayEquals(Arrays.copyOf(realtime, 20), values(realtimeView, measured, from, middle));
		// The global raster is five seconds, and the average of 0 to 4 is 2; the calculated
		// instance doubles it to 4.
		assertArrayEquals(new double[] { 2 }, values(globalView, measured, from, middle));
		assertArrayEquals(new double[] { 4 }, values(globalView, calculated, from, middle));

		appendSeconds(measured, middle, to);
		assertArrayEquals(realtime, values(realtimeView, measured, from, to));
		// The second global slot averages 5 to 9, which is 7, doubled to 14, while the first keeps
		// what the child process archived.
		assertArrayEquals(new double[] { 2, 7 }, values(globalView, measured, from, to));
		assertArrayEquals(new double[] { 4, 14 }, values(globalView, calculated, from, to));
	}

	@Test
	void aCommittedScheduleRunsItsJobAtItsInterval() throws Exception {
		Schedule schedule = new Schedule();
		schedule.setName("Backup " + suffix);
		schedule.setJobId("de.selnenia.ewms.server.schedules.valuesdbbackupjob");
		// Begin lies in the past, so planning starts from now and the first run comes within about
		// a second.
		schedule.setJobBegin(LocalDateTime.now().minusMinutes(1));
		// ends soon, so later runs on the test database do not run it
		schedule.setJobEnd(LocalDateTime.now().plusSeconds(5));
		schedule.setExecutionInterval(ComplexRaster.of(Raster.Second_1));
		// No explicit start call is made; the commit's post-commit handling has to start the
		// schedule.
		commit(List.of(schedule));

		Path backup = workspace.resolve("backup");
		long deadline = System.currentTimeMillis() + 10_000;
		// Polls every 100 ms, for up to ten seconds, for a zip file in the workspace backup
		// directory.
		while (!(Files.isDirectory(backup) && Files.list(backup).anyMatch(f -> f.toString().endsWith(".zip")))) {
			assertTrue(System.currentTimeMillis() < deadline, "no backup written");
			Thread.sleep(100);
		}
	}

	/**
	 * Persists the entities and commits them as the REST transaction service does.
	 */
	private static void commit(List<Object> entities) throws Exception {
		User user = new User();
		// All entities go into one transaction for a new user, and each is registered in the
		// changeset so the commit steps see it.
		Transaction trx = EntityManagerPool.createTransaction(user);
		EntityManager em = EntityManagerPool.getEntityManager(trx, user);
		for (Object entity : entities) {
			em.persist(entity);
			TransactionChangeset.changedOrNew(trx.getId(), entity);
		}
		TransactionChangeset.prepareCommit(trx.getId(), user);
		EntityManagerPool.commit(trx.getId(), user);
		// The post-commit step follows the database commit; the schedule test relies on it to get
		// the committed schedule running.
		TransactionChangeset.doPostCommitSync(trx.getId());
		EntityManagerPool.close(trx, user);
	}

	/**
	 * The first server process: configures the instances, appends the values and ends the server.
	 */
	static class FirstRun {

		public static void main(String[] args) {
			try {
				Server.launch();
				String suffix = args[0];
				StructureClass structureClass = new StructureClass();
				structureClass.setName("Boiler " + suffix);
				structureClass.setToken("B" + suffix);
				StructureObject object = new StructureObject();
				object.setName("Boiler 1");
				object.setStructureClass(structureClass);
				Medium medium = new Medium("Gas" + suffix, "Gas");
				Variable measuredVariable = createVariable(structureClass, medium, new Source("m" + suffix, "measured"));
				Variable calculatedVariable = createVariable(structureClass, medium, new Source("c" + suffix, "calculated"));
				VariableInstance measured = new VariableInstance(VariableInstanceType.PLC,
						SupplementValueStrategy.Rasterized, measuredVariable, object);
				VariableInstance calculated = new VariableInstance(VariableInstanceType.Calculated,
						SupplementValueStrategy.Rasterized, calculatedVariable, object);
				// The formula embeds the measured variable through its string form, so the
				// calculated instance holds twice the measured value.
				calculated.setCalculationFormula("$" + measuredVariable + "->This * 2");
				commit(List.of(structureClass, object, medium, measuredVariable.getSource(),
						calculatedVariable.getSource(), measuredVariable, calculatedVariable, measured, calculated));

				appendSeconds(measured, Long.parseLong(args[1]), Long.parseLong(args[2]));
				Server.stopHost();
				// exit ends the JVM even while server threads are alive, so waitFor in start
				// returns.
				System.exit(0);
			} catch (Throwable t) {
				t.printStackTrace();
				System.exit(1);
			}
		}

		private static Variable createVariable(StructureClass structureClass, Medium medium, Source source) {
			// Both variables use a pressure unit in the default usage domain and average their
			// values, which the expected global values depend on.
			Variable variable = new Variable(structureClass, null, medium,
					PhysicalUnit.getPhysicalUnit("pressure").getMeasuringUnit(UsageDomains.DEFAULT), null, source);
			variable.setPlcRawValueAggregation(Aggregation.Avg);
			variable.setAggregation(Aggregation.Avg);
			return variable;
		}
	}

	/**
	 * Appends one value a second (the second within ten seconds) and runs the writers.
	 */
	private static void appendSeconds(VariableInstance instance, long from, long to) throws Exception {
		List<MeasuredValue> values = new ArrayList<>();
		// Half-open: from is included and to is excluded, so five seconds give five values, each
		// spanning one second.
		for (long ts = from; ts < to; ts += 1000) {
			values.add(new MeasuredValue(ts, ts + 1000, (ts % 10_000) / 1000, 1));
		}
		MeasurementsPool.appendValues(Map.of(ORMCache.getVariableInstance(instance.getId()), values));
		// The pool is applied and the raw values writer run right here, before the caller reads
		// the views.
		MeasurementsPool.applyChanges(true);
		Server.getRawValuesWriter().execute();
	}

	private static VariableInstance instance(String source) {
		// Matches on the source value; orElseThrow fails the test when no such instance is cached.
		return ORMCache.getVariableInstances().stream()
				.filter(i -> i.getVariable().getSource().getValue().equals(source)).findFirst().orElseThrow();
	}

	private static double[] values(RasterizedValues view, VariableInstance instance, long from, long to) throws Exception {
		// Reads the view synchronously for from..to and keeps only the numeric value of each
		// entry, in the view's order.
		return Arrays.stream(view.getValuesSync(instance, Instant.ofEpochMilli(from), Instant.ofEpochMilli(to)).toArray())
				.mapToDouble(IVarValue::getValue).toArray();
	}
}
