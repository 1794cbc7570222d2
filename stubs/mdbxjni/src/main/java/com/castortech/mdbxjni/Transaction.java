/*
 * Stand-in for mdbxjni (not served by any package registry), see JNI.
 */
package com.castortech.mdbxjni;

import java.util.Map;
import java.util.TreeMap;

/**
 * A transaction of an {@link Env}. A read-only one reads the map as it was when it began. A
 * read-write one collects its changes, reads them together with the map and hands them to the
 * environment on {@link #commit()}; {@link #abort()} or {@link #close()} without a commit drops them.
 */
public class Transaction {

	/** marks a deleted key among the changes (compared by identity) */
	private static final byte[] DELETED = new byte[0];

	private final Env env;

	private final boolean readOnly;

	private final TreeMap<byte[], byte[]> snapshot;

	private final TreeMap<byte[], byte[]> changes;

	private boolean done;

	Transaction(Env env, TreeMap<byte[], byte[]> snapshot, boolean readOnly) {
		this.env = env;
		this.snapshot = snapshot;
		this.readOnly = readOnly;
		this.changes = readOnly ? null : new TreeMap<>(Env.KEY_ORDER);
	}

	boolean isReadOnly() {
		return readOnly;
	}

	public void commit() {
		checkActive();
		try {
			if (!readOnly && !changes.isEmpty()) {
				env.commit(changes, DELETED);
			}
		} finally {
			finish();
		}
	}

	public void abort() {
		checkActive();
		finish();
	}

	/**
	 * Ends the transaction; changes that were not committed are dropped.
	 */
	public void close() {
		if (!done) {
			finish();
		}
	}

	byte[] get(byte[] key) {
		checkActive();
		byte[] value = changes == null ? null : changes.get(key);
		if (value == null) {
			value = snapshot.get(key);
		} else if (value == DELETED) {
			return null;
		}
		return value == null ? null : value.clone();
	}

	void put(byte[] key, byte[] value) {
		checkWritable();
		changes.put(key.clone(), value.clone());
	}

	boolean delete(byte[] key) {
		checkWritable();
		if (get(key) == null) {
			return false;
		}
		changes.put(key.clone(), DELETED);
		return true;
	}

	/**
	 * The first entry with a key at or after ({@code inclusive}) or after {@code key}, or the first
	 * entry if {@code key} is null; null if there is none. Keys and values are the stored arrays.
	 */
	Map.Entry<byte[], byte[]> seek(byte[] key, boolean inclusive) {
		checkActive();
		while (true) {
			Map.Entry<byte[], byte[]> stored = next(snapshot, key, inclusive);
			if (changes == null) {
				return stored;
			}
			Map.Entry<byte[], byte[]> changed = next(changes, key, inclusive);
			Map.Entry<byte[], byte[]> found = changed != null
					&& (stored == null || Env.KEY_ORDER.compare(changed.getKey(), stored.getKey()) <= 0) ? changed
							: stored;
			if (found == null || found.getValue() != DELETED) {
				return found;
			}
			key = found.getKey();
			inclusive = false;
		}
	}

	private static Map.Entry<byte[], byte[]> next(TreeMap<byte[], byte[]> map, byte[] key, boolean inclusive) {
		if (key == null) {
			return map.firstEntry();
		}
		return inclusive ? map.ceilingEntry(key) : map.higherEntry(key);
	}

	private void checkActive() {
		if (done) {
			throw new IllegalStateException("transaction has ended");
		}
	}

	private void checkWritable() {
		checkActive();
		if (readOnly) {
			throw new IllegalStateException("MDBX_EACCES: read-only transaction");
		}
	}

	private void finish() {
		done = true;
		env.release(this, snapshot);
	}
}
