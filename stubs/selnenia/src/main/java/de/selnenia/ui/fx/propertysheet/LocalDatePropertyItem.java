/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;

import java.time.LocalDate;
import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.DatePicker;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item for a date, edited in a date picker.
 */
public class LocalDatePropertyItem extends PropertyItem<LocalDate> {

	/** The date picker. */
	public static class Editor extends ItemEditor<LocalDate, DatePicker> {

		public Editor(PropertySheet.Item item) {
			super(item, new DatePicker());
			getEditor().promptTextProperty().bind(item().promptTextProperty());
			link(getEditor().valueProperty(), value -> value, value -> value);
		}
	}

	public LocalDatePropertyItem(String category, String name, ObservableValue<LocalDate> valueProperty) {
		super(category, name, null, valueProperty);
	}

	@Override
	public Class<?> getType() {
		return LocalDate.class;
	}

	@Override
	public Optional<Class<? extends PropertyEditor<?>>> getPropertyEditorClass() {
		return Optional.of(Editor.class);
	}
}
