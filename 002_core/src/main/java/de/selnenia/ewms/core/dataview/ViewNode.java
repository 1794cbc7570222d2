/*
 * Persistent JPA entity for one node of a data view tree, whose state lives in JavaFX properties
 * so the UI can bind to it while property access lets JPA read and write the same values through
 * the getters. Each node links to a perspective, a parent node and its children, an optional
 * structure class and object, and a view type with an optional reference object identified by id.
 * Listeners registered in the constructor keep the reference object and its id in step: setting
 * the object updates the id, and changing the id or view type rebuilds a placeholder object of the
 * matching class. The node also derives its tree icon, display text and sort order from these
 * properties, and stores its rich-text document as a JSON string.
 */
package de.selnenia.ewms.core.dataview;

import com.gluonhq.richtextarea.model.Document;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.graph.GraphChart;
import de.selnenia.ewms.core.json.Exclude;
import de.selnenia.ewms.core.json.JsonUtils;
import de.selnenia.ewms.core.notes.Note;
import de.selnenia.ewms.core.resources.ResourceLoader;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Node element of the client view.
 * 
 * 
 */
@Entity
@Table(name = "ewms_dataview_node")
@Access(AccessType.PROPERTY)
public class ViewNode implements UIModelElement, IdObject {

	public static final String DAO_NAMESPACE = "dataview/node";

	// ResourceLocator Icons

	public static final URL TREE_ITEM_ICON = Resources.getResourceUrl("/icons/16x16/", "");

	/**
	 * Icon URLs are resolved once at class load and turned into strings for ImageView in
	 * getTreeItemGraphic; the with-content icon is used for Part nodes and the without-content
	 * icon for Empty nodes.
	 */
	public static final URL COMPLEX_VIEW_WITH_CONTENT_ICON = Resources.getResourceUrl("/icons/16x16/",
			"ewms/client_complex_view_with_content.png");

	public static final URL COMPLEX_VIEW_WITHOUT_CONTENT_ICON = Resources.getResourceUrl("/icons/16x16/",
			"ewms/client_complex_view_without_content.png");

	public static final URL TAB_CONTAINER_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/main_tab.png");

	public static final URL AUTO_TIME_RANGE_ICON = Resources.getResourceUrl("/icons/16x16/",
			"ewms/tables/timetable.png");

	public static final URL SPLIT_CONTAINER_VER_ICON = Resources.getResourceUrl("/icons/16x16/",
			"ewms/dataview/split_container_vertical.gif");

	public static final URL SPLIT_CONTAINER_HOR_ICON = Resources.getResourceUrl("/icons/16x16/",
			"ewms/dataview/split_container_horizontal.gif");

	public static final String ICONS_FOLDER = "ewms/icons/dataview/node";

	/**
	 * Null until an id is set or generated by the sequence on insert; hashCode and equals change
	 * behaviour depending on whether it is null.
	 */
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<Integer>();

	/* Root node property. */
	private final ObjectProperty<ViewPerspective> perspective = new SimpleObjectProperty<ViewPerspective>();

	/**
	 * Parent link persisted as a many-to-one column; the children list is its inverse side, so
	 * setting a parent is what places a node under another in storage.
	 */
	private final ObjectProperty<ViewNode> parent = new SimpleObjectProperty<>();

	private final BooleanProperty enable = new SimpleBooleanProperty(true);

	private final BooleanProperty isTreeItem = new SimpleBooleanProperty(true);

	/* Optional connection to a dataclass. */
	private final ObjectProperty<StructureClass> dataClass = new SimpleObjectProperty<StructureClass>();

	/* Optional connection to a dataobject. */
	private final ObjectProperty<StructureObject> dataObject = new SimpleObjectProperty<StructureObject>();
	
	/* dataObjectSearch property. */
	private final ObjectProperty<SearchPolicy> dataObjectSearchPolicy = new SimpleObjectProperty<SearchPolicy>();

	/**
	 * Defaults to Empty; a change invalidates this property and triggers refreshReferenceObject
	 * through the constructor listener.
	 */
	private final ObjectProperty<ViewType> viewType = new SimpleObjectProperty<ViewType>(ViewType.Empty);

	/**
	 * Free-form text stored in a TEXT column; its format is not interpreted in this class.
	 */
	private final StringProperty viewProperties = new SimpleStringProperty();

	private final BooleanProperty autoTimeRange = new SimpleBooleanProperty();

	private final ObjectProperty<AutoTimeRangeType> autoTimeRangeType = new SimpleObjectProperty<AutoTimeRangeType>(
			AutoTimeRangeType.ViewNodeFirst);

	private final StringProperty customIconKey = new SimpleStringProperty();
	private final StringProperty customName = new SimpleStringProperty();

	/*
	 * Using a visual order position to display multiple view nodes of the same
	 * parent object in a specific order.
	 */
	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();

	/**
	 * Plain list rather than a property; JPA fills it from the nodes whose parent column points
	 * here, and getChildren hands out this same list.
	 */
	private List<ViewNode> children = new ArrayList<ViewNode>();

	/* Splitter holds all data to reopen the split in position and order. */
	private final ObjectProperty<Orientation> splitContainerOrientation = new SimpleObjectProperty<Orientation>(
			Orientation.VERTICAL);

	private final StringProperty splitContainerData = new SimpleStringProperty();

	/**
	 * If false the user may change the layout of the split pane.
	 */
	private final BooleanProperty isSplitContainerFixed = new SimpleBooleanProperty(false);

	/** Dataobject the view node reffers to. */
	private final ObjectProperty<Integer> referenceObjectId = new SimpleObjectProperty<Integer>();

	/**
	 * Only the id of this object is persisted; the object itself is transient for JPA and is kept
	 * consistent with referenceObjectId by the constructor listeners.
	 */
	@Exclude
	private final ObjectProperty<Object> referenceObject = new SimpleObjectProperty<Object>();

	private final StringProperty partDescriptorId = new SimpleStringProperty();

	private final BooleanProperty showDocument = new SimpleBooleanProperty(false);

	private final ObjectProperty<ViewNodeDocumentPosition> documentPosition = new SimpleObjectProperty<ViewNodeDocumentPosition>(
			ViewNodeDocumentPosition.Top);

	private final ObjectProperty<ViewNodeDocumentPlacementPolicy> documentPlacementPolicy = new SimpleObjectProperty<ViewNodeDocumentPlacementPolicy>(
			ViewNodeDocumentPlacementPolicy.ContentCentered);

	private final ObjectProperty<Double> preferedWidth = new SimpleObjectProperty<Double>();

	private final ObjectProperty<Double> documentPreferedHeight = new SimpleObjectProperty<Double>();

	/**
	 * Held as an object in memory and persisted only through getDocumentSerialized and
	 * setDocumentSerialized as JSON text.
	 */
	private final ObjectProperty<Document> document = new SimpleObjectProperty<>();

	/*
	 * CONSTRUCTORS
	 */
	public ViewNode() {

		// Copies the id of an IdObject into referenceObjectId, and null for anything else, so the
		// persisted id follows the object that is set.
		referenceObject.addListener((InvalidationListener) l -> {
			Object o = referenceObject.get();
			if (o instanceof IdObject) {
				setReferenceObjectId(((IdObject) o).getId());
			} else {
				setReferenceObjectId(null);
			}
		});

		// Sync the ref object with the viewtype or id changes
		viewType.addListener((InvalidationListener) il -> {
			// Both listeners call refreshReferenceObject, which may replace the object; that fires
			// the first listener again, which writes back an equal id, and the next refresh finds
			// a matching object and stops.
			refreshReferenceObject();
		});
		referenceObjectId.addListener((InvalidationListener) il -> {
			refreshReferenceObject();
		});

	}

	/**
	 * Delegates to the no-arg constructor first so the synchronising listeners are registered
	 * before the id is set.
	 */
	public ViewNode(int id) {
		this();
		setId(id);
	}

	/**
	 * Generated from a database sequence on insert; returns null for a node that has neither been
	 * stored nor created with an id.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_dataview_node_sequence")
	@SequenceGenerator(name = "ewms_dataview_node_sequence", sequenceName = "ewms_dataview_node_sequence")
	@Override
	public Integer getId() {
		return id.get();
	}

	/**
	 * Takes an int, so the id cannot be cleared back to null through this method; the id
	 * constructor calls it after the listeners are registered.
	 */
	protected void setId(int id) {
		this.id.set(id);

	}

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	@ManyToOne
	@JoinColumn(name = "perspective", nullable = true)
	public ViewPerspective getPerspective() {
		return perspective.get();
	}

	public void setPerspective(final ViewPerspective perspective) {
		this.perspective.set(perspective);
	}

	public final ObjectProperty<ViewPerspective> viewPerspectiveProperty() {
		return this.perspective;
	}

	@ManyToOne
	@JoinColumn(name = "parent", nullable = true)
	public ViewNode getParent() {
		return parent.get();
	}

	public void setParent(final ViewNode parent) {
		this.parent.set(parent);
	};

	public final ObjectProperty<ViewNode> parentNodeProperty() {
		return this.parent;
	}

	public BooleanProperty enabledProperty() {
		return enable;
	}

	/**
	 * The column definition defaults stored rows to true, matching the property's initial value.
	 */
	@Column(name = "enable", nullable = false, columnDefinition = "BOOLEAN DEFAULT TRUE")
	public boolean isEnabled() {
		return enabledProperty().get();
	}

	public void setEnabled(final boolean enabled) {
		enabledProperty().set(enabled);
	}

	/**
	 * Read by getGraphic to decide whether the small marker label is drawn, and by compareTo to
	 * order this node against siblings.
	 */
	@Column(name = "is_tree_item", nullable = false)
	public boolean isTreeItem() {
		return isTreeItem.get();
	}

	public void setTreeItem(boolean isTreeItem) {
		this.isTreeItem.set(isTreeItem);
	}

	@Transient
	public final BooleanProperty isTreeItemProperty() {
		return this.isTreeItem;
	}

	@ManyToOne
	@JoinColumn(name = "data_class", nullable = true)
	public StructureClass getDataClass() {
		return dataClass.get();
	}

	public void setDataClass(final StructureClass dataClass) {
		this.dataClass.set(dataClass);
	}

	public final ObjectProperty<StructureClass> dataClassProperty() {
		return this.dataClass;
	}

	@ManyToOne
	@JoinColumn(name = "data_object", nullable = true)
	public StructureObject getDataObject() {
		return dataObject.get();
	}

	public void setDataObject(final StructureObject dataObject) {
		this.dataObject.set(dataObject);
	}

	public final ObjectProperty<StructureObject> dataObjectProperty() {
		return this.dataObject;
	}
	
	/**
	 * SearchPolicy, like the other enum-typed columns here without an Enumerated annotation, is
	 * stored by JPA as its ordinal, so reordering enum constants changes the meaning of stored
	 * rows.
	 */
	public ObjectProperty<SearchPolicy> dataObjectSearchPolicyProperty(){
		return dataObjectSearchPolicy;
   }

	@Column(name = "data_object_search_policy", nullable = true)
	public SearchPolicy getDataObjectSearchPolicy(){
		return dataObjectSearchPolicyProperty().get();
  }

	public void setDataObjectSearchPolicy(SearchPolicy dataObjectSearchPolicy){
		dataObjectSearchPolicyProperty().set(dataObjectSearchPolicy);
   }

	/**
	 * @return The view Type of this View node
	 */
	@Column(name = "view_type", nullable = false)
	public ViewType getViewType() {
		return viewType.get();
	}

	/**
	 * Changing the type rebuilds the reference object for the new type when an id is present; for
	 * example switching from Table to Chart2D with id 7 replaces the Table with new Chart2D(7).
	 */
	public void setViewType(ViewType viewType) {
		this.viewType.set(viewType);
	}

	public final ObjectProperty<ViewType> viewTypeProperty() {
		return this.viewType;
	}

	public final StringProperty viewPropertiesProperty() {
		return this.viewProperties;
	}

	@Column(name = "view_properties", columnDefinition = "TEXT")
	public String getViewProperties() {
		return viewPropertiesProperty().get();
	}

	public void setViewProperties(final String viewProperties) {
		viewPropertiesProperty().set(viewProperties);
	}

	/**
	 * Row default false matches the property's initial value.
	 */
	@Column(name = "auto_time_range", nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
	public boolean isAutoTimeRange() {
		return autoTimeRange.get();
	}

	public void setAutoTimeRange(final boolean autoTimeRange) {
		this.autoTimeRange.set(autoTimeRange);
	}

	public final BooleanProperty autoTimeRangeProperty() {
		return this.autoTimeRange;
	}

	/**
	 * INTEGER DEFAULT 0 holds the enum ordinal in the row; the in-memory default is ViewNodeFirst.
	 */
	@Column(name = "auto_time_range_type", nullable = false, columnDefinition = "INTEGER DEFAULT 0")
	public AutoTimeRangeType getAutoTimeRangeType() {
		return autoTimeRangeType.get();
	}

	public void setAutoTimeRangeType(AutoTimeRangeType autoTimeRangeType) {
		this.autoTimeRangeType.set(autoTimeRangeType);
	}

	/**
	 * @return the unique key of a registered icon that is used as custom icon
	 *         to display on this {@link ViewNode}. If null, no custom icon
	 *         will be provided.
	 */
	@Column(name = "custom_icon_key")
	public String getCustomIconKey() {
		return customIconKey.get();
	}

	public void setCustomIconKey(final String customIconKey) {
		this.customIconKey.set(customIconKey);
	}

	public final ObjectProperty<AutoTimeRangeType> autoTimeRangeTypeProperty() {
		return autoTimeRangeType;
	}

	public final StringProperty customIconKeyProperty() {
		return customIconKey;
	}

	@Column(name = "custom_name", columnDefinition = "TEXT")
	public String getCustomName() {
		return customName.get();
	}

	/**
	 * Transient display form of the custom name, obtained by parsing the stored text with
	 * LocaleText and taking its text or default; toString uses it before any other name.
	 */
	@Transient
	public String getLocalCustomName() {
		return LocaleText.tryParse(getCustomName()).getTextOrDefault();
	}

	public void setCustomName(final String customName) {
		this.customName.set(customName);
	}

	public final StringProperty customNameProperty() {
		return customName;
	}

	/**
	 * Overrides the UIModelElement accessor; null means no explicit position, and compareTo then
	 * falls back to the interface ordering.
	 */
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

	/**
	 * Read by getTreeItemGraphic to choose the split icon; any value other than VERTICAL,
	 * including null, gets the horizontal one.
	 */
	@Column(name = "split_container_orientation")
	public Orientation getSplitContainerOrientation() {
		return splitContainerOrientation.get();
	}

	public void setSplitContainerOrientation(final Orientation orientation) {
		splitContainerOrientation.set(orientation);
	}

	public final ObjectProperty<Orientation> splitContainerOrientationProperty() {
		return splitContainerOrientation;
	}

	@Column(name = "split_container_data")
	public String getSplitContainerData() {
		return splitContainerData.get();
	}

	public void setSplitContainerData(final String splitterData) {
		splitContainerData.set(splitterData);
	}

	public final StringProperty splitContainerDataProperty() {
		return splitContainerData;
	}

	/**
	 * Default false leaves the split layout changeable by the user.
	 */
	@Column(name = "split_container_fixed", columnDefinition = "BOOLEAN DEFAULT FALSE")
	public boolean isSplitContainerFixed() {
		return isSplitContainerFixed.get();
	}

	public void setSplitContainerFixed(final boolean fixedSplitter) {
		isSplitContainerFixed.set(fixedSplitter);
	}

	@Transient
	public final BooleanProperty isSplitContainerFixedProperty() {
		return isSplitContainerFixed;
	}

	/**
	 * @return The id of the referenced data object that the node holds. Null
	 *         indicates that there is no referenced data object set.
	 */
	@Column(name = "reference_object_id")
	public Integer getReferenceObjectId() {
		return referenceObjectId.get();
	}

	/**
	 * Setting an id triggers refreshReferenceObject; setting null clears the reference object.
	 */
	public void setReferenceObjectId(Integer id) {
		referenceObjectId.set(id);
	}

	/**
	 * Makes the reference object match the current id and view type. Only the Table, Chart2D,
	 * SankeyChart, ChartGroup, GraphChart and Chart3D types get an object: when the held object is
	 * of another class or carries a different id, a new instance built from the id alone replaces
	 * it, while a matching object is left untouched.
	 */
	public void refreshReferenceObject() {
		Object o = referenceObject.get();
		Integer id = referenceObjectId.get();
		// With no id there is nothing to reference, so the object is dropped regardless of view
		// type.
		if (id == null) {
			referenceObject.set(null);
		} else {
			// Example: id 12 with view type SankeyChart while a Chart2D is held replaces it with
			// new SankeyChart(12); a SankeyChart already holding id 12 is kept.
			switch (getViewType()) {
			case Table:
				// An object that belongs to another view type is replaced like a missing one.
				if (!(o instanceof de.selnenia.ewms.core.tables.Table)
						|| !id.equals(((de.selnenia.ewms.core.tables.Table) o).getId())) {
					referenceObject.set(new de.selnenia.ewms.core.tables.Table(id));
				}
				break;
			case Chart2D:
				if (!(o instanceof Chart2D) || !id.equals(((Chart2D) o).getId())) {
					referenceObject.set(new Chart2D(id));
				}
				break;
			case SankeyChart:
				if (!(o instanceof SankeyChart) || !id.equals(((SankeyChart) o).getId())) {
					referenceObject.set(new SankeyChart(id));
				}
				break;
			case ChartGroup:
				if (!(o instanceof ChartGroup) || !id.equals(((ChartGroup) o).getId())) {
					referenceObject.set(new ChartGroup(id));
				}
				break;
			case GraphChart:
				if (!(o instanceof GraphChart) || !id.equals(((GraphChart) o).getId())) {
					referenceObject.set(new GraphChart(id));
				}
				break;
			case Chart3D:
				if (!(o instanceof Chart3D) || !id.equals(((Chart3D) o).getId())) {
					referenceObject.set(new Chart3D(id));
				}
				break;
			// Other view types, such as Empty, TabContainer or Part, leave whatever object is held
			// as it is.
			default:
				break;
			}
		}
	}

	@Transient
	public Object getReferenceObject() {
		return referenceObject.get();
	}

	/**
	 * Setting an IdObject also sets referenceObjectId; when the view type calls for a different
	 * class, the refresh that follows replaces it with a placeholder of that class.
	 */
	public void setReferenceObject(final Object o) {
		referenceObject.set(o);
	}

	public final ObjectProperty<Object> referenceObjectProperty() {
		return referenceObject;
	}

	@Column(name = "part_descriptor_id")
	public String getPartDescriptorId() {
		return partDescriptorId.get();
	}

	public void setPartDescriptorId(final String partDescriptorId) {
		this.partDescriptorId.set(partDescriptorId);
	}

	public final StringProperty partDescriptorIdProperty() {
		return partDescriptorId;
	}

	public BooleanProperty showDocumentProperty() {
		return this.showDocument;
	}

	/**
	 * @return The value of the showDocument flag for this node. If true a
	 *         document (rich text area) should be displayed in the dataview
	 *         node.
	 */
	@Column(name = "show_document", nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
	public boolean isShowDocument() {
		return showDocumentProperty().get();
	}

	public void setShowDocument(boolean showDocument) {
		this.showDocumentProperty().set(showDocument);
	}

	public ObjectProperty<ViewNodeDocumentPosition> documentPositionProperty() {
		return this.documentPosition;
	}

	/**
	 * @return The position of the document layout related to the content
	 *         (footer/tooltip).
	 */
	@Column(name = "document_position", nullable = false, columnDefinition = "INTEGER DEFAULT 0")
	public ViewNodeDocumentPosition getDocumentPosition() {
		return documentPositionProperty().get();
	}

	public void setDocumentPosition(ViewNodeDocumentPosition documentPosition) {
		this.documentPositionProperty().set(documentPosition);
	}

	public ObjectProperty<ViewNodeDocumentPlacementPolicy> documentPlacementPolicyProperty() {
		return this.documentPlacementPolicy;
	}

	/**
	 * @return The document placement instruction for this node.
	 */
	@Column(name = "document_placement_policy", nullable = false, columnDefinition = "INTEGER DEFAULT 0")
	public ViewNodeDocumentPlacementPolicy getDocumentPlacementPolicy() {
		return documentPlacementPolicyProperty().get();
	}

	public void setDocumentPlacementPolicy(ViewNodeDocumentPlacementPolicy documentPlacementPolicy) {
		this.documentPlacementPolicyProperty().set(documentPlacementPolicy);
	}

	public ObjectProperty<Double> documentPreferedWidthProperty() {
		return preferedWidth;
	}

	/**
	 * Nullable; null means no preferred width is stored.
	 */
	@Column(name = "document_prefered_width")
	public Double getDocumentPreferedWidth() {
		return documentPreferedWidthProperty().get();
	}

	public void setDocumentPreferedWidth(Double documentPreferedWidth) {
		documentPreferedWidthProperty().set(documentPreferedWidth);
	}

	@Column(name = "document_prefered_height")
	public ObjectProperty<Double> documentPreferedHeightProperty() {
		return documentPreferedHeight;
	}

	public Double getDocumentPreferedHeight() {
		return documentPreferedHeightProperty().get();
	}

	public void setDocumentPreferedHeight(Double documentPreferedHeight) {
		documentPreferedHeightProperty().set(documentPreferedHeight);
	}

	/**
	 * @return The property holding the document of this node.
	 */
	public ObjectProperty<Document> documentProperty() {
		return document;
	}

	@Transient
	public Document getDocument() {
		return documentProperty().get();
	}

	public void setDocument(Document document) {
		this.documentProperty().set(document);
	}

	/**
	 * @return The serialized representation of the document. Interface to DAO.
	 */
	@Column(name = "document", columnDefinition = "TEXT")
	public String getDocumentSerialized() {
		// A null document maps to a null column value; otherwise the shared Gson instance from
		// JsonUtils writes the whole Document tree as JSON.
		Document document = getDocument();
		if (document == null) {
			return null;
		}
		return JsonUtils.GSON.toJson(document);
	}

	public void setDocumentSerialized(final String documentSerialized) {
		// Null and blank text, such as a column holding only spaces, both load as no document, so
		// a null document survives a save and load as null.
		if (documentSerialized == null || documentSerialized.isBlank()) {
			setDocument(null);
		} else {
			setDocument(JsonUtils.GSON.fromJson(documentSerialized, Document.class));
		}

	}



	/**
	 * Children reference this node through their parent column; removing this node cascades the
	 * removal to each child, and through the same mapping to deeper levels.
	 */
	@OneToMany(mappedBy = "parent", cascade = CascadeType.REMOVE)
	public List<ViewNode> getChildren() {
		return children;
	}

	/**
	 * Protected for JPA; replaces the list reference rather than copying entries.
	 */
	protected void setChildren(final List<ViewNode> children) {
		this.children = children;
	}

	@Override
	public boolean equals(Object obj) {
		// Two nodes are equal exactly when their hash codes match: a stored node compares by id,
		// and a node without id falls back to the identity-based hash of the object.
		if (!(obj instanceof ViewNode)) {
			return false;
		}
		// Hashcode defaults to identityhashcode if numeric id = null;
		if (hashCode() == obj.hashCode()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		if (getId() != null) {
			// Example: id 3 gives ViewNode.class.hashCode() + 51; int arithmetic wraps on
			// overflow.
			return ViewNode.class.hashCode() + 17 * getId();
		}
		// Default
		return super.hashCode();
	}

	/**
	 * Check the node visual order position to sort the nodes in the dataview
	 * tree and the nodes in the viewparts.
	 */
	@Override
	public int compareTo(Object o) {
		// Arguments that are not ViewNodes use the interface's default ordering.
		if (!(o instanceof ViewNode)) {
			return UIModelElement.super.compareTo(o);
		}
		ViewNode compareNode = (ViewNode) o;
		// A tree item sorts after a non-tree item: when only this node is a tree item the result
		// is 1, and when only the other is, -1.
		if (compareNode.isTreeItem() != isTreeItem()) {
			return isTreeItem() ? 1 : -1;
		} else {
			// Compare visual order.
			// Return value 1 of first value > second value.
			if (getVisualOrderPosition() != null && compareNode.getVisualOrderPosition() != null
					&& !getVisualOrderPosition().equals(compareNode.getVisualOrderPosition())) {
				// Example: positions 2 and 5 give a negative result, so the node at 2 comes first;
				// a null or equal position on either side defers to the interface ordering.
				return getVisualOrderPosition().compareTo(compareNode.getVisualOrderPosition());
			} else {
				return UIModelElement.super.compareTo(o);
			}
		}
	}

	@Transient
	public ImageView getTreeItemGraphic() {

		// Icon precedence is the custom icon key, then the data class icon, then a default per
		// view type; the custom key is resolved through the ResourceLoader icon cache.
		if (getCustomIconKey() != null && !getCustomIconKey().isEmpty()) {
			return new ImageView(ResourceLoader.getCachedIconPath(getCustomIconKey()));
		}

		ImageView graphic = null;
		if (getDataClass() != null && getDataClass().getIconUri() != null) {
			// Choosing data class icon for graphic view
			graphic = new ImageView(getDataClass().getIconUri());
		} else {
			// Checking view type
			switch (getViewType()) {
			case Empty:
				graphic = new ImageView(COMPLEX_VIEW_WITHOUT_CONTENT_ICON.toString());
				break;
			case TabContainer:
				graphic = new ImageView(TAB_CONTAINER_ICON.toString());
				break;
			case SplitContainer:
				if (getSplitContainerOrientation() == Orientation.VERTICAL) {
					graphic = new ImageView(SPLIT_CONTAINER_VER_ICON.toString());
				} else {
					graphic = new ImageView(SPLIT_CONTAINER_HOR_ICON.toString());
				}
				break;
			case Table:
				graphic = new ImageView(de.selnenia.ewms.core.tables.Table.DEFAULT_ICON.toString());
				break;
			case Chart2D:
				// Chart2D and Chart3D take the icon of the referenced chart, so the graphic stays
				// null when no chart of that class is held.
				if (getReferenceObject() instanceof Chart2D) {
					Chart2D chart = (Chart2D) getReferenceObject();
					graphic = new ImageView(chart.getIconUri());
				}
				break;
			case SankeyChart: 
				graphic = new ImageView(SankeyChart.DEFAULT_ICON.toString());
				break;
			case ChartGroup:
				graphic = new ImageView(ChartGroup.DEFAULT_ICON.toString());
				break;
			case ObjectProperties:
				graphic = new ImageView(PropertyGroup.DEFAULT_ICON.toString());
				break;
			case GraphChart:
				graphic = new ImageView(GraphChart.DEFAULT_ICON.toString());
				break;
			case Part:
				graphic = new ImageView(COMPLEX_VIEW_WITH_CONTENT_ICON.toString());
				break;
			case Notes:
				graphic = new ImageView(Note.DEFAULT_ICON.toString());
				break;
			case Chart3D:
				if (getReferenceObject() instanceof Chart3D) {
					Chart3D chart = (Chart3D) getReferenceObject();
					graphic = new ImageView(chart.getIconUri());
				}
				break;
			// Any view type without a case here yields null, and getGraphic then shows only the
			// marker, if any.
			default:
				break;

			}

		}
		return graphic;
	}

	/**
	 * @return boolean property that is set to true if the node is disabled.
	 */
	public ObservableBooleanValue disabledProperty() {
		// A new binding is created on each call, negating enabledProperty; it updates while that
		// property changes.
		return Bindings.not(this.enabledProperty());
	}

	@Override
	@Transient
	public Node getGraphic() {
		Label treeItemIcon = null;
		// Tree items get a small bold italic "t" label at the origin; other nodes get none.
		if (isTreeItem()) {
			treeItemIcon = new Label("t");
			treeItemIcon.setPadding(new Insets(0));
			treeItemIcon.setLayoutX(0);
			treeItemIcon.setLayoutY(0);
			treeItemIcon.setPrefHeight(8);
			treeItemIcon.setTextFill(Color.BLACK);
			treeItemIcon
					.setStyle("-fx-font-weight: bold; -fx-font-style: italic; " + "-fx-font-size: 10px;");
		}

		ImageView treeItemGraphic = getTreeItemGraphic();
		Group group = new Group();
		if (treeItemGraphic != null) {
			if (treeItemIcon != null) {
				// With the marker present the icon is shrunk to 12 by 12 and moved 4 pixels right
				// and down so the marker in the top-left corner stays visible; the marker is added
				// after the icon and is drawn above it.
				treeItemGraphic.setFitWidth(12);
				treeItemGraphic.setFitHeight(12);
				treeItemGraphic.setX(4);
				treeItemGraphic.setY(4);
			}
			group.getChildren().add(treeItemGraphic);
		}
		if (treeItemIcon != null) {
			group.getChildren().add(treeItemIcon);
		}

		// Null is returned when the node is not a tree item and no icon was found.
		return group.getChildren().size() > 0 ? group : null;
	}

	@Override
	public String toString() {
		// First look for a custom name
		String localCustomName = getLocalCustomName();
		// Display name precedence is the localised custom name, then the data class name, then the
		// reference object's text for Table and chart types, then the view type name.
		if (localCustomName != null && !localCustomName.isEmpty()) {
			return localCustomName;
		}

		// If no custom name is set, a viewType and its reference object is used
		// to display a human readable name.
		if (getDataClass() != null) {
			return getDataClass().toString();
		}

		switch (getViewType()) {
		case Table:
			// Each of these cases prints the referenced object when one is held, such as a
			// placeholder built from an id, and the view type name otherwise.
			if (getReferenceObject() != null) {
				return getReferenceObject().toString();
			} else {
				return ViewType.Table.toString();
			}

		case Chart2D:
			if (getReferenceObject() != null) {
				return getReferenceObject().toString();
			} else {
				return ViewType.Chart2D.toString();
			}

		case SankeyChart:
			if (getReferenceObject() != null) {
				return getReferenceObject().toString();
			} else {
				return ViewType.SankeyChart.toString();
			}

		case ChartGroup:
			if (getReferenceObject() != null) {
				return getReferenceObject().toString();
			} else {
				return ViewType.ChartGroup.toString();
			}

		case GraphChart:
			if (getReferenceObject() != null) {
				return getReferenceObject().toString();
			} else {
				return ViewType.GraphChart.toString();
			}

		case Chart3D:
			if (getReferenceObject() != null) {
				return getReferenceObject().toString();
			} else {
				return ViewType.Chart3D.toString();
			}
		default:
			break;
		}

		// Reached for view types without a case above, such as Empty or TabContainer.
		return getViewType().toString();
	}

}
