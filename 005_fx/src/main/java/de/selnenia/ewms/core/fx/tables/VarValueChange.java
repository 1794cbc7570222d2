/*
 * Records one edit to a variable instance's value: the previous value, the new value and the
 * virtual raster they belong to, all fixed at construction. toString fills a localized message
 * with the instance's full name and the two values, so the values appear in their own string form.
 */
package de.selnenia.ewms.core.fx.tables;

import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;

public class VarValueChange {
	
	private final VariableInstance variableInstance;
	private final IVarValue prevValue;
	private final IVarValue newValue;
	private final VirtualRaster raster;
	
	public VarValueChange(VariableInstance variableInstance,
			IVarValue prevValue, IVarValue newValue, VirtualRaster raster) {
		
		this.variableInstance = variableInstance;
		this.prevValue = prevValue;
		this.newValue = newValue;
		this.raster = raster;
	}

	public VariableInstance getVariableInstance() {
		return variableInstance;
	}

	public IVarValue getPrevValue() {
		return prevValue;
	}

	public IVarValue getNewValue() {
		return newValue;
	}

	public VirtualRaster getRaster() {
		return raster;
	}
	
	@Override
	public String toString() {

		return String.format(Messages.tables_VarValueChange_from_to,
				variableInstance.getFullName(), prevValue, newValue);
	}
}
