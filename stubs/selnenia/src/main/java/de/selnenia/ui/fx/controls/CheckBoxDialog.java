/*
 * Stand-in for the maker's UI controls (not served by any package registry).
 */
package de.selnenia.ui.fx.controls;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;

/**
 * Asks a yes/no option with a check box whose text is the dialog's content text; OK gives whether
 * it is checked, cancel gives no result.
 */
public class CheckBoxDialog extends Dialog<Boolean> {

	public CheckBoxDialog(boolean checked) {
		CheckBox checkBox = new CheckBox();
		checkBox.setSelected(checked);
		checkBox.setWrapText(true);
		checkBox.textProperty().bind(contentTextProperty());
		getDialogPane().setContent(checkBox);
		getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		setResultConverter(button -> button == ButtonType.OK ? checkBox.isSelected() : null);
	}
}
