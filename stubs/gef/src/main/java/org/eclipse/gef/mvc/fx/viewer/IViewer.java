/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.mvc.fx, not served by any package registry).
 */
package org.eclipse.gef.mvc.fx.viewer;

import java.util.Map;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;

import org.eclipse.gef.common.adapt.IAdaptable;
import org.eclipse.gef.mvc.fx.domain.IDomain;
import org.eclipse.gef.mvc.fx.parts.IContentPart;
import org.eclipse.gef.mvc.fx.parts.IRootPart;
import org.eclipse.gef.mvc.fx.parts.IVisualPart;

/**
 * A viewer shows its contents on its canvas: for each content object its content part factory
 * (an adapter) creates a part below the root part (another adapter).
 */
public interface IViewer extends IAdaptable, IAdaptable.Bound<IDomain> {

	Parent getCanvas();

	ObservableList<Object> getContents();

	IRootPart<? extends Node> getRootPart();

	Map<Object, IContentPart<? extends Node>> getContentPartMap();

	Map<Node, IVisualPart<? extends Node>> getVisualPartMap();

	IDomain getDomain();

	void activate();
}
