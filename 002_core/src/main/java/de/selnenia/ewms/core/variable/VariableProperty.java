/*
 * Stores one key/value pair attached to a variable as a JPA entity. The entity has property access
 * and a composite id made of the variable and the key. Values live in JavaFX properties so the UI
 * can bind to them, and valueProperty exposes the value for this. Java serialization writes no
 * default fields and instead writes the variable id, the key and the value explicitly. readObject
 * rebuilds the properties and a Variable from that id.
 */
package de.selnenia.ewms.core.variable;

import de.selnenia.ui.model.UIModelElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Freely definable key/value property of a variable.
 */
@Entity
@Table(name = "ewms_variables_variable_property")
@Access(AccessType.PROPERTY)
public class VariableProperty implements UIModelElement, Serializable {

	private static final long serialVersionUID = -1089199658342940235L;

	public static final String DAO_NAMESPACE = "property";

	/**
	 * The JavaFX property fields are not serializable; writeObject and readObject carry their
	 * values instead. They stay non-transient, as the JSON mapping skips transient fields.
	 */
	private static final ObjectStreamField[] serialPersistentFields = {};

	private ObjectProperty<Variable> variable = new SimpleObjectProperty<Variable>();
	private StringProperty key = new SimpleStringProperty();
	private StringProperty value = new SimpleStringProperty();

	/**
	 * Leaves variable and key unset, but equals and hashCode dereference both.
	 */
	VariableProperty() {
	}

	public VariableProperty(Variable variable, String key) {
		setVariable(variable);
		setKey(key);
	}

	@Id
	@ManyToOne
	@JoinColumn(name = "variable")
	public Variable getVariable() {
		return variable.get();
	}

	public void setVariable(Variable variable) {
		this.variable.set(variable);
	}

	@Id
	@Column(name = "key", nullable = false)
	public String getKey() {
		return key.get();
	}

	public void setKey(String key) {
		this.key.set(key);
	}

	@Column(name = "value", columnDefinition = "TEXT")
	public String getValue() {
		return value.get();
	}

	public void setValue(String value) {
		this.value.set(value);
	}

	public final StringProperty valueProperty() {
		return value;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Variable is not serializable, so only its id is written.
		out.writeObject(getVariable() == null ? null : getVariable().getId());
		// The id, then the key, then the value; readObject must read them back in this same order.
		out.writeObject(getKey());
		out.writeObject(getValue());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Nothing was written for these fields, so they are null after defaultReadObject. They
		// must be recreated before the setters below run.
		variable = new SimpleObjectProperty<Variable>();
		key = new SimpleStringProperty();
		value = new SimpleStringProperty();
		Integer variableId = (Integer) in.readObject();
		// The Variable is built from the id alone, because nothing else of the original variable
		// is in the stream.
		setVariable(variableId == null ? null : new Variable(variableId));
		setKey((String) in.readObject());
		setValue((String) in.readObject());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VariableProperty))
			return false;

		VariableProperty prop = (VariableProperty) obj;

		// This object's variable and key must be non-null. The variable side relies on
		// Variable.equals.
		if (getVariable().equals(prop.getVariable()) && getKey().equals(prop.getKey()))
			return true;

		return false;
	}

	@Override
	public int hashCode() {
		// For key "a", whose hashCode is 97, the result is the variable's hash plus 1649.
		return getVariable().hashCode() + 17 * getKey().hashCode();
	}

	@Override
	public String toString() {
		// Key "unit" with value "bar" gives unit='bar'.
		return String.format("%s='%s'", getKey(), getValue());
	}
}
