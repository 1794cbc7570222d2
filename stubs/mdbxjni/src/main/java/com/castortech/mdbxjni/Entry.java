/*
 * Stand-in for mdbxjni (not served by any package registry), see JNI.
 */
package com.castortech.mdbxjni;

/**
 * A key and its value as a cursor found them; both are copies the caller may change.
 */
public class Entry {

	private final byte[] key;
	private final byte[] value;

	Entry(byte[] key, byte[] value) {
		this.key = key.clone();
		this.value = value.clone();
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getValue() {
		return value;
	}
}
