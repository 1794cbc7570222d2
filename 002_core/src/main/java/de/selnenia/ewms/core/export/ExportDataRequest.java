/*
 * Immutable value pairing an export profile with the two instants that bound the range to export.
 * The constructor stores all three as passed, and only getters follow.
 */
package de.selnenia.ewms.core.export;

import java.time.Instant;

public class ExportDataRequest {

	private final ExportDataProfile profile;
	private final Instant from;
	private final Instant to;

	public ExportDataRequest(final ExportDataProfile profile, final Instant from, final Instant to) {
		this.profile = profile;
		this.from = from;
		this.to = to;
	}

	public ExportDataProfile getProfile() {
		return profile;
	}

	public Instant getFrom() {
		return from;
	}

	public Instant getTo() {
		return to;
	}
}
