package de.selnenia.ewms.core.units;

import java.util.Objects;

/**
 * A context in which values are shown or entered (see UsageDomains); a physical unit may name its
 * own measuring unit for each domain. Domains are equal when their names are.
 */
public class UsageDomain {

	private final String name;

	public UsageDomain(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the name counts; two domains with null names are equal.
		return obj instanceof UsageDomain && Objects.equals(((UsageDomain) obj).name, name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		// Null when built with a null name.
		return name;
	}
}
