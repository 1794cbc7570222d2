/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;
import de.selnenia.ui.fx.controls.LocaleTextField;
import de.selnenia.ui.text.LocaleText;

import java.util.Optional;

import javafx.beans.value.ObservableValue;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item for a text in several languages, stored in its JSON form (see LocaleText); the editor
 * edits the text of the current locale and keeps the others.
 */
public class LocaleStringPropertyItem extends PropertyItem<String> {

	/** The locale text field. */
	public static class Editor extends ItemEditor<String, LocaleTextField> {

		public Editor(PropertySheet.Item item) {
			super(item, new LocaleTextField());
			getEditor().promptTextProperty().bind(item().promptTextProperty());
			// a text without any language's text is written as null
			link(getEditor().localeTextProperty(), value -> value,
					json -> json == null || LocaleText.tryParse(json).getTextOrDefault() == null ? null : json);
		}
	}

	public LocaleStringPropertyItem(String name, ObservableValue<String> valueProperty) {
		this(null, name, valueProperty);
	}

	public LocaleStringPropertyItem(String category, String name, ObservableValue<String> valueProperty) {
		super(category, name, null, valueProperty);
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
