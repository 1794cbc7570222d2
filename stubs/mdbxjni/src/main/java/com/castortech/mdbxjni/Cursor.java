/*
 * Stand-in for mdbxjni (not served by any package registry), see JNI.
 */
package com.castortech.mdbxjni;

import java.util.Map;

/**
 * Walks the keys of a {@link Transaction} in order. The cursor remembers the key it stands on, so it
 * keeps its place when the transaction writes: after {@link #delete()} the next move goes to the key
 * that followed the deleted one.
 */
public class Cursor {

	private final Transaction txn;

	private byte[] position;

	private boolean ended;

	Cursor(Transaction txn) {
		this.txn = txn;
	}

	/**
	 * Moves to the first key ({@link CursorOp#FIRST}) or the next one ({@link CursorOp#NEXT}; from the
	 * first if the cursor stands nowhere yet).
	 *
	 * @return the entry moved to, or null if there is none
	 */
	public Entry get(CursorOp op) {
		switch (op) {
		case FIRST:
			return moveTo(txn.seek(null, true));
		case NEXT:
			return ended ? null : moveTo(txn.seek(position, position == null));
		default:
			throw new IllegalArgumentException(op + " needs a key");
		}
	}

	/**
	 * Moves to the first key at or after {@code key} ({@link CursorOp#SET_RANGE}).
	 *
	 * @return the entry moved to, or null if there is none
	 */
	public Entry get(CursorOp op, byte[] key) {
		if (op != CursorOp.SET_RANGE) {
			throw new IllegalArgumentException(op + " takes no key");
		}
		return moveTo(txn.seek(key, true));
	}

	/**
	 * Deletes the key the cursor stands on.
	 */
	public void delete() {
		if (position == null) {
			throw new IllegalStateException("cursor stands on no key");
		}
		txn.delete(position);
	}

	public void close() {
		position = null;
	}

	private Entry moveTo(Map.Entry<byte[], byte[]> entry) {
		if (entry == null) {
			position = null;
			ended = true;
			return null;
		}
		position = entry.getKey();
		ended = false;
		return new Entry(entry.getKey(), entry.getValue());
	}
}
