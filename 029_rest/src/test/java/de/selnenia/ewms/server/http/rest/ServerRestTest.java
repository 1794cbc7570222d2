/*
 * Checks the server-level REST resources against the fixture's server. It covers server info and
 * state without login, the database settings, reading the server log with level filtering, the 500
 * answer for an exception thrown by a resource, and a rejected core data start that must not leave
 * the archive blocked.
 */
package de.selnenia.ewms.server.http.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.component.ServerInfo;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.log.LogLevel;
import de.selnenia.ewms.core.log.LogMessage;
import de.selnenia.ewms.core.log.LogType;
import de.selnenia.ewms.core.server.ServerState;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.server.RestServerFixture;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.db.randomaccess.RADbTransaction;
import de.selnenia.ewms.server.storage.ArchiveStorage;
import de.selnenia.ewms.server.storage.ArchiveStorages;
import de.selnenia.ewms.server.storage.TimeRangeMetadata;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.eclipse.fx.core.log.Logger;
import org.junit.jupiter.api.Test;

/**
 * Server info and state, the database settings, the server log, the answer to a failing call and a
 * rejected core data start.
 */
class ServerRestTest {

	@Test
	void infoStateAndDatabase() throws Exception {
		ServerInfo info = RestServerFixture.rest().path("server/info").request().get(ServerInfo.class);
		// The fixture starts the server with Milli_250 as its realtime raster, so info reports
		// that value.
		assertEquals(Raster.Milli_250, info.getRealtimeViewRaster());
		assertNotNull(info.getCoreComponent());
		// Both calls use rest(), without a session, so they show that info and state are served
		// without login.
		assertEquals(ServerState.Running, RestServerFixture.rest().path("server/server_state").request().get(ServerState.class));

		// the settings of server.cfg
		WebTarget rest = RestServerFixture.admin();
		// The host and port the fixture's server.cfg gives for its database, with the database on
		// loopback at port 5432.
		assertEquals("127.0.0.1:5432", rest.path("config/server/get/server_name").request().get(String.class));
		// The same property and default that the fixture uses to pick the database.
		assertEquals(System.getProperty("ewms.test.db", "ewms_test"), rest.path("config/server/get/db_name").request().get(String.class));
	}

	@Test
	void serverLog() throws Exception {
		WebTarget rest = RestServerFixture.admin();
		// A level of DEBUG returns messages at every level above it too; the last 1000 are fetched
		// so the startup message is still among them.
		LogMessage[] messages = rest.path("log/message/get/last/type=Logger&count=1000&level=DEBUG").request()
				.get(LogMessage[].class);
		assertTrue(Arrays.stream(messages).anyMatch(m -> m.getType() == LogType.Logger && "Server is running".equals(m.getMessage())));

		// an exception of a resource is answered by the exception mapper: 500 and its message
		Response response = rest.path("log/message/get/last/type=Nothing&count=1&level=DEBUG").request().get();
		// "Nothing" is not a LogType constant, so Enum.valueOf throws IllegalArgumentException,
		// and the exception mapper turns it into a 500.
		assertEquals(500, response.getStatus());
		// The body is the exception's message as plain text, and Enum.valueOf's message starts
		// with "No enum constant".
		assertTrue(response.readEntity(String.class).contains("No enum constant"));
	}

	@Test
	void serverLogLevels() throws Exception {
		WebTarget rest = RestServerFixture.admin();
		// a WARN and a DEBUG through a server logger; the root logs from INFO, so this test's logger
		// is set to DEBUG for its DEBUG to reach the server log
		Configurator.setLevel(ServerRestTest.class.getName(), Level.DEBUG);
		// The logger comes from the server's own LoggerFactory, so its messages land in the log
		// that the REST resource reads.
		Logger logger = Activator.getLoggerFactory().createLogger(ServerRestTest.class.getName());
		// A fresh UUID in both messages keeps earlier messages or other runs from matching.
		String id = UUID.randomUUID().toString();
		logger.warning("warning " + id);
		logger.debug("debug " + id);

		LogMessage[] warnings = rest.path("log/message/get/last/type=Logger&count=1000&level=WARNING").request()
				.get(LogMessage[].class);
		assertTrue(Arrays.stream(warnings).anyMatch(m -> m.getLevel() == LogLevel.WARNING && ("warning " + id).equals(m.getMessage())));
		// With level WARNING, DEBUG entries are filtered out, so the level acts as a minimum.
		assertTrue(Arrays.stream(warnings).noneMatch(m -> ("debug " + id).equals(m.getMessage())));
		LogMessage[] messages = rest.path("log/message/get/last/type=Logger&count=1000&level=DEBUG").request()
				.get(LogMessage[].class);
		assertTrue(Arrays.stream(messages).anyMatch(m -> m.getLevel() == LogLevel.DEBUG && ("debug " + id).equals(m.getMessage())));
	}

	@Test
	void rejectedCoreDataStartLeavesTheArchiveWritable() throws Exception {
		WebTarget rest = RestServerFixture.admin();
		// Long.MAX_VALUE as the core data start is rejected by the server with an error result,
		// not an exception.
		OperationResult result = rest.path("server/set_globalview_core_data_start/ts=" + Long.MAX_VALUE).request()
				.get(OperationResult.class);
		// The result's text serves as the assertion message, so a failure shows what the server
		// answered.
		assertEquals(ResultType.UnexprectedError, result.getType(), result.toString());

		// the archive takes the next write transaction: the rejected call ended its own
		ArchiveStorage storage = ArchiveStorages.getGlobalViewInstance();
		// Runs on another thread with a 10 s limit: if the rejected call still held its write
		// transaction, beginTransaction would block and get would fail with a TimeoutException
		// instead of hanging the test.
		CompletableFuture.runAsync(() -> {
			RADbTransaction<TimeRangeMetadata> trx = storage.beginTransaction();
			// Aborted at once, so the archive stays unchanged.
			storage.abortTransaction(trx);
		}).get(10, TimeUnit.SECONDS);
	}
}
