/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item for the content of a file the user picks; the editor shows its size and a button to pick
 * the file.
 */
public class ByteArrayFromFilePropertyItem extends PropertyItem<byte[]> {

	/** The size and the pick button. */
	public static class Editor extends ItemEditor<byte[], HBox> {

		public Editor(PropertySheet.Item item) {
			super(item, new HBox(4));
			Label size = new Label();
			size.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(size, Priority.ALWAYS);
			getEditor().setAlignment(Pos.CENTER_LEFT);
			Button pick = new Button("...");
			getEditor().getChildren().addAll(size, pick);
			follow(data -> size.setText(data == null ? null : data.length + " bytes"));
			pick.setOnAction(event -> {
				FileChooser chooser = new FileChooser();
				chooser.getExtensionFilters().setAll(((ByteArrayFromFilePropertyItem) item).extensionFilters);
				File file = chooser.showOpenDialog(pick.getScene().getWindow());
				if (file != null) {
					try {
						byte[] data = Files.readAllBytes(file.toPath());
						size.setText(data.length + " bytes");
						write(data);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
			});
		}
	}

	private List<FileChooser.ExtensionFilter> extensionFilters = List.of();

	public ByteArrayFromFilePropertyItem(String name, ObservableValue<byte[]> valueProperty) {
		super(null, name, null, valueProperty);
	}

	/** The kinds of files offered to pick. */
	public void setExtensionFilters(FileChooser.ExtensionFilter... filters) {
		extensionFilters = Arrays.asList(filters);
	}

	@Override
	public Class<?> getType() {
		return byte[].class;
	}

	@Override
	public Optional<Class<? extends PropertyEditor<?>>> getPropertyEditorClass() {
		return Optional.of(Editor.class);
	}
}
