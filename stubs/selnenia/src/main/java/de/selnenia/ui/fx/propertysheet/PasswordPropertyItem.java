/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;

import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.PasswordField;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item for a password, edited in a field that hides what is typed. An empty text is written as
 * null.
 */
public class PasswordPropertyItem extends PropertyItem<String> {

	/** The password field. */
	public static class Editor extends ItemEditor<String, PasswordField> {

		public Editor(PropertySheet.Item item) {
			super(item, new PasswordField());
			getEditor().promptTextProperty().bind(item().promptTextProperty());
			link(getEditor().textProperty(), value -> value, text -> text == null || text.isEmpty() ? null : text);
		}
	}

	public PasswordPropertyItem(String name, ObservableValue<String> valueProperty) {
		super(null, name, null, valueProperty);
	}

	@Override
	public Class<?> getType() {
		return String.class;
	}

	@Override
	public Optional<Class<? extends PropertyEditor<?>>> getPropertyEditorClass() {
		return Optional.of(Editor.class);
	}
}
