/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;

import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item for a text, edited in a text field or, for longer texts, a text area. An empty text is
 * written as null.
 */
public class StringPropertyItem extends PropertyItem<String> {

	/** The text field or area. */
	public static class Editor extends ItemEditor<String, TextInputControl> {

		public Editor(PropertySheet.Item item) {
			super(item, ((StringPropertyItem) item).areaEditor ? new TextArea() : new TextField());
			getEditor().promptTextProperty().bind(item().promptTextProperty());
			if (getEditor() instanceof TextArea) {
				((TextArea) getEditor()).setPrefRowCount(4);
				((TextArea) getEditor()).setWrapText(true);
			}
			link(getEditor().textProperty(), value -> value, text -> text == null || text.isEmpty() ? null : text);
		}
	}

	private boolean areaEditor;

	public StringPropertyItem(String name, ObservableValue<String> valueProperty) {
		this(null, name, valueProperty);
	}

	public StringPropertyItem(String category, String name, ObservableValue<String> valueProperty) {
		this(category, name, null, valueProperty);
	}

	public StringPropertyItem(String category, String name, String description, ObservableValue<String> valueProperty) {
		super(category, name, description, valueProperty);
	}

	/** Whether the editor is a text area (set before the sheet shows the item). */
	public void useAreaEditor(boolean areaEditor) {
		this.areaEditor = areaEditor;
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
