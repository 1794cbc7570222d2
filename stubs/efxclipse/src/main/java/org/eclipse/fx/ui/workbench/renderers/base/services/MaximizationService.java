/*
 * Stand-in for e(fx)clipse 3.x MaximizationService (not served by any package registry).
 */
package org.eclipse.fx.ui.workbench.renderers.base.services;

import org.eclipse.e4.ui.model.application.ui.MUIElement;

/**
 * Maximizes one element of a window and restores the layout.
 */
public interface MaximizationService {

	boolean isMaximized(MUIElement element);

	void maximize(MUIElement element);

	void restore();
}
