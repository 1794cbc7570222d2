/*
 * Wraps a 32-bit OPC UA status code and classifies it by its two severity bits, compared against
 * the GOOD, UNCERTAIN and BAD constants.
 */
package de.selnenia.ewms.core.datasource.opcua;

/**
 * The OPC UA status code of a signal value. The two highest bits hold the severity: 00 good,
 * 01 uncertain, 10 bad.
 */
public final class SignalStatusCode {

	public static final SignalStatusCode GOOD = new SignalStatusCode(0x00000000L);
	public static final SignalStatusCode UNCERTAIN = new SignalStatusCode(0x40000000L);
	public static final SignalStatusCode BAD = new SignalStatusCode(0x80000000L);

	private static final long SEVERITY_MASK = 0xC0000000L;

	private final long value;

	public SignalStatusCode(long value) {
		// Keeps only the low 32 bits, so -1L becomes 0xFFFFFFFF.
		this.value = value & 0xFFFFFFFFL;
	}

	public long getValue() {
		return value;
	}

	public boolean isGood() {
		// Only the severity bits count: 0x80350000 masked gives 0x80000000, which isBad matches;
		// when both bits are set, none of the three checks is true.
		return (value & SEVERITY_MASK) == GOOD.value;
	}

	public boolean isUncertain() {
		return (value & SEVERITY_MASK) == UNCERTAIN.value;
	}

	public boolean isBad() {
		return (value & SEVERITY_MASK) == BAD.value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SignalStatusCode && ((SignalStatusCode) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return String.format("0x%08X", value);
	}
}
