/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;

import java.util.Collection;
import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item for a text that may be typed or picked from suggested options, in an editable combo box.
 * An empty text is written as null.
 */
public class StringOptionPropertyItem extends PropertyItem<String> {

	/** The editable combo box. */
	public static class Editor extends ItemEditor<String, ComboBox<String>> {

		public Editor(PropertySheet.Item item) {
			super(item, new ComboBox<>());
			getEditor().setEditable(true);
			getEditor().setMaxWidth(Double.MAX_VALUE);
			getEditor().promptTextProperty().bind(item().promptTextProperty());
			Collection<String> options = ((StringOptionPropertyItem) item).options;
			if (options != null) {
				getEditor().getItems().setAll(options);
			}
			link(getEditor().valueProperty(), value -> value, text -> text == null || text.isEmpty() ? null : text);
		}
	}

	private final Collection<String> options;

	/** The options may be null for none. */
	public StringOptionPropertyItem(String name, ObservableValue<String> valueProperty, Collection<String> options) {
		super(null, name, null, valueProperty);
		this.options = options;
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
