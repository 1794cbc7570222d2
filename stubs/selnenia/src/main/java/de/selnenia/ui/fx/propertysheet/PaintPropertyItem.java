/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;

import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item for a color, edited in a color picker.
 */
public class PaintPropertyItem extends PropertyItem<Paint> {

	/** The color picker. */
	public static class Editor extends ItemEditor<Paint, ColorPicker> {

		public Editor(PropertySheet.Item item) {
			super(item, new ColorPicker());
			link(getEditor().valueProperty(), paint -> paint instanceof Color ? (Color) paint : null, color -> color);
		}
	}

	public PaintPropertyItem(String name, ObservableValue<? extends Paint> valueProperty) {
		this(null, name, null, valueProperty);
	}

	public PaintPropertyItem(String category, String name, ObservableValue<? extends Paint> valueProperty) {
		this(category, name, null, valueProperty);
	}

	@SuppressWarnings("unchecked")
	public PaintPropertyItem(String category, String name, String description,
			ObservableValue<? extends Paint> valueProperty) {
		super(category, name, description, (ObservableValue<Paint>) valueProperty);
	}

	@Override
	public Class<?> getType() {
		return Paint.class;
	}

	@Override
	public Optional<Class<? extends PropertyEditor<?>>> getPropertyEditorClass() {
		return Optional.of(Editor.class);
	}
}
