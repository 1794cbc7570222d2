/*
 * Maps the four node identifier kinds to fixed integer codes and back. The static block fills a
 * lookup table once from values(), and from returns null for a null or unknown code.
 */
package de.selnenia.ewms.core.datasource;

import java.util.HashMap;
import java.util.Map;

public enum IdentifierType {
	Numeric(0), String(1), UUID(2), Opaque(3);

	private final int value;
	private static final Map<Integer, IdentifierType> VALUES = new HashMap<Integer, IdentifierType>();

	static {
		for (IdentifierType e : IdentifierType.values()) {
			VALUES.put(e.getValue(), e);
		}
	}

	private IdentifierType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static IdentifierType from(Integer value) {
		if (value == null)
			return null;
		return VALUES.getOrDefault(value, null);
	}
}
