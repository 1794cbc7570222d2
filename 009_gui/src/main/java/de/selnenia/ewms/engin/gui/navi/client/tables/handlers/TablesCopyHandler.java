/*
 * Lets the user copy a Column selected in the navigation tree by storing it in the shared
 * "copy-clipboard" context property, which the paste handler reads under the same name.
 */
package de.selnenia.ewms.engin.gui.navi.client.tables.handlers;

import de.selnenia.ewms.core.tables.Column;

import javafx.beans.property.Property;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.fx.core.di.ContextValue;

public class TablesCopyHandler {

	@Inject
	@ContextValue("copy-clipboard")
	private Property<Object> copyClipboard;

	@Execute
	public void execute(@Named("org.eclipse.ui.selection") TreeItem<?> selectedItem) {
		copyClipboard.setValue(selectedItem.getValue());
	}

	@CanExecute
	public boolean canExecute(@Optional @Named("org.eclipse.ui.selection") TreeItem<?> selectedItem) {
		if (selectedItem == null)
			return false;

		// Only columns can be copied; tables, column groups and other values leave the command
		// disabled.
		if (selectedItem.getValue() instanceof Column) {
			return true;
		}
		return false;
	}

}
