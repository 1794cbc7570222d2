package de.selnenia.ewms.server;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Starts the server in a workspace whose server.cfg names the test database (system property
 * ewms.test.db, default ewms_test) on 127.0.0.1:5432, with the OPC UA server enabled on the port.
 */
public final class TestServer {

	private TestServer() {
	}

	public static void launch(Path workspace, int opcUaPort) throws Exception {
		Files.createDirectories(workspace.resolve("config"));
		Files.writeString(workspace.resolve("config/server.cfg"), String.join("\n", "db.host = 127.0.0.1:5432",
				"db.name = " + System.getProperty("ewms.test.db", "ewms_test"), "db.login = ewms", "db.password = ewms",
				"cache.ram.factory = com.eos.server.cache.java.factory", "rawvalues.cluster_size = Minute_1",
				"global.raster = Second_5", "realtime.raster = Milli_250"));
		Files.writeString(workspace.resolve("config/opcua-server.cfg"),
				String.join("\n", "opcua.server.enable = true", "opcua.server.tcp_port = " + opcUaPort));
		System.setProperty(ResourcesPlugin.INSTANCE_AREA, workspace.toString());
		Server.launch();
	}

	public static void stop() {
		Server.stopHost();
	}
}
