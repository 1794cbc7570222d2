/*
 * A JPA entity for a structural object, mapped with property access: JPA reads and writes through
 * the getters and setters, and these delegate to JavaFX properties that a UI can bind to. Each
 * object belongs to one structure class. It sits in a many-to-many parent/child graph stored in a
 * single join table that is mapped from both sides. It is referenced by variable instances, 2D and
 * 3D characteristic instances and property values. Transient getters derive values from the
 * persisted state: a presence window, an alias map, transitive ancestors and descendants, and root
 * ancestors. Equality follows the database id once one exists. The icon key is copied from the
 * structure class by loadResultIconKey, which beforeWriteToJson calls before serialization.
 */
package de.selnenia.ewms.core.structure;

import de.selnenia.ewms.core.Messages;
import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.core.json.JsonElement;
import de.selnenia.ewms.core.resources.ResourceLoader;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Class represents a structural object
 *
 */
@Entity
@Table(name = "ewms_structure_object", uniqueConstraints = @UniqueConstraint(columnNames = { "structure_class",
		"name", "object_key" }))
@Access(AccessType.PROPERTY)
public class StructureObject implements UIModelElement, IdObject, JsonElement {
	public static final String DAO_NAMESPACE = "structure/object";
	// Icon used by getIconUri whenever no result icon key has been loaded.
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/structure_object.png");
	// main fields
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	// The persisted value lives in these properties; JPA reaches it only through the annotated
	// getters below.
	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty key = new SimpleStringProperty();
	private final ObjectProperty<Instant> installed = new SimpleObjectProperty<Instant>();
	private final ObjectProperty<Instant> removed = new SimpleObjectProperty<Instant>();
	private final ObjectProperty<Color> defaultColor = new SimpleObjectProperty<Color>();
	private final StringProperty plcAliasMapText = new SimpleStringProperty();
	private final StringProperty description = new SimpleStringProperty();
	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();
	// parent
	private final ObjectProperty<StructureClass> structureClass = new SimpleObjectProperty<>();
	// children
	private Set<StructureObject> children = new LinkedHashSet<>();
	// Inverse view of the same join table that backs children, so both sets describe one relation.
	private Set<StructureObject> parents = new LinkedHashSet<>();
	private Set<VariableInstance> variableInstances = new LinkedHashSet<>();
	private Set<Characteristic2DInstance> characteristic2DInstances = new LinkedHashSet<>();
	private Set<Characteristic3DInstance> characteristic3DInstances = new LinkedHashSet<>();
	private Set<PropertyValue> propertyValues = new LinkedHashSet<>();
	// dynamically loaded
	private String resultIconKey;

	public StructureObject() {
	}

	// Presets the id without persisting; equals and hashCode then compare by this id.
	public StructureObject(int id) {
		setId(id);
	}

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_structure_object_sequence")
	@SequenceGenerator(name = "ewms_structure_object_sequence", sequenceName = "ewms_structure_object_sequence")
	public Integer getId() {
		return id.get();
	}

	protected void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	@Column(name = "object_key")
	public String getKey() {
		return key.get();
	}

	public void setKey(String key) {
		this.key.set(key);
	}

	public final StringProperty keyProperty() {
		return key;
	}

	@Transient
	public String getTextIdentifier() {
		// A key that is null or empty falls back to the id, e.g. id 42 gives "object_id_42"; with
		// no id either, %d formats the null as "null".
		if (getKey() != null && !getKey().isEmpty()) {
			return getKey();
		}
		return String.format("object_id_%d", getId());
	}

	@Column(name = "name", nullable = false, columnDefinition = "TEXT")
	public String getName() {
		return name.get();
	}

	@Transient
	public String getLocalName() {
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}

	public void setName(String displayName) {
		this.name.set(displayName);
	}

	public final StringProperty nameProperty() {
		return name;
	}

	public ObjectProperty<Instant> installedProperty() {
		return installed;
	}

	/**
	 * Point in life, when this object is installed
	 */
	@Column(name = "installed")
	public Instant getInstalled() {
		return installedProperty().get();
	}

	public void setInstalled(Instant installed) {
		installedProperty().set(installed);
	}

	public ObjectProperty<Instant> removedProperty() {
		return removed;
	}

	/**
	 * Point in life, when this object is removed
	 */
	@Column(name = "removed")
	public Instant getRemoved() {
		return removedProperty().get();
	}

	public void setRemoved(Instant removed) {
		removedProperty().set(removed);
	}

	/**
	 * Check, if this structure object is present at given point in life
	 * 
	 * @param at
	 *            Point in life (required)
	 * @return true, if at timestamp is between installed and removed date.
	 */
	public boolean isPresent(Instant at) {
		// The timestamp is required, while both bounds are optional.
		if (at == null) {
			throw new IllegalArgumentException();
		}
		Instant installed = getInstalled();
		Instant removed = getRemoved();
		// A missing bound leaves that side open and existing bounds are inclusive: installed 10:00
		// and removed 12:00 give true for 10:00 and 12:00 but false for 12:01.
		if (installed == null && removed == null) {
			return true;
		}
		if (installed == null) {
			return !at.isAfter(removed);
		}
		if (removed == null) {
			return !at.isBefore(installed);
		}
		if (at.isBefore(installed) || at.isAfter(removed)) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the interval, when this object is present
	 * 
	 * @return never null
	 */
	@Transient
	public TsInterval getPresenceInterval() {
		// A missing installed time becomes epoch millisecond 0 and a missing removed time becomes
		// Long.MAX_VALUE, so the interval is never null.
		return new TsInterval(getInstalled() != null ? getInstalled().toEpochMilli() : 0,
				getRemoved() != null ? getRemoved().toEpochMilli() : Long.MAX_VALUE);
	}

	@Column(name = "default_color")
	public Color getDefaultColor() {
		return defaultColor.get();
	}

	public void setDefaultColor(Color color) {
		this.defaultColor.set(color);
	}

	public final ObjectProperty<Color> defaultColorProperty() {
		return defaultColor;
	}

	@Column(name = "plc_alias_map_text", columnDefinition = "TEXT")
	public String getPlcAliasMapText() {
		return plcAliasMapText.get();
	}

	public void setPlcAliasMapText(String plcAliasMapText) {
		this.plcAliasMapText.set(plcAliasMapText);
	}

	public final StringProperty plcAliasMapTextProperty() {
		return plcAliasMapText;
	}

	@Transient
	public Map<String, String> getPlcAliasMap() {
		String plcAliasMapText = getPlcAliasMapText();

		// check if no alias mapping is given
		if (plcAliasMapText == null || plcAliasMapText.trim().isEmpty()) {
			return null;
		}

		// create alias-mapping from string
		Map<String, String> aliasMap = new HashMap<>();
		// The text is "key=value" pairs separated by ';'. Entries that do not split into exactly
		// two parts are dropped, and a repeated key keeps the later value: "a = 1; b; c=2=3; a=4"
		// gives {a=4}.
		String[] aliases = plcAliasMapText.split(";");
		for (String alias : aliases) {
			String[] aliasParts = alias.split("=");
			if (aliasParts.length == 2) {
				String aliasKey = aliasParts[0].trim();
				String aliasValue = aliasParts[1].trim();
				aliasMap.put(aliasKey, aliasValue);
			}
		}
		return aliasMap;
	}

	@Column(name = "description", columnDefinition = "TEXT")
	public String getDescription() {
		return description.get();
	}

	public void setDescription(String description) {
		this.description.set(description);
	}

	public final StringProperty descriptionProperty() {
		return description;
	}

	@Override
	@Column(name = "visual_order_position")
	public Integer getVisualOrderPosition() {
		return visualOrderPosition.get();
	}

	public void setVisualOrderPosition(Integer visualOrderPosition) {
		this.visualOrderPosition.set(visualOrderPosition);
	}

	public final ObjectProperty<Integer> visualOrderPositionProperty() {
		return visualOrderPosition;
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

	// Owning side of the parent/child link; rows store this object as parentobject.
	@ManyToMany
	@JoinTable(name = "ewms_structure_object_children", joinColumns = {
			@JoinColumn(name = "parentobject") }, inverseJoinColumns = { @JoinColumn(name = "childobject") })
	public Set<StructureObject> getChildren() {
		return children;
	}

	protected void setChildren(Set<StructureObject> children) {
		this.children = children;
	}

	@Transient
	public Set<StructureObject> getAllChildren() {
		Set<StructureObject> allChildren = new HashSet<>();
		allChildren.add(this);
		// The result contains this object itself plus every descendant reached by recursing
		// through getChildren; the set removes duplicates from shared subtrees.
		for (StructureObject child : getChildren()) {
			for (StructureObject cchild : child.getAllChildren()) {
				if (!allChildren.contains(cchild)) {
					allChildren.add(cchild);
				}
			}
			if (!allChildren.contains(child)) {
				allChildren.add(child);
			}
		}
		return allChildren;
	}

	// Same join table with the columns swapped, so an object's parents are the rows naming it as
	// childobject.
	@ManyToMany
	@JoinTable(name = "ewms_structure_object_children", joinColumns = {
			@JoinColumn(name = "childobject") }, inverseJoinColumns = { @JoinColumn(name = "parentobject") })
	public Set<StructureObject> getParents() {
		return this.parents;
	}

	protected void setParents(Set<StructureObject> parents) {
		this.parents = parents;
	}

	@Transient
	public Set<StructureObject> getAllParents() {
		Set<StructureObject> allParents = new HashSet<>();
		allParents.add(this);
		// Like getAllChildren, the result includes this object and every ancestor found
		// recursively.
		for (StructureObject parent : getParents()) {
			for (StructureObject pparent : parent.getAllParents()) {
				if (!allParents.contains(pparent)) {
					allParents.add(pparent);
				}
			}
			if (!allParents.contains(parent)) {
				allParents.add(parent);
			}
		}
		return allParents;
	}

	@Transient
	public Set<StructureObject> getRootParents() {
		Set<StructureObject> rootParents = new HashSet<>();
		// Breadth-first walk upward from the direct parents; this object itself is never a
		// candidate, so an object with no parents returns an empty set.
		LinkedList<StructureObject> candidates = new LinkedList<>(getParents());

		// while not all candidates checked
		Set<StructureObject> visited = new HashSet<>();
		while (!candidates.isEmpty()) {
			StructureObject candidate = candidates.removeFirst();

			// check if the candidate has no parents
			if (!candidate.getParents().isEmpty()) {
				// Ancestors already expanded are not queued again, so shared ancestors are walked
				// once. Example: with parents B and C, and B having parent D, the result is {C,
				// D}.
				for (StructureObject candidateParent : candidate.getParents()) {
					if (!visited.contains(candidateParent)) {
						candidates.add(candidateParent);
					}
				}
			} else {
				// A candidate with no parents is a root; the set absorbs a root that was queued
				// twice before being marked visited.
				rootParents.add(candidate);
			}

			// mark candidate as visited
			visited.add(candidate);
		}
		return rootParents;
	}

	/**
	 * All variable instances, on which this object is referenced as a model
	 */
	@OneToMany(mappedBy = "structureObject")
	public Set<VariableInstance> getVariableInstances() {
		return variableInstances;
	}

	protected void setVariableInstances(Set<VariableInstance> variables) {
		this.variableInstances = variables;
	}

	public VariableInstance findVariableInstance(Variable variable) {
		// Linear scan that returns the first instance whose variable equals the argument, or null
		// when none matches.
		for (VariableInstance instance : getVariableInstances()) {
			if (instance.getVariable().equals(variable)) {
				return instance;
			}
		}
		return null;
	}

	/**
	 * All 2D characteristic instances, on which this object is referenced as a
	 * model
	 */
	@OneToMany(mappedBy = "structureObject")
	public Set<Characteristic2DInstance> getCharacteristic2DInstances() {
		return characteristic2DInstances;
	}

	protected void setCharacteristic2DInstances(Set<Characteristic2DInstance> instances) {
		this.characteristic2DInstances = instances;
	}

	public Characteristic2DInstance findCharacteristic2DInstance(Characteristic2D characteristic) {
		// Same first-match scan as findVariableInstance, keyed by the 2D characteristic.
		for (Characteristic2DInstance instance : getCharacteristic2DInstances()) {
			if (instance.getCharacteristic().equals(characteristic)) {
				return instance;
			}
		}
		return null;
	}

	/**
	 * All 3D characteristic instances, on which this object is referenced as a
	 * model
	 */
	@OneToMany(mappedBy = "structureObject")
	public Set<Characteristic3DInstance> getCharacteristic3DInstances() {
		return characteristic3DInstances;
	}

	protected void setCharacteristic3DInstances(Set<Characteristic3DInstance> instances) {
		this.characteristic3DInstances = instances;
	}

	public Characteristic3DInstance findCharacteristic3DInstance(Characteristic3D characteristic) {
		// Same first-match scan, keyed by the 3D characteristic.
		for (Characteristic3DInstance instance : getCharacteristic3DInstances()) {
			if (instance.getCharacteristic().equals(characteristic)) {
				return instance;
			}
		}
		return null;
	}

	// Removing this object cascades the removal to its property values.
	@OneToMany(mappedBy = "structureObject", cascade = CascadeType.REMOVE)
	public Set<PropertyValue> getPropertyValues() {
		return propertyValues;
	}

	protected void setPropertyValues(Set<PropertyValue> propertyValues) {
		this.propertyValues = propertyValues;
	}

	@Transient
	public PropertyValue getPropertyValue(Property property) {
		// Returns the first value whose property equals the argument, or null.
		for (PropertyValue propertyValue : propertyValues) {
			if (propertyValue.getProperty().equals(property)) {
				return propertyValue;
			}
		}
		return null;
	}

	@Transient
	public PropertyValue getPropertyValue(String groupKey, String propertyKey) {
		for (PropertyValue propertyValue : propertyValues) {
			Property property = propertyValue.getProperty();
			// Matches on the property's own key and on the key of its group, and requires both to
			// be equal.
			if (property.getGroup().getKey().equals(groupKey) && property.getKey().equals(propertyKey)) {
				return propertyValue;
			}
		}
		return null;
	}

	@Transient
	public boolean getConnectionIsAllowed(StructureObject targetObject) {
		// The connection is allowed when the target's structure class passes isSubclass for any
		// class in this class's getAllConnectedClasses; otherwise it is false, including when that
		// collection is empty.
		for (StructureClass allowedClass : getStructureClass().getAllConnectedClasses()) {
			if (targetObject.getStructureClass().isSubclass(allowedClass)) {
				return true;
			}
		}
		return false;
	}

	public void loadResultIconKey() {
		// Does nothing without a structure class; otherwise it loads the class's key on demand and
		// then copies it, so a class key that is still null after loading leaves this field null.
		if (getStructureClass() != null) {
			if (getStructureClass().getResultIconKey() == null) {
				getStructureClass().loadResultIconKey();
			}
			this.resultIconKey = getStructureClass().getResultIconKey();
		}
	}

	@Transient
	public String getResultIconKey() {
		return resultIconKey;
	}

	public void setResultIconKey(String resultIconKey) {
		this.resultIconKey = resultIconKey;
	}

	@Override
	public String toString() {
		String text = getLocalName();
		// Falls back to a fixed localized message when no local name resolves.
		if (text == null) {
			return Messages.StructureObject_text_noname;
		}
		return text;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StructureObject)) {
			return false;
		}
		StructureObject o = (StructureObject) obj;
		// Once this object has an id, any StructureObject with an equal id is equal; without an
		// id, only the same reference is equal.
		if (getId() != null)
			return getId().equals(o.getId());
		if (this == obj)
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes by identity until an id exists, and afterwards by the class hash plus 17 times
		// the id. The value therefore changes when an id is assigned.
		if (getId() == null)
			return super.hashCode();
		final int prime = 17;
		int result = StructureObject.class.hashCode();
		result += prime * getId();
		return result;
	}

	@Transient
	public String getIconUri() {
		// Uses the cached path for a loaded icon key, otherwise the default icon URL as a string.
		if (getResultIconKey() != null) {
			return ResourceLoader.getCachedIconPath(getResultIconKey());
		}
		return DEFAULT_ICON.toString();
	}
	
	@Override
	public void beforeWriteToJson() {
		// Loads the icon key first so that serialized output carries it.
		loadResultIconKey();
	}
}
