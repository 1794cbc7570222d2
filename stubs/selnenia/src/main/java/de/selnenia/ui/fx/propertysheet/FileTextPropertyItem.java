/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item for a text read from a file the user picks (UTF-8), e.g. an SVG image; the editor shows
 * the text and a button to pick the file.
 */
public class FileTextPropertyItem extends PropertyItem<String> {

	/** The text and the pick button. */
	public static class Editor extends ItemEditor<String, HBox> {

		public Editor(PropertySheet.Item item) {
			super(item, new HBox(4));
			TextField text = new TextField();
			text.setEditable(false);
			HBox.setHgrow(text, Priority.ALWAYS);
			Button pick = new Button("...");
			getEditor().getChildren().addAll(text, pick);
			follow(text::setText);
			pick.setOnAction(event -> {
				FileChooser chooser = new FileChooser();
				chooser.getExtensionFilters().setAll(((FileTextPropertyItem) item).extensionFilters);
				File file = chooser.showOpenDialog(pick.getScene().getWindow());
				if (file != null) {
					try {
						String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
						text.setText(content);
						write(content);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
			});
		}
	}

	private final List<FileChooser.ExtensionFilter> extensionFilters = new ArrayList<>();

	public FileTextPropertyItem(String name, ObservableValue<String> valueProperty) {
		super(null, name, null, valueProperty);
	}

	/** The kinds of files offered to pick. */
	public void setExtensionFilters(Collection<FileChooser.ExtensionFilter> filters) {
		extensionFilters.clear();
		extensionFilters.addAll(filters);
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
