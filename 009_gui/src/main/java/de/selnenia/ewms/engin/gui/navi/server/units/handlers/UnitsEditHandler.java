/*
 * Opens the edit part for a unit selected in the navigation tree. It accepts stored physical and
 * measuring unit definitions as well as the views wrapping predefined ones. Physical units go to
 * the physical-unit part and measuring units to the measuring-unit part. It is used both as a
 * framework handler and directly from the tree's single-click callback.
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
 * Der Edit-Handler der verschiedene Ursprungselemente aus dem Baum (Navigationseite) entgegennimmt und an den Part
 * weiterleitet
 *
 */
public class UnitsEditHandler {

	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		// The check is repeated here because direct callers, such as the tree click callback, may
		// pass items canExecute would reject. Among those are a null item or a root element, which
		// simply do nothing.
		if(!canExecute(item)) {
			return;
		}
		// Views are unwrapped so the part always receives the definition itself. The tree item is
		// still passed along unchanged.
		if(item.getValue() instanceof PredefinedPhysicalUnitView) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.units.physicalunit", app,
					((PredefinedPhysicalUnitView) item.getValue()).getDefinition(), item);
		} else if(item.getValue() instanceof PhysicalUnitDefinition) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.units.physicalunit", app, (UIModelElement) item.getValue(), item);
		} else if(item.getValue() instanceof MeasuringUnitDefinition) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.units.measuringunit", app, (UIModelElement) item.getValue(), item);
		} else if(item.getValue() instanceof PredefinedMeasuringUnitView) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.units.measuringunit", app,
					((PredefinedMeasuringUnitView) item.getValue()).getDefinition(), item);
		}
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// Exactly the four value types handled in execute are accepted, so every accepted item
		// reaches one of its branches.
		if (item != null
				&& (item.getValue() instanceof PredefinedPhysicalUnitView || item.getValue() instanceof PhysicalUnitDefinition 
				|| item.getValue() instanceof MeasuringUnitDefinition || item.getValue() instanceof PredefinedMeasuringUnitView)) {
			return true;
		}
		return false;
	}

}
