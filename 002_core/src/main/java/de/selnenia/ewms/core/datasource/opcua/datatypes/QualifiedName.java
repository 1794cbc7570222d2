/*
 * Immutable pair of a namespace index and a name with value equality, so it can serve as a map
 * key; it prints as index:name.
 */
package de.selnenia.ewms.core.datasource.opcua.datatypes;

import java.util.Objects;

/**
 * A name qualified by the index of its namespace, e.g. the browse name of a node.
 */
public final class QualifiedName {

	private final int namespaceIndex;
	private final String name;

	public QualifiedName() {
		this(0, "");
	}

	public QualifiedName(int namespaceIndex, String name) {
		this.namespaceIndex = namespaceIndex;
		this.name = name;
	}

	public int getNamespaceIndex() {
		return namespaceIndex;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		QualifiedName that = (QualifiedName) o;
		// Both parts must match; a null name equals only another null name.
		return namespaceIndex == that.namespaceIndex && Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespaceIndex, name);
	}

	@Override
	public String toString() {
		// For example, index 2 and name Temperature print as 2:Temperature.
		return String.format("%d:%s", namespaceIndex, name);
	}
}
