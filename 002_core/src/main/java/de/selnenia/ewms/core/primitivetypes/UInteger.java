/*
 * Range-checked unsigned 32-bit integer held in a long, since Java's int cannot hold values above
 * 2147483647.
 */
package de.selnenia.ewms.core.primitivetypes;

/**
 * An unsigned 32-bit integer (0 to 4294967295), as OPC UA uses it.
 */
public final class UInteger extends Number implements Comparable<UInteger> {

	private static final long serialVersionUID = 1L;

	public static final long MAX_VALUE = 0xFFFFFFFFL;

	private final long value;

	private UInteger(long value) {
		// Out-of-range input throws NumberFormatException, e.g. valueOf(4294967296L) or
		// valueOf(-1).
		if (value < 0 || value > MAX_VALUE) {
			throw new NumberFormatException("Value is out of range for an unsigned integer: " + value);
		}
		this.value = value;
	}

	public static UInteger valueOf(long value) {
		return new UInteger(value);
	}

	@Override
	public int intValue() {
		// Narrows to int, so values above 2147483647 come out negative, e.g. 4294967295 gives -1;
		// longValue keeps the true value.
		return (int) value;
	}

	@Override
	public long longValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public int compareTo(UInteger o) {
		// Compares the long values, so the order is the unsigned order.
		return Long.compare(value, o.value);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UInteger && ((UInteger) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
