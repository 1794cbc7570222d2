/*
 * Provides a property-sheet editor that lets the user build an event's list of check items, which
 * are variables and variable instances, by dragging them onto a list view. Dropped ids are
 * resolved and reloaded in one transaction. They are then added to the shared checkItems list,
 * which also serves as the editor's value. Each change to that list notifies the owning property
 * item. Each drop or removal also rewrites the event's check variables and check variable
 * instances through updateEventCheckItems. A double click opens the matching editor part for the
 * chosen entry.
 */
package de.selnenia.ewms.engin.gui.navi.server.events.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.events.Event;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.resources.Icons;
import de.selnenia.ui.fx.cells.editable.TextFieldTableCell;
import de.selnenia.ui.fx.cells.uimodel.UIModelListCell;
import de.selnenia.ui.fx.propertysheet.CustomEditorPropertyItem;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.LinkedList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;
import org.eclipse.e4.ui.model.application.MApplication;

public class CheckItemPropertyEditor implements PropertyEditor<List<UIModelElement>> {

	/**
	 * Single source of truth for the editor: the list view displays it, getValue and setValue read
	 * and replace it, and updateEventCheckItems copies it into the event.
	 */
	private final ObservableList<UIModelElement> checkItems = FXCollections.observableArrayList();
	private final CustomEditorPropertyItem<List<UIModelElement>> customItem;
	private final MApplication app;
	protected final Event event;

	public CheckItemPropertyEditor(final PropertySheet.Item item, MApplication app) {
		// The item must be a CustomEditorPropertyItem whose edit item is an Event; anything else
		// fails here with a ClassCastException.
		customItem = (CustomEditorPropertyItem<List<UIModelElement>>) item;
		this.app = app;
		event = (Event) customItem.getEditItem();
	}

	@Override
	public Node getEditor() {
		final ListView<UIModelElement> view = new ListView<UIModelElement>(checkItems);
		view.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Instances are shown by their full name; every other element falls back to toString.
		view.setCellFactory(cf -> new UIModelListCell(item -> {
			if (item instanceof VariableInstance) {
				VariableInstance vai = (VariableInstance) item;
				return vai.getFullName();
			}
			return item.toString();
		}));
		view.setOnMouseClicked(e -> {
			if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
				if (view.getSelectionModel().getSelectedItem() instanceof Variable
						|| view.getSelectionModel().getSelectedItem() instanceof VariableInstance) {
					// A double click landing inside a TextFieldTableCell is left to that cell, so
					// no editor part is opened.
					if (FXUtils.findParent(e.getPickResult().getIntersectedNode(), TextFieldTableCell.class,
							1) != null) {
						return;
					} else if (view.getSelectionModel().getSelectedItem() instanceof VariableInstance) {
						PartUtils.showPart("de.selnenia.ewms.engin.gui.partstack.editors",
								"de.selnenia.ewms.engin.gui.partdescriptor.vai.instanceedit", app,
								view.getSelectionModel().getSelectedItem());
					} else if (view.getSelectionModel().getSelectedItem() instanceof Variable) {
						PartUtils.showPart("de.selnenia.ewms.engin.gui.partstack.editors",
								"de.selnenia.ewms.engin.gui.partdescriptor.vai.variableedit", app,
								view.getSelectionModel().getSelectedItem());
					}
				}
			}
		});

		view.setOnDragOver(event -> {
			// Drags that start from this same view are never accepted, so entries cannot be
			// dropped back onto their own list.
			if (event.getGestureSource() != view) {
				final String clipboardContent = event.getDragboard().getString();
				if (clipboardContent != null) {
					final String[] ss = clipboardContent.split(";");
					// A dragboard string made only of semicolons splits into an empty array; only
					// the first id is checked to decide whether the drop is allowed.
					if (ss.length != 0) {
						final String part = ss[0];
						final Object o = IdObject.getObjectByFullId(this.getClass().getClassLoader(), part);
						if (o instanceof Variable || o instanceof VariableInstance) {
							// LINK is the only transfer mode offered; without this call the drop
							// handler is never invoked.
							event.acceptTransferModes(TransferMode.LINK);
						}
					}
				}
			}
			event.consume();
		});
		view.setOnDragDropped(e -> {
			final String clipboardContent = e.getDragboard().getString();
			if (clipboardContent != null) {
				// All ids in the dropped string share one transaction, and it is closed in the
				// finally block even if a lookup throws.
				Transaction trx = Transactions.begin();
				try {
					for (final String part : clipboardContent.split(";")) {
						final Object o = IdObject.getObjectByFullId(this.getClass().getClassLoader(), part);
						if (o instanceof VariableInstance) {
							VariableInstance vai = (VariableInstance) o;
							// A fresh copy of the instance and of its variable and structure
							// object is loaded before the duplicate check below compares it
							// against the list.
							vai = VariableInstanceDAO.get(trx, vai.getId());
							vai.setVariable(VariableDAO.get(trx, vai.getVariable().getId()));
							vai.setStructureObject(
									StructureObjectDAO.get(trx, vai.getStructureObject().getId().intValue()));
							// An instance is skipped if it is already listed or if its whole
							// variable is already listed, because the variable covers all of its
							// instances.
							if (!checkItems.contains(vai) && !checkItems.contains(vai.getVariable())) {
								this.checkItems.add(vai);
							}
						} else if (o instanceof Variable) {
							final Variable var = VariableDAO.get(trx, ((Variable) o).getId());
							if (!checkItems.contains(var)) {
								// Adding a variable makes any instance entries of that same
								// variable redundant, so they are dropped from the list.
								this.checkItems.add(var);
								// remove all instances of selected variable from checkitems list
								checkItems
										.removeAll(checkItems.filtered(ci -> ci instanceof VariableInstance
												&& ((VariableInstance) ci).getVariable().equals(var)));
							}
						}
					}
					// The event is rewritten once, after every dropped id has been handled.
					updateEventCheckItems();

				} finally {
					Transactions.close(trx);
				}
			}
			e.consume();
		});
		checkItems.addListener(new ListChangeListener<UIModelElement>() {

			@Override
			public void onChanged(final Change<? extends UIModelElement> c) {
				// This listener is registered when getEditor runs, so each add, remove or setAll
				// after that point marks the property item as changed.
				CheckItemPropertyEditor.this.customItem.valueChanged();
			}
		});

		view.setEditable(true);

		// setup listview context menu
		final MenuItem deleteItem = new MenuItem("Remove",
				new ImageView(Icons.DELETE_ITEM_URL.toString()));
		final ContextMenu contextMenu = new ContextMenu(deleteItem);
		deleteItem.setOnAction(e -> {
			// The selection list is live and empties on clearSelection, so it is copied first to
			// keep the items that should be removed.
			final LinkedList<UIModelElement> selectedItems = new LinkedList<UIModelElement>(
					view.getSelectionModel().getSelectedItems());
			view.getSelectionModel().clearSelection();
			checkItems.removeAll(selectedItems);
			updateEventCheckItems();
		});
		view.setContextMenu(contextMenu);
		view.setPlaceholder(new Label("Put Variable or Variable Instance per Drag and Drop here"));

		return view;
	}

	/**
	 * updates the check variables and check variable instances of the event
	 */
	protected void updateEventCheckItems() {
		// Both event lists are rebuilt from scratch. For example, checkItems [V1, I1 of V1, I2 of
		// V2] yields check variables [V1] and check instances [I2].
		event.getCheckVariables().clear();
		event.getCheckVariableInstances().clear();
		// add all Variables to event's variable list
		checkItems.stream().filter(ci -> ci instanceof Variable)
				.forEach(ci -> event.getCheckVariables().add((Variable) ci));
		// add all variables instances to event
		// except variable of those variable instances are pointed out in event
		checkItems.stream()
				.filter(ci -> ci instanceof VariableInstance
						&& !event.getCheckVariables().contains(((VariableInstance) ci).getVariable()))
				.forEach(ci -> event.getCheckVariableInstances().add((VariableInstance) ci));
	}

	@Override
	public List<UIModelElement> getValue() {
		// A new list is returned, so callers cannot change checkItems through it.
		return new LinkedList<UIModelElement>(checkItems);
	}

	@Override
	public void setValue(final List<UIModelElement> value) {
		// Replaces the whole content in one change event; a null value is not guarded here.
		checkItems.setAll(value);
	}
}
