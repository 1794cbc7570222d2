/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;
import de.selnenia.ui.fx.controls.NumericField;

import java.text.NumberFormat;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item for a number of one type, edited in a numeric field with a format.
 */
public abstract class NumberPropertyItem<T extends Number> extends PropertyItem<T> {

	/** The numeric field. */
	public static class Editor extends ItemEditor<Number, NumericField<?>> {

		@SuppressWarnings("unchecked")
		public Editor(PropertySheet.Item item) {
			super(item, new NumericField<>(((NumberPropertyItem<?>) item).numberType, ((NumberPropertyItem<?>) item).format));
			NumberPropertyItem<?> numberItem = (NumberPropertyItem<?>) item;
			getEditor().promptTextProperty().bind(numberItem.promptTextProperty());
			getEditor().setPositiveOnly(numberItem.isPositiveOnly());
			numberItem.positiveOnly.addListener((o, was, is) -> getEditor().setPositiveOnly(is));
			link(getEditor().valueProperty(), value -> value, value -> value);
		}
	}

	private final Class<T> numberType;
	private final NumberFormat format;
	private final BooleanProperty positiveOnly = new SimpleBooleanProperty(this, "positiveOnly");

	protected NumberPropertyItem(String category, String name, String description, ObservableValue<T> valueProperty,
			Class<T> numberType, NumberFormat format) {
		super(category, name, description, valueProperty);
		this.numberType = numberType;
		this.format = format;
	}

	public boolean isPositiveOnly() {
		return positiveOnly.get();
	}

	/** Whether negative numbers are refused. */
	public void setPositiveOnly(boolean positiveOnly) {
		this.positiveOnly.set(positiveOnly);
	}

	@Override
	public Class<?> getType() {
		return numberType;
	}

	@Override
	public Optional<Class<? extends PropertyEditor<?>>> getPropertyEditorClass() {
		return Optional.of(Editor.class);
	}
}
