package de.selnenia.ewms.core.fx.editors.formula;

import de.selnenia.ewms.core.variable.Variable;

import javax.inject.Inject;

/**
 * Input that provides access to a variables formula
 *
 */
public class VariableFormulaInput extends FormulaInput {

	@Inject
	public VariableFormulaInput(Variable var) {
		// Edits through this input change the variable's default calculation formula directly.
		super(var.defaultCalculationFormulaProperty());
	}

}
