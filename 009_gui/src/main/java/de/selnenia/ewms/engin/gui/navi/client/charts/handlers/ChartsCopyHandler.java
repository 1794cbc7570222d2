/*
 * Puts the selected chart tree element into a clipboard property injected from the context value
 * "copy-clipboard". Any code that reads that context value sees the copied object. canExecute
 * limits copying to 3D charts and 3D variable series.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.VarSeries3D;
import de.selnenia.ui.model.UIModelElement;

import javafx.beans.property.Property;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.fx.core.di.ContextValue;

public class ChartsCopyHandler {

	@Inject
	@ContextValue("copy-clipboard")
	private Property<Object> copyClipboard;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final TreeItem<? extends UIModelElement> selectedItem) {
		// Stores the element reference itself in the property.
		copyClipboard.setValue(selectedItem.getValue());
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) final TreeItem<? extends UIModelElement> selectedItem) {
		// A null item or any other element type disables the command.
		if (selectedItem != null
				&& (selectedItem.getValue() instanceof Chart3D || selectedItem.getValue() instanceof VarSeries3D)) {
			return true;
		}
		return false;
	}

}
