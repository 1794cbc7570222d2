/*
 * Stand-in for the maker's UI utilities (not served by any package registry).
 */
package de.selnenia.ui.fx.utils;

import de.selnenia.ui.model.UIModelElement;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 * JavaFX helpers: scene graph search, colors, tree sorting and running code on the JavaFX thread.
 */
public final class FXUtils {

	private FXUtils() {
	}

	/** The node itself or its nearest ancestor of the given type, or null. */
	public static <T> T findParent(Node node, Class<T> type) {
		for (Node n = node; n != null; n = n.getParent()) {
			if (type.isInstance(n)) {
				return type.cast(n);
			}
		}
		return null;
	}

	/** The node itself or one of its nearest maxDepth ancestors, of the given type; else null. */
	public static <T> T findParent(Node node, Class<T> type, int maxDepth) {
		Node n = node;
		for (int depth = 0; n != null && depth <= maxDepth; depth++, n = n.getParent()) {
			if (type.isInstance(n)) {
				return type.cast(n);
			}
		}
		return null;
	}

	/** The first descendant of the given type (depth first), or null. */
	public static <T> T findChild(Node node, Class<T> type) {
		Set<T> found = findChildren(node, type, null);
		return found.isEmpty() ? null : found.iterator().next();
	}

	/** All descendants of the given type, depth first. */
	public static <T> Set<T> findChildren(Node node, Class<T> type) {
		return findChildren(node, type, null);
	}

	/** All descendants of the given type that pass the filter (null for all), depth first. */
	public static <T> Set<T> findChildren(Node node, Class<T> type, Predicate<T> filter) {
		Set<T> found = new LinkedHashSet<>();
		collectChildren(node, type, filter, found);
		return found;
	}

	private static <T> void collectChildren(Node node, Class<T> type, Predicate<T> filter, Set<T> found) {
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				if (type.isInstance(child) && (filter == null || filter.test(type.cast(child)))) {
					found.add(type.cast(child));
				}
				collectChildren(child, type, filter, found);
			}
		}
	}

	/** Calls the action with the selected item of a table, list or tree on a double click, when it has the given type. */
	public static <T> void addOnMouseDoubleClickListener(Control control, Class<T> type, Consumer<T> action) {
		control.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_CLICKED, event -> {
			if (event.getButton() != MouseButton.PRIMARY || event.getClickCount() != 2) {
				return;
			}
			Object item = null;
			if (control instanceof TableView) {
				item = ((TableView<?>) control).getSelectionModel().getSelectedItem();
			} else if (control instanceof ListView) {
				item = ((ListView<?>) control).getSelectionModel().getSelectedItem();
			} else if (control instanceof TreeView) {
				TreeItem<?> treeItem = ((TreeView<?>) control).getSelectionModel().getSelectedItem();
				item = treeItem == null ? null : treeItem.getValue();
			} else if (control instanceof TreeTableView) {
				TreeItem<?> treeItem = ((TreeTableView<?>) control).getSelectionModel().getSelectedItem();
				item = treeItem == null ? null : treeItem.getValue();
			}
			if (type.isInstance(item)) {
				action.accept(type.cast(item));
			}
		});
	}

	/** The row of a tree item in a tree table, or null when it is not shown. */
	public static Integer getTreeTableViewItemIndex(TreeTableView<?> view, TreeItem<?> item) {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		int row = ((TreeTableView) view).getRow(item);
		return row < 0 ? null : row;
	}

	/** Sorts tree items by their values: model elements by their order, anything else by text. */
	public static <T> void sortTreeItems(List<TreeItem<T>> items) {
		items.sort(TREE_ITEM_ORDER);
	}

	/** Sorts the children of every item below the root, at every level. */
	public static <T> void sortTreeItemsTree(TreeItem<T> root) {
		root.getChildren().sort(TREE_ITEM_ORDER);
		for (TreeItem<T> child : root.getChildren()) {
			sortTreeItemsTree(child);
		}
	}

	private static final Comparator<TreeItem<?>> TREE_ITEM_ORDER = (a, b) -> {
		Object va = a.getValue();
		Object vb = b.getValue();
		if (va instanceof UIModelElement && vb instanceof UIModelElement) {
			return UIModelElement.COMPARATOR.compare((UIModelElement) va, (UIModelElement) vb);
		}
		return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(va), String.valueOf(vb));
	};

	/** Runs the code on the JavaFX thread and waits for its result. */
	public static <T> T runAndWait(Callable<T> callable) throws InterruptedException, ExecutionException {
		if (Platform.isFxApplicationThread()) {
			try {
				return callable.call();
			} catch (Exception e) {
				throw new ExecutionException(e);
			}
		}
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		return task.get();
	}

	/** Runs the code on the JavaFX thread and waits for it. */
	public static void runAndWait(Runnable runnable) throws InterruptedException, ExecutionException {
		runAndWait(() -> {
			runnable.run();
			return null;
		});
	}

	/** The AWT color of a JavaFX paint (black for a paint that is no plain color). */
	public static java.awt.Color getAwtColor(Paint paint) {
		Color c = paint instanceof Color ? (Color) paint : Color.BLACK;
		return new java.awt.Color((float) c.getRed(), (float) c.getGreen(), (float) c.getBlue(), (float) c.getOpacity());
	}

	/** The JavaFX color of an AWT color. */
	public static Color getFXColor(java.awt.Color color) {
		return Color.rgb(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 255.0);
	}

	/** The CSS form of a color, "#rrggbb", or "#rrggbbaa" when it is not opaque. */
	public static String toHexColor(Color color) {
		String rgb = String.format("#%02x%02x%02x", Math.round(color.getRed() * 255), Math.round(color.getGreen() * 255),
				Math.round(color.getBlue() * 255));
		return color.getOpacity() < 1 ? rgb + String.format("%02x", Math.round(color.getOpacity() * 255)) : rgb;
	}
}
