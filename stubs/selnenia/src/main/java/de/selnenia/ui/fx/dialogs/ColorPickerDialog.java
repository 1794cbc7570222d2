/*
 * Stand-in for the maker's UI dialogs (not served by any package registry).
 */
package de.selnenia.ui.fx.dialogs;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.paint.Color;
import javafx.stage.Window;

/**
 * Asks for a color; OK gives the picked color, cancel none.
 */
public class ColorPickerDialog extends Dialog<Color> {

	public ColorPickerDialog(Window owner, Color color) {
		initOwner(owner);
		ColorPicker picker = new ColorPicker(color);
		getDialogPane().setContent(picker);
		getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		setResultConverter(button -> button == ButtonType.OK ? picker.getValue() : null);
	}
}
