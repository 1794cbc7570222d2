/*
 * Implemented by entities that JsonParser notifies through beforeWriteToJson just before
 * serializing them.
 */
package de.selnenia.ewms.core.json;

public interface JsonElement {
	void beforeWriteToJson();

}
