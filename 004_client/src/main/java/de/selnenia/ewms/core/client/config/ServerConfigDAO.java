/*
 * Asks the REST service under config/server for the server name and the database name, each
 * returned as the raw string body of a GET request.
 */
package de.selnenia.ewms.core.client.config;

import de.selnenia.ewms.core.client.Client;

public class ServerConfigDAO {
	private static final String PREFIX = "config/server";

	public static String getServerName() {
		String serverName = Client.getWebTarget()
				.path(String.format(PREFIX + "/get/server_name"))
				.request().get(String.class);
		return serverName;
	}

	public static String getDbName() {
		String dbName = Client.getWebTarget()
				.path(String.format(PREFIX + "/get/db_name"))
				.request().get(String.class);
		return dbName;
	}
}
