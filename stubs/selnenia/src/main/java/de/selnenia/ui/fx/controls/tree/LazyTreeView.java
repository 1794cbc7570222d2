/*
 * Stand-in for the maker's UI controls (not served by any package registry).
 */
package de.selnenia.ui.fx.controls.tree;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * A tree view for {@link LazyTreeItem}s, which make their children when the user expands them. A
 * hidden root is expanded so that its children are made and shown.
 */
public class LazyTreeView<T> extends TreeView<T> {

	public LazyTreeView() {
		this(null);
	}

	public LazyTreeView(TreeItem<T> root) {
		super(root);
		rootProperty().addListener((o, oldRoot, newRoot) -> expandHiddenRoot());
		showRootProperty().addListener((o, wasShown, isShown) -> expandHiddenRoot());
	}

	private void expandHiddenRoot() {
		if (!isShowRoot() && getRoot() != null) {
			getRoot().setExpanded(true);
		}
	}
}
