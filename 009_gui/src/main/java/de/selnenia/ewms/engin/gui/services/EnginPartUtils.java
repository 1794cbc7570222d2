package de.selnenia.ewms.engin.gui.services;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.ewms.gui.dialogs.DialogFactory;
import de.selnenia.ui.fx.controls.tree.LazyTreeItem;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.NamedContextValue;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;
import javafx.stage.Window;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Some util functions for parts. Common for editors and UI part.
 * @see PartUtils
 *
 */
public class EnginPartUtils {

	/**
	 * Interface for deleting data.
	 * 
	 *
	 * @param <T> type of deleted entry.
	 */
	public interface IOnDeleteAction<T extends UIModelElement> {

		/**
		 * Deletes data. {@link EnginPartUtils} shows a confirmation dialog before the call
		 * and provides the corresponding {@link Transaction}.
		 * 
		 * @param trx
		 *            {@link Transaction} for deleting data.
		 * @param deletedItem
		 *            item to delete.
		 * @return true if deleted successfully otherwise false.
		 */
		boolean delete(Transaction trx, T deletedItem) throws DAOOperationException;
	}

	/**
	 * Interface for callback. If some item deleted, it may be necessary to close
	 * some parts that are not valid anymore.
	 *
	 * @param <T>
	 *            type of deleted item.
	 */
	public interface IClosePartsOnDeleteAction<T extends UIModelElement> {

		/**
		 * Check for some parts depending on delted item and close them.
		 * 
		 * @param app
		 *            {@link MApplication} instance.
		 * @param deletedItem
		 *            item to delete.
		 * @see PartUtils#findPart(String, MApplication, Object...)
		 */
		void closeParts(MApplication app, T deletedItem);
	}

	/**
	 * Refresh of some property of {@link UIModelElement}.
	 * 
	 * @param item
	 *            item to change.
	 * @param part
	 *            part that created {@code item}. if it is an editor opened for
	 *            editing an entry from tree view, it is necessary to refresh tree
	 *            tree item value to change title. Otherwise, it is necessary to
	 *            refresh the children of the parent tree item, because a new item was added.
	 */
	public static <T extends UIModelElement> void refreshItems(T item, MPart part) {
		// The part context carries exactly one of the two keys: EDIT_TREE_ITEM comes from
		// showEditPart and PARENT_TREE_ITEM comes from showCreatePart.
		IEclipseContext partContext = part.getContext();
		Object editTreeItem = partContext.get(IServiceConstants.EDIT_TREE_ITEM);
		Object parentTreeItem = partContext.get(IServiceConstants.PARENT_TREE_ITEM);

		// For an edited item, setting the value again updates its label in the tree. For a new
		// item, the parent's children are reloaded so the new entry appears. If neither key is
		// present, nothing happens.
		if (editTreeItem instanceof TreeItem<?>) {
			((TreeItem<T>) editTreeItem).setValue(item);
		} else if (parentTreeItem instanceof LazyTreeItem<?>) {
			LazyTreeItem<?> lazyParentTreeItem = (LazyTreeItem<?>) parentTreeItem;
			lazyParentTreeItem.refreshChildren();
		}
	}

	/**
	 * Shows a part for creating {@code newElement}, using the topmost tree item
	 * below the navigation element as parent item.
	 */
	public static <T extends UIModelElement> void showCreateRootItemPart(String partId, MApplication app, T newElement, TreeItem<? extends UIModelElement> selectedItem) {
		// Climbs to the ancestor directly below the navigation element. If no such element is on
		// the path, the climb stops at the tree root.
		while (selectedItem.getParent() != null && !(selectedItem.getParent().getValue() instanceof INavigationTreeElement)) {
			selectedItem = selectedItem.getParent();
		}

		showCreatePart(partId, app, newElement, selectedItem);
	}

	/**
	 * Shows or replaces existing part with specified {@code partId} for creating
	 * object {@code newElement}.
	 * 
	 * @param partId
	 *            id of new part.
	 * @param app
	 *            {@link MApplication} instance.
	 * @param newElement
	 *            new element to showCreatePart
	 * @param parentItem
	 *            parent item in the tree where a new item will be added.
	 * @see PartUtils#showOrReplacePartWithNamedContext(String, String,
	 *      MApplication, boolean, NamedContextValue...)
	 */
	public static <T extends UIModelElement> void showCreatePart(String partId, MApplication app, T newElement, TreeItem<? extends UIModelElement> parentItem) {
		// The element is stored under its runtime class name, so the editor looks it up by that
		// concrete class. A subclass instance is stored under its own name.
		MPart part = PartUtils.showOrReplacePartWithNamedContext("de.selnenia.ewms.engin.gui.partstack.editors", partId, app, false, new NamedContextValue(newElement.getClass().getName(), newElement),
				new NamedContextValue(IServiceConstants.PARENT_TREE_ITEM, parentItem));
		// A create part starts out dirty, so the new element can be saved without any edit.
		part.setDirty(true);
	}

	/**
	 * Shows part for editing of specified element {@code element}. Opens part with a
	 * specifid id for editing of object {@code element}. If part has been opened
	 * already it will be activated.
	 * 
	 * @param partId
	 *            id of new part.
	 * @param app
	 *            {@link MApplication} instance.
	 * @param newElement
	 *            element to edit.
	 * @param editItem
	 *            item in the tree view which will be edited.
	 * @see PartUtils#showOrReplacePartWithNamedContext(String, String,
	 *      MApplication, boolean, NamedContextValue...)
	 */
	public static <T extends UIModelElement> void showEditPart(String partId, MApplication app, T newElement, TreeItem<? extends UIModelElement> editItem) {

		// Looks for an editor already open for this element and activates it, so the same element
		// never gets a second editor.
		MPart part = PartUtils.findPart(partId, app, newElement);
		if (part != null) {
			IEclipseContext context = app.getContext();
			EPartService partService = context.get(EPartService.class);
			partService.showPart(part, EPartService.PartState.ACTIVATE);
		} else {
			PartUtils.showOrReplacePartWithNamedContext("de.selnenia.ewms.engin.gui.partstack.editors", partId, app, true,
					new NamedContextValue(newElement.getClass().getName(), newElement), new NamedContextValue(IServiceConstants.EDIT_TREE_ITEM, editItem));
		}
	}

	/**
	 * Shows dialog for deleting element.
	 * 
	 * @param owner
	 *            owner window.
	 * @param app
	 *            {@link MApplication} instance for closing some active parts.
	 * @param selection
	 *            tree item with selected element.
	 * @param deleteCallback
	 *            executes deleting if user clicks on 'OK' button.
	 * @param closePartsAction
	 *            callback for closing active parts that depends on deleted data.
	 */
	public static <T extends UIModelElement> void showDeleteDialog(Window owner, MApplication app, TreeItem<T> selection, IOnDeleteAction<T> deleteCallback,
			IClosePartsOnDeleteAction<T> closePartsAction) {
		showDeleteDialog(null, owner, app, selection, deleteCallback, closePartsAction);
	}

	/**
	 * Shows dialog for deleting element.
	 * 
	 * @param dialogContentText
	 *            text that is shown in dialog to ask user. if it is null, then
	 *            simple text will be generated.
	 * @param owner
	 *            owner window.
	 * @param app
	 *            {@link MApplication} instance for closing some active parts.
	 * @param selection
	 *            tree item with selected element.
	 * @param deleteCallback
	 *            executes deleting if user clicks on 'OK' button.
	 * @param closePartsAction
	 *            callback for closing active parts that depends on deleted data.
	 */
	public static <T extends UIModelElement> void showDeleteDialog(String dialogContentText, Window owner, MApplication app, TreeItem<T> selection, IOnDeleteAction<T> deleteCallback,
			IClosePartsOnDeleteAction<T> closePartsAction) {
		// An empty selection or an item without a value shows no dialog.
		if (selection == null || selection.getValue() == null) {
			return;
		}

		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initOwner(owner);
		alert.setTitle("Confirmation Dialog");
		if (dialogContentText == null) {
			dialogContentText = String.format("Do you really want do delete '%s'?", selection.getValue().toString());
		}
		alert.setContentText(dialogContentText);

		Optional<ButtonType> result = alert.showAndWait();

		result.ifPresent((buttonType) -> {
			if (buttonType == ButtonType.OK) {
				Transaction trx = Transactions.begin();

				try {
					// When the callback returns false, nothing is committed and the tree and parts
					// are left unchanged. The transaction is still closed in the finally block.
					if (deleteCallback.delete(trx, selection.getValue())) {
						Transactions.commitSync(trx);

						// A root item has no parent, so it stays in the tree view even after the
						// delete is committed.
						if (selection.getParent() != null) {
							selection.getParent().getChildren().remove(selection);
						}

						closePartsAction.closeParts(app, selection.getValue());
					}
				} catch (Exception exc) {
					// Any exception from the callback, the commit or the close callback rolls
					// back. If the commit already succeeded, rolling back cannot undo it.
					Transactions.rollback(trx);
					DialogFactory.showExceptionDialog(String.format("Error ocured during deleting of '%s'", selection.getValue()), exc, owner);
				} finally {
					Transactions.close(trx);
				}
			}
		});
	}
}
