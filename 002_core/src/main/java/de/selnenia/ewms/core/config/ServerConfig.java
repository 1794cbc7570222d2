/*
 * Holds one public constant naming the DAO namespace for server configuration.
 */
package de.selnenia.ewms.core.config;

public class ServerConfig {	
	public final static String DAO_NAMESPACE = "config/server";
}
