package de.selnenia.ewms.core.fx.editors.formula.services;

import de.selnenia.ewms.core.fx.editors.formula.VariableFormulaInput;
import de.selnenia.ewms.core.variable.Variable;

import org.eclipse.fx.core.TypeTypeProviderService;

/**
 * Service naming the formula input created for the variables it accepts.
 */
public interface VariableInputTypeProvider extends TypeTypeProviderService<Variable, VariableFormulaInput> {
}
