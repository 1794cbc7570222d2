/*
 * Stand-in for e(fx)clipse 3.x RestartService (not served by any package registry).
 */
package org.eclipse.fx.ui.services.restart;

/**
 * Restarts or stops the running application; the application provides it.
 */
public interface RestartService {

	void restart(boolean clearState);

	void shutdown();
}
