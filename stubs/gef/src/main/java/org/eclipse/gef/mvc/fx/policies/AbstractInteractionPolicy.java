/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.mvc.fx, not served by any package registry).
 */
package org.eclipse.gef.mvc.fx.policies;

import javafx.scene.Node;

import org.eclipse.gef.common.adapt.IAdaptable;
import org.eclipse.gef.mvc.fx.parts.IVisualPart;

/**
 * Base of policies reacting to user input; the host is the part the policy is an adapter of.
 */
public abstract class AbstractInteractionPolicy implements IAdaptable.Bound<IVisualPart<? extends Node>> {

	private IVisualPart<? extends Node> host;

	@Override
	public IVisualPart<? extends Node> getAdaptable() {
		return host;
	}

	@Override
	public void setAdaptable(IVisualPart<? extends Node> adaptable) {
		this.host = adaptable;
	}

	public IVisualPart<? extends Node> getHost() {
		return getAdaptable();
	}
}
