/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item edited by an editor of the caller's: an editor object set on the item, else an editor of
 * the given class made with its (PropertySheet.Item) constructor. The item may carry the object that
 * is edited, and the editor may tell the item that it changed the value in place. Editors made this
 * way get the item's sizes.
 */
public class CustomEditorPropertyItem<T> extends PropertyItem<T> {

	/** Shows the item's editor object or a new editor of its class, with the item's sizes. */
	public static class Editor implements PropertyEditor<Object> {

		private final PropertyEditor<Object> delegate;
		private final Node node;

		@SuppressWarnings("unchecked")
		public Editor(PropertySheet.Item item) {
			CustomEditorPropertyItem<?> customItem = (CustomEditorPropertyItem<?>) item;
			if (customItem.editor != null) {
				delegate = (PropertyEditor<Object>) customItem.editor;
			} else {
				try {
					delegate = (PropertyEditor<Object>) customItem.editorClass.getConstructor(PropertySheet.Item.class)
							.newInstance(item);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException("Cannot make the editor of " + item.getName(), e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot make the editor of " + item.getName(), e);
				}
			}
			node = delegate.getEditor();
			GridPane.setVgrow(node, customItem.editorVgrowProperty().get());
			if (node instanceof Region) {
				if (!Double.isNaN(customItem.editorMinHeight)) {
					((Region) node).setMinHeight(customItem.editorMinHeight);
				}
				if (!Double.isNaN(customItem.editorPrefHeight)) {
					((Region) node).setPrefHeight(customItem.editorPrefHeight);
				}
			}
		}

		@Override
		public Node getEditor() {
			return node;
		}

		@Override
		public Object getValue() {
			return delegate.getValue();
		}

		@Override
		public void setValue(Object value) {
			delegate.setValue(value);
		}
	}

	private final Class<? extends PropertyEditor<?>> editorClass;
	private final Object editItem;
	private PropertyEditor<?> editor;
	private double editorMinHeight = Double.NaN;
	private double editorPrefHeight = Double.NaN;

	public CustomEditorPropertyItem(String category, String name, Class<? extends PropertyEditor<?>> editorClass,
			ObservableValue<T> valueProperty) {
		this(category, name, editorClass, null, valueProperty);
	}

	public CustomEditorPropertyItem(String category, String name, Class<? extends PropertyEditor<?>> editorClass,
			Object editItem, ObservableValue<T> valueProperty) {
		this(category, name, null, editorClass, editItem, valueProperty);
	}

	public CustomEditorPropertyItem(String category, String name, String description,
			Class<? extends PropertyEditor<?>> editorClass, Object editItem, ObservableValue<T> valueProperty) {
		super(category, name, description, valueProperty);
		this.editorClass = editorClass;
		this.editItem = editItem;
	}

	/** The object being edited, for the editor. */
	public Object getEditItem() {
		return editItem;
	}

	/** An editor object to show instead of one of the editor class. */
	public void setEditor(PropertyEditor<?> editor) {
		this.editor = editor;
	}

	public void setEditorMinHeight(double height) {
		editorMinHeight = height;
	}

	public void setEditorPrefHeight(double height) {
		editorPrefHeight = height;
	}

	/** The editor changed the value in place: the item now has changes. */
	public void valueChanged() {
		markChanged();
	}

	@Override
	public Class<?> getType() {
		return Object.class;
	}

	@Override
	public Optional<Class<? extends PropertyEditor<?>>> getPropertyEditorClass() {
		return editor != null || editorClass != null ? Optional.of(Editor.class) : Optional.empty();
	}
}
