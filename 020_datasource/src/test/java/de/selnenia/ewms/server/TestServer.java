package de.selnenia.ewms.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Starts the server once per test run in a temporary workspace on an empty PostgreSQL database
 * (127.0.0.1:5432, role ewms, database from the system property ewms.test.db, default ewms_test).
 */
public final class TestServer {

	private static boolean started;

	private TestServer() {
	}

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		String db = System.getProperty("ewms.test.db", "ewms_test");
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "ewms", "ewms");
				Statement statement = connection.createStatement()) {
			statement.execute("DROP SCHEMA public CASCADE");
			statement.execute("CREATE SCHEMA public");
		}
		Path workspace = Files.createTempDirectory("ewms-server");
		Path config = Files.createDirectories(workspace.resolve("config"));
		Files.writeString(config.resolve("server.cfg"), String.join("\n",
				"db.host = 127.0.0.1:5432",
				"db.name = " + db,
				"db.login = ewms",
				"db.password = ewms",
				"cache.ram.factory = com.eos.server.cache.java.factory",
				"rawvalues.cluster_size = Hour",
				"global.raster = Second_1",
				"realtime.raster = Second_1", ""));
		Files.writeString(config.resolve("http-server.cfg"), "http.enable = false\n");
		System.setProperty(ResourcesPlugin.INSTANCE_AREA, workspace.toString());
		Server.launch();
		Runtime.getRuntime().addShutdownHook(new Thread(Server::stopHost));
		started = true;
	}
}
