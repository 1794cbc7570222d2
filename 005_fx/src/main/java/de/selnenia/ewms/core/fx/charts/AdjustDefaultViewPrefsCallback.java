/*
 * Single-method callback that receives 2D chart view preferences and returns nothing.
 */
package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ewms.core.charts.viewprefs.Chart2DViewPrefs;

public interface AdjustDefaultViewPrefsCallback {
	
	public void adjustViewPrefs(Chart2DViewPrefs viewPrefs);
}
