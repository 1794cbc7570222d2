/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.resources.Resources;
import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item for the name of an icon in a class-path folder (e.g. "de.png" in "/icons/16x16/flags/"),
 * picked from the icons found there.
 */
public class IconPropertyItem extends PropertyItem<String> {

	/** The combo box of icons. */
	public static class Editor extends ItemEditor<String, ComboBox<String>> {

		public Editor(PropertySheet.Item item) {
			super(item, new ComboBox<>());
			IconPropertyItem iconItem = (IconPropertyItem) item;
			List<String> icons = new ArrayList<>();
			if (iconItem.nullable) {
				icons.add(null);
			}
			icons.addAll(listIcons(iconItem.folderPrefix));
			getEditor().getItems().setAll(icons);
			getEditor().setCellFactory(listView -> new IconCell(iconItem.folderPrefix));
			getEditor().setButtonCell(new IconCell(iconItem.folderPrefix));
			link(getEditor().valueProperty(), value -> value, value -> value);
		}
	}

	private static class IconCell extends ListCell<String> {

		private final String folder;

		IconCell(String folder) {
			this.folder = folder;
		}

		@Override
		protected void updateItem(String icon, boolean empty) {
			super.updateItem(icon, empty);
			setText(empty ? null : icon);
			setGraphic(empty || icon == null ? null : new ImageView(Resources.getResourceUrl(folder, icon).toExternalForm()));
		}
	}

	private String folderPrefix = "/";
	private boolean nullable = true;

	public IconPropertyItem(String name, ObservableValue<String> valueProperty) {
		super(null, name, null, valueProperty);
	}

	/** The class-path folder of the icons, e.g. "/icons/16x16/flags/". */
	public void setIconsFolderPrefix(String folderPrefix) {
		this.folderPrefix = folderPrefix.endsWith("/") ? folderPrefix : folderPrefix + "/";
	}

	/** Whether no icon may be chosen. */
	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	/** The names of the files in a class-path folder, in a directory or a jar. */
	private static List<String> listIcons(String folder) {
		URL url = IconPropertyItem.class.getResource(folder);
		if (url == null) {
			return List.of();
		}
		try {
			if ("jar".equals(url.getProtocol())) {
				JarURLConnection connection = (JarURLConnection) url.openConnection();
				connection.setUseCaches(false);
				String entryPrefix = connection.getEntryName().endsWith("/") ? connection.getEntryName()
						: connection.getEntryName() + "/";
				try (JarFile jar = connection.getJarFile()) {
					return jar.stream().map(entry -> entry.getName())
							.filter(name -> name.startsWith(entryPrefix) && name.indexOf('/', entryPrefix.length()) < 0
									&& name.length() > entryPrefix.length())
							.map(name -> name.substring(entryPrefix.length())).sorted().collect(Collectors.toList());
				}
			}
			try (Stream<Path> files = Files.list(Path.of(url.toURI()))) {
				return files.filter(Files::isRegularFile).map(file -> file.getFileName().toString()).sorted()
						.collect(Collectors.toList());
			}
		} catch (IOException | URISyntaxException | IllegalArgumentException e) {
			return List.of();
		}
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
