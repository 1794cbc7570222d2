/*
 * Stand-in for mdbxjni (not served by any package registry), see JNI.
 */
package com.castortech.mdbxjni;

/**
 * The main database of an {@link Env}: reads and writes go through a {@link Transaction}. Keys and
 * values are copied in and out, so callers may reuse or change their arrays.
 */
public class Database {

	Database() {
	}

	/**
	 * @return the value of {@code key}, or null if there is none
	 */
	public byte[] get(Transaction tx, byte[] key) {
		return tx.get(key);
	}

	public void put(Transaction tx, byte[] key, byte[] value) {
		tx.put(key, value);
	}

	/**
	 * @return whether the key was there
	 */
	public boolean delete(Transaction tx, byte[] key) {
		return tx.delete(key);
	}

	public Cursor openCursor(Transaction tx) {
		return new Cursor(tx);
	}

	/**
	 * Releases the handle; the data stays in the environment.
	 */
	public void close() {
	}
}
