/*
 * Common contract for persisted, UI-bound key parts, with a value and a name as JavaFX properties.
 * The default ordering compares toString text and sorts null after any part.
 */
package de.selnenia.ewms.core.variable;

import de.selnenia.ui.model.UIModelElement;

import javafx.beans.property.StringProperty;

public interface IVariableKeyPart extends UIModelElement {

	public Integer getId();
	public void setId(int id);
	public String getValue();
	public void setValue(String schemeValue);
	public StringProperty valueProperty();
	public String getName();
	public void setName(String schemeName);
	public StringProperty nameProperty();

	
	@Override
	public default int compareTo(Object o) {
		if (o == null) return -1;
		return this.toString().compareTo(o.toString());
	}	
}
