/*
 * Stand-in for the maker's ControlsFX property sheet extensions (not served by any package registry).
 */
package de.selnenia.ui.controlsfx.propertysheet;

import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Separator;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * A line between groups of items of a property sheet; it has no value (the type parameter is only
 * for callers that name one).
 */
public class SeparatorItem<T> implements PropertySheet.Item {

	/** Shows the line. */
	public static class Editor implements PropertyEditor<Object> {

		private final Separator separator = new Separator();

		public Editor(PropertySheet.Item item) {
		}

		@Override
		public Node getEditor() {
			return separator;
		}

		@Override
		public Object getValue() {
			return null;
		}

		@Override
		public void setValue(Object value) {
		}
	}

	@Override
	public Class<?> getType() {
		return Object.class;
	}

	@Override
	public String getCategory() {
		return PropertyItem.DEFAULT_CATEGORY;
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public void setValue(Object value) {
	}

	@Override
	public Optional<ObservableValue<? extends Object>> getObservableValue() {
		return Optional.empty();
	}

	@Override
	public Optional<Class<? extends PropertyEditor<?>>> getPropertyEditorClass() {
		return Optional.of(Editor.class);
	}
}
