/*
 * Edits the explicit dependencies of one variable instance inside a property sheet, showing them
 * in an editable three-column table of key, target instance and description. New dependencies
 * arrive by drag and drop as ';'-separated id strings. Inside a transaction, each id is resolved
 * to a variable instance, and a dropped variable expands to all of its instances. Each result is
 * added both to the table's list and to the edited instance's own dependency collection, and the
 * context menu removes from both in the same way. Structural list changes and committed text edits
 * both report to the property item through valueChanged.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceExplicitDependency;
import de.selnenia.resources.Icons;
import de.selnenia.ui.fx.cells.editable.TextFieldTableCell;
import de.selnenia.ui.fx.cells.uimodel.UIModelTableCell;
import de.selnenia.ui.fx.propertysheet.CustomEditorPropertyItem;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.utils.TextUtils;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.util.converter.DefaultStringConverter;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;
import org.eclipse.e4.ui.model.application.MApplication;

public class DependenciesPropertyEditor implements PropertyEditor<List<VariableInstanceExplicitDependency>> {
	/**
	 * Backing list for the table; getValue copies it and setValue refills it, so it is the
	 * editor's current value.
	 */
	private final ObservableList<VariableInstanceExplicitDependency> dependencies = FXCollections
			.observableArrayList();
	private final CustomEditorPropertyItem<List<VariableInstanceExplicitDependency>> customItem;

	private final VariableInstance instance;

	private final MApplication app;

	public DependenciesPropertyEditor(PropertySheet.Item item, MApplication app) {
		super();
		// Both casts assume the sheet item is a CustomEditorPropertyItem whose edit item is a
		// VariableInstance; any other item fails here with a ClassCastException.
		this.customItem = (CustomEditorPropertyItem<List<VariableInstanceExplicitDependency>>) item;
		this.instance = (VariableInstance) this.customItem.getEditItem();
		this.app = app;
	}

	@Override
	public Node getEditor() {
		// Each call builds a fresh table on the same shared list, and each call also adds another
		// change listener to that list further down.
		TableView<VariableInstanceExplicitDependency> view = new TableView<>(dependencies);
		view.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		TableColumn<VariableInstanceExplicitDependency, String> keyColumn = new TableColumn<>("Key");
		keyColumn.setPrefWidth(50);
		keyColumn.setCellFactory(column -> {
			return new TextFieldTableCell<VariableInstanceExplicitDependency, String>(new WrappedStringConverter());
		});
		keyColumn.setCellValueFactory(cellData -> (ObservableValue<String>) cellData.getValue().keyProperty());
		TableColumn<VariableInstanceExplicitDependency, VariableInstance> dependentOnColumn = new TableColumn<>(
				"Dependent on Instance");
		dependentOnColumn.setPrefWidth(350);
		dependentOnColumn.setCellFactory(column -> {
			return new UIModelTableCell<>(given -> {
				VariableInstance variableInstance = (VariableInstance) given;

				String fullName = variableInstance.getFullName();
				// Uses the instance's own description when it is non-empty, otherwise falls back
				// to the description of its variable.
				String description = (variableInstance.getDescription() == null
						|| variableInstance.getDescription().isEmpty()) ? variableInstance.getVariable().getDescription()
								: variableInstance.getDescription();

				// With no usable description the cell shows only the full name; otherwise, for
				// full name "A.B" and description "x", it shows "A.B (x)", using the first line of
				// the description.
				if (description == null || description.isEmpty()) {
					return fullName;
				}
				return String.format("%s (%s)", fullName, TextUtils.getFirstLine(description, 150));
			});
		});
		dependentOnColumn.setCellValueFactory(cellData -> cellData.getValue().dependentOnProperty());
		TableColumn<VariableInstanceExplicitDependency, String> descriptionColumn = new TableColumn<>("Description");
		descriptionColumn.setPrefWidth(500);
		descriptionColumn.setCellFactory(column -> {
			return new TextFieldTableCell<VariableInstanceExplicitDependency, String>(new WrappedStringConverter());
		});
		descriptionColumn.setCellValueFactory(cellData -> (ObservableValue<String>) cellData.getValue().descriptionProperty());
		view.getColumns().addAll(keyColumn, dependentOnColumn, descriptionColumn);

		view.setOnMouseClicked(e -> {
			if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2
					&& view.getSelectionModel().getSelectedItem() instanceof VariableInstanceExplicitDependency) {
				// A double-click that lands inside a key or description text cell is meant for
				// editing, so it must not also open the instance editor.
				if (Optional
						.ofNullable(FXUtils.findParent(e.getPickResult().getIntersectedNode(),
								TextFieldTableCell.class, 1))
						.isPresent()) {
					return;
				}
				PartUtils.showPart("de.selnenia.ewms.engin.gui.partstack.editors",
						"de.selnenia.ewms.engin.gui.partdescriptor.vai.instanceedit", app,
						view.getSelectionModel().getSelectedItem().getDependentOn());
			}

		});
		view.setOnDragOver(event -> {
			// Drags that start from this table are never accepted. For other drags, only the first
			// id decides whether LINK is offered.
			if (event.getGestureSource() != view) {
				Dragboard dragBoard = event.getDragboard();
				String clipboardContent = dragBoard.getString();
				if (clipboardContent != null) {
					String[] ss = clipboardContent.split(";");
					if (ss.length != 0) {
						String part = ss[0];
						Object o = IdObject.getObjectByFullId(getClass().getClassLoader(), part);
						if (o instanceof VariableInstance) {
							event.acceptTransferModes(TransferMode.LINK);
						} else if (o instanceof Variable) {
							event.acceptTransferModes(TransferMode.LINK);
						}
					}
				}
			}
			// The event is consumed in every case, so a drag that is not accepted is not handled
			// further up either.
			event.consume();
		});
		view.setOnDragDropped(event -> {
			Dragboard dragBoard = event.getDragboard();
			String clipboardContent = dragBoard.getString();
			if (clipboardContent != null) {
				// The transaction is closed in the finally block even when a DAO lookup or the key
				// dialog throws.
				Transaction trx = Transactions.begin();
				try {
					// A set, so an instance that is reached twice, for example directly and
					// through its variable, is added once as far as its equals and hashCode treat
					// the two as equal.
					Collection<VariableInstance> instancesToAdd = new HashSet<>();
					String[] ss = clipboardContent.split(";");
					for (String part : ss) {
						Object o = IdObject.getObjectByFullId(getClass().getClassLoader(), part);
						if (o instanceof VariableInstance) {
							VariableInstance dependentOn = (VariableInstance) o;
							// The dropped object is replaced by one reloaded through trx, with its
							// variable and structure object reloaded as well.
							dependentOn = VariableInstanceDAO.get(trx, dependentOn.getId());
							dependentOn.setVariable(VariableDAO.get(trx, dependentOn.getVariable().getId()));
							dependentOn.setStructureObject(
									StructureObjectDAO.get(trx, dependentOn.getStructureObject().getId()));
							instancesToAdd.add(dependentOn);
						} else if (o instanceof Variable) {
							Variable var = (Variable) o;
							var = VariableDAO.get(trx, var.getId());
							for (VariableInstance dependentOn : var.getInstances().toArray(VariableInstance[]::new)) {
								dependentOn = VariableInstanceDAO.get(trx, dependentOn.getId());
								// Every instance of the dropped variable gets the variable already
								// loaded above, instead of a reload per instance.
								dependentOn.setVariable(var);
								dependentOn.setStructureObject(
										StructureObjectDAO.get(trx, dependentOn.getStructureObject().getId()));
								instancesToAdd.add(dependentOn);
							}
						}
					}
					// Copied into a list so it can be sorted by the instances' natural order,
					// which gives a stable order for the new rows.
					instancesToAdd = new LinkedList<>(instancesToAdd);
					Collections.sort((List<VariableInstance>) instancesToAdd);

					String defaultKey = null;
					// One shared key is only asked for when several instances are dropped. Cancel
					// yields null and leaves each key at its default, while OK with an empty field
					// applies "".
					if (instancesToAdd.size() > 1) {
						TextInputDialog defaultKeyDialog = new TextInputDialog();
						defaultKeyDialog.setTitle("Default Dependeny Key");
						defaultKeyDialog.setHeaderText("Please input default key for dependency if need");
						defaultKeyDialog.setContentText("Key");
						defaultKey = defaultKeyDialog.showAndWait().orElse(null);
					}
					for (VariableInstance dependentOn : instancesToAdd) {
						VariableInstanceExplicitDependency dep = new VariableInstanceExplicitDependency(instance,
								dependentOn);
						if (defaultKey != null) {
							dep.setKey(defaultKey);
						}
						// Each add to the list fires the change listener, so valueChanged runs
						// once per new dependency.
						dependencies.add(dep);
						instance.getDependencies().add(dep);
					}
				} finally {
					Transactions.close(trx);
				}
			}
			event.consume();
		});

		dependencies.addListener(new ListChangeListener<VariableInstanceExplicitDependency>() {
			@Override
			public void onChanged(Change<? extends VariableInstanceExplicitDependency> c) {
				customItem.valueChanged();
			}
		});
		

		// Without this, the TextFieldTableCell cells in the key and description columns cannot
		// enter edit mode.
		view.setEditable(true);

		MenuItem showVarDeclarationItem = new MenuItem("Show Variable",
				new ImageView(Variable.DEFAULT_ICON.toString()));
		// Disabled while nothing is selected, so the action below always has a selected row.
		showVarDeclarationItem.disableProperty().bind(Bindings.isEmpty(view.getSelectionModel().getSelectedItems()));
		showVarDeclarationItem.setOnAction(event -> {
			// With several rows selected, only the one returned by getSelectedItem is opened.
			VariableInstanceExplicitDependency dep = view.getSelectionModel().getSelectedItem();
			PartUtils.showPart("de.selnenia.ewms.engin.gui.partstack.editors",
					"de.selnenia.ewms.engin.gui.partdescriptor.vai.variableedit", app, dep.getDependentOn().getVariable());
		});
		
		MenuItem deleteItem = new MenuItem("Remove", new ImageView(Icons.DELETE_ITEM_URL.toString()));
		ContextMenu contextMenu = new ContextMenu(showVarDeclarationItem, new SeparatorMenuItem(), deleteItem);

		deleteItem.setOnAction(event -> {
			// The selection is copied first because clearSelection below empties the live
			// selected-items list.
			List<VariableInstanceExplicitDependency> selectedItems = new LinkedList<>(
					view.getSelectionModel().getSelectedItems());
			for (VariableInstanceExplicitDependency dependency : selectedItems) {
				// Removal from the instance matches on the target instance together with the key.
				instance.removeDependency(dependency.getDependentOn(), dependency.getKey());
			}
			view.getSelectionModel().clearSelection();
			// Runs after the selection is cleared; the removal fires the list listener and so
			// valueChanged.
			dependencies.removeAll(selectedItems);
		});
		view.setContextMenu(contextMenu);
		return view;
	}

	@Override
	public List<VariableInstanceExplicitDependency> getValue() {
		// Returns a copy, so the caller cannot change the table's list through it.
		return new LinkedList<>(dependencies);
	}

	@Override
	public void setValue(List<VariableInstanceExplicitDependency> value) {
		// Replaces all rows at once; if getEditor has already registered its listener, this also
		// triggers valueChanged.
		dependencies.setAll(value);
	}

	/**
	 * Editing a key or description changes a property of a row, not the list itself, so the list
	 * listener never sees it; this converter reports every committed text edit instead.
	 */
	private class WrappedStringConverter extends DefaultStringConverter {
		@Override
		public String fromString(String value) {
			customItem.valueChanged();
			return super.fromString(value);
		}
	}


}
