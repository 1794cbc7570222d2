/*
 * Describes a role a variable can take: id, name, physical unit, class role id and description,
 * held in JavaFX properties. The id and the class role id are set only through the constructor,
 * since their setters are private. Two roles are equal when their ids are equal. `of` copies any
 * IVariableRole into a new VariableRole.
 */
package de.selnenia.ewms.core.variable;

import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ui.model.UIModelElement;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class VariableRole implements UIModelElement, IVariableRole {

	public static final String DAO_NAMESPACE = "variable/role";

	private final StringProperty id = new SimpleStringProperty();
	private final StringProperty name = new SimpleStringProperty();
	private final ObjectProperty<PhysicalUnit> physicalUnit = new SimpleObjectProperty<PhysicalUnit>();
	private final StringProperty classRoleId = new SimpleStringProperty();
	private final StringProperty description = new SimpleStringProperty();

	/**
	 * Leaves the id null. equals on such an instance throws, and hashCode falls back to identity.
	 */
	VariableRole() {
	}

	public VariableRole(String id, String classRoleId) {
		setId(id);
		setClassRole(classRoleId);
	}

	@Override
	public String getId() {
		return id.get();
	}

	private void setId(String id) {
		this.id.set(id);
	}

	@Override
	public String getName() {
		return name.get();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	@Override
	public PhysicalUnit getPhysicalUnit() {
		return physicalUnit.get();
	}

	public void setPhysicalUnit(PhysicalUnit physicalUnit) {
		this.physicalUnit.set(physicalUnit);
	}

	@Override
	public String getClassRoleId() {
		return classRoleId.get();
	}

	private void setClassRole(String classRoleId) {
		this.classRoleId.set(classRoleId);
	}

	@Override
	public String getDescription() {
		return description.get();
	}

	public void setDescription(String description) {
		this.description.set(description);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VariableRole))
			return false;

		// Only ids are compared, and this object's id must be non-null.
		return getId().equals(((VariableRole) obj).getId());
	}

	@Override
	public int hashCode() {
		// Without an id, the identity hash keeps hashCode usable.
		if(getId() == null)
			return super.hashCode();

		return VariableRole.class.hashCode() + 17 * getId().hashCode();
	}

	@Override
	public String toString() {
		// A role named "Pressure" with a unit named "bar" prints "Pressure (bar)". Without a unit
		// it prints "Pressure (unknown)".
		return String.format("%s (%s)", getName(), ((getPhysicalUnit() != null) ? getPhysicalUnit().getName() : "unknown"));
	}

	/**
	 * A null input returns null. Otherwise a new instance is built even if the input already is a
	 * VariableRole.
	 */
	public static VariableRole of(IVariableRole roleInterface) {
		if (roleInterface == null)
			return null;

		VariableRole role = new VariableRole(roleInterface.getId(), roleInterface.getClassRoleId());
		role.setName(roleInterface.getName());
		role.setDescription(roleInterface.getDescription());
		role.setPhysicalUnit(roleInterface.getPhysicalUnit());

		return role;
	}

}
