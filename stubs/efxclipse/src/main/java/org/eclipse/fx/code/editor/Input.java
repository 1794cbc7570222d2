/*
 * Stand-in for the e(fx)clipse 3.x code editor API (not served by any package registry).
 */
package org.eclipse.fx.code.editor;

/**
 * The content an editor shows and edits.
 *
 * @param <T> the type of the content
 */
public interface Input<T> {

	T getData();

	void setData(T data);
}
