/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.mvc.fx, not served by any package registry).
 */
package org.eclipse.gef.mvc.fx.parts;

import java.util.Map;

import javafx.scene.Node;

/**
 * Viewer adapter creating the part for a content object.
 */
public interface IContentPartFactory {

	IContentPart<? extends Node> createContentPart(Object content, Map<Object, Object> contextMap);
}
