/*
 * Stand-in for the maker's UI controls (not served by any package registry).
 */
package de.selnenia.ui.fx.controls.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javafx.scene.control.TreeItem;

/**
 * A tree item whose children are made by a function each time it is expanded (children given at
 * construction serve the first expansion). Until its children have been made it shows as
 * expandable; afterwards it is a leaf when it has none.
 */
public class LazyTreeItem<T> extends TreeItem<T> {

	private final Function<TreeItem<T>, List<TreeItem<T>>> childrenCreator;
	private boolean loaded;
	private boolean preloaded;

	public LazyTreeItem(T value, Function<TreeItem<T>, List<TreeItem<T>>> childrenCreator) {
		super(value);
		this.childrenCreator = childrenCreator;
		expandedProperty().addListener((o, wasExpanded, isExpanded) -> {
			if (isExpanded) {
				if (preloaded) {
					preloaded = false;
				} else {
					refreshChildren();
				}
			}
		});
	}

	/** An item with the given children; later expansions make them anew. */
	public LazyTreeItem(T value, List<TreeItem<T>> children, Function<TreeItem<T>, List<TreeItem<T>>> childrenCreator) {
		this(value, childrenCreator);
		getChildren().setAll(children);
		loaded = true;
		preloaded = true;
	}

	/** An item with lazy children for the given values, made by the same function. */
	public LazyTreeItem(T value, T[] childValues, Function<TreeItem<T>, List<TreeItem<T>>> childrenCreator) {
		this(value, lazyItems(childValues, childrenCreator), childrenCreator);
	}

	private static <T> List<TreeItem<T>> lazyItems(T[] values, Function<TreeItem<T>, List<TreeItem<T>>> childrenCreator) {
		List<TreeItem<T>> items = new ArrayList<>();
		for (T value : values) {
			items.add(new LazyTreeItem<>(value, childrenCreator));
		}
		return items;
	}

	/** Makes the children anew; a new child whose value an expanded old child had is expanded too. */
	public void refreshChildren() {
		List<TreeItem<T>> oldChildren = new ArrayList<>(getChildren());
		List<TreeItem<T>> children = childrenCreator.apply(this);
		loaded = true;
		getChildren().setAll(children == null ? new ArrayList<>() : children);
		for (TreeItem<T> child : getChildren()) {
			if (oldChildren.stream().anyMatch(old -> old.isExpanded() && old.getValue() != null
					&& Objects.equals(old.getValue(), child.getValue()))) {
				child.setExpanded(true);
			}
		}
	}

	@Override
	public boolean isLeaf() {
		return loaded && getChildren().isEmpty();
	}
}
