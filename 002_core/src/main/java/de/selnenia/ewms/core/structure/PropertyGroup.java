/*
 * Persisted, observable group that bundles properties under a required structure class. It is
 * identified by a caller-assigned string key that is also the primary key, and equals and hashCode
 * use that key alone. Groups sort first by visual order position and then by key, so they can be
 * ordered as UI elements. The enabled flag is kept only in memory, and the properties list is the
 * inverse side of each property's group attribute.
 */
package de.selnenia.ewms.core.structure;

import de.selnenia.resources.Resources;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * <p>
 * A property group bundles several {@link Property}s.
 * </p>
 * <p>
 * Groups of properties are assigned to a structure class.
 * </p>
 *
 */
@Entity
@Table(name = "ewms_structure_property_group")
@Access(AccessType.PROPERTY)
public class PropertyGroup implements UIModelElement {

    /** Dao Name space. */
    public static final String DAO_NAMESPACE = "structure/propertygroup";

    /** Default Icon for property groups. */
    public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/",
            "properties/object_properties.png");

    /**
     * Primary key; no generator is mapped, so the key must be set before persisting.
     */
    private final StringProperty key = new SimpleStringProperty();

    /**
     * Required owner; its column structure_class cannot be null.
     */
    private final ObjectProperty<StructureClass> structureClass = new SimpleObjectProperty<>();

    private final StringProperty name = new SimpleStringProperty();

    private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();

    /**
     * Inverse side of Property.group; the provider replaces this list through setProperties on
     * load.
     */
    private List<Property> properties = new ArrayList<Property>();

    /**
     * Not persisted because its getter is transient, so each new or loaded instance starts as
     * enabled.
     */
    private boolean enabled = true;

    /**
     * Constructs a new default {@link PropertyGroup}.
     */
    protected PropertyGroup() {
    }

    /**
     * Constructs a new {@link PropertyGroup} with the given assignments and no display name.
     *
     * @param key
     *            the unique key of the property group.
     */
    public PropertyGroup(StructureClass structureClass, String key) {
        // The name stays null until setName is called.
        this(structureClass, key, null);
    }

    /**
     * Constructs a new {@link PropertyGroup} with the given assignments.
     *
     * @param displayName
     *            the display name of the new group
     */
    public PropertyGroup(StructureClass structureClass, String key, String displayName) {
        this();
        setStructureClass(structureClass);
        setKey(key);
        setName(displayName);
    }

    /**
     * The string key is the id itself, with no sequence behind it.
     */
    @Id
    @Column(name = "key")
    public String getKey() {
        return key.get();
    }

    /**
     * Protected because the key is the identity used by equals, hashCode and the primary key.
     */
    protected void setKey(String key) {
        this.key.set(key);
    }

    public final StringProperty keyProperty() {
        return key;
    }

    @ManyToOne
    @JoinColumn(name = "structure_class", nullable = false)
    public StructureClass getStructureClass() {
        return structureClass.get();
    }

    public void setStructureClass(StructureClass structureClass) {
        this.structureClass.set(structureClass);
    }

    public final ObjectProperty<StructureClass> structureClassProperty() {
        return structureClass;
    }

    @Column(name = "name", nullable = false, columnDefinition = "TEXT")
    public String getName() {
        return name.get();
    }

    @Transient
    public String getLocalName() {
        // Derived from the stored name through LocaleText and marked transient so it is not
        // stored.
        return LocaleText.tryParse(getName()).getTextOrDefault();
    }

    public void setName(String displayName) {
        this.name.set(displayName);
    }

    public final StringProperty nameProperty() {
        return name;
    }

    @Override
    @Column(name = "visual_order_position")
    public Integer getVisualOrderPosition() {
        return visualOrderPosition.get();
    }

    public void setVisualOrderPosition(Integer orderNr) {
        this.visualOrderPosition.set(orderNr);
    }

    public final ObjectProperty<Integer> visualOrderPositionProperty() {
        return visualOrderPosition;
    }

    /**
     * Removing the group also removes its properties, which in turn cascade to their values.
     */
    @OneToMany(mappedBy = "group", cascade = CascadeType.REMOVE)
    public List<Property> getProperties() {
        return properties;
    }

    protected void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    /**
     * Transient getter, so the flag exists only in memory.
     */
    @Transient
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sorts null last, e.g. compareTo(null) is 1, then places groups with a position before those
     * without. Different positions compare numerically, e.g. 2 against 5 is negative. For equal or
     * missing positions, a null toString goes last, then two groups compare by key and any other
     * element by toString.
     */
    @Override
    public int compareTo(Object o) {
        if (o == null) {
            return 1;
        }
        Integer myOrderPos = this.getVisualOrderPosition();
        Integer oOrderPos = null;
        if (o instanceof UIModelElement) {
            oOrderPos = ((UIModelElement) o).getVisualOrderPosition();
        }
        // A group at position 3 sorts before an element with no position, giving -1.
        if (myOrderPos != null && oOrderPos == null) {
            // Elements with defined order before the others
            return -1;
        }
        if (oOrderPos != null && myOrderPos == null) {
            return 1;
        }
        // Equal positions, e.g. 4 and 4, fall through to the name and key checks below.
        if (myOrderPos != null && oOrderPos != null && !myOrderPos.equals(oOrderPos)) {
            return myOrderPos.compareTo(oOrderPos);
        } else if (o.toString() == null) {
            return 1;
        } else if (this.toString() == null) {
            return -1;
        }
        // order by key if both element are property groups
        if (o instanceof PropertyGroup) {
            // With equal or missing positions, two groups are ordered by key, e.g. alpha before
            // beta, not by their possibly localized names.
            return this.getKey().compareTo(((PropertyGroup) o).getKey());
        }
        // Mixed element types fall back to comparing their display strings.
        return this.toString().compareTo(o.toString());
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when both keys match and are non-null; structure class, name and position are
        // ignored.
        if (!(obj instanceof PropertyGroup)) {
            return false;
        }
        PropertyGroup pg = (PropertyGroup) obj;
        if (getKey() != null && getKey().equals(pg.getKey())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals because it also uses only the key, which must be non-null here
        // since its hashCode is called directly.
        return PropertyGroup.class.hashCode() + 17 * getKey().hashCode();
    }

    @Override
    public String toString() {
        // Shows the localized name, so views display localized text rather than the key.
        return getLocalName();
    }

    @Transient
    public String getIconUri() {
        return DEFAULT_ICON.toString();
    }
}
