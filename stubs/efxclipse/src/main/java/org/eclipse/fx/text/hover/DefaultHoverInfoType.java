/*
 * Stand-in for the e(fx)clipse 3.x text hover API (not served by any package registry).
 */
package org.eclipse.fx.text.hover;

/**
 * The usual kinds of hovers.
 */
public enum DefaultHoverInfoType implements HoverInfoType {
	DOCUMENTATION, INFO, WARNING, ERROR
}
