/*
 * Checks values against the result bounds of a variable instance and marks a value that falls
 * outside them by returning a copy with a lower-limit or upper-limit plausibility.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.ValuesBounds;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValueValidator;
import de.selnenia.ewms.core.variable.value.Plausibility;

/**
 * Class for values validation.
 *
 */
public final class VariableInstanceValuesValidator implements IVarValueValidator {
	private final ValuesBounds bounds;
	private final MeasuringUnit resultMU;

	public VariableInstanceValuesValidator(VariableInstance instance) {
		this.bounds = instance.getResultValuesBounds();
		this.resultMU = instance.getVariable().getMeasuringUnit();
	}

	/**
	 * Null values, missing bounds and non-finite values such as NaN are returned unchanged. Each
	 * limit is converted from the bounds' unit into the variable's unit before the comparison. A
	 * value equal to a limit is accepted, and the low limit is checked first.
	 */
	@Override
	public IVarValue validate(IVarValue value) {
		if (value == null) return value;

		if (bounds == null) return value;
		if (!Double.isFinite(value.getValue())) return value;

		if (bounds.getLowLimit() != null &&
				value.getValue() < resultMU.convert(bounds.getLowLimit(), bounds.getMeasuringUnit()))
			return value.copyWithPlausibility(Plausibility.LowerLimit);

		if (bounds.getHighLimit() != null &&
				value.getValue() > resultMU.convert(bounds.getHighLimit(), bounds.getMeasuringUnit()))
			return value.copyWithPlausibility(Plausibility.UpperLimit);

		return value;
	}
}
