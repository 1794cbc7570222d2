/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.mvc.fx, not served by any package registry).
 */
package org.eclipse.gef.mvc.fx.parts;

import javafx.scene.Node;

import org.eclipse.gef.common.adapt.IAdaptable;
import org.eclipse.gef.mvc.fx.viewer.IViewer;

/**
 * The top part of a viewer, an adapter of that viewer; the parts of the viewer's contents are its
 * children.
 */
public interface IRootPart<V extends Node> extends IVisualPart<V>, IAdaptable.Bound<IViewer> {
}
