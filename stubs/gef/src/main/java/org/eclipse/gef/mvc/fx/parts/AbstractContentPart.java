/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.mvc.fx, not served by any package registry).
 */
package org.eclipse.gef.mvc.fx.parts;

import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.util.Collections;
import java.util.List;

import javafx.scene.Node;

public abstract class AbstractContentPart<V extends Node> extends AbstractVisualPart<V> implements IContentPart<V> {

	private Object content;

	protected abstract SetMultimap<? extends Object, String> doGetContentAnchorages();

	protected abstract List<? extends Object> doGetContentChildren();

	@Override
	public Object getContent() {
		return content;
	}

	@Override
	public void setContent(Object content) {
		// Only stores the content; GEF's part also updates the viewer's content-part map and
		// notifies content listeners.
		this.content = content;
	}

	@Override
	public SetMultimap<? extends Object, String> getContentAnchoragesUnmodifiable() {
		return Multimaps.unmodifiableSetMultimap(doGetContentAnchorages());
	}

	@Override
	public List<? extends Object> getContentChildrenUnmodifiable() {
		return Collections.unmodifiableList(doGetContentChildren());
	}
}
