/*
 * Opens a time chart editor part for a selected variable instance, passing its structure object
 * and a one-element array holding that instance; canExecute enables the command only for such a
 * selection.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateNewChartHandler {

	@Execute
	public void execute(MApplication app,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {

		// Assumes a non-null selection, which canExecute requires before the command is enabled;
		// other value types do nothing.
		if (item.getValue() instanceof VariableInstance) {
		
			VariableInstance varInst = (VariableInstance) item.getValue();
			
			// The part goes into the editors part stack, and the trailing object array is the
			// input handed to the part.
			PartUtils.showOrReplacePart(
					"de.selnenia.ewms.engin.gui.partstack.editors",
					"de.selnenia.ewms.gui.partdescriptors.dynamictimechart", app, true,  
					new Object[]{ varInst.getStructureObject(), new VariableInstance[]{ varInst }});
			
		}
	}

	@CanExecute
	public boolean canExecute(
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// A missing selection or any value other than a VariableInstance disables the command.
		if (item != null && item.getValue() instanceof VariableInstance) {
			return true;
		}

		return false;
	}
}
