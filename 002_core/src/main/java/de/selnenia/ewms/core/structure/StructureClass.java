/*
 * Models a structure class as a JPA entity whose persisted fields sit in JavaFX properties.
 * Classes form an inheritance graph in which parentClasses is the owning many-to-many side and
 * extendClasses is its inverse. Most transient getAll methods walk this graph to gather variables,
 * characteristics, connected classes, objects and property groups from ancestors or descendants.
 * The token and the icon key are resolved breadth-first through the parents, and loadResultIconKey
 * caches the resolved icon key, so it has to run before getResultGraphic. Identity rests on the
 * database id once that id is set.
 */
package de.selnenia.ewms.core.structure;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.resources.ResourceLoader;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.image.ImageView;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "ewms_structure_class")
@Access(AccessType.PROPERTY)
public class StructureClass implements UIModelElement, IdObject {
	/** DAO namespace */
	public static final String DAO_NAMESPACE = "structure/class";
	/**
	 * Fallback icon returned by getIconUri when no icon key is set.
	 */
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/structure_class.png");
	public static final String ICONS_FOLDER = "ewms/icons/structure/class";

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final StringProperty token = new SimpleStringProperty();
	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty description = new SimpleStringProperty();
	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();
	private final StringProperty iconKey = new SimpleStringProperty();
	/**
	 * Mapped by parentClasses, so this is the inverse side; JPA writes the link table from
	 * parentClasses.
	 */
	private Set<StructureClass> extendClasses = new HashSet<>();
	private Set<StructureClass> parentClasses = new HashSet<>();
	private Set<StructureClass> connectedClasses = new HashSet<>();
	private Set<StructureObject> objects = new HashSet<>();
	private Set<Variable> variables = new HashSet<>();
	private Set<Characteristic2D> characteristics2D = new HashSet<>();
	private List<PropertyGroup> propertieGroups = new LinkedList<>();
	private Set<String> roleIds = new HashSet<>();
	/**
	 * Not persisted, because isEnabled is marked transient; every new or loaded instance starts
	 * enabled.
	 */
	private boolean enabled = true;
	/**
	 * Cache filled by loadResultIconKey or setResultIconKey and read by getResultGraphic; it is
	 * not persisted.
	 */
	private String resultIconKey;

	public StructureClass() {
	}

	public StructureClass(int id) {
		setId(id);

	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_structure_structureclass_sequence")
	@SequenceGenerator(name = "ewms_structure_structureclass_sequence", sequenceName = "ewms_structure_structureclass_sequence")
	public Integer getId() {
		return id.get();
	}

	protected void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	@Column(name = "name", nullable = false, columnDefinition = "TEXT")
	public String getName() {
		return name.get();
	}

	@Transient
	public String getLocalName() {
		// The stored name is parsed as a LocaleText, and the text for the current locale or the
		// default text is returned.
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}

	public void setName(String displayName) {
		this.name.set(displayName);
	}

	public final StringProperty nameProperty() {
		return name;
	}

	@Column(name = "token")
	public String getToken() {
		return token.get();
	}

	public void setToken(String token) {
		this.token.set(token);
	}

	public final StringProperty tokenProperty() {
		return token;
	}

	@Transient
	public String getResultToken() {
		// Breadth-first search through the parent classes that returns the first non-null token;
		// for example, if C has no token and its parent B has token "b", C yields "b". It returns
		// null if no ancestor has a token.
		LinkedList<StructureClass> structureClasses = new LinkedList<>();
		structureClasses.add(this);
		while (!structureClasses.isEmpty()) {
			StructureClass structureClass = structureClasses.removeFirst();
			if (structureClass.getToken() != null) {
				return structureClass.getToken();
			} else {
				structureClasses.addAll(structureClass.getParentClasses());
			}
		}

		return null;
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

	@Column(name = "icon_key")
	public String getIconKey() {
		return iconKey.get();
	}

	public void setIconKey(String iconKey) {
		this.iconKey.set(iconKey);
	}

	public final StringProperty iconKeyProperty() {
		return iconKey;
	}

	@ManyToMany(mappedBy = "parentClasses")
	public Set<StructureClass> getExtendClasses() {
		return extendClasses;
	}

	protected void setExtendClasses(Set<StructureClass> extendClasses) {
		this.extendClasses = extendClasses;
	}

	@ManyToMany
	@JoinTable(name = "ewms_structure_class_extenders", joinColumns = @JoinColumn(name = "extendclass"), inverseJoinColumns = @JoinColumn(name = "parentclass"))
	public Set<StructureClass> getParentClasses() {
		return parentClasses;
	}

	protected void setParentClasses(Set<StructureClass> parentClasses) {
		this.parentClasses = parentClasses;
	}

	@Transient
	public Set<StructureClass> getAllParentClasses() {
		// The result always includes this class; for example, with C under B and B under A, C
		// yields {C, B, A}.
		Set<StructureClass> allParents = new HashSet<>();
		allParents.add(this);
		for (StructureClass parent : parentClasses) {
			for (StructureClass pparent : parent.getAllParentClasses()) {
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
	public Set<StructureClass> getAllExtendClasses() {
		// Mirrors getAllParentClasses downward: the result holds this class plus every direct and
		// indirect extending class.
		Set<StructureClass> allExtenders = new HashSet<>();
		allExtenders.add(this);
		for (StructureClass extend : extendClasses) {
			for (StructureClass eextend : extend.getAllExtendClasses()) {
				if (!allExtenders.contains(eextend)) {
					allExtenders.add(eextend);
				}
			}
			if (!allExtenders.contains(extend)) {
				allExtenders.add(extend);
			}
		}
		return allExtenders;
	}

	@ManyToMany
	@JoinTable(name = "ewms_structure_class_connectors", joinColumns = @JoinColumn(name = "ewms_structure_class_id"), inverseJoinColumns = @JoinColumn(name = "connectedclasses_id"))
	public Set<StructureClass> getConnectedClasses() {
		return connectedClasses;
	}

	protected void setConnectedClasses(Set<StructureClass> connectedClasses) {
		this.connectedClasses = connectedClasses;
	}

	@OneToMany(mappedBy = "structureClass")
	public Set<Variable> getVariables() {
		return variables;
	}

	protected void setVariables(Set<Variable> variables) {
		this.variables = variables;
	}

	@Transient
	public Set<Variable> getAllVariables() {
		// Unions the variables declared on this class and on all its ancestors; a class reached
		// along two paths is counted once because it comes from a set.
		Set<StructureClass> allParents = getAllParentClasses();
		Set<Variable> allVariables = new HashSet<>();
		for (StructureClass parent : allParents) {
			allVariables.addAll(parent.getVariables());
		}
		return allVariables;
	}

	@Transient
	public Set<Variable> getTokenizedVariables() {
		// Without its own token, the class contributes nothing.
		if (getToken() == null)
			return Collections.emptySet();
		Set<Variable> sameTokenVariables = new HashSet<>();
		LinkedList<StructureClass> classPool = new LinkedList<>();
		classPool.add(this);
		while (!classPool.isEmpty()) {
			StructureClass sc = classPool.removeFirst();
			sameTokenVariables.addAll(sc.getVariables());
			// The walk goes down through extending classes but stops at any class with its own
			// token; for example, with A tokenized, B extending A without a token, and C extending
			// A with a token, A yields the variables of A and B but not C.
			for (StructureClass extendClass : sc.getExtendClasses()) {
				if (extendClass.getToken() != null)
					continue;
				classPool.add(extendClass);
			}
		}
		return sameTokenVariables;
	}

	@OneToMany(mappedBy = "structureClass")
	public Set<Characteristic2D> getCharacteristics2D() {
		return characteristics2D;
	}

	protected void setCharacteristics2D(Set<Characteristic2D> c2ds) {
		this.characteristics2D = c2ds;
	}

	@Transient
	public Set<Characteristic2D> getAllCharacteristics2D() {
		Set<StructureClass> allParents = getAllParentClasses();
		Set<Characteristic2D> allCharacteristics = new HashSet<>();
		for (StructureClass parent : allParents) {
			allCharacteristics.addAll(parent.getCharacteristics2D());
		}
		return allCharacteristics;
	}

	@Transient
	public Set<Characteristic2D> getTokenizedCharacteristic2D() {
		if (getToken() == null)
			return Collections.emptySet();
		Set<Characteristic2D> sameTokenCharacteristics = new HashSet<>();
		LinkedList<StructureClass> classPool = new LinkedList<>();
		classPool.add(this);
		while (!classPool.isEmpty()) {
			StructureClass sc = classPool.removeFirst();
			sameTokenCharacteristics.addAll(sc.getCharacteristics2D());
			for (StructureClass extendClass : sc.getExtendClasses()) {
				if (extendClass.getToken() != null)
					continue;
				classPool.add(extendClass);
			}
		}
		return sameTokenCharacteristics;
	}

	@Transient
	public Set<StructureClass> getAllConnectedClasses() {
		Set<StructureClass> allConnectedClasses = new HashSet<>();
		for (StructureClass parent : getAllParentClasses()) {
			allConnectedClasses.addAll(parent.getConnectedClasses());
		}
		return allConnectedClasses;
	}

	@OneToMany(mappedBy = "structureClass")
	public Set<StructureObject> getObjects() {
		return objects;
	}

	protected void setObjects(Set<StructureObject> objects) {
		this.objects = objects;
	}

	@Transient
	public Set<StructureObject> getAllObjects() {
		Set<StructureClass> allExtenders = getAllExtendClasses();
		Set<StructureObject> allObjects = new HashSet<>();
		for (StructureClass parent : allExtenders) {
			allObjects.addAll(parent.getObjects());
		}
		return allObjects;
	}

	@OneToMany(mappedBy = "structureClass", cascade = CascadeType.REMOVE)
	public List<PropertyGroup> getPropertyGroups() {
		return propertieGroups;
	}

	protected void setPropertyGroups(List<PropertyGroup> propertyGroups) {
		this.propertieGroups = propertyGroups;
	}

	@ElementCollection
	@CollectionTable(name = "ewms_structure_class_roles", joinColumns = @JoinColumn(name = "class_id"))
	@Column(name = "role_id")
	public Set<String> getRoleIds() {
		return roleIds;
	}

	protected void setRoleIds(Set<String> roleIds) {
		this.roleIds = roleIds;
	}

	@Transient
	public Set<PropertyGroup> getAllPropertyGroups() {
		Set<StructureClass> allClasses = getAllParentClasses();
		allClasses.add(this);
		// A TreeSet orders groups by their natural ordering, so PropertyGroup must be Comparable,
		// and groups that compare as equal keep only one entry.
		Set<PropertyGroup> allParentGroups = new TreeSet<>();
		for (StructureClass clazz : allClasses) {
			allParentGroups.addAll(clazz.getPropertyGroups());
		}
		return allParentGroups;
	}

	@Transient
	public Set<Property> getAllProperties() {
		Set<Property> properties = new HashSet<>();
		for (PropertyGroup pg : getAllPropertyGroups()) {
			properties.addAll(pg.getProperties());
		}

		return properties;
	}

	@Transient
	public Property getProperty(String groupKey, String propertyKey) {
		for (PropertyGroup group : getAllPropertyGroups()) {
			if (group.getKey().equals(groupKey)) {
				for (Property property : group.getProperties()) {
					if (property.getKey().equals(propertyKey)) {
						return property;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Reflexive: a class counts as a subclass of itself, and otherwise the check recurses through
	 * every parent.
	 */
	public boolean isSubclass(StructureClass superClass) {
		if (this.equals(superClass)) {
			return true;
		} else {
			for (StructureClass parentClass : this.getParentClasses()) {
				if (parentClass.isSubclass(superClass)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public String toString() {
		return getLocalName();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof StructureClass) {
			if (getId() == null) {
				return super.equals(obj);
			}
			if (getId().equals(((StructureClass) obj).getId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (getId() == null) {
			return super.hashCode();
		}
		return StructureClass.class.hashCode() + 17 * id.get().intValue();
	}

	@Transient
	public String getIconUri() {
		if (getIconKey() == null || getIconKey().isEmpty()) {
			return DEFAULT_ICON.toString();
		}
		return ResourceLoader.getCachedIconPath(getIconKey());
	}

	@Transient
	public Node getResultGraphic() {
		return new ImageView(ResourceLoader.getCachedIconPath(getResultIconKey()));
	}

	/**
	 * Breadth-first search through the parents for the first non-null icon key; if none is found,
	 * the previous cached value stays as it was.
	 */
	public void loadResultIconKey() {
		LinkedList<StructureClass> structureClasses = new LinkedList<>();
		structureClasses.add(this);
		while (!structureClasses.isEmpty()) {
			StructureClass structureClass = structureClasses.removeFirst();
			if (structureClass.getIconKey() != null) {
				resultIconKey = structureClass.getIconKey();
				return;
			} else {
				structureClasses.addAll(structureClass.getParentClasses());
			}
		}
	}

	@Transient
	public String getResultIconKey() {
		return resultIconKey;
	}

	public void setResultIconKey(String resultIconKey) {
		this.resultIconKey = resultIconKey;
	}

	@Transient
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
