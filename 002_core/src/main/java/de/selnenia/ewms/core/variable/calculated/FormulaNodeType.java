package de.selnenia.ewms.core.variable.calculated;

/**
 * Enclosed Types of a {@link FormulaNode}
 *
 */
public enum FormulaNodeType { // NO_UCD

	/**
	 * Empty is used for nodes without a name.
	 */
	Operation, Parameter, Constant, Text, VariableRef, Characteristic2DRef, Characteristic3DRef,
	Characteristic3DExtremeLineRef, PropertyRef, Empty

}
