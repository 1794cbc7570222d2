/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;
import de.selnenia.ui.fx.propertysheet.editors.PropertyItemEditor;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;

import jidefx.scene.control.validation.ValidationEvent;

import org.controlsfx.control.PropertySheet;

/**
 * The editor node of an item: it follows the item's value both ways, is disabled while the item is
 * read-only, is hidden with its label while the item is hidden, grows as the item asks, and shows
 * the validation result (red border for an error, orange for a warning, the message as tooltip).
 */
abstract class ItemEditor<T, N extends Node> extends PropertyItemEditor<T> {

	private final PropertyItem<T> item;
	private final N node;
	private boolean updating;

	@SuppressWarnings("unchecked")
	ItemEditor(PropertySheet.Item item, N node) {
		super(item);
		this.item = (PropertyItem<T>) item;
		this.node = node;
		// not bound: the sheet itself disables the editor of an item that is not editable
		node.setDisable(this.item.isReadOnly());
		this.item.readOnlyProperty().addListener((o, wasReadOnly, isReadOnly) -> node.setDisable(isReadOnly));
		node.visibleProperty().bind(this.item.hiddenProperty().not());
		node.managedProperty().bind(node.visibleProperty());
		node.parentProperty().addListener((o, oldParent, newParent) -> bindLabel(newParent));
		GridPane.setVgrow(node, this.item.editorVgrowProperty().get());
		this.item.editorVgrowProperty().addListener((o, oldGrow, newGrow) -> GridPane.setVgrow(node, newGrow));
		this.item.validationResultProperty().addListener((o, oldResult, newResult) -> showValidation(newResult));
		showValidation(this.item.validationResultProperty().get());
	}

	PropertyItem<T> item() {
		return item;
	}

	@Override
	public N getEditor() {
		return node;
	}

	/** Keeps a property of the node and the item's value equal, starting with the item's value. */
	<V> void link(Property<V> nodeValue, Function<T, V> toNode, Function<V, T> toItem) {
		nodeValue.setValue(toNode.apply(item.getValue()));
		item.valueProperty().addListener((o, oldValue, newValue) -> update(() -> nodeValue.setValue(toNode.apply(newValue))));
		nodeValue.addListener((o, oldValue, newValue) -> update(() -> item.setValue(toItem.apply(newValue))));
	}

	/** Calls the action with each new value of the item (and now with the current one). */
	void follow(Consumer<T> action) {
		action.accept(item.getValue());
		item.valueProperty().addListener((ObservableValue<? extends T> o, T oldValue, T newValue) -> update(() -> action.accept(newValue)));
	}

	/** Writes a value from the node to the item. */
	void write(T value) {
		update(() -> item.setValue(value));
	}

	/** Changes the node without writing back to the item. */
	void quietly(Runnable change) {
		update(change);
	}

	private void update(Runnable change) {
		if (!updating) {
			updating = true;
			try {
				change.run();
			} finally {
				updating = false;
			}
		}
	}

	private void bindLabel(Parent parent) {
		if (parent == null) {
			return;
		}
		for (Node child : parent.getChildrenUnmodifiable()) {
			if (child instanceof Label && ((Label) child).getLabelFor() == node) {
				child.visibleProperty().bind(node.visibleProperty());
				child.managedProperty().bind(node.visibleProperty());
			}
		}
	}

	private void showValidation(ValidationEvent result) {
		boolean error = result != null && result.getEventType() == ValidationEvent.VALIDATION_ERROR;
		boolean warning = result != null && result.getEventType() == ValidationEvent.VALIDATION_WARNING;
		node.setStyle(error ? "-fx-border-color: red;" : warning ? "-fx-border-color: orange;" : null);
		if (node instanceof Control) {
			String message = result == null || result.getEventType() == ValidationEvent.VALIDATION_OK ? null : result.getMessage();
			((Control) node).setTooltip(message == null || message.isEmpty() ? null : new Tooltip(message));
		}
	}
}
