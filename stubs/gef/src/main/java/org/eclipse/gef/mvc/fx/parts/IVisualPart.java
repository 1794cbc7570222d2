/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.mvc.fx, not served by any package registry).
 */
package org.eclipse.gef.mvc.fx.parts;

import com.google.common.collect.Multiset;
import com.google.common.collect.SetMultimap;

import java.util.List;

import javafx.scene.Node;

import org.eclipse.gef.common.adapt.IAdaptable;
import org.eclipse.gef.mvc.fx.viewer.IViewer;

/**
 * A controller of one JavaFX visual. Parts form a tree (parent and children) below the viewer's
 * root part, and are linked across it by anchorages: an anchored part (e.g. an edge) depends on
 * its anchorages (e.g. the nodes it connects).
 */
public interface IVisualPart<V extends Node> extends IAdaptable {

	V getVisual();

	void refreshVisual();

	IVisualPart<? extends Node> getParent();

	void setParent(IVisualPart<? extends Node> parent);

	IRootPart<? extends Node> getRoot();

	IViewer getViewer();

	List<IVisualPart<? extends Node>> getChildrenUnmodifiable();

	void addChild(IVisualPart<? extends Node> child);

	void removeChild(IVisualPart<? extends Node> child);

	SetMultimap<IVisualPart<? extends Node>, String> getAnchoragesUnmodifiable();

	Multiset<IVisualPart<? extends Node>> getAnchoredsUnmodifiable();

	void attachToAnchorage(IVisualPart<? extends Node> anchorage, String role);

	void detachFromAnchorage(IVisualPart<? extends Node> anchorage, String role);

	void addAnchored(IVisualPart<? extends Node> anchored);

	void removeAnchored(IVisualPart<? extends Node> anchored);

	void activate();

	void deactivate();

	boolean isActive();
}
