/*
 * Stand-in for the maker's Hibernate library (not served by any package registry).
 */
package de.selnenia.hibernate.model;

/**
 * Where the database of one SQL server type is: the server (host, optionally with ":port") and
 * the database name.
 */
public class ServerConfiguration {

	private final String serverName;
	private final String dbName;

	public ServerConfiguration(String serverName, String dbName) {
		this.serverName = serverName;
		this.dbName = dbName;
	}

	public String getServerName() {
		return serverName;
	}

	public String getDbName() {
		return dbName;
	}
}
