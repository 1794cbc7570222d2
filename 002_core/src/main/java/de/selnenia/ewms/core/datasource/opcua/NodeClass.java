package de.selnenia.ewms.core.datasource.opcua;

/**
 * The OPC UA node classes; the names are those of the OPC UA stack, so a browsed node class can be
 * taken over by its name.
 */
public enum NodeClass {
	/**
	 * Names must match the stack's names exactly; renaming one breaks the lookup by name.
	 */
	Unspecified,
	Object,
	Variable,
	Method,
	ObjectType,
	VariableType,
	ReferenceType,
	DataType,
	View
}
