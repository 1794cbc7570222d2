/*
 * Command handler that opens, or replaces, the dynamic time chart part in the editors part stack
 * with the first instance's structure object and the full selection. It is enabled whenever the
 * selection is non-null and non-empty.
 */
package de.selnenia.ewms.analisys.gui.handlers;

import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ui.utils.e4.PartUtils;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;

public class CreateTimeChartHandler {

	@Execute
	public void execute(MApplication app, @Named("instances-selection") VariableInstance[] variableInstances) {
		VariableInstance firstInstance = variableInstances[0];
		// No physical-unit check is made here, so instances with different units can be passed
		// together.
		PartUtils.showOrReplacePart("de.selnenia.ewms.gui.partstack.editors", "de.selnenia.ewms.gui.partdescriptors.dynamictimechart", app, true, new Object[]{ firstInstance.getStructureObject(), variableInstances });
	}

	@CanExecute
	public boolean canExecute(@Named("instances-selection") VariableInstance[] variableInstance) {
		if(variableInstance == null || variableInstance.length <= 0)
			return false;
		return true;
	}

}
