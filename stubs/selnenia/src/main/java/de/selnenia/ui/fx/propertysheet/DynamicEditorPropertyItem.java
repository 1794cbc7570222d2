/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;

import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import jidefx.scene.control.validation.Validator;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item whose editor node the caller makes and may replace at any time (e.g. when the type of the
 * value changes); the node edits the value itself.
 */
public class DynamicEditorPropertyItem<T> extends PropertyItem<T> {

	/** Shows the item's current editor node. */
	public static class Editor extends ItemEditor<Object, StackPane> {

		public Editor(PropertySheet.Item item) {
			super(item, new StackPane());
			ObjectProperty<Node> editorNode = ((DynamicEditorPropertyItem<?>) item).editorNode;
			show(editorNode.get());
			editorNode.addListener((o, oldNode, newNode) -> show(newNode));
		}

		private void show(Node node) {
			if (node == null) {
				getEditor().getChildren().clear();
			} else {
				getEditor().getChildren().setAll(node);
			}
		}
	}

	private final ObjectProperty<Node> editorNode = new SimpleObjectProperty<>(this, "editorNode");

	public DynamicEditorPropertyItem(String name, ObservableValue<T> valueProperty) {
		this(null, name, valueProperty);
	}

	public DynamicEditorPropertyItem(String category, String name, ObservableValue<T> valueProperty) {
		super(category, name, null, valueProperty);
	}

	/** The node that edits the value (null for none). */
	public void setEditor(Node editor) {
		editorNode.set(editor);
	}

	/** The node that edits the value, and the validator of the value it gives. */
	public void setEditor(Node editor, Validator validator) {
		setEditor(editor);
		setValidator(validator);
	}

	@Override
	public Class<?> getType() {
		return Object.class;
	}

	@Override
	public Optional<Class<? extends PropertyEditor<?>>> getPropertyEditorClass() {
		return Optional.of(Editor.class);
	}
}
