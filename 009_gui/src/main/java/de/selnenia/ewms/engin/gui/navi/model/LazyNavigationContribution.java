/*
 * Base class for contributions whose tree children load lazily. Each helper builds either
 * LazyTreeItem instances wired to the subclass's children creator or plain TreeItems without one.
 */
package de.selnenia.ewms.engin.gui.navi.model;

import de.selnenia.ui.fx.controls.tree.LazyTreeItem;
import de.selnenia.ui.model.UIModelElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javafx.scene.control.TreeItem;

public abstract class LazyNavigationContribution<T extends UIModelElement> implements INavigationContribution<T> {

	@Override
	public abstract Function<TreeItem<T>, List<TreeItem<T>>> getChildrenCreator();

	/**
	 * The root carries a null value and shares the same children creator as every other lazy item.
	 */
	public final LazyTreeItem<T> createLazyRootItem() {
		return createLazyTreeItem(null);
	}

	public final LazyTreeItem<T> createLazyTreeItem(T element) {
		// getChildrenCreator is called once per item built, so each item gets whatever function
		// the subclass returns at that moment.
		return new LazyTreeItem<T>(element, getChildrenCreator());
	}
	
	@SuppressWarnings("unchecked")
	public final Collection<TreeItem<T>> createLazyTreeItemCollection(T... elements) {
		// The list is presized to the argument count; a call with no arguments yields an empty
		// list.
		ArrayList<TreeItem<T>> elementTreeItems = new ArrayList<TreeItem<T>>(elements.length);
		for (T element : elements) {
			elementTreeItems.add(createLazyTreeItem(element));
		}

		return elementTreeItems;
	}

	@SuppressWarnings("unchecked")
	public final Collection<TreeItem<T>> createTreeItemCollection(T... elements) {
		ArrayList<TreeItem<T>> elementTreeItems = new ArrayList<TreeItem<T>>(elements.length);
		for (T element : elements) {
			// Plain TreeItems have no children creator, so these entries never load children on
			// their own.
			elementTreeItems.add(new TreeItem<T>(element));
		}

		return elementTreeItems;
	}
}
