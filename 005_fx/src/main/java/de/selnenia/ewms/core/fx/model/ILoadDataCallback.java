package de.selnenia.ewms.core.fx.model;

import de.selnenia.ewms.core.time.ITimeRangeFilter;

/**
 * Called by a view before it loads its data for a time range, e.g. to prepare custom data.
 */
public interface ILoadDataCallback {

	/**
	 * Gets the same time range the view is about to load.
	 */
	void loadData(ITimeRangeFilter timeRangeFilter);
}
