/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;
import de.selnenia.ui.fx.controls.DateTimePicker;

import java.time.LocalDateTime;
import java.util.Optional;

import javafx.beans.value.ObservableValue;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item for a date and time, edited in a date-time picker.
 */
public class LocalDateTimePropertyItem extends PropertyItem<LocalDateTime> {

	/** The date-time picker. */
	public static class Editor extends ItemEditor<LocalDateTime, DateTimePicker> {

		public Editor(PropertySheet.Item item) {
			super(item, new DateTimePicker());
			getEditor().promptTextProperty().bind(item().promptTextProperty());
			link(getEditor().dateTimeValueProperty(), value -> value, value -> value);
		}
	}

	public LocalDateTimePropertyItem(String name, ObservableValue<LocalDateTime> valueProperty) {
		this(null, name, null, valueProperty);
	}

	public LocalDateTimePropertyItem(String category, String name, String description,
			ObservableValue<LocalDateTime> valueProperty) {
		super(category, name, description, valueProperty);
	}

	@Override
	public Class<?> getType() {
		return LocalDateTime.class;
	}

	@Override
	public Optional<Class<? extends PropertyEditor<?>>> getPropertyEditorClass() {
		return Optional.of(Editor.class);
	}
}
