package de.selnenia.ewms.core.variable;

/**
 * Enum with the two kinds of PLC variable instance, Direct and Calculated.
 */
public enum PLCVariableInstanceType {
	
	Direct,
	Calculated;
	

}
