/*
 * Opens an editor for a new 2D characteristic. If the selected tree item holds a StructureClass,
 * the new characteristic is bound to that class and opened as a child of that item. With no
 * selection, or with any other value, it is opened as a root item instead. The edit and delete
 * handlers use the same c2deditpart descriptor.
 */
package de.selnenia.ewms.engin.gui.navi.server.characteristics.handlers;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CharacteristicsCreateC2DHandler {

	@Execute
	public void execute(
			MApplication app,
			@Named(IServiceConstants.ACTIVE_SELECTION)
			@Optional TreeItem<? extends UIModelElement> item) {
		// Created before the branch, so both paths hand a blank object to the editor part.
		Characteristic2D characteristic2d = new Characteristic2D();
		if (item != null && item.getValue() instanceof StructureClass) {
			characteristic2d.setStructureClass((StructureClass) item.getValue());
			EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.characteristics.c2deditpart", app, characteristic2d, item);
		} else {
			EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.characteristics.c2deditpart", app, characteristic2d, item);
		}
	}
}
