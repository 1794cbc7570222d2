/*
 * Stand-in for the maker's e4 UI library (not served by any package registry).
 */
package de.selnenia.ui.utils.e4;

/**
 * A value to put into the context of a new part under the given name.
 */
public class NamedContextValue {

	private final String name;
	private final Object value;

	public NamedContextValue(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
