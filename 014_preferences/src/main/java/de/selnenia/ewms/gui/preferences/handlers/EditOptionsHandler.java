/*
 * Command handler that opens the preferences dialog, owned by the injected scene's window, and
 * blocks until the dialog closes; the handler is always enabled.
 */
package de.selnenia.ewms.gui.preferences.handlers;

import de.selnenia.ewms.gui.preferences.model.internal.PreferencesStage;

import javafx.scene.Scene;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class EditOptionsHandler {
    @Execute
    public void execute(Scene scene) {
        new PreferencesStage(scene.getWindow()).showAndWait();
    }

    @CanExecute
    public boolean canExecute() {
        return true;
    }
}
