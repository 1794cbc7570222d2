package de.selnenia.ewms.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Starts the server once per test run in a temporary workspace on an empty PostgreSQL database
 * (127.0.0.1:5432, role ewms, database from the system property ewms.test.db, default ewms_test).
 */
public final class TestServer {

	/**
	 * Non-null while a server started here runs. Later starts then return it and ignore their
	 * arguments.
	 */
	private static Path workspace;

	private TestServer() {
	}

	/** The server with both views at one second and HTTP disabled. */
	public static Path start() throws Exception {
		return start("Second_1", "Second_1", Map.of());
	}

	/**
	 * The server with the rasters of its global and realtime views and further files of its config
	 * folder (name to content; http-server.cfg disables HTTP unless given); its workspace.
	 */
	public static synchronized Path start(String globalRaster, String realtimeRaster, Map<String, String> config)
			throws Exception {
		if (workspace != null) {
			return workspace;
		}
		String db = System.getProperty("ewms.test.db", "ewms_test");
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "ewms", "ewms");
				Statement statement = connection.createStatement()) {
			// Drops every table of the test database, so each test run starts on an empty schema.
			statement.execute("DROP SCHEMA public CASCADE");
			statement.execute("CREATE SCHEMA public");
		}
		Path folder = Files.createTempDirectory("ewms-server");
		Path configFolder = Files.createDirectories(folder.resolve("config"));
		Files.writeString(configFolder.resolve("server.cfg"), String.join("\n",
				"db.host = 127.0.0.1:5432",
				"db.name = " + db,
				"db.login = ewms",
				"db.password = ewms",
				"cache.ram.factory = com.eos.server.cache.java.factory",
				"rawvalues.cluster_size = Hour",
				"global.raster = " + globalRaster,
				"realtime.raster = " + realtimeRaster, ""));
		// Written before the extra files, so an http-server.cfg in config overwrites it.
		Files.writeString(configFolder.resolve("http-server.cfg"), "http.enable = false\n");
		for (Map.Entry<String, String> file : config.entrySet()) {
			Files.writeString(configFolder.resolve(file.getKey()), file.getValue());
		}
		System.setProperty(ResourcesPlugin.INSTANCE_AREA, folder.toString());
		Server.launch();
		// Stops the server when the JVM ends, even if stop is never called.
		Runtime.getRuntime().addShutdownHook(new Thread(Server::stopHost));
		workspace = folder;
		return workspace;
	}

	/** Stops the server; a later start starts a new one. */
	public static synchronized void stop() {
		Server.stopHost();
		workspace = null;
	}
}
