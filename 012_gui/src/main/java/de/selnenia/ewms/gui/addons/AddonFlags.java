package de.selnenia.ewms.gui.addons;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared state between addons in this package, read from event handlers.
 */
class AddonFlags {

	/** Set while a part is being moved to the dashboard */
	static AtomicBoolean reoderInProgress = new AtomicBoolean(false);
}
