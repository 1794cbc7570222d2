/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.mvc.fx, not served by any package registry).
 */
package org.eclipse.gef.mvc.fx.parts;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.LinkedHashMultiset;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;

import org.eclipse.gef.common.adapt.AdaptableSupport;
import org.eclipse.gef.common.adapt.AdapterKey;
import org.eclipse.gef.mvc.fx.viewer.IViewer;

public abstract class AbstractVisualPart<V extends Node> implements IVisualPart<V> {

	private final AdaptableSupport<IVisualPart<V>> ads = new AdaptableSupport<>(this);
	private final List<IVisualPart<? extends Node>> children = new ArrayList<>();
	private final SetMultimap<IVisualPart<? extends Node>, String> anchorages = LinkedHashMultimap.create();
	private final Multiset<IVisualPart<? extends Node>> anchoreds = LinkedHashMultiset.create();
	private IVisualPart<? extends Node> parent;
	private V visual;
	private boolean active;

	protected abstract V doCreateVisual();

	protected abstract void doRefreshVisual(V visual);

	@Override
	public V getVisual() {
		if (visual == null)
			visual = doCreateVisual();
		return visual;
	}

	@Override
	public void refreshVisual() {
		doRefreshVisual(getVisual());
	}

	@Override
	public IVisualPart<? extends Node> getParent() {
		return parent;
	}

	@Override
	public void setParent(IVisualPart<? extends Node> parent) {
		// Only stores the parent; GEF's part also registers itself at the new parent's viewer and
		// unregisters from the old one.
		this.parent = parent;
	}

	@Override
	public IRootPart<? extends Node> getRoot() {
		return parent == null ? null : parent.getRoot();
	}

	@Override
	public IViewer getViewer() {
		IRootPart<? extends Node> root = getRoot();
		return root == null ? null : root.getViewer();
	}

	@Override
	public List<IVisualPart<? extends Node>> getChildrenUnmodifiable() {
		return Collections.unmodifiableList(children);
	}

	@Override
	public void addChild(IVisualPart<? extends Node> child) {
		children.add(child);
		child.setParent(this);
		// Unlike GEF, adding a child to an already active part does not activate the child here,
		// so it stays inactive until activate is called on it.
		doAddChildVisual(child, children.size() - 1);
	}

	@Override
	public void removeChild(IVisualPart<? extends Node> child) {
		if (child.isActive())
			child.deactivate();
		doRemoveChildVisual(child, children.indexOf(child));
		children.remove(child);
		child.setParent(null);
	}

	protected void doAddChildVisual(IVisualPart<? extends Node> child, int index) {
		throw new UnsupportedOperationException(getClass().getName() + " has no child visuals");
	}

	protected void doRemoveChildVisual(IVisualPart<? extends Node> child, int index) {
		throw new UnsupportedOperationException(getClass().getName() + " has no child visuals");
	}

	@Override
	public SetMultimap<IVisualPart<? extends Node>, String> getAnchoragesUnmodifiable() {
		return Multimaps.unmodifiableSetMultimap(anchorages);
	}

	@Override
	public Multiset<IVisualPart<? extends Node>> getAnchoredsUnmodifiable() {
		return Multisets.unmodifiableMultiset(anchoreds);
	}

	@Override
	public void attachToAnchorage(IVisualPart<? extends Node> anchorage, String role) {
		// This stub does not reject a repeated attach as GEF does: attaching twice with one role
		// keeps one multimap entry but counts this part twice in the anchorage's anchoreds.
		anchorages.put(anchorage, role);
		anchorage.addAnchored(this);
		doAttachToAnchorageVisual(anchorage, role);
	}

	@Override
	public void detachFromAnchorage(IVisualPart<? extends Node> anchorage, String role) {
		doDetachFromAnchorageVisual(anchorage, role);
		anchorage.removeAnchored(this);
		anchorages.remove(anchorage, role);
	}

	protected void doAttachToAnchorageVisual(IVisualPart<? extends Node> anchorage, String role) {
	}

	protected void doDetachFromAnchorageVisual(IVisualPart<? extends Node> anchorage, String role) {
	}

	@Override
	public void addAnchored(IVisualPart<? extends Node> anchored) {
		anchoreds.add(anchored);
	}

	@Override
	public void removeAnchored(IVisualPart<? extends Node> anchored) {
		anchoreds.remove(anchored);
	}

	/**
	 * Activates this part, then its children.
	 */
	@Override
	public void activate() {
		if (active)
			return;
		active = true;
		doActivate();
		for (IVisualPart<? extends Node> child : children)
			child.activate();
	}

	@Override
	public void deactivate() {
		if (!active)
			return;
		for (IVisualPart<? extends Node> child : children)
			child.deactivate();
		doDeactivate();
		active = false;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	protected void doActivate() {
	}

	protected void doDeactivate() {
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
