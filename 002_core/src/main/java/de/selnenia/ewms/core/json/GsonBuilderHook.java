/*
 * Callback handed the shared GsonBuilder to add settings before Gson is created.
 */
package de.selnenia.ewms.core.json;

import com.google.gson.GsonBuilder;

public interface GsonBuilderHook {
	void append(GsonBuilder builder);
}
