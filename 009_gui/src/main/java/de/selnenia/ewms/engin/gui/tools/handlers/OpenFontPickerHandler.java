/*
 * Opens the font icon picker dialog, owned by the active scene's window; nothing is kept after
 * show().
 */
package de.selnenia.ewms.engin.gui.tools.handlers;

import de.selnenia.ewms.engin.gui.tools.controls.FontIconPickerDialog;

import javafx.scene.Scene;

import org.eclipse.e4.core.di.annotations.Execute;

public class OpenFontPickerHandler {

	@Execute
	public void execute(Scene scene) {
		FontIconPickerDialog dlg = new FontIconPickerDialog(scene.getWindow());
		dlg.show();
	}

}
