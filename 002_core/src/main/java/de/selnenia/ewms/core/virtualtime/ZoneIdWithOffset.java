/*
 * Pairs a zone id, whose rules give wall-clock time, with a fixed offset that VirtualZone
 * subtracts from it; parse and toString share one text form.
 */
package de.selnenia.ewms.core.virtualtime;

import java.time.ZoneId;
import java.time.ZoneOffset;

public class ZoneIdWithOffset {
	final ZoneId zoneId;
	final ZoneOffset zoneOffset;

	public ZoneIdWithOffset(ZoneId zoneId, ZoneOffset zoneOffset) {
		this.zoneId = zoneId;
		this.zoneOffset = zoneOffset;
	}

	public ZoneId getZoneId() {
		return zoneId;
	}

	public ZoneOffset getZoneOffset() {
		return zoneOffset;
	}

	public static ZoneIdWithOffset parse(String s) throws IllegalArgumentException {
		// Exactly one space must separate the tokens, e.g. "UTC +01:00"; bad tokens fail in
		// ZoneId.of or ZoneOffset.of.
		final String[] parts = s.trim().split(" ");
		if (parts.length != 2) {
			throw new IllegalArgumentException("Cannot parse ZoneIdWithOffset definition");
		}
		return new ZoneIdWithOffset(ZoneId.of(parts[0].trim()), ZoneOffset.of(parts[1].trim()));
	}

	@Override
	public String toString() {
		return zoneId.toString() + " " + zoneOffset.toString();
	}
}
