/*
 * Holds a three-dimensional characteristic role as JavaFX properties. It carries an id, a class
 * role id, a name, a description and the physical units of two input axes (X, Y) and two output
 * axes (Z, W). Id and class role id are set only through the public constructor, which of uses to
 * copy any ICharacteristic3DRole into this class; the other values stay freely settable. Equality
 * and hash code follow the id, so separately built instances with the same id match in sets and
 * maps.
 */
package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ui.model.UIModelElement;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Transient;

public class Characteristic3DRole implements UIModelElement, ICharacteristic3DRole {
    public static final String DAO_NAMESPACE = "characteristic/3d/role";

    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty classRoleId = new SimpleStringProperty();
    private final ObjectProperty<PhysicalUnit> inputXAxisPhysicalUnit = new SimpleObjectProperty<>();
    private final ObjectProperty<PhysicalUnit> inputYAxisPhysicalUnit = new SimpleObjectProperty<>();
    private final ObjectProperty<PhysicalUnit> outputZAxisPhysicalUnit = new SimpleObjectProperty<>();
    private final ObjectProperty<PhysicalUnit> outputWAxisPhysicalUnit = new SimpleObjectProperty<>();
    private final StringProperty description = new SimpleStringProperty();

    /**
     * Package-private, so code outside this package must supply id and class role id through the
     * other constructor or through of.
     */
    Characteristic3DRole() {
    }

    public Characteristic3DRole(String id, String classRoleId) {
        setId(id);
        setClassRole(classRoleId);
    }

    @Override
    public String getId() {
        return id.get();
    }
    /**
     * Private because the id drives equals and hashCode; changing it while the object sits in a
     * hash set or map would leave it under the wrong hash.
     */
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
    public String getClassRoleId() {
        return classRoleId.get();
    }
    /**
     * Private like setId; only the constructor assigns the class role id.
     */
    private void setClassRole(String classRoleId) {
        this.classRoleId.set(classRoleId);
    }

    @Override
    public PhysicalUnit getInputXAxisPhysicalUnit() {
        return inputXAxisPhysicalUnit.get();
    }
    public void setInputXAxisPhysicalUnit(PhysicalUnit physicalUnit) {
        inputXAxisPhysicalUnit.set(physicalUnit);
    }
    @Override
    public PhysicalUnit getInputYAxisPhysicalUnit() {
        return inputYAxisPhysicalUnit.get();
    }
    public void setInputYAxisPhysicalUnit(PhysicalUnit physicalUnit) {
        inputYAxisPhysicalUnit.set(physicalUnit);
    }
    @Override
    public PhysicalUnit getOutputZAxisPhysicalUnit() {
        return outputZAxisPhysicalUnit.get();
    }
    public void setOutputZAxisPhysicalUnit(PhysicalUnit physicalUnit) {
        outputZAxisPhysicalUnit.set(physicalUnit);
    }
    @Override
    public PhysicalUnit getOutputWAxisPhysicalUnit() {
        return outputWAxisPhysicalUnit.get();
    }
    public void setOutputWAxisPhysicalUnit(PhysicalUnit physicalUnit) {
        outputWAxisPhysicalUnit.set(physicalUnit);
    }



    @Override
    public String getDescription() {
        return description.get();
    }
    public void setDescription(String description) {
        this.description.set(description);
    }

    @Transient
    public String getIconUri() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) returns false, and it accepts subclasses
        // of this class.
        if (!(obj instanceof Characteristic3DRole)) {
            return false;
        } else if (this.getId() == null) {
            // without an id only identity counts, matching hashCode()
            return this == obj;
        } else {
            // A role with an id never equals one without, since String.equals(null) is false.
            return this.getId().equals(((Characteristic3DRole) obj).getId());
        }
    }

    @Override
    public int hashCode() {
        // Without an id this falls back to the identity hash, matching the identity check in
        // equals.
        if (this.getId()==null) {
            return super.hashCode();
        }
        // The class hash is the same for every instance, so only the id varies the result and
        // equal ids always give equal hashes.
        return Characteristic3DRole.class.hashCode() + 17 * this.getId().hashCode();
    }

    @Override
    public String toString() {
        // Shows the name and only the X and Y input unit names, printing "unknown" for a missing
        // unit; for example, name "Pump" with no units gives "Pump (<unknown,unknown>)", and a
        // null name prints as "null".
        return String.format("%s (<%s,%s>)", getName(), getInputXAxisPhysicalUnit()!=null? getInputXAxisPhysicalUnit().getName(): "unknown", getInputYAxisPhysicalUnit()!=null? getInputYAxisPhysicalUnit().getName(): "unknown");
    }

    /**
     * Erstellt eine Instanz aus dem gegebenen ICharacteristic3DRole.
     * @param roleInterface   Diese Interface
     * @return  Liefert die damit gebildete Instanz oder null.
     */
    public static Characteristic3DRole of(ICharacteristic3DRole roleInterface) {
        // A null source yields null instead of an exception.
        if (roleInterface == null) {
            return null; 
        }
        Characteristic3DRole role = new Characteristic3DRole(roleInterface.getId(), roleInterface.getClassRoleId());
        role.setName(roleInterface.getName());
        role.setDescription(roleInterface.getDescription());
        
        // The unit objects are handed over by reference, so the new role and the source share the
        // same PhysicalUnit instances.
        role.setInputXAxisPhysicalUnit(roleInterface.getInputXAxisPhysicalUnit());
        role.setInputYAxisPhysicalUnit(roleInterface.getInputYAxisPhysicalUnit());
        role.setOutputZAxisPhysicalUnit(roleInterface.getOutputZAxisPhysicalUnit());
        role.setOutputWAxisPhysicalUnit(roleInterface.getOutputWAxisPhysicalUnit());

        return role;
    }
}
