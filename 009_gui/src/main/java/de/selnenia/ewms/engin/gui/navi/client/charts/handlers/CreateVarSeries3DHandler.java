/*
 * Creates a 3D variable series attached to the selected 3D chart and opens its creation part;
 * canExecute enables this only for a Chart3D selection.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.VarSeries3D;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateVarSeries3DHandler {

	@Execute
	public void execute(MApplication app,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		VarSeries3D varSeries3D = new VarSeries3D();
		
		// The cast holds only under canExecute's check; any other value type would throw a
		// ClassCastException here.
		varSeries3D.setChart((Chart3D) item.getValue());
		
		EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.varseries3d", app, varSeries3D, item);
	}

	@CanExecute
	public boolean canExecute(
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// A missing selection or any value other than a Chart3D disables the command.
		if (item != null
				&& item.getValue() instanceof Chart3D) {
			return true;
		}

		return false;
	}
}
