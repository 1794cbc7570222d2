/*
 * Stand-in for e(fx)clipse 3.x UISynchronize (not served by any package registry).
 */
package org.eclipse.fx.ui.services.sync;

import org.eclipse.fx.core.ThreadSynchronize;

/**
 * The {@link ThreadSynchronize} of the UI; the host serves one object under both types.
 */
public interface UISynchronize extends ThreadSynchronize {
}
