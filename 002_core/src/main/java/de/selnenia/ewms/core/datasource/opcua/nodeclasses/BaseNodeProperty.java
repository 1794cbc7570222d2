/*
 * Holds one named value as JavaFX properties that a table or other view can bind to. Alongside the
 * value, it keeps the value's text form and class name. setValue keeps all three in step, while
 * the string setters overwrite the text alone.
 */
package de.selnenia.ewms.core.datasource.opcua.nodeclasses;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class BaseNodeProperty {
	private SimpleStringProperty name = new SimpleStringProperty();
	private SimpleObjectProperty<Object> value = new SimpleObjectProperty<Object>();
	private SimpleStringProperty valueString = new SimpleStringProperty();
	private SimpleStringProperty valueTypeString = new SimpleStringProperty();
	
	public String getName() {
		return name.get();
	}
	public void setName(String name) {
		this.name.set(name);
	}
	public SimpleStringProperty nameProperty() {
		return name;
	}
	
	/**
	 * Sets the value first and then derives the text and class name from it. A null value is
	 * stored, but the toString call then throws NullPointerException and leaves both strings
	 * unchanged.
	 */
	public void setValue(Object value) {
		this.value.set(value);
		valueString.set(value.toString());
		valueTypeString.set(value.getClass().getName());
	}
	
	public SimpleObjectProperty<Object> valueProperty() {
		return value;
	}
	
	public String getValueString() {
		return valueString.get();
	}
	
	public void setValueString(String valueString) {
		this.valueString.set(valueString);
	}
	
	public SimpleStringProperty valueStringProperty() {
		return valueString;
	}
	
	public String getValueTypeString() {
		return valueTypeString.get();
	}
	
	public void setValueTypeString(String valueTypeString) {
		this.valueTypeString.set(valueTypeString);
	}
	
	public SimpleStringProperty valueTypeStringProperty() {
		return valueTypeString;
	}
}
