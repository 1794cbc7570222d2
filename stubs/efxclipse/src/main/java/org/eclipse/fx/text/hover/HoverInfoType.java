/*
 * Stand-in for the e(fx)clipse 3.x text hover API (not served by any package registry).
 */
package org.eclipse.fx.text.hover;

/**
 * The kind of a {@link HoverInfo}.
 */
public interface HoverInfoType {
}
