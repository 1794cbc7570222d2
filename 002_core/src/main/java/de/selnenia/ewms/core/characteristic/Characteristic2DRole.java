package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ui.model.UIModelElement;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Transient;

/**
 * Role of the {@link Characteristic2D} consisting of
 * <ul>
 * <li>Id - unique textual identifier.</li>
 * <li>Name - name of the function/role/operation.</li>
 * <li>Class Role - {@link CharacteristicClassRole} instance reference.</li>
 * <li>Input Physical Unit - a physical unit for the input numerical value.</li>
 * <li>OutPut Physical Unit - a physical unit for the output numerical value.</li>
 * <li>Description - detailed functional description.</li>
 * </ul>
 *
 */
public class Characteristic2DRole implements UIModelElement, ICharacteristic2DRole {

	public static final String DAO_NAMESPACE = "characteristic/2d/role";
	
	private final StringProperty id = new SimpleStringProperty();
	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty classRoleId = new SimpleStringProperty();
	private final ObjectProperty<PhysicalUnit> inputPhysicalUnit = new SimpleObjectProperty<PhysicalUnit>();
	private final ObjectProperty<PhysicalUnit> outputPhysicalUnit = new SimpleObjectProperty<PhysicalUnit>();
	private final StringProperty description = new SimpleStringProperty();
	
	/**
	 * Package-private no-argument constructor; it leaves id null, so equals on such an instance
	 * throws a NullPointerException.
	 */
	Characteristic2DRole() {
		
	}
	
	/**
	 * Id and class role are fixed here, since their setters are private; name, units and
	 * description can be changed later.
	 */
	public Characteristic2DRole(String id, String classRoleId) {
		
		setId(id);	
		
		setClassRole(classRoleId);
	}
	
	@Override
	public String getId() {
		
		return id.get();
	}

	private void setId(String key) {
		
		this.id.set(key);
	}
	
	@Override
	public String getName() {
		
		return name.get();
	}

	public void setName(String name) {
		
		this.name.set(name);
	}
	
	@Override
	public String getClassRoleId() {
		
		return classRoleId.get();
	}
	
	private void setClassRole(String classRoleId) {
		
		this.classRoleId.set(classRoleId);
	}
	
	@Override
	public PhysicalUnit getInputPhysicalUnit() {
		return inputPhysicalUnit.get();
	}
	
	public void setInputPhysicalUnit(PhysicalUnit physicalUnit) {
		inputPhysicalUnit.set(physicalUnit);
	}

	@Override
	public PhysicalUnit getOutputPhysicalUnit() {
		return outputPhysicalUnit.get();
	}
	
	public void setOutputPhysicalUnit(PhysicalUnit physicalUnit) {
		outputPhysicalUnit.set(physicalUnit);
	}
	
	@Override
	public String getDescription() {
		return description.get();
	}

	public void setDescription(String description) {
		this.description.set(description);
	}
	
	/**
	 * Always null; this role has no icon.
	 */
	@Transient
	public String getIconUri() {
		
		return null;
	}
	
	/**
	 * Two {@link Characteristic2DRole roles} instances are equals, if and only if their textual ids equals; 
	 */
	@Override
	public boolean equals(Object obj) {
		
		// Compares by id only: name, units and description are ignored, and a null id on this side
		// throws a NullPointerException.
		if (!(obj instanceof Characteristic2DRole))
			return false;
		else
			return getId().equals(((Characteristic2DRole) obj).getId());
	}
	
	/**
	 * Hash code is implemented due to {@link Object}'s contract, taking into account {@link Characteristic2DRole#getId() its id}.
	 */
	@Override
	public int hashCode() {
		
		// With a null id this falls back to identity hashing, which only agrees with equals
		// because equals cannot succeed on a null id.
		if (getId() == null)
			return super.hashCode();
		else
			return Characteristic2DRole.class.hashCode() + (17 * getId().hashCode());
	}
	
	/**
	 * 
	 * @return string representation <em>Role Name</em> (<em>Input Physical Unit Name</em>).
	 */
	@Override
	public String toString() {
		
		// A missing input unit is shown as "unknown", e.g. "Flow (unknown)"; a null name is
		// printed as "null".
		return String.format("%s (%s)", getName(), getInputPhysicalUnit() != null ? getInputPhysicalUnit().getName() : "unknown");
	}
	
	/**
	 * Returns null for null input and otherwise copies every field into a new instance, so a
	 * result from this method equals the source only when the source is also a
	 * Characteristic2DRole with the same id.
	 */
	public static Characteristic2DRole of(ICharacteristic2DRole roleInterface) {
		
		if (roleInterface == null)
			return null;
		
		Characteristic2DRole role = new Characteristic2DRole(roleInterface.getId(), roleInterface.getClassRoleId());
		role.setName(roleInterface.getName());
		role.setDescription(roleInterface.getDescription());
		role.setInputPhysicalUnit(roleInterface.getInputPhysicalUnit());
		role.setOutputPhysicalUnit(roleInterface.getOutputPhysicalUnit());
		
		return role;
	}
}
