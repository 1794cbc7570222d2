/*
 * Fetches from the REST service, as plain text, the update URL configured for the given product id
 * under config/client.
 */
package de.selnenia.ewms.core.client.config;

import de.selnenia.ewms.core.client.Client;

public class ClientConfigDAO {
	private static final String PREFIX = "config/client";

	public static String getProductUpdateURL(String productId) {
		String url = Client.getWebTarget()
				.path(String.format(PREFIX + "/get/update_url/product_id=%s", productId))
				.request().get(String.class);
		return url;
	}
}
