/*
 * Contract that takes a value and returns a validated IVarValue.
 */
package de.selnenia.ewms.core.variable.value;

public interface IVarValueValidator {
    IVarValue validate(IVarValue value);
}
