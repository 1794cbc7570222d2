/*
 * Command handler that opens, or replaces, a Sankey chart part in the editors part stack, enabled
 * only when exactly one variable instance is selected.
 */
package de.selnenia.ewms.analisys.gui.handlers;

import de.selnenia.ewms.analisys.gui.parts.DynamicSankeyChartPart;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ui.utils.e4.PartUtils;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;

public class CreateSankeyChartHandler {

	@Execute
	public void execute(MApplication app, @Named("instances-selection") VariableInstance[] variableInstances) {
		VariableInstance firstInstance = variableInstances[0];
		// The part receives the instance's structure object and its variable, not the instance
		// itself. Index 0 is read unchecked because canExecute admits only one-element selections.
		PartUtils.showOrReplacePart("de.selnenia.ewms.gui.partstack.editors", DynamicSankeyChartPart.ID, app, true, new Object[]{ firstInstance.getStructureObject(), firstInstance.getVariable() });
	}

	@CanExecute
	public boolean canExecute(@Named("instances-selection") VariableInstance[] variableInstances) {
		if(variableInstances == null || variableInstances.length != 1)
			return false;
		
		return true;
	}

}
