/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells.uimodel;

import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.model.UILabeledElement;
import de.selnenia.ui.model.UIModelElement;

import java.util.function.Function;

import javafx.scene.control.Labeled;
import javafx.scene.paint.Color;
import javafx.scene.text.FontWeight;

/**
 * How the UI model cells show an item: a labeled element with its text, icon, text color and
 * weight (a disabled model element greyed out), anything else with its toString(); a text
 * callback replaces the text.
 */
final class UIModelCells {

	private UIModelCells() {
	}

	@SuppressWarnings("unchecked")
	static <T> void show(Labeled cell, T item, boolean empty, Function<T, String> textCallback) {
		cell.textProperty().unbind();
		cell.setStyle(null);
		if (empty || item == null) {
			cell.setText(null);
			cell.setGraphic(null);
			return;
		}
		if (!(item instanceof UILabeledElement)) {
			cell.setText(textCallback != null ? textCallback.apply(item) : item.toString());
			cell.setGraphic(null);
			return;
		}
		UILabeledElement element = (UILabeledElement) item;
		if (textCallback != null) {
			cell.setText(textCallback.apply(item));
		} else {
			cell.textProperty().bind(element.textProperty());
		}
		cell.setGraphic(element.getGraphic());
		StringBuilder style = new StringBuilder();
		if (item instanceof UIModelElement && !((UIModelElement) item).isEnabled()) {
			style.append("-fx-text-fill: gray;");
		} else if (element.getTextFill() instanceof Color && !Color.BLACK.equals(element.getTextFill())) {
			style.append("-fx-text-fill: ").append(FXUtils.toHexColor((Color) element.getTextFill())).append(';');
		}
		if (element.getFontWeight() != null && element.getFontWeight() != FontWeight.NORMAL) {
			style.append("-fx-font-weight: ").append(element.getFontWeight().getWeight()).append(';');
		}
		cell.setStyle(style.toString());
	}
}
