/*
 * Shows a JavaFX dialog listing the images in the "shared" resource folder with a preview of each,
 * so the user can pick one or upload a local image. The caller shows the dialog and then reads the
 * pick through getSelectedResource. Each upload stores the file and reloads the same list the
 * preview cells draw from. A close-request filter keeps the dialog open when the upload button is
 * pressed.
 */
package de.selnenia.ewms.core.fx.editors.richtext;

import de.selnenia.ewms.core.client.resources.ResourcesDAO;
import de.selnenia.ewms.core.editors.model.ResourceImageURL;
import de.selnenia.ewms.core.resources.ResourceLoader;
import de.selnenia.ui.fx.utils.FXUtils;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;

public class ImageDialog extends Dialog<ButtonType> {

	private final ObservableList<ResourceImageURL> resources = FXCollections.observableArrayList();
	private final ListView<ResourceImageURL> resourcesView = new ListView<>(resources);
	
	public ImageDialog(Window window) {
		initOwner(window);
		resourcesView.setCellFactory(listView -> new ImagePreviewCell());
		// Resource names are read once here and again after each upload, and each name becomes a
		// shared image URL.
		resources.setAll(Arrays.stream(ResourcesDAO.getResources("shared")).map(file -> ResourceImageURL.sharedImageURL(file)).collect(Collectors.toList()));
		getDialogPane().setContent(resourcesView);
		getDialogPane().setPrefSize(800, 800);
		ButtonType uploadImage = new ButtonType("Upload", ButtonBar.ButtonData.HELP_2);
		getDialogPane().getButtonTypes().setAll(uploadImage, ButtonType.OK, ButtonType.CLOSE);
		Button uploadImageBtn = (Button)getDialogPane().lookupButton(uploadImage);
		uploadImageBtn.setText("Upload Image");
		FontIcon uploadIcon = new FontIcon(MaterialDesign.MDI_CLOUD_UPLOAD);
		uploadIcon.setIconSize(20);
		uploadImageBtn.setGraphic(uploadIcon);
		// A double-click on an item ends the dialog with an OK result, like pressing OK; a null
		// from the listener is ignored.
		FXUtils.addOnMouseDoubleClickListener(resourcesView, ResourceImageURL.class, e -> {
			if(e != null) {
				setResult(ButtonType.OK);
				close();
			}
		});
		uploadImageBtn.setOnAction(event -> {
			FileChooser fileChooser = new FileChooser();
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Image", "*.png", "*.jpeg", "*.gif"));
			File file = fileChooser.showOpenDialog(window);
			if(file != null) {
				// The target URL comes from the file's name alone, so uploading a file whose name
				// matches an existing resource reuses that URL.
				ResourcesDAO.uploadResource(ResourceImageURL.sharedImageURL(file.getName()).getURL(), file);
			}
			// The list is reloaded even when the chooser was cancelled.
			resources.setAll(Arrays.stream(ResourcesDAO.getResources("shared")).map(fileName -> ResourceImageURL.sharedImageURL(fileName)).collect(Collectors.toList()));
		});
		Button okButton = (Button)getDialogPane().lookupButton(ButtonType.OK);
		// OK stays disabled until an item is selected, so closing through OK always leaves a
		// selection to read.
		okButton.disableProperty().bind(Bindings.isNull(resourcesView.getSelectionModel().selectedItemProperty()));
		// keep the dialog open when the upload button was pressed
		setOnCloseRequest(e -> {
			// Pressing the upload button sets the dialog result to that button type, which would
			// close the dialog without this check.
			if(getResult() == uploadImage) {
				e.consume();
			}
		});
	}

	/**
	 * Returns null when nothing is selected, for example after the dialog is closed without a
	 * choice.
	 */
	public ResourceImageURL getSelectedResource() {
		return resourcesView.getSelectionModel().getSelectedItem();
	}
	
	private static class ImagePreviewCell extends ListCell<ResourceImageURL> {

		@Override
		protected void updateItem(ResourceImageURL item, boolean empty) {
			super.updateItem(item, empty);
			// Cells are reused, so an empty cell must drop the graphic and text of its previous
			// item.
			if(item == null) {
				setGraphic(null);
				setText(null);
			}else{
				String cachedIconPath = ResourceLoader.getCachedIconPath(item.getURL());
				Image image = new Image(cachedIconPath);
				// If the cached image fails to load, the cell is left blank.
				if(image != null && image.getException() == null) {
					BorderPane borderPane = new BorderPane();
					Label fileNameLabel = new Label(item.getFile());
					fileNameLabel.setPadding(new Insets(5));
					ImageView preview = new ImageView(image);
					double width = image.getWidth();
					double height = image.getHeight();
					double heigthRatio = 200 / height;
					double widthRatio = 400 / width;
					// Scales to fit within 400x200 without enlarging, e.g. an 800x400 image gives
					// ratios 0.5 and 0.5 and shows at 400x200, while a 100x50 image gives 4 and 4,
					// capped at 1.
					double ratio = Math.min(Math.min(heigthRatio, widthRatio), 1);
					preview.setFitHeight(height * ratio);
					preview.setFitWidth(width * ratio);
					borderPane.setLeft(new BorderPane(fileNameLabel));
					borderPane.setRight(preview);
					setGraphic(borderPane);
				}else{
					setGraphic(null);
					setText(null);
				}
			}
		}
	}
}
