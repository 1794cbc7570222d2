package de.selnenia.ewms.core.variable.calculated.dependencies;

import de.selnenia.ewms.core.variable.VariableInstance;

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
 * This class simply represents an explicit dependency between two variable instances.<br>
 * It is determined by the instances that depend on each other as well as a variable key
 * which specifies one of the provided keys (as specified in the AcceptedVariableRoleKeysAsset
 * of the VariableInstance depending on another) which specifies what function the dependency
 * has. Null is regarded as even more generic dependency.
 *
 */
@Entity
@Table(name = "ewms_variables_variableinstance_dependency")
@Access(AccessType.PROPERTY)
public class VariableInstanceExplicitDependency implements Serializable {
    /**
     * Changing this breaks deserialization of instances serialized earlier.
     */
    private static final long serialVersionUID = -5082621763234122741L;

    /**
     * Namespace string used to find this entity's data access; renaming it changes the lookup.
     */
    final public static String DAO_NAMESPACE = "variable/instance/dependency";

    /**
     * Both ends together form the composite primary key, so the same pair may be stored only once
     * no matter what the key is.
     */
    private final ObjectProperty<VariableInstance> variableInstance = new SimpleObjectProperty<>();
    private final ObjectProperty<VariableInstance> dependentOn = new SimpleObjectProperty<>();
    private final StringProperty key = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();

    public VariableInstanceExplicitDependency() {
    }

    public VariableInstanceExplicitDependency(VariableInstance variableInstance, VariableInstance dependentOn) {
        // Null key marks the most generic dependency between the two instances.
        this(variableInstance, dependentOn, null);
    }

    /**
     * Goes through the setters so the values land in the observable properties that the mapped
     * getters read.
     */
    public VariableInstanceExplicitDependency(VariableInstance variableInstance, VariableInstance dependentOn, String key) {
        this.setVariableInstance(variableInstance);
        this.setDependentOn(dependentOn);
        this.setKey(key);
    }

    /**
     * Returns the {@link VariableInstance} to which this dependency refers
     *
     * @return self-explanatory
     * @see {@link #dependentOn}
     */
    @Id
    @ManyToOne
    @JoinColumn(name = "variable_instance")
    public VariableInstance getVariableInstance() {
        // Property access means the persistence layer reads and writes through these getters and
        // setters, not the fields.
        return this.variableInstance.get();
    }

    public void setVariableInstance(final VariableInstance variableInstance) {
        this.variableInstance.set(variableInstance);
    }

    /**
     * Returns the {@link VariableInstance} that the referring instance is dependent on
     *
     * @return self-explanatory
     * @see {@link #variableInstance}
     */
    @Id
    @ManyToOne
    @JoinColumn(name = "dependent_on")
    public VariableInstance getDependentOn() {
        return this.dependentOn.get();
    }

    public void setDependentOn(final VariableInstance dependentOn) {
        this.dependentOn.set(dependentOn);
    }

    public final ObjectProperty<VariableInstance> dependentOnProperty() {return this.dependentOn;}

    /**
     * This method returns a string that specifies what kind of dependency this object represents.
     * It should parse and splittable according to PropertyNodeAddress via the PropertyNodeAddress.SEPERATOR
     *
     * If it shall reference the instance itself, the '$instance$' variable must be used<br>
     * It may also refer to other instances if their VariableRole is accepted by the baseInstance and
     * its VariableRole.getAcceptedPropertyReferenceKeys().<br>
     * To be able to reference an instance the MetaInformationReferenceInformationKey.VariableRoleIdReference key must be set
     * with the reference id of the variableRole that shall be referenced.<br>
     * The variable key now references the referred VariableRole.getProvidedVariableKey().<br>
     * This used key must be accepted on the other hand by the instance if it is referenced as described above.<br>
     *
     * @return self-explanatory
     */
    @Column(name = "key")
    public String getKey() {
        // Not part of the primary key: two dependencies between the same pair that differ only in
        // key clash.
        return this.key.get();
    }

    public void setKey(final String key) {
        this.key.set(key);
    }

    public final StringProperty keyProperty() {return this.key;}

    /**
     * Returns the description of this dependency<br>
     * See {@link #descriptionProperty()}
     *
     * @return the description
     */
    @Column(name = "description", columnDefinition = "TEXT")
    public String getDescription() {
        return this.descriptionProperty().get();
    }

    public void setDescription(final String description) {
        this.descriptionProperty().set(description);
    }

    /**
     * A descriptionProperty for this dependency.
     *
     * @return self-explanatory
     */
    public final StringProperty descriptionProperty() {return this.description;}

    @Override
    public String toString() {
        // A null key or instance prints as "null" and does not throw.
        return String.format("[%s: %s -> %s]", this.getKey(), this.getVariableInstance(), this.getDependentOn());
    }
}
