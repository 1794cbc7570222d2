/*
 * Opens the editor for a new measuring unit under the physical unit selected in the navigation
 * tree. canExecute only accepts a selected item holding a stored physical unit definition or a
 * predefined physical unit view. execute then builds an empty measuring unit tied to that parent
 * and hands it to the create part, together with the selected tree item.
 */
package de.selnenia.ewms.engin.gui.navi.server.units.handlers;

import de.selnenia.ewms.core.units.MeasuringUnitDefinition;
import de.selnenia.ewms.core.units.PhysicalUnitDefinition;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

/**
 * Handler zum erstellen einer {@link MeasuringUnitDefinition}
 *
 */
public class CreateMeasuringUnitHandler {

	@Execute
	public void execute(MApplication app, @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		// A predefined view is unwrapped to its definition. The cast in the else branch relies on
		// canExecute having accepted only these two value types.
		final PhysicalUnitDefinition pud = item.getValue() instanceof PhysicalUnitDefinition ? (PhysicalUnitDefinition)item.getValue() : ((PredefinedPhysicalUnitView)item.getValue()).getDefinition();
		final MeasuringUnitDefinition mud = new MeasuringUnitDefinition();
		// The new unit only records the parent's key. No other field is filled in here; the create
		// part receives it otherwise empty.
		mud.setPhysicalUnitKey(pud.getKey());

		EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.units.measuringunit", app, mud, item);
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		if(item != null && (item.getValue() instanceof PhysicalUnitDefinition || item.getValue() instanceof PredefinedPhysicalUnitView)) {
			return true;
		}
		return false;
	}
}
