/*
 * Eclipse 4 command handler that opens, or replaces, a ring-plot chart part in the editors part
 * stack for the selected variable instances. It is enabled only when at least one instance is
 * selected and every instance's physical unit equals the first one's. Execute passes the first
 * instance's structure object together with the whole selection.
 */
package de.selnenia.ewms.analisys.gui.handlers;

import de.selnenia.ewms.analisys.gui.parts.DynamicPieChartPart;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ui.utils.e4.PartUtils;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;

public class CreatePieChartHandler {

	@Execute
	public void execute(MApplication app, @Named("instances-selection") VariableInstance[] variableInstances) {
		VariableInstance firstInstance = variableInstances[0];
		PartUtils.showOrReplacePart("de.selnenia.ewms.gui.partstack.editors", DynamicPieChartPart.ID, app, true, new Object[]{ firstInstance.getStructureObject(), variableInstances });
	}

	@CanExecute
	public boolean canExecute(@Named("instances-selection") VariableInstance[] variableInstances) {      
		if(variableInstances == null || variableInstances.length == 0)
			return false;

		final PhysicalUnit unit = variableInstances[0].getVariable().getPhysicalUnit(); 
		for(VariableInstance instance:variableInstances) {
			// A one-element selection always passes, since the first unit is compared with itself.
			if(!instance.getVariable().getPhysicalUnit().equals(unit))
				return false;
		}
		return true;
	}
}
