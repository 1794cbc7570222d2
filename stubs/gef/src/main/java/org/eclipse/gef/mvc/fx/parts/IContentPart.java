/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.mvc.fx, not served by any package registry).
 */
package org.eclipse.gef.mvc.fx.parts;

import com.google.common.collect.SetMultimap;

import java.util.List;

import javafx.scene.Node;

/**
 * A part controlling a content object. Its content children become child parts, its content
 * anchorages (content object to role) become anchorages.
 */
public interface IContentPart<V extends Node> extends IVisualPart<V> {

	Object getContent();

	void setContent(Object content);

	SetMultimap<? extends Object, String> getContentAnchoragesUnmodifiable();

	List<? extends Object> getContentChildrenUnmodifiable();
}
