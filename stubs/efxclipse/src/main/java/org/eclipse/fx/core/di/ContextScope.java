/*
 * Stand-in for e(fx)clipse 3.x ContextScope (not served by any package registry).
 */
package org.eclipse.fx.core.di;

/**
 * Where a {@link ContextValue} publishes the values set on it.
 */
public enum ContextScope {
	/** The context of the injected object. */
	LOCAL,
	/** The application context. */
	APPLICATION,
	/** The context that declared the key modifiable ({@code IEclipseContext.modify}). */
	DYNAMIC
}
