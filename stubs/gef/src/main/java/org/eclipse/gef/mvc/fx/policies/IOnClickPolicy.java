/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.mvc.fx, not served by any package registry).
 */
package org.eclipse.gef.mvc.fx.policies;

import javafx.scene.input.MouseEvent;

/**
 * Part adapter told of mouse clicks on the part's visual (double clicks have a click count of 2).
 */
public interface IOnClickPolicy {

	void click(MouseEvent e);
}
