/*
 * Defines what a navigation entry supplies: a child factory for its tree items, a context menu id
 * and click handlers. The drag defaults refuse dragging, accept no drop modes and ignore drops.
 */
package de.selnenia.ewms.engin.gui.navi.model;

import de.selnenia.ui.model.UIModelElement;

import java.util.List;
import java.util.function.Function;

import javafx.scene.control.TreeItem;
import javafx.scene.input.TransferMode;

public interface INavigationContribution<T extends UIModelElement> {
	
	Function<TreeItem<T>, List<TreeItem<T>>> getChildrenCreator();
	
	String getContextMenuId();
	
	void onTreeItemClick(Object sender, TreeItem<T> item);
	void onTreeItemDoubleClick(Object sender, TreeItem<T> item);

	default boolean canDragItem(T item) { return false; }
	default TransferMode[] getDropModes(T item, String transferData) { return TransferMode.NONE; }
	default void onDropItem(T item, String transferData) {  }
}
