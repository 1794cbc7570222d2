/*
 * Opens the create part for a new, empty physical unit definition at root level of the units tree.
 * The selection is optional, so the handler also runs with nothing selected.
 */
package de.selnenia.ewms.engin.gui.navi.server.units.handlers;

import de.selnenia.ewms.core.units.PhysicalUnitDefinition;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

/**
 * Ein Handler zum erstellen einer neuen {@link PhysicalUnitDefinition}
 *
 */
public class CreatePhysicalUnitHandler {

	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		// The selected item, possibly null, is passed through to the root-item create part.
		EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.units.physicalunit", app, new PhysicalUnitDefinition(), item);
	}
}
