/*
 * Immutable holder for a 2D characteristic key, set once at construction.
 */
package de.selnenia.ewms.core.characteristic;

public class Characteristic2DDescriptor {

	private final String key;

	
	public Characteristic2DDescriptor(String key) {
		this.key = key;
	}
	
	
	public String getKey() {
		return key;
	}

}
