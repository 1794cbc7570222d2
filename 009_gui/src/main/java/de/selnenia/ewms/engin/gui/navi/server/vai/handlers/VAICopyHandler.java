/*
 * Copies the selected variable in two forms: the object itself goes into the shared context value
 * "copy-clipboard", and its toString text goes onto the system clipboard. canExecute allows this
 * only for a Variable selection, and execute depends on that because its selection parameter is
 * not optional.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.handlers;

import de.selnenia.ewms.core.variable.Variable;

import javafx.beans.property.Property;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.fx.core.di.ContextValue;

public class VAICopyHandler {

	@Inject
	@ContextValue("copy-clipboard")
	private Property<Object> copyClipboard;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> selection) {

		// Any code injected with the same "copy-clipboard" context value sees the copied object.
		copyClipboard.setValue(selection.getValue());

		Clipboard clipboard = Clipboard.getSystemClipboard();

		ClipboardContent content = new ClipboardContent();
		content.putString(selection.getValue().toString());
		clipboard.setContent(content);
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> selection) {

		if(selection != null && selection.getValue() instanceof Variable) {
			return true;
		} else {
			return false;
		}
	}
}
