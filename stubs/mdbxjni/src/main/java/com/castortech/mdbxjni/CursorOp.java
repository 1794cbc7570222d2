/*
 * Stand-in for mdbxjni (not served by any package registry), see JNI.
 */
package com.castortech.mdbxjni;

/**
 * Cursor moves: the first key, the key after the current one, the first key at or after a given key.
 */
public enum CursorOp {
	FIRST, NEXT, SET_RANGE
}
