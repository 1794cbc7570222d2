/*
 * Provides the editor for icon-key string properties: a combo box listing the icons stored below
 * the item's path prefix, plus a button that uploads a new icon. reloadIcons fills the combo box
 * from ResourcesDAO. A listener writes each selection back to the IconKeyPropertyItem as a path,
 * or as null for the empty entry. setValue goes the other way, turning a key string into a
 * temporary descriptor and choosing the list entry with the same path. An upload builds the key
 * from the prefix, group and name, stores the file, reloads the list and then selects the new key.
 */
package de.selnenia.ewms.core.fx.propertysheet.editors;

import de.selnenia.ewms.core.client.resources.ResourcesDAO;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.propertysheet.IconKeyPropertyItem;
import de.selnenia.ewms.core.resources.ResourceLoader;
import de.selnenia.resources.Icons;
import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;
import de.selnenia.ui.fx.cells.uimodel.UIModelListCell;
import de.selnenia.ui.model.UIModelElement;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * A property editor for icon keys that lets the user choose an icon from the
 * path prefix of the {@link IconKeyPropertyItem} and upload new icons.
 * <p>
 * Setting a String selects the matching icon, or the empty icon if there is no
 * match.
 */
public class IconKeyPropertyEditor implements PropertyEditor<String> {

	private final ComboBox<IconDescriptor> editor = new ComboBox<>();
	private final Button addIconBtn = new Button(null, new ImageView(Icons.ADD_ITEM_URL.toString()));
	private final HBox editorBox = new HBox(4.0, editor, addIconBtn);
	private final IconKeyPropertyItem iconKeyItem;

	/**
	 * Shared by every editor and compared by reference, so it can be told apart from a real icon
	 * whose key happens to be empty.
	 */
	private static final IconDescriptor EMTPY_ICON = new IconDescriptor("", null);

	public IconKeyPropertyEditor(PropertySheet.Item property) {
		editor.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(editor, Priority.ALWAYS);

		// Items of type PropertyItem keep the disabled state bound to their read-only property;
		// any other item is only checked once, at construction.
		if (property instanceof PropertyItem)
			getEditor().disableProperty().bind(((PropertyItem<?>) property).readOnlyProperty());
		else
			getEditor().setDisable(!property.isEditable());

		// The cast throws ClassCastException for any other Item, so this editor works only with
		// IconKeyPropertyItem.
		iconKeyItem = (IconKeyPropertyItem) property;

		// Use UIModelListCell for the button cell and the drop down cells
		editor.setButtonCell(new UIModelListCell());
		editor.setCellFactory(listView -> new UIModelListCell());
		editor.setPromptText(iconKeyItem.getPromptText());

		// Needs iconKeyItem to be assigned already, because the path prefix and the nullable flag
		// decide which entries are listed.
		reloadIcons();

		// Update the icon when it changes
		editor.valueProperty().addListener(l -> {
			// Both null and the empty entry clear the property value, so getValue and the item
			// agree that no icon is selected.
			if (editor.getValue() == null || editor.getValue() == EMTPY_ICON) {
				iconKeyItem.setValue(null);
			} else
				iconKeyItem.setValue(editor.getValue().getPath());
		});

		// Add icon action
		addIconBtn.setOnAction(event -> {
			UploadIconDialog dlg = new UploadIconDialog();
			dlg.showAndWait().ifPresent(b -> {
				if (b == ButtonType.OK) {
					// Generate path
					String prefix = iconKeyItem.getPathPrefix();
					// Builds the key step by step. With prefix "icons", group "flags" and name
					// "de.png" the result is "icons/flags/de.png". With an empty prefix and an
					// empty group the key is just "de.png".
					if (!prefix.isEmpty() && !prefix.endsWith("/"))
						prefix += "/";
					prefix += (dlg.getGroup() != null ? dlg.getGroup() : "");
					if (!prefix.isEmpty() && !prefix.endsWith("/"))
						prefix += "/";
					String iconName = dlg.getIconName();

					// Save the image and select it in the drop down
					ResourcesDAO.uploadResource(prefix + iconName, dlg.getIcon());
					// The list is reloaded before setValue, because setValue can only select an
					// entry that is already in the list; without the reload it would fall back to
					// the empty icon.
					reloadIcons();
					setValue(prefix  + iconName);
				}
			});
		});
	}
	
	/**
	 * Reloads the icons in the editor from the icon keys found below the path
	 * prefix of the property item.
	 */
	private void reloadIcons() {
		// Load the icon descriptors
		String[] iconKeys = ResourcesDAO.getResources(iconKeyItem.getPathPrefix());
		List<IconDescriptor> descriptors = new LinkedList<>();
		// The empty entry comes first and only for nullable items, so a non-nullable item offers
		// only real icons.
		if(iconKeyItem.isNullable())
			descriptors.add(EMTPY_ICON);
		for(String iconKey: iconKeys)
			descriptors.add(new IconDescriptor(iconKeyItem.getPathPrefix(), iconKey));
		editor.getItems().setAll(descriptors);
	}

	@Override
	public Node getEditor() {
		return editorBox;
	}

	@Override
	public void setValue(String value) {
		// Setting the combo value fires the listener, which in turn writes the mapped value back
		// to the property item.
		if (value == null) {
			editor.setValue(EMTPY_ICON);
			return;
		}

		// Get a temporary descriptor to check for equality with the icons in the drop
		// down
		String prefix = iconKeyItem.getPathPrefix();
		// With an empty prefix the value is the key, with or without the "/" that getPath puts
		// before it.
		String iconKey = value.startsWith("/") ? value.substring(1) : value;
		// The prefix and its slash are removed from the value. With prefix "icons/custom", the
		// value "icons/custom/a.png" becomes key "a.png", and the descriptor's path
		// "icons/custom/a.png" then matches. With an empty prefix, "/a.png" becomes "a.png", whose
		// path "/a.png" matches.
		if (!prefix.isEmpty())
			iconKey = value.replace(prefix + (prefix.endsWith("/") ? "" : "/"), "");
		IconDescriptor tempDescriptor = new IconDescriptor(prefix, iconKey);
		// Matching uses IconDescriptor.equals, which compares full paths rather than object
		// identity.
		for (IconDescriptor item : editor.getItems()) {
			if (item.equals(tempDescriptor)) {
				editor.setValue(item);
				return;
			}
		}
		// A value with no matching icon selects the empty entry, even for a non-nullable item
		// where that entry is not in the list.
		editor.setValue(EMTPY_ICON);
	}

	@Override
	public String getValue() {
		IconDescriptor descriptor = editor.getValue();

		if (descriptor == null || descriptor == EMTPY_ICON)
			return null;
		else
			return descriptor.getPath();
	}

	/**
	 * A helper dialog used to upload a new icon as a resource.
	 */
	private class UploadIconDialog extends Dialog<ButtonType> {
		private final GridPane pane = new GridPane();

		private final TextField nameField = new TextField();
		private final TextField groupField = new TextField();
		private final TextField iconPath = new TextField();
		private final TextField highDpiIconPath = new TextField();

		public UploadIconDialog() {
			initModality(Modality.WINDOW_MODAL);
			// The dialog's owner is the window that holds the add button, so it can only open once
			// the editor is shown in a scene.
			initOwner(addIconBtn.getScene().getWindow());
			setWidth(600.0);
			pane.setPrefWidth(600.0);
			pane.setHgap(5.0);
			pane.setVgap(5.0);

			pane.addRow(0, new Label(Messages.propertysheet_editors_IconKeyPropertyEditor_Name), nameField);
			pane.addRow(1, new Label(Messages.propertysheet_editors_IconKeyPropertyEditor_Group), groupField);
			Button browseIconPath = new Button("...");
			pane.addRow(2, new Label(Messages.propertysheet_editors_IconKeyPropertyEditor_Icon_Path),
					new HBox(4.0, iconPath, browseIconPath));
			Button browseHighDpiIconPath = new Button("...");
			pane.addRow(3, new Label(Messages.propertysheet_editors_IconKeyPropertyEditor_High_DPI_Icon_Path),
					new HBox(4.0, highDpiIconPath, browseHighDpiIconPath));

			GridPane.setHgrow(nameField, Priority.ALWAYS);
			GridPane.setHgrow(groupField, Priority.ALWAYS);
			HBox.setHgrow(iconPath, Priority.ALWAYS);
			HBox.setHgrow(highDpiIconPath, Priority.ALWAYS);

			getDialogPane().setContent(pane);
			getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

			browseIconPath.setOnAction((event) -> {
				FileChooser fc = new FileChooser();
				fc.setTitle(Messages.propertysheet_editors_IconKeyPropertyEditor_Select_Icon);
				fc.getExtensionFilters()
						.add(new FileChooser.ExtensionFilter(
								Messages.propertysheet_editors_IconKeyPropertyEditor_All_Icons, "*.png", "*.gif"));
				File file = fc.showOpenDialog(addIconBtn.getScene().getWindow());
				if (file != null) {
					// Choosing a file also fills in the name field, so the file name becomes the
					// default icon key.
					nameField.setText(file.getName());
					iconPath.setText(file.getAbsolutePath());
				}
			});

			browseHighDpiIconPath.setOnAction((event) -> {
				FileChooser fc = new FileChooser();
				fc.setTitle(Messages.propertysheet_editors_IconKeyPropertyEditor_Select_High_DPI_Icon);
				fc.getExtensionFilters()
						.add(new FileChooser.ExtensionFilter(
								Messages.propertysheet_editors_IconKeyPropertyEditor_All_Icons, "*.png", "*.gif"));
				File file = fc.showOpenDialog(addIconBtn.getScene().getWindow());
				if (file != null) {
					highDpiIconPath.setText(file.getAbsolutePath());
				}
			});
		}

		public String getIconName() {
			return nameField.getText();
		}

		public String getGroup() {
			return groupField.getText();
		}

		public File getIcon() {
			return new File(iconPath.getText());
		}

		public File getHighDpiIcon() {
			return new File(highDpiIconPath.getText());
		}
	}

	/**
	 * A class describing an icon by its path prefix and icon key.
	 */
	private static class IconDescriptor implements UIModelElement {
		private final String prefix;
		private final String iconKey;

		public IconDescriptor(String prefix, String iconKey) {
			// A null prefix is stored as "", so getPath never has to handle a null prefix.
			this.prefix = prefix != null ? prefix : "";
			this.iconKey = iconKey;
		}

		/**
		 * A slash is added only when the prefix lacks one. Prefix "icons" with key "a.png" gives
		 * "icons/a.png", and an empty prefix gives "/a.png".
		 */
		public String getPath() {
			if (prefix.endsWith("/"))
				return prefix + iconKey;
			else
				return prefix + "/" + iconKey;
		}

		@Override
		public String toString() {
			return iconKey;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof IconDescriptor))
				return false;
			IconDescriptor objDesc = (IconDescriptor) obj;
			if (getPath() == null)
				if (objDesc.getPath() == null)
					return true;
				else
					return false;
			return getPath().equals(objDesc.getPath());
		}

		@Override
		public int hashCode() {
			// Built from the key alone; equal paths with the same prefix always give the same
			// hash.
			return IconDescriptor.class.hashCode() + (iconKey == null ? 0 : iconKey.hashCode());
		}

		@Override
		public Node getGraphic() {
			// The empty entry has a null key, so it is shown with no image.
			if (iconKey == null)
				return null;
			return new ImageView(ResourceLoader.getCachedIconPath(getPath()));
		}
	}
}
