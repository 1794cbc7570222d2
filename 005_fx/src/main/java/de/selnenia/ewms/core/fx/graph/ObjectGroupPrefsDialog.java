/*
 * A modal dialog that edits an object group's label, background color, SVG background, content
 * size and layout position. The constructor copies the group's current values into local
 * properties and wraps each one in a property-sheet item. It only reads from the group. OK stays
 * disabled until some item reports a change and none reports an error. Callers read the edited
 * values through the getters after the dialog closes.
 */
package de.selnenia.ewms.core.fx.graph;

import de.selnenia.ewms.core.graph.ObjectGroup;
import de.selnenia.ui.fx.propertysheet.DoublePropertyItem;
import de.selnenia.ui.fx.propertysheet.FileTextPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.PaintPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;

import java.util.Collections;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.controlsfx.control.PropertySheet;

class ObjectGroupPrefsDialog extends Dialog<ButtonType> {

	private final SimpleStringProperty label = new SimpleStringProperty();
	private final SimpleObjectProperty<Color> background = new SimpleObjectProperty<>();
	private final SimpleStringProperty backgroundSvg = new SimpleStringProperty();
	/**
	 * The defaults are replaced in the constructor by the group's values.
	 */
	private final SimpleDoubleProperty contentWidth = new SimpleDoubleProperty(300.);
	private final SimpleDoubleProperty contentHeight = new SimpleDoubleProperty(300.);
	private final SimpleDoubleProperty contentLayoutX = new SimpleDoubleProperty();
	private final SimpleDoubleProperty contentLayoutY = new SimpleDoubleProperty();
	
	/**
	 * Both flags are bound in the constructor to states derived from every sheet item.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	public ObjectGroupPrefsDialog(Window window, ObjectGroup objectGroup) {
		// Blocks input only to the owner window. The modality must be set before the dialog is
		// shown.
		initModality(Modality.WINDOW_MODAL);
		initOwner(window);
		
		PropertySheet sheet = new PropertySheet();

		label.set(objectGroup.getLabel());
		LocaleStringPropertyItem labelItem = new LocaleStringPropertyItem("Label", label);
		
		background.set(objectGroup.getBackgroundColor());
		PaintPropertyItem backgroundColorItem = new PaintPropertyItem("Background", background);
		
		backgroundSvg.set(objectGroup.getBackgroundSvg());
		FileTextPropertyItem backgroundSvgItem = new FileTextPropertyItem("SVG", backgroundSvg);
		// The file chooser offers only .svg files.
		backgroundSvgItem.setExtensionFilters(Collections.singletonList(new FileChooser.ExtensionFilter("SVG Image (*.svg)", "*.svg")));
		
		contentWidth.set(objectGroup.getContentWidth());
		DoublePropertyItem<Number> widthItem = new DoublePropertyItem<>("Width", contentWidth);
		
		contentHeight.set(objectGroup.getContentHeight());
		DoublePropertyItem<Number> heightItem = new DoublePropertyItem<>("Height", contentHeight);
		
		contentLayoutX.set(objectGroup.getContentLayoutX());
		DoublePropertyItem<Number> xItem = new DoublePropertyItem<>("Layout X", contentLayoutX);
		
		contentLayoutY.set(objectGroup.getContentLayoutY());
		DoublePropertyItem<Number> yItem = new DoublePropertyItem<>("Layout Y", contentLayoutY);
		
		sheet.getItems().addAll(labelItem, backgroundColorItem, backgroundSvgItem, widthItem, heightItem, xItem, yItem);
		
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		// hasErrors takes part in enabling the OK button.
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		
		getDialogPane().setPrefWidth(400);
		getDialogPane().setPrefHeight(350);
		getDialogPane().setContent(sheet);
		getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
		// OK is disabled while nothing has changed or any item has an error. Cancel is always
		// enabled.
		getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.not(hasChanges).or(hasErrors));
	}
	
	/**
	 * The getters return the current edited values whichever button closed the dialog, so the
	 * caller must check the result before applying them.
	 */
	public String getLabel() {
		return label.get();
	}
	
	public Color getBackgroundColor() {
		return background.get();
	}

	public String getBackgroundSvg() {
		return backgroundSvg.get();
	}

	public double getContentWidth() {
		return contentWidth.get();
	}
	
	public double getContentHeight() {
		return contentHeight.get();
	}
	
	public double getContentLayoutX() {
		return contentLayoutX.get();
	}
	
	public double getContentLayoutY() {
		return contentLayoutY.get();
	}
}
