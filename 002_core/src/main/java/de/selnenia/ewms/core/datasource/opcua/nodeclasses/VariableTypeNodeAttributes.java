/*
 * Adds a variable type node's default value, data type, value rank and array dimensions to the
 * base attributes. It has no constructor of its own, so these four start null. The inherited
 * attributes get the base defaults, including node class Unspecified.
 */
package de.selnenia.ewms.core.datasource.opcua.nodeclasses;

import de.selnenia.ewms.core.datasource.opcua.datatypes.NodeId;

public class VariableTypeNodeAttributes extends BaseNodeAttributes {

	private Object defaultValue;
	private NodeId dataType;
	/**
	 * Unlike in VariableNodeAttributes, this is never given a default and stays null until set.
	 */
	private Integer valueRank;
	private Integer[] arrayDimensions;

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public NodeId getDataType() {
		return dataType;
	}

	public void setDataType(NodeId dataType) {
		this.dataType = dataType;
	}

	public Integer getValueRank() {
		return valueRank;
	}

	public void setValueRank(Integer valueRank) {
		this.valueRank = valueRank;
	}

	public Integer[] getArrayDimensions() {
		return arrayDimensions;
	}

	public void setArrayDimensions(Integer[] arrayDimensions) {
		this.arrayDimensions = arrayDimensions;
	}

	
	
	
}
