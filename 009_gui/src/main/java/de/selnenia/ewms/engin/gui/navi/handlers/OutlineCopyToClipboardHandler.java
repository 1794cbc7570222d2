/*
 * Copies the text of the active tree selection to the system clipboard, using the selected
 * element's toString as the string content.
 */
package de.selnenia.ewms.engin.gui.navi.handlers;

import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;

public class OutlineCopyToClipboardHandler {

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) @Optional TreeItem<UIModelElement> selectedItem) {
        // The selection is optional, so a missing selection or an item without a value is ignored
        // and the clipboard is left unchanged.
        if (selectedItem == null || selectedItem.getValue() == null) {
            return;
        }

        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(selectedItem.getValue().toString());
        clipboard.setContent(content);
    }

}
