/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.common, not served by any package registry).
 */
package org.eclipse.gef.common.adapt;

import java.util.Objects;

/**
 * Key of an adapter: its type and its role. Keys made by {@link #defaultRole()} and
 * {@link #role(String)} carry no type; they are used in adapter map bindings, where the type is
 * taken from the bound adapter.
 */
public final class AdapterKey<T> {

	public static final String DEFAULT_ROLE = "default";

	/**
	 * A Class, where GEF keys by TypeToken, so type arguments are lost.
	 */
	private final Class<T> key;
	private final String role;

	private AdapterKey(Class<T> key, String role) {
		this.key = key;
		this.role = Objects.requireNonNull(role);
	}

	public static <T> AdapterKey<T> get(Class<T> key) {
		return get(key, DEFAULT_ROLE);
	}

	public static <T> AdapterKey<T> get(Class<T> key, String role) {
		return new AdapterKey<>(Objects.requireNonNull(key), role);
	}

	public static AdapterKey<?> defaultRole() {
		return role(DEFAULT_ROLE);
	}

	public static AdapterKey<?> role(String role) {
		return new AdapterKey<Object>(null, role);
	}

	public Class<T> getKey() {
		return key;
	}

	public String getRole() {
		return role;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AdapterKey<?> other && Objects.equals(key, other.key) && role.equals(other.role);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, role);
	}
}
