/*
 * Opens the editor part that fits the selected navigation tree value. Each of the four
 * characteristic and characteristic-instance types maps to its own part descriptor. canExecute
 * admits exactly these four types, so the command is disabled for structure classes and other
 * values. The navigation tree also calls execute directly on a single click, so execute itself
 * checks for null and ignores unknown types.
 */
package de.selnenia.ewms.engin.gui.navi.server.characteristics.handlers;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CharacteristicsEditHandler {

	@Execute
	public void execute(
			MApplication app,
			@Named(IServiceConstants.ACTIVE_SELECTION)
			@Optional TreeItem<? extends UIModelElement> item) {
		// No selection: there is nothing to open.
		if (item == null) {
			return;
		}
		UIModelElement selection = item.getValue();
		// The tree item is handed over together with its value; any value outside the four types
		// falls through without opening a part.
		if (selection instanceof Characteristic2D) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.characteristics.c2deditpart", app, selection, item);
		} else if (selection instanceof Characteristic2DInstance) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.characteristics.c2dieditpart", app, selection, item);
		} else if (selection instanceof Characteristic3D) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.characteristics.c3deditpart", app, selection, item);
		} else if (selection instanceof Characteristic3DInstance) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.characteristics.c3dieditpart", app, selection, item);
		}
	}

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION)
			@Optional TreeItem<?> item) {
		// For example, a selected StructureClass fails all four checks and yields false.
		if (item == null || !(
				item.getValue() instanceof Characteristic2D ||
				item.getValue() instanceof Characteristic2DInstance ||
				item.getValue() instanceof Characteristic3D ||
				item.getValue() instanceof Characteristic3DInstance)) {
			return false;
		}
		return true;
	}
}
