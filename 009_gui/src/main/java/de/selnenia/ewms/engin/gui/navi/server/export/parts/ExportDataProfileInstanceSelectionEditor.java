/*
 * Builds a three-level checkbox tree that lets the user pick variable instances: structure classes
 * at the top, then their variables, then the variables' instances. The chosen set is written back
 * into the property passed to the constructor. refresh loads all structure objects, classes,
 * variables and instances in one transaction inside a CallableTask, links them by id, and installs
 * the finished tree on the JavaFX thread. Each parent checkbox is tied to its children by a
 * HierachicalChangeListener, which pushes a parent's true or false down, recomputes a parent from
 * its children, and then calls updateSelectedInstances to rebuild the set from the instance
 * leaves. A null checkbox value stands for a partial selection.
 */
package de.selnenia.ewms.engin.gui.navi.server.export.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.resources.Icons;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.controls.IntermediateCheckBox;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.TaskUtils;
import de.selnenia.ui.model.UIModelElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class ExportDataProfileInstanceSelectionEditor extends BorderPane {
	private final TreeTableView<SelectionItem> treeTableView = new TreeTableView<>();
	private final ProgressIndicatorPane progressIndicatorPane = new ProgressIndicatorPane(this.treeTableView);

	/**
	 * Shared with the caller: loadTree reads it to pre-check instances, and
	 * updateSelectedInstances replaces it with a freshly built set after a handled checkbox
	 * change.
	 */
	private final ObjectProperty<Set<VariableInstance>> selectedVariableInstances;

	public ExportDataProfileInstanceSelectionEditor(ObjectProperty<Set<VariableInstance>> selectedVariableInstances) {
		this.selectedVariableInstances = selectedVariableInstances;
		// The progress pane wraps the tree table, so its indicator can cover the table while a
		// refresh task runs.
		this.setCenter(this.progressIndicatorPane);

		TreeTableColumn<SelectionItem, SelectionItem> itemColumn = new TreeTableColumn<>("Selection");
		// The cell value is the SelectionItem itself, so the cell can render the checkbox, the
		// element graphic and the bound text.
		itemColumn.setCellValueFactory(cf -> cf.getValue().valueProperty());
		itemColumn.setCellFactory(column -> new SelectionTTVItem());
		itemColumn.setPrefWidth(500.0);
		this.treeTableView.getColumns().add(itemColumn);
		this.treeTableView.setMaxWidth(Double.MAX_VALUE);
		// The empty root is hidden, so the structure class items appear as the top level.
		this.treeTableView.setShowRoot(false);
		this.setMaxWidth(Double.MAX_VALUE);
		this.setPrefHeight(600.0);

		MenuItem refreshItem = new MenuItem("Refresh", new ImageView(Icons.REFRESH_ITEM_URL.toString()));
		refreshItem.setOnAction(event -> this.refresh());
		ContextMenu contextMenu = new ContextMenu(refreshItem);
		this.treeTableView.setContextMenu(contextMenu);

		this.refresh();
	}

	@SuppressWarnings("unchecked")
	private static TreeItem<SelectionItem> loadTree(Set<VariableInstance> selectedInstances, Runnable updateSelectedInstancesCallback) {
		TreeItem<SelectionItem> rootItem = new TreeItem<>();

		Map<Integer, VariableInstance> allInstances = new HashMap<>();
		Map<Integer, Variable> allVariables = new HashMap<>();
		Map<Integer, StructureClass> allClasses = new HashMap<>();
		Map<Integer, StructureObject> allObjects = new HashMap<>();
		Map<VariableInstance, TreeItem<SelectionItem>> instanceTreeItems = new HashMap<>();
		Map<Variable, TreeItem<SelectionItem>> variableTreeItems = new HashMap<>();

		// All DAO reads share one transaction, which the finally block closes even when a read
		// throws.
		Transaction trx = Transactions.begin();
		try {
			for(StructureObject object : StructureObjectDAO.getAll(trx)) {
				allObjects.put(object.getId(), object);
			}

			for(StructureClass structureClass : StructureClassDAO.getAll(trx)) {
				allClasses.put(structureClass.getId(), structureClass);
			}

			for(Variable variable : VariableDAO.getAll(trx)) {
				// Swaps the variable's class reference for the object with the same id loaded
				// above, so variables point at the shared class objects in allClasses.
				variable.setStructureClass(allClasses.get(variable.getStructureClass().getId()));
				allVariables.put(variable.getId(), variable);
			}

			for(VariableInstance instance : VariableInstanceDAO.getAll(trx)) {
				instance.setStructureObject(allObjects.get(instance.getStructureObject().getId()));
				instance.setVariable(allVariables.get(instance.getVariable().getId()));
				allInstances.put(instance.getId(), instance);

				// A leaf starts checked only when the incoming set contains this instance, a check
				// that goes through VariableInstance equality.
				TreeItem<SelectionItem> item = new TreeItem<>(new SelectionItem(instance, selectedInstances.contains(instance)));
				instanceTreeItems.put(instance, item);
			}

			for(Variable variable : allVariables.values()) {
				// Variables without instances get no tree item; the class loop then finds no entry
				// for them and skips them.
				if(variable.getInstances().isEmpty()) {
					continue;
				}
				List<Property<Boolean>> checkboxes = new ArrayList<>();
				TreeItem<SelectionItem> item = new TreeItem<>();
				boolean allSelected = true;
				boolean partialSelected = false;
				for(VariableInstance instance : variable.getInstances()) {
					TreeItem<SelectionItem> instanceItem = instanceTreeItems.get(instance);
					checkboxes.add(instanceItem.getValue().selected);
					// A null value counts as unselected here.
					boolean instanceSelected = instanceItem.getValue().selected.get() != null && instanceItem.getValue().selected.get();
					allSelected &= instanceSelected;
					partialSelected |= instanceSelected;
					item.getChildren().add(instanceItem);
				}
				Collections.sort(item.getChildren(), (o11, o2) -> o11.getValue().element.compareTo(o2.getValue().element));
				// Tri-state example: three instances with two selected give allSelected false and
				// partialSelected true, so the variable starts as null (partial); with none
				// selected it starts as false.
				Boolean selected = (allSelected ? Boolean.TRUE : (partialSelected ? null : Boolean.FALSE));
				item.setValue(new SelectionItem(variable, selected));
				bindHierarchicalSelection(item.getValue().selected, checkboxes, updateSelectedInstancesCallback);
				variableTreeItems.put(variable, item);
			}

			for(StructureClass structureClass : allClasses.values()) {
				List<Property<Boolean>> checkboxes = new ArrayList<>();
				TreeItem<SelectionItem> item = new TreeItem<>();
				boolean allSelected = true;
				boolean partialSelected = false;
				for(Variable variable : structureClass.getVariables()) {
					TreeItem<SelectionItem> variableItem = variableTreeItems.get(variable);
					if(variableItem == null) {
						continue;
					}
					checkboxes.add(variableItem.getValue().selected);
					boolean instanceSelected = variableItem.getValue().selected.get() != null && variableItem.getValue().selected.get();
					allSelected &= instanceSelected;
					// Unlike the variable loop, a child in the partial (null) state also marks the
					// class as partial, so one null variable and one false variable give null
					// rather than false.
					partialSelected |= instanceSelected || variableItem.getValue().selected.get() == null;
					item.getChildren().add(variableItem);
				}
				// Classes with no variable item are left out of the tree entirely.
				if(!item.getChildren().isEmpty()) {
					Collections.sort(item.getChildren(), (o11, o2) -> o11.getValue().element.compareTo(o2.getValue().element));
					Boolean selected = (allSelected ? Boolean.TRUE : (partialSelected ? null : Boolean.FALSE));
					item.setValue(new SelectionItem(structureClass, selected));
					bindHierarchicalSelection(item.getValue().selected, checkboxes, updateSelectedInstancesCallback);
					rootItem.getChildren().add(item);
				}
			}
			return rootItem;
		}
		finally {
			Transactions.close(trx);
		}
	}

	private static void bindHierarchicalSelection(Property<Boolean> parent, Collection<Property<Boolean>> children, Runnable updateSelectedInstancesCallback) {
		// A single listener is registered on the parent and on every child, so changed can tell
		// from the observable which side moved.
		ChangeListener<Boolean> hcListener = new HierachicalChangeListener(parent, children, updateSelectedInstancesCallback);
		parent.addListener(hcListener);
		children.forEach(c -> c.addListener(hcListener));
	}

	private void refresh() {
		CallableTask<TreeItem<SelectionItem>> task = new CallableTask<TreeItem<SelectionItem>>() {
			@Override
			public TreeItem<SelectionItem> call() throws Exception {
				// The callback captures this editor, so checkbox changes in the loaded tree update
				// this editor's property.
				return ExportDataProfileInstanceSelectionEditor.loadTree(selectedVariableInstances.get(), () -> updateSelectedInstances());
			}
		};

		// The result is applied through Platform.runLater, so the root is swapped on the JavaFX
		// application thread.
		TaskUtils.executeUITask(this.progressIndicatorPane, task).consumeResult(result -> Platform.runLater(() -> {
			treeTableView.setRoot(null);
			System.gc();
			treeTableView.setRoot(result);
		}));
	}

	private void updateSelectedInstances() {
		// Walks exactly three levels (class, variable, instance), matching the shape loadTree
		// builds; only leaves whose value is TRUE are collected.
		Set<VariableInstance> selectedInstances = new HashSet<>();

		for(TreeItem<SelectionItem> classItem : this.treeTableView.getRoot().getChildren()) {
			for(TreeItem<SelectionItem> variableItem : classItem.getChildren()) {
				for(TreeItem<SelectionItem> instanceItem : variableItem.getChildren()) {
					SelectionItem si = instanceItem.getValue();
					if(si.selected.get() != null && si.selected.get()) {
						selectedInstances.add((VariableInstance) si.element);
					}
				}
			}
		}

		this.selectedVariableInstances.set(selectedInstances);
	}

	private static class SelectionTTVItem extends TreeTableCell<SelectionItem, SelectionItem> {
		/**
		 * Captured when the cell is created, so each reuse of the cell restyles from the initial
		 * font and style classes instead of piling changes on top of earlier ones.
		 */
		private final Font defaultFont = this.getFont();
		private final List<String> defaultStyleClasses = new LinkedList<>(this.getStyleClass());

		@Override
		protected void updateItem(SelectionItem item, boolean empty) {
			super.updateItem(item, empty);
			// Cells are reused by the table, so an empty cell must drop its text binding;
			// otherwise it would keep showing the previous element's text.
			if(empty || item == null) {
				this.setGraphic(null);
				this.textProperty().unbind();
				this.setText(null);
			}
			else {
				this.setGraphic(item.getGraphic());
				this.textProperty().bind(item.element.textProperty());
				this.setTextFill(item.element.getTextFill());
				this.setFont(this.getFont(item.element.getFontWeight()));
				// setStyleClass rebuilds the list from the defaults plus one of "enabled" or
				// "disabled", so the two never pile up across reuses.
				this.setStyleClass(item.element.isEnabled() ? "enabled" : "disabled");
			}
		}

		public Font getFont(FontWeight fontWeight) {
			// Keeps the default family and size and changes only the weight.
			return Font.font(this.defaultFont.getFamily(), fontWeight, this.defaultFont.getSize());
		}

		private void setStyleClass(String... classNames) {
			List<String> defaultClasses = new LinkedList<>(this.defaultStyleClasses);
			if(classNames != null) {
				for(String className : classNames) {
					defaultClasses.add(className);
				}
			}
			this.getStyleClass().setAll(defaultClasses);
		}
	}

	private static class SelectionItem {
		/**
		 * TRUE or FALSE for a full state, null for a partial one.
		 */
		private final ObjectProperty<Boolean> selected;
		private final UIModelElement element;

		private IntermediateCheckBox cb;
		private Node graphic;
		private HBox container;

		public SelectionItem(UIModelElement element, Boolean selected) {
			this.selected = new SimpleObjectProperty<Boolean>(selected);
			this.element = element;
		}

		public Node getGraphic() {
			// The graphic is built on first render and cached; the bidirectional binding lets a
			// click change selected, and listener-driven changes redraw the box.
			if(this.container == null) {
				this.cb = new IntermediateCheckBox();
				this.graphic = this.element.getGraphic();
				this.container = new HBox(5.0, this.cb, this.graphic);
				this.cb.compositeValueProperty().bindBidirectional(this.selected);
			}
			return this.container;
		}
	}

	private static class HierachicalChangeListener implements ChangeListener<Boolean> {
		/**
		 * Guards against re-entry: setting the parent or children from inside changed fires this
		 * same listener again, and that nested call returns at once.
		 */
		private boolean pendingChange = false;
		private final Property<Boolean> parent;
		private final Set<Property<Boolean>> children = new HashSet<>();
		private final Runnable updateSelectedInstancesCallback;

		public HierachicalChangeListener(Property<Boolean> parent, Collection<Property<Boolean>> children, Runnable updateSelectedInstancesCallback) {
			this.parent = parent;
			this.children.addAll(children);
			this.updateSelectedInstancesCallback = updateSelectedInstancesCallback;
		}

		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
			if(pendingChange) {
				return;
			}
			try {
				this.pendingChange = true;
				// A child changed, so the parent is recomputed from all children.
				if(observable != this.parent) {
					boolean allTrue = true;
					boolean allFalse = true;
					for(Property<Boolean> p : this.children) {
						allTrue &= p.getValue() != null && p.getValue();
						allFalse &= p.getValue() != null && !p.getValue();
					}
					// Both flags stay true only when there are no children; a mix such as {true,
					// false}, or any null child, clears both flags and yields null.
					if((allTrue && allFalse) || (!allTrue && !allFalse)) {
						this.parent.setValue(null);
					}
					else if(allTrue) {
						this.parent.setValue(true);
					}
					else if(allFalse) {
						this.parent.setValue(false);
					}
					else {
						this.parent.setValue(null);
					}
				}
				else if(newValue != null) {
					this.children.forEach(c -> c.setValue(newValue));
				}
				else {
					// A null parent value, such as a recomputed partial state, is not pushed down,
					// and the callback is skipped.
					return;
				}
				// Runs once per handled change, so one click can rebuild the selected set several
				// times as the change cascades through the levels.
				this.updateSelectedInstancesCallback.run();
			}
			finally {
				// Reset in finally, so an exception from the callback does not leave the listener
				// permanently muted.
				this.pendingChange = false;
			}
		}
	}
}
