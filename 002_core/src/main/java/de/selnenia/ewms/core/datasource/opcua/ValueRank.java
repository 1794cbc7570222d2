/*
 * Wraps an integer value rank and renders it as text: -3, -2 and -1 get descriptive labels, and
 * any other number prints as its decimal digits, for example 2 as "2".
 */
package de.selnenia.ewms.core.datasource.opcua;

public class ValueRank {
	
	private int value;
	
	public int getValue() {
		return this.value;
	}
	
	public void setValue(int value) {
		this.value = value;
	}
	
	public String toString() {
		String val = "";
		
		switch(this.value) {
			case -3:
				val = "Scalar or one Dimension";
				break;
			case -2:
				val = "Any";
				break;
			case -1:
				val = "Scalar";
				break;
			default:
				val = String.format("%d", this.value);
				break;
		}
		
		return val;
	}

}
