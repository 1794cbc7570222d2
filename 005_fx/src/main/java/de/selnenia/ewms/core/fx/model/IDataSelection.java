package de.selnenia.ewms.core.fx.model;

import java.time.Instant;

/**
 * A selected data item of a view: the end timestamp of its interval and the selected object (a
 * point, a list of items or a structure object; may be null).
 */
public interface IDataSelection {

	/**
	 * The end of the selected item's interval, not its start.
	 */
	Instant getEndTimestamp();

	Object getObject();
}
