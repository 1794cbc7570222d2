/*
 * Stand-in for e(fx)clipse 3.x LifecycleRV (not served by any package registry).
 */
package org.eclipse.fx.ui.services.restart;

/**
 * What the application does after a lifecycle step.
 */
public enum LifecycleRV {
	/** Go on starting. */
	CONTINUE,
	/** Restart with the persisted state cleared. */
	RESTART_CLEAR_STATE,
	/** Stop the application. */
	SHUTDOWN
}
