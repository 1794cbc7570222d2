/*
 * Holds the end timestamp and object passed to the constructor and returns them unchanged; either
 * may be null.
 */
package de.selnenia.ewms.core.fx.model;

import java.time.Instant;

/**
 * Immutable {@link IDataSelection}.
 */
public class DataSelection implements IDataSelection {

	private final Instant endTimestamp;
	private final Object object;

	public DataSelection(Instant endTimestamp, Object object) {
		this.endTimestamp = endTimestamp;
		this.object = object;
	}

	@Override
	public Instant getEndTimestamp() {
		return endTimestamp;
	}

	@Override
	public Object getObject() {
		return object;
	}
}
