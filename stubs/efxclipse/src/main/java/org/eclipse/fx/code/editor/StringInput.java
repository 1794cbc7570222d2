/*
 * Stand-in for the e(fx)clipse 3.x code editor API (not served by any package registry).
 */
package org.eclipse.fx.code.editor;

/**
 * An input whose content is text.
 */
public interface StringInput extends Input<String> {
}
