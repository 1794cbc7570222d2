/*
 * Four identifier kinds, each tied to an integer code, with a reverse lookup table filled once
 * when the enum loads.
 */
package de.selnenia.ewms.core.datasource.opcua;

import java.util.HashMap;
import java.util.Map;

public enum IdentifierType {
	Numeric(0),
	String(1),
	Guid(2),
	Opaque(3);
	
    private final int value;
    IdentifierType(int value) { this.value = value; }
    public int getValue() { return value; }

    private static final Map<Integer,IdentifierType> VALUES = new HashMap<>();
    static {
        for (IdentifierType e: values())
        	VALUES.put(e.getValue(), e);
    }

    /**
     * Null and unknown codes both yield null; for example from(2) gives Guid and from(7) gives
     * null.
     */
    public static IdentifierType from(final Integer value) {
    	if (value == null)
    		return null;
        return VALUES.getOrDefault(value, null);
    }
		
}
