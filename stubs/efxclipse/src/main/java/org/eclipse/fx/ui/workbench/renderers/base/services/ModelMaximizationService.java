/*
 * Stand-in for the e(fx)clipse 3.x MaximizationService implementation (not served by any package
 * registry).
 */
package org.eclipse.fx.ui.workbench.renderers.base.services;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

/**
 * Maximizes an element through the model: every element beside it and beside its containers, up
 * to its window, is made invisible, and made visible again on restore. Other perspectives are left
 * alone. The renderer shows what the model's visible flags say.
 */
public class ModelMaximizationService implements MaximizationService {

	private MUIElement maximized;
	private final List<MUIElement> hidden = new ArrayList<>();

	@Override
	public boolean isMaximized(MUIElement element) {
		return element != null && element == this.maximized;
	}

	@Override
	public void maximize(MUIElement element) {
		restore();
		MUIElement current = element;
		while (!(current instanceof MWindow)) {
			// an element shared between perspectives hangs in the model by its current placeholder
			MUIElement node = current.getCurSharedRef() != null ? current.getCurSharedRef() : current;
			MElementContainer<?> parent = node.getParent();
			if (parent == null) {
				break;
			}
			if (!(parent instanceof MPerspectiveStack)) {
				for (MUIElement sibling : parent.getChildren()) {
					if (sibling != node && sibling.isVisible()) {
						sibling.setVisible(false);
						this.hidden.add(sibling);
					}
				}
			}
			current = parent;
		}
		this.maximized = element;
	}

	@Override
	public void restore() {
		this.hidden.forEach(e -> e.setVisible(true));
		this.hidden.clear();
		this.maximized = null;
	}
}
