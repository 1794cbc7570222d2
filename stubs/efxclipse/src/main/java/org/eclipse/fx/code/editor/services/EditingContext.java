/*
 * Stand-in for the e(fx)clipse 3.x code editor API (not served by any package registry).
 */
package org.eclipse.fx.code.editor.services;

import java.util.function.IntConsumer;

/**
 * The editing state of an editor, served in its context.
 */
public interface EditingContext {

	/** Calls the listener with the new caret offset on every caret move. */
	void registerOnCaretOffsetChanged(IntConsumer listener);
}
