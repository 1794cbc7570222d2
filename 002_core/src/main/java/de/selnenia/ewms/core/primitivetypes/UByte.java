/*
 * Range-checked unsigned byte stored in a short, since Java's byte cannot hold 128 to 255; the
 * Number views widen the value without loss.
 */
package de.selnenia.ewms.core.primitivetypes;

/**
 * An unsigned 8-bit integer (0 to 255), as OPC UA uses it, e.g. for access levels.
 */
public final class UByte extends Number implements Comparable<UByte> {

	private static final long serialVersionUID = 1L;

	public static final short MAX_VALUE = 0xFF;

	private final short value;

	private UByte(long value) {
		// Anything outside 0 to 255 fails, so valueOf(256) and valueOf(-1) throw
		// NumberFormatException instead of wrapping.
		if (value < 0 || value > MAX_VALUE) {
			throw new NumberFormatException("Value is out of range for an unsigned byte: " + value);
		}
		this.value = (short) value;
	}

	public static UByte valueOf(long value) {
		return new UByte(value);
	}

	@Override
	public int intValue() {
		return value;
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
	public int compareTo(UByte o) {
		return Short.compare(value, o.value);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UByte && ((UByte) obj).value == value;
	}

	@Override
	public int hashCode() {
		// The value itself serves as a hash that is consistent with equals.
		return value;
	}

	@Override
	public String toString() {
		return Short.toString(value);
	}
}
