/*
 * Opens an editor for a new 3D characteristic, mirroring the 2D create handler. A selected
 * StructureClass becomes the characteristic's class and the item becomes its parent. Any other
 * selection, or none, opens it as a root item through showCreateRootItemPart. The c3deditpart
 * descriptor is shared with editing and deleting.
 */
package de.selnenia.ewms.engin.gui.navi.server.characteristics.handlers;

import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CharacteristicsCreateC3DHandler {

	@Execute
	public void execute(
			MApplication app,
			@Named(IServiceConstants.ACTIVE_SELECTION)
			@Optional TreeItem<? extends UIModelElement> item) {
		// Built once before the branch; only the StructureClass path presets its class.
		Characteristic3D characteristic3d = new Characteristic3D();
		if (item != null && item.getValue() instanceof StructureClass) {
			characteristic3d.setStructureClass((StructureClass) item.getValue());
			EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.characteristics.c3deditpart", app, characteristic3d, item);
		} else {
			EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.characteristics.c3deditpart", app, characteristic3d, item);
		}
	}
}
