/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.zest.fx, not served by any package registry).
 */
package org.eclipse.gef.zest.fx.parts;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.Map;

import javafx.scene.Node;

import org.eclipse.gef.graph.Edge;
import org.eclipse.gef.graph.Graph;
import org.eclipse.gef.mvc.fx.parts.IContentPart;
import org.eclipse.gef.mvc.fx.parts.IContentPartFactory;

/**
 * Creates the parts of graphs, nodes and edges; the injector gives each part its adapters.
 */
public class ZestFxContentPartFactory implements IContentPartFactory {

	@Inject
	private Injector injector;

	@Override
	public IContentPart<? extends Node> createContentPart(Object content, Map<Object, Object> contextMap) {
		IContentPart<? extends Node> part;
		if (content instanceof Graph)
			part = new GraphPart();
		else if (content instanceof org.eclipse.gef.graph.Node)
			part = new NodePart();
		else if (content instanceof Edge)
			part = new EdgePart();
		else
			throw new IllegalArgumentException("No part for content " + content);
		injector.injectMembers(part);
		return part;
	}
}
