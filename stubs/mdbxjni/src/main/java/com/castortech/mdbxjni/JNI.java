/*
 * Stand-in for mdbxjni (not served by any package registry): a small sorted key-value store kept in
 * files, with the members the project calls.
 */
package com.castortech.mdbxjni;

/**
 * Version of the store. Touching this class is how the callers make sure the store is ready; the
 * stand-in has no native part to load.
 */
public final class JNI {

	public static final int MDBX_VERSION_MAJOR = 0;

	public static final int MDBX_VERSION_MINOR = 11;

	private JNI() {
	}
}
