/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.mvc.fx, not served by any package registry).
 */
package org.eclipse.gef.mvc.fx.viewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

import org.eclipse.gef.common.adapt.AdaptableSupport;
import org.eclipse.gef.common.adapt.AdapterKey;
import org.eclipse.gef.fx.nodes.InfiniteCanvas;
import org.eclipse.gef.mvc.fx.domain.IDomain;
import org.eclipse.gef.mvc.fx.models.GridModel;
import org.eclipse.gef.mvc.fx.parts.IContentPart;
import org.eclipse.gef.mvc.fx.parts.IContentPartFactory;
import org.eclipse.gef.mvc.fx.parts.IRootPart;
import org.eclipse.gef.mvc.fx.parts.IVisualPart;
import org.eclipse.gef.mvc.fx.policies.IOnClickPolicy;

/**
 * Viewer drawing into an {@link InfiniteCanvas}. Setting the contents replaces all content parts:
 * parts are created for the contents and, recursively, for their content children, then attached
 * to their content anchorages, refreshed and (in an active viewer) activated. Mouse clicks go to
 * the {@link IOnClickPolicy} adapters of the part under the pointer, or of its nearest ancestor
 * that has any.
 */
public class InfiniteCanvasViewer implements IViewer {

	private final AdaptableSupport<IViewer> ads = new AdaptableSupport<>(this);
	private final InfiniteCanvas canvas = new InfiniteCanvas();
	private final ObservableList<Object> contents = FXCollections.observableArrayList();
	private final Map<Object, IContentPart<? extends Node>> contentPartMap = new IdentityHashMap<>();
	private final Map<Node, IVisualPart<? extends Node>> visualPartMap = new HashMap<>();
	private IDomain domain;
	private boolean active;

	public InfiniteCanvasViewer() {
		contents.addListener((InvalidationListener) o -> refreshContents());
		canvas.addEventHandler(MouseEvent.MOUSE_CLICKED, this::click);
	}

	@Override
	public InfiniteCanvas getCanvas() {
		return canvas;
	}

	@Override
	public ObservableList<Object> getContents() {
		return contents;
	}

	@SuppressWarnings("unchecked")
	@Override
	public IRootPart<? extends Node> getRootPart() {
		return getAdapter(IRootPart.class);
	}

	@Override
	public Map<Object, IContentPart<? extends Node>> getContentPartMap() {
		return Collections.unmodifiableMap(contentPartMap);
	}

	@Override
	public Map<Node, IVisualPart<? extends Node>> getVisualPartMap() {
		return Collections.unmodifiableMap(visualPartMap);
	}

	@Override
	public IDomain getDomain() {
		return domain;
	}

	@Override
	public IDomain getAdaptable() {
		return domain;
	}

	@Override
	public void setAdaptable(IDomain domain) {
		this.domain = domain;
	}

	@Override
	public void activate() {
		if (active)
			return;
		active = true;
		GridModel gridModel = getAdapter(GridModel.class);
		if (gridModel != null)
			canvas.showGridProperty().bind(gridModel.showGridProperty());
		IRootPart<? extends Node> root = getRootPart();
		// The root visual is put on the canvas first, so the root part finds its scene when it
		// activates.
		canvas.getContentGroup().getChildren().setAll(root.getVisual());
		visualPartMap.put(root.getVisual(), root);
		root.activate();
	}

	/**
	 * Every change to the contents removes all parts and creates new ones for the whole content
	 * tree, while in GEF the root part's ContentBehavior synchronizes the parts and keeps those
	 * whose content object is still present.
	 */
	private void refreshContents() {
		IRootPart<? extends Node> root = getRootPart();
		for (IVisualPart<? extends Node> child : new ArrayList<>(root.getChildrenUnmodifiable())) {
			root.removeChild(child);
			unregister(child);
		}
		IContentPartFactory factory = getAdapter(IContentPartFactory.class);
		List<IContentPart<? extends Node>> created = new ArrayList<>();
		for (Object content : contents)
			createPart(factory, root, content, created);
		for (IContentPart<? extends Node> part : created)
			for (Map.Entry<? extends Object, String> anchorage : part.getContentAnchoragesUnmodifiable().entries()) {
				IContentPart<? extends Node> anchoragePart = contentPartMap.get(anchorage.getKey());
				if (anchoragePart != null)
					part.attachToAnchorage(anchoragePart, anchorage.getValue());
			}
		for (IContentPart<? extends Node> part : created)
			part.refreshVisual();
		if (root.isActive())
			for (IVisualPart<? extends Node> child : root.getChildrenUnmodifiable())
				child.activate();
	}

	private void createPart(IContentPartFactory factory, IVisualPart<? extends Node> parent, Object content, List<IContentPart<? extends Node>> created) {
		IContentPart<? extends Node> part = factory.createContentPart(content, new HashMap<>());
		part.setContent(content);
		contentPartMap.put(content, part);
		parent.addChild(part);
		visualPartMap.put(part.getVisual(), part);
		created.add(part);
		for (Object child : part.getContentChildrenUnmodifiable())
			createPart(factory, part, child, created);
	}

	private void unregister(IVisualPart<? extends Node> part) {
		for (IVisualPart<? extends Node> child : part.getChildrenUnmodifiable())
			unregister(child);
		for (Map.Entry<IVisualPart<? extends Node>, String> anchorage : new ArrayList<>(part.getAnchoragesUnmodifiable().entries()))
			part.detachFromAnchorage(anchorage.getKey(), anchorage.getValue());
		visualPartMap.remove(part.getVisual());
		if (part instanceof IContentPart<? extends Node> contentPart)
			contentPartMap.remove(contentPart.getContent());
	}

	private void click(MouseEvent event) {
		if (!active || !(event.getTarget() instanceof Node))
			return;
		IVisualPart<? extends Node> part = null;
		for (Node node = (Node) event.getTarget(); node != null && part == null; node = node.getParent())
			part = visualPartMap.get(node);
		for (; part != null; part = part.getParent()) {
			Map<AdapterKey<? extends IOnClickPolicy>, IOnClickPolicy> policies = part.getAdapters(IOnClickPolicy.class);
			if (!policies.isEmpty()) {
				for (IOnClickPolicy policy : policies.values())
					policy.click(event);
				return;
			}
		}
	}

	@Override
	public <T> T getAdapter(AdapterKey<T> key) {
		return ads.getAdapter(key);
	}

	@Override
	public <T> T getAdapter(Class<T> key) {
		return ads.getAdapter(key);
	}

	@Override
	public <T> Map<AdapterKey<? extends T>, T> getAdapters(Class<T> key) {
		return ads.getAdapters(key);
	}

	@Override
	public <T> void setAdapter(T adapter, String role) {
		ads.setAdapter(adapter, role);
	}
}
