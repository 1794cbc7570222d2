/*
 * Reads toolbox descriptors from the server, either one by string id or all of them, with no error
 * handling of its own.
 */
package de.selnenia.ewms.core.client.datasource;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.datasource.ToolboxDescriptor;

public class ToolboxDAO {
	private final static String PREFIX = "datasource/toolbox_descriptor";
	
	/**
	 * The id string is inserted into the path unchanged, so characters with meaning in a path
	 * would change the request.
	 */
	public static ToolboxDescriptor get(String id) {
		return Client.getWebTarget()
				.path(String.format("%s/get/id=%s", PREFIX, id))
				.request()
				.get(ToolboxDescriptor.class);
	}
	
	public static ToolboxDescriptor[] getAll() {
		return Client.getWebTarget()
				.path(String.format("%s/get_all", PREFIX))
				.request()
				.get(ToolboxDescriptor[].class);
	}
}
