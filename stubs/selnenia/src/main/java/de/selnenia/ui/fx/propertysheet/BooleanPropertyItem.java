/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;

import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item for a yes/no value, edited with a check box (null shows unchecked).
 */
public class BooleanPropertyItem extends PropertyItem<Boolean> {

	/** The check box. */
	public static class Editor extends ItemEditor<Boolean, CheckBox> {

		public Editor(PropertySheet.Item item) {
			super(item, new CheckBox());
			link(getEditor().selectedProperty(), value -> value != null && value, selected -> selected);
		}
	}

	public BooleanPropertyItem(String name, ObservableValue<Boolean> valueProperty) {
		this(null, name, valueProperty);
	}

	public BooleanPropertyItem(String category, String name, ObservableValue<Boolean> valueProperty) {
		super(category, name, null, valueProperty);
	}

	@Override
	public Class<?> getType() {
		return Boolean.class;
	}

	@Override
	public Optional<Class<? extends PropertyEditor<?>>> getPropertyEditorClass() {
		return Optional.of(Editor.class);
	}
}
