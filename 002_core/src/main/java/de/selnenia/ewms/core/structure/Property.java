/*
 * Persisted, observable definition of one typed field inside a property group. It holds a key
 * unique within the group, a display name that may carry localized text, a required type id, an
 * optional parameter string, visibility and editability flags, a sort position and the values
 * stored for it. JavaFX properties hold the state, and the JPA provider accesses it through the
 * annotated getters and setters. The table allows a key at most once per group, and removing a
 * property cascades the removal to its values. Identity is the generated id; when either side
 * lacks one, instances compare only by reference.
 */
package de.selnenia.ewms.core.structure;

import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * <p>
 * A property describes a data field with a typed value, optionally editable via UI.
 * </p>
 * <p>
 * The property is assigned to a {@link PropertyGroup} and identified by its key within that group.
 * </p>
 *
 */
@Entity
@Table(name = "ewms_structure_property", uniqueConstraints = { @UniqueConstraint(columnNames = { "property_group", "key" }) })
@Access(AccessType.PROPERTY)
public class Property implements UIModelElement, IdObject {

    /** Dao Name space. */
    public static final String DAO_NAMESPACE = "structure/property";

    /** Default icon for properties. */
    public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/",
            "eclipse/brkp_obj.gif");

    // Null until assigned by the sequence on persist or by the int constructor.
    private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

    // Owning side of the group relation. Its column property_group is half of the table's unique
    // constraint, so two properties of one group cannot share a key; PropertyGroup.getProperties
    // is the inverse side mapped by this attribute.
    private final ObjectProperty<PropertyGroup> group = new SimpleObjectProperty<>();

    private final StringProperty key = new SimpleStringProperty();

    private final StringProperty name = new SimpleStringProperty();

    private final StringProperty typeId = new SimpleStringProperty();

    private final StringProperty parameter = new SimpleStringProperty();

    // Starts true, matching the column default, so a new property is shown unless hidden
    // explicitly.
    private final BooleanProperty userVisible = new SimpleBooleanProperty(true);

    // Starts false, matching the column default; switching it on also forces userVisible to true.
    private final BooleanProperty userEditable = new SimpleBooleanProperty(false);

    private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();

    // Empty for a new instance; on load the provider replaces it through setValues. Being the
    // inverse side, adding an element here alone does not store the link, which is held by the
    // value's own property attribute.
    private List<PropertyValue> values = new LinkedList<PropertyValue>();

    /**
     * Constructs a new default {@link Property}.
     */
    public Property() {
    }

    /**
     * Constructs a new {@link Property} with the given assignments.
     *
     * @param id
     *            unique identifier
     */
    public Property(int id) {
        this();
        // Presets the id without persisting; the protected setter is otherwise closed to outside
        // callers.
        setId(id);
    }

    /**
     * Constructs a new {@link Property} with the given assignments.
     *
     * @param group
     *            the group of the new property
     * @param key
     *            the unique identifier within the group
     * @param displayName
     *            a display name
     */
    public Property(PropertyGroup group, String key, String displayName) {
        this();
        setGroup(group);
        setKey(key);
        // Only group, key and name are set; typeId, whose column is required, stays null until
        // setTypeId is called.
        setName(displayName);
    }

    // Property access puts the id mapping on this getter; the value comes from the named sequence
    // when first persisted.
    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_structure_property_sequence")
    @SequenceGenerator(name = "ewms_structure_property_sequence", sequenceName = "ewms_structure_property_sequence")
    public Integer getId() {
        return id.get();
    }

    // Protected so that callers outside the class, its package and subclasses cannot change the id
    // that equals and hashCode use.
    protected void setId(int id) {
        this.id.set(id);
    }

    public final ObjectProperty<Integer> idProperty() {
        return id;
    }

    @ManyToOne
    @JoinColumn(name = "property_group")
    public PropertyGroup getGroup() {
        return group.get();
    }

    public void setGroup(PropertyGroup group) {
        this.group.set(group);
    }

    public final ObjectProperty<PropertyGroup> groupProperty() {
        return group;
    }

    @Column(name = "key", nullable = false)
    public String getKey() {
        return key.get();
    }

    public void setKey(String key) {
        this.key.set(key);
    }

    public final StringProperty keyProperty() {
        return key;
    }

    @Column(name = "name", nullable = false, columnDefinition = "TEXT")
    public String getName() {
        return name.get();
    }

    // Derived on each call from the stored name through LocaleText, so it is transient and never
    // stored.
    @Transient
    public String getLocalName() {
        return LocaleText.tryParse(getName()).getTextOrDefault();
    }

    public void setName(String displayName) {
        name.set(displayName);
    }

    public final StringProperty nameProperty() {
        return name;
    }

    @Column(name = "type_id", nullable = false)
    public String getTypeId() {
        return typeId.get();
    }

    public void setTypeId(String type) {
        typeId.set(type);
    }

    public final StringProperty typeIdProperty() {
        return typeId;
    }

    @Column(name = "parameter")
    public String getParameter() {
        return parameter.get();
    }

    public void setParameter(String parameter) {
        this.parameter.set(parameter);
    }

    public final StringProperty parameterProperty() {
        return parameter;
    }

    @Column(name = "user_visible", columnDefinition = "BOOLEAN DEFAULT TRUE")
    public boolean isUserVisible() {
        return userVisible.get();
    }

    public void setUserVisible(boolean userVisible) {
        this.userVisible.set(userVisible);
    }

    public final BooleanProperty userVisibleProperty() {
        return userVisible;
    }

    @Column(name = "user_editable", columnDefinition = "BOOLEAN DEFAULT FALSE")
    public boolean isUserEditable() {
        return userEditable.get();
    }

    // Only the true case touches visibility. Turning editing off leaves visibility unchanged, and
    // hiding a property later does not clear its editable flag.
    public void setUserEditable(boolean userEditable) {
        this.userEditable.set(userEditable);
        // Editable properties are made visible in the UI as well
        if (userEditable) {
            setUserVisible(true);
        }
    }

    public final BooleanProperty userEditableProperty() {
        return userEditable;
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

    // Removing this property in the persistence context also removes its values, through the
    // cascade.
    @OneToMany(mappedBy = "property", cascade = CascadeType.REMOVE)
    public List<PropertyValue> getValues() {
        return values;
    }

    // Protected because the provider supplies its own collection here on load.
    protected void setValues(List<PropertyValue> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        // Shows the localized name rather than the raw stored text.
        return getLocalName();
    }

    @Transient
    public String getIconUri() {
        return DEFAULT_ICON.toString();
    }

    // Identity hash without an id; with one, e.g. id 3, the result is Property.class.hashCode() +
    // 51.
    @Override
    public int hashCode() {
        Integer id = getId();
        if (id != null) {
            return Property.class.hashCode() + 17 * id;
        }
        return super.hashCode();
    }

    // Ids decide only when both are set, e.g. ids 3 and 3 are equal. If either is null, only the
    // same instance is equal, so a saved property never equals an unsaved copy.
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Property)) {
            return false;
        }
        Property prop = (Property) obj;
        if (this.getId() != null && prop.getId() != null) {
            return this.getId().equals(prop.getId());
        }
        if (this == prop) {
            return true;
        }
        return false;
    }
}
