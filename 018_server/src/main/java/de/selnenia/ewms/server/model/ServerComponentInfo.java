package de.selnenia.ewms.server.model;

/**
 * Identifies a server component: its id and its version.
 */
public class ServerComponentInfo {

	private final String id;
	private final String version;

	public ServerComponentInfo(String id, String version) {
		this.id = id;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		// Id and version joined by one space, e.g. "core 1.3.0"; a null part prints as "null".
		return id + " " + version;
	}
}
