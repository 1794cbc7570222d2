/*
 * Base class for one preferences page: a subclass builds its UI once, on first request, and
 * exposes change and save-readiness flags that the dialog combines to enable OK and to choose
 * which pages to save.
 */
package de.selnenia.ewms.gui.preferences.model;

import de.selnenia.ewms.gui.preferences.Messages;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.stage.Window;

import org.controlsfx.dialog.ExceptionDialog;

public abstract class PreferenceEditor {
    /**
     * Starts false; a subclass sets it so the dialog's OK button and save step react.
     */
    private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
    /**
     * Starts true; setting it false disables OK and makes the page be skipped on save.
     */
    private final SimpleBooleanProperty canSave = new SimpleBooleanProperty(true);

    private Node editor = null;
    private Window rootWindow = null;

    /**
     * Konstruktor, erzeugt eine neue PreferenceEditor Instanz
     *
     * @param rootWindow
     *            Fenster, das als Owner für Dialoge des Editors verwendet wird.
     */
    public PreferenceEditor(Window rootWindow) {
        this.rootWindow = rootWindow;
    }

    public Window getRootWindow() {
        return rootWindow;
    }

    public final Node getEditor() {
        // The node is cached after the first build; if createEditor throws, an exception dialog
        // owned by the root window is shown and null is returned, so the next call tries to build
        // again.
        if (editor == null) {
            try {
                editor = createEditor();
            } catch (Exception exc) {
                ExceptionDialog dlg = new ExceptionDialog(exc);

                dlg.initOwner(getRootWindow());
                dlg.setContentText(Messages.model_PreferenceEditor_ExceptionOcuredDuringCreatingEditor);
                dlg.showAndWait();
            }

            return editor;
        }

        return editor;
    }

    /**
     * Erzeugt UI Komponenten um Konfigurations Informationen neu bzw. geändert einzutragen
     *
     * @return Die erstellte UI-Komponente
     */
    protected abstract Node createEditor();

    public final BooleanProperty hasChangesProperty() {
        return hasChanges;
    }

    public final BooleanProperty canSaveProperty() {
        return canSave;
    }

    public abstract void save();

    public abstract void discardChanges();
}
