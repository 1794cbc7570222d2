package de.selnenia.ewms.core.dataview;

import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;
import java.util.LinkedList;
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
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Property access means the JPA provider reads and writes through the getters and setters, so
 * mapping annotations belong on the getters, not the fields.
 */
@Entity
@Table(name = "ewms_dataview_perspective")
@Access(AccessType.PROPERTY)
public class ViewPerspective implements UIModelElement, IdObject {

	/**
	 * DAO namespace for views. All queries and CRUD operations must use this
	 * namespace
	 */
	public static final String DAO_NAMESPACE = "dataview/perspective";

	/** Default icon for view perspectives. */
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/navigation_tree.png");

	/** Id of the ViewPerspective */
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

	/** Id of the part stack to which this perspective is added */
	private final StringProperty targetPartStackId = new SimpleStringProperty();

	/** localized name */
	private final StringProperty name = new SimpleStringProperty();

	/** Icon URI on local file system or as resource */
	private final StringProperty icon = new SimpleStringProperty();

	/** Position of the view perspective in GUI */
	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();

	/** Root Nodes of the perspective structure */
	private List<ViewNode> rootNodes = new LinkedList<>();

	public ViewPerspective() {
	}

	/**
	 * Sets the id by hand; normally the sequence generator assigns it when the entity is
	 * persisted.
	 */
	public ViewPerspective(int id) {
		setId(id);
	}

	// region Properties
	/**
	 * Each object gets its own unique object identifier and the database will
	 * enforce this uniqueness
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_dataview_perspective_sequence")
	@SequenceGenerator(name = "ewms_dataview_perspective_sequence", sequenceName = "ewms_dataview_perspective_sequence")
	public Integer getId() {
		// Null until the entity has been persisted or an id has been set.
		return id.get();
	}

	/** internally setup of the object identifier - do not use from external */
	protected void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	/** Name of the ViewPerspective */
	@Column(name = "name", nullable = false, columnDefinition = "TEXT")
	public String getName() {
		return name.get();
	}

	@Transient
	public String getLocalName() {
		// The stored name may hold several localized texts; this parses it on each call and
		// returns the text for the current or default locale.
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public StringProperty nameProperty() {
		return name;
	}

	/** Id of the part stack to which this perspective is added */
	@Column(name = "target_part_stack_id")
	public String getTargetPartStackId() {
		return targetPartStackId.get();
	}

	public void setTargetPartStackId(String targetPartStackId) {
		this.targetPartStackId.set(targetPartStackId);
	}

	public final StringProperty targetPartStackIdProperty() {
		return this.targetPartStackId;
	}

	public StringProperty iconProperty() {
		return icon;
	}

	/** Gets the raw icon value. */
	@Column(name = "icon_uri")
	public String getIcon() {
		return iconProperty().get();
	}

	/** Sets the icon uri to the property. */
	public void setIcon(String iconUri) {
		iconProperty().set(iconUri);
	}

	/** Position of the view perspective in GUI */
	@Override
	@Column(name = "visual_order_position")
	public Integer getVisualOrderPosition() {
		return visualOrderPosition.get();
	}

	public void setVisualOrderPosition(Integer visualOrderPosition) {
		this.visualOrderPosition.set(visualOrderPosition);
	}

	public final ObjectProperty<Integer> visualOrderPositionProperty() {
		return this.visualOrderPosition;
	}

	/** Root Nodes of the perspective structure */
	@OneToMany(mappedBy = "perspective", orphanRemoval = true, cascade = CascadeType.REMOVE)
	public List<ViewNode> getRootNodes() {
		// Returns the live list, so changes by callers change this entity; removal of a
		// perspective cascades to these nodes and orphaned nodes are deleted.
		return rootNodes;
	}

	/**
	 * Used by the persistence provider to put in its own collection; callers outside should edit
	 * the list from getRootNodes instead.
	 */
	protected void setRootNodes(List<ViewNode> rootNodes) {
		this.rootNodes = rootNodes;
	}

	/** Always returns a correct URL path to an icon (may be a default icon). */
	@Transient
	public String getIconUri() {
		// Null and blank or whitespace-only values both fall back to the default icon.
		if (getIcon() == null || getIcon().isBlank()) {
			return DEFAULT_ICON.toString();
		}
		return getIcon();
	}
	// endregion

	// region Equals and HashCode
	@Override
	public boolean equals(Object obj) {
		// Equality rests only on equal hash codes, so two perspectives with the same id are equal
		// whatever their other fields.
		if (!(obj instanceof ViewPerspective))
			return false;
		if (this.hashCode() == ((ViewPerspective) obj).hashCode()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		if (getId() != null) {

			// With an id the hash is fixed by the class and id, for example id 3 gives the class
			// hash plus 51.
			return ViewPerspective.class.hashCode() + 17 * getId().intValue();
		}
		// Without an id the identity hash is used, so an unsaved instance equals only itself and
		// its hash changes once an id is assigned.
		return super.hashCode();
	}
	// endregion

	@Override
	public String toString() {
		// Returns the localized name and so depends on the stored name being parseable.
		return getLocalName();
	}
}
