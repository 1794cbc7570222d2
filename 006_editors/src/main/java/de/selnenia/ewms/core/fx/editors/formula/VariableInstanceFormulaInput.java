package de.selnenia.ewms.core.fx.editors.formula;

import de.selnenia.ewms.core.variable.VariableInstance;

import javax.inject.Inject;

/**
 * Input that provides access to a variable instance's formula
 *
 */
public class VariableInstanceFormulaInput extends FormulaInput {

	@Inject
	public VariableInstanceFormulaInput(VariableInstance var) {
		// Edits go straight into the instance's own calculation formula, not the variable's
		// default.
		super(var.calculationFormulaProperty());
	}

}
