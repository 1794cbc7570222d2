package de.selnenia.ewms.core.tables;

import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Transient;

/**
 * Column groups represent a set of columns which are displayed as a block and have a common title above.<br>
 * 
 * Sub-groups can be used to represent columns which differs by the common title. These subtitles will be displayed
 * above the "base"-Title in different line(s). Number of lines for the same height of the title row must be equal use
 * for all sub-columns, so if not needed for a group the title row must be empty.
 * 
 * @see Column
 * 
 */

@Entity
@javax.persistence.Table(name = "ewms_tables_columngroup")
@Access(AccessType.PROPERTY)
public class ColumnGroup implements UIModelElement, IdObject {

	/** {@link DAO DAO-Namespace} for {@link ColumnGroup}s **/
	public static final String DAO_NAMESPACE = "tables/columngroup";

	/** Default Icon for {@link ColumnGroup} nodes in trees */
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "tables/column_group.png");

	/**
	 * Stays null until the persistence provider assigns a sequence value. hashCode and equals
	 * depend on whether it is set.
	 */
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

	private final ObjectProperty<Table> table = new SimpleObjectProperty<>();

	/**
	 * Null for a top-level group. The reverse side of this link is columnGroups, mapped by
	 * parentGroup.
	 */
	private final ObjectProperty<ColumnGroup> parentGroup = new SimpleObjectProperty<>();

	/** Optional {@link StructureClass} for the object-based header of columns */
	private final ObjectProperty<StructureClass> objectClass = new SimpleObjectProperty<>();

	/** Optional {@link SearchPolicy} for the object-based header of columns */
	private final ObjectProperty<SearchPolicy> objectSearchPolicy = new SimpleObjectProperty<>(SearchPolicy.DirectChildren);

	private final StringProperty name = new SimpleStringProperty();

	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();

	private final ObjectProperty<Integer> prefWidth = new SimpleObjectProperty<>();

	private final StringProperty columnStyleClass = new SimpleStringProperty();

	/**
	 * This is the inverse side of Column.columnGroup (mappedBy). The column's own reference
	 * decides what gets persisted, so adding a column here alone does not store the link.
	 */
	private List<Column> columns = new LinkedList<>();

	/**
	 * This is the inverse side of parentGroup. Sub-groups get their link persisted only through
	 * their own setParentGroup.
	 */
	private List<ColumnGroup> columnGroups = new LinkedList<>();

	/**
	 * Default constructor
	 */
	public ColumnGroup() {
		super();
	}

	/**
	 * Creates a new {@link ColumnGroup} with the given ID
	 * 
	 * @param id
	 */
	public ColumnGroup(int id) {
		super();
		// The int parameter means this constructor always leaves a non-null ID. The object then
		// hashes and compares by that ID even before it is stored.
		setId(id);
	}

	/**
	 * Unique object identifier
	 * 
	 * @return {@link Integer} ID
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_tables_columngroup_sequence")
	@SequenceGenerator(name = "ewms_tables_columngroup_sequence", sequenceName = "ewms_tables_columngroup_sequence")
	public Integer getId() {
		// Returns null for a group that was created with the default constructor and not yet
		// persisted.
		return id.get();
	}

	/**
	 * Sets the unique object identifier
	 * 
	 * @param id
	 */
	protected void setId(final int id) {
		this.id.set(id);
	}

	/**
	 * {@link ObjectProperty} containing the unique object identifier
	 * 
	 * @return {@link ObjectProperty} containing {@link Integer} ID
	 */
	public final ObjectProperty<Integer> idProperty() {
		return this.id;
	}

	/**
	 * Corresponding {@link Table} for this {@link ColumnGroup}
	 * 
	 * @return {@link Table} instance
	 */
	@ManyToOne
	@JoinColumn(name = "var_table", nullable = false)
	public Table getTable() {
		return table.get();
	}

	/**
	 * Sets corresponding {@link Table} for this {@link ColumnGroup}
	 * 
	 * @param table
	 *            {@link Table} instance
	 */
	public void setTable(final Table table) {
		this.table.set(table);
	}

	/**
	 * {@link ObjectProperty} containing the corresponding {@link Table} for this {@link ColumnGroup}
	 * 
	 * @return {@link ObjectProperty} containing {@link Table} instance
	 */
	public final ObjectProperty<Table> tableProperty() {
		return table;
	}

	/**
	 * Returns the parent group for this {@link ColumnGroup} child-group.<br>
	 * Can be {@code null} if this {@link ColumnGroup} has no parent.
	 * 
	 * @return {@link ColumnGroup} instance
	 */
	@ManyToOne
	@JoinColumn(name = "parent_group", nullable = true)
	public ColumnGroup getParentGroup() {
		return parentGroup.get();
	}

	/**
	 * Sets the parent group for this {@link ColumnGroup} child-group.<br>
	 * Can be {@code null} if this {@link ColumnGroup} has no parent.
	 * 
	 * @param parentGroup
	 *            {@link ColumnGroup} instance
	 */
	public void setParentGroup(final ColumnGroup parentGroup) {
		this.parentGroup.set(parentGroup);
	}

	/**
	 * {@link ObjectProperty} containing the parent {@link ColumnGroup}
	 * 
	 * @return {@link ObjectProperty} containing {@link ColumnGroup} instance
	 */
	public final ObjectProperty<ColumnGroup> parentGroupProperty() {
		return parentGroup;
	}

	/**
	 * Optional {@link StructureClass} for the object-based header of columns
	 * 
	 * @return {@link StructureClass} instance
	 */
	@ManyToOne
	@JoinColumn(name = "object_class", nullable = true)
	public StructureClass getObjectClass() {
		return objectClass.get();
	}

	/**
	 * Sets optional {@link StructureClass} for the object-based header of columns
	 * 
	 * @param objectClass
	 */
	public void setObjectClass(final StructureClass objectClass) {
		this.objectClass.set(objectClass);
	}

	/**
	 * Optional {@link StructureClass} for the object-based header of columns {@link ObjectProperty}
	 * 
	 * @return {@link ObjectProperty} containing {@link StructureClass} instance
	 */
	public final ObjectProperty<StructureClass> objectClassProperty() {
		return objectClass;
	}

	/**
	 * Optional {@link SearchPolicy} for the object-based header of columns
	 * 
	 * @return {@link SearchPolicy} for name search
	 */
	@javax.persistence.Column(name = "object_search_policy", columnDefinition = "INTEGER DEFAULT 6")
	public SearchPolicy getObjectSearchPolicy() {
		// The database default applies only to rows inserted without this column. New objects
		// start with DirectChildren from the field initializer.
		return objectSearchPolicy.get();
	}

	/**
	 * Set optional {@link SearchPolicy} for the object-based header of columns
	 * 
	 * @param searchPolicy
	 *            {@link SearchPolicy} instance
	 */
	public void setObjectSearchPolicy(final SearchPolicy searchPolicy) {
		objectSearchPolicy.set(searchPolicy);
	}

	/**
	 * Optional {@link SearchPolicy} for the object-based header of columns {@link ObjectProperty}
	 * 
	 * @return {@link SearchPolicy} for name search
	 */
	public ObjectProperty<SearchPolicy> objectSearchPolicyProperty() {
		return objectSearchPolicy;
	}

	/**
	 * Name of the group title
	 * 
	 * @return group name
	 */
	@javax.persistence.Column(name = "name", nullable = false, columnDefinition = "TEXT")
	public String getName() {
		return name.get();
	}

	/**
	 * Local name of the group title (for preferred system-language)
	 * 
	 * @return localized group name
	 */
	@Transient
	public String getLocalName() {
		// The stored name is parsed as LocaleText, so it may hold several languages. If there is
		// no text for the preferred language, the default text is returned.
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}

	/**
	 * Sets the name of the group title
	 * 
	 * @param name
	 *            group name
	 */
	public void setName(final String name) {
		this.name.set(name);
	}

	/**
	 * Group name {@link StringProperty property}
	 * 
	 * @return {@link StringProperty property} containing group name
	 */
	public final StringProperty nameProperty() {
		return name;
	}

	/**
	 * Visual order position of this group within the parent group (positive integer), so the ordering in the tree can
	 * be changed by drag'n'drop (like a list)<br>
	 * 
	 * @return order position as Integer
	 */
	@Override
	@javax.persistence.Column(name = "visual_order_position")
	public Integer getVisualOrderPosition() {
		return visualOrderPosition.get();
	}

	/**
	 * Sets visual order position of this {@link ColumnGroup} within the parent group (positive integer), so the
	 * ordering in the tree can be easily changed by drag'n'drop (like a list)<br>
	 * 
	 * @param visualOrderPosition
	 *            order position as Integer
	 */
	public void setVisualOrderPosition(Integer visualOrderPosition) {
		this.visualOrderPosition.set(visualOrderPosition);
	}

	/**
	 * {@link Integer} based visual order position {@link ObjectProperty}
	 * 
	 * @return {@link ObjectProperty} containing {@link Integer} order position
	 */
	public final ObjectProperty<Integer> visualOrderPositionProperty() {
		return visualOrderPosition;
	}

	/**
	 * {@link ColumnGroup} preferred width in pixels
	 * 
	 * @return width in pixels
	 */
	public Integer getPrefWidth() {
		// There is no column annotation here, but with property access every non-transient getter
		// is still mapped, under its default column name.
		return prefWidth.get();
	}

	/**
	 * Sets {@link ColumnGroup} preferred width in pixels
	 * 
	 * @param prefWidth
	 *            width in pixels
	 */
	public void setPrefWidth(final Integer prefWidth) {
		this.prefWidth.set(prefWidth);
	}

	/**
	 * {@link Integer Integer-based} property for {@link ColumnGroup} preferred width in pixels
	 * 
	 * @return prefered width in pixels {@link Integer}-{@link ObjectProperty}
	 */
	public final ObjectProperty<Integer> prefWidthProperty() {
		return prefWidth;
	}

	@javax.persistence.Column(name = "column_style_class", columnDefinition = "TEXT")
	public String getColumnStyleClass() {
		return columnStyleClass.get();
	}

	public void setColumnStyleClass(final String columnStyleClass) {
		this.columnStyleClass.set(columnStyleClass);
	}

	public final StringProperty columnStyleClassProperty() {
		return columnStyleClass;
	}

	/**
	 * Removing a group also removes its columns.
	 */
	@OneToMany(mappedBy = "columnGroup", cascade = CascadeType.REMOVE)
	public List<Column> getColumns() {
		return columns;
	}

	/**
	 * Package-private so outside code cannot swap the list. Callers change the list returned by
	 * getColumns instead.
	 */
	void setColumns(final List<Column> columns) {
		this.columns = columns;
	}

	/**
	 * Removal cascades to sub-groups, and through their own mappings further down the tree.
	 */
	@OneToMany(mappedBy = "parentGroup", cascade = CascadeType.REMOVE)
	public List<ColumnGroup> getColumnGroups() {
		return columnGroups;
	}

	void setColumnGroups(final List<ColumnGroup> columnGroups) {
		this.columnGroups = columnGroups;
	}

	/**
	 * Returns all related children as {@link ColumnGroup}s and {@link Column}s in one list with normalized sort order
	 * (sorted ascending after {@link UIModelElement} default sort order interface)
	 * 
	 * @return merged {@link List} of {@link ColumnGroup}s and {@link Column}s
	 */
	@Transient
	public List<UIModelElement> getChildrenNormalized() {
		// Columns are added before groups. Collections.sort is stable, so a column and a group
		// with equal sort keys keep that order.
		final List<UIModelElement> children = new LinkedList<>();
		for (final Column column : getColumns()) {
			children.add(column);
		}
		for (final ColumnGroup columnGroup : getColumnGroups()) {
			children.add(columnGroup);
		}
		// Sorting uses the UIModelElement natural order, so every child must be comparable through
		// it. Empty child lists give an empty result.
		Collections.sort(children);
		return children;
	}

	@Override
	public String toString() {
		// Shows the localized title, for example in tree nodes.
		return getLocalName();
	}

	@Override
	public int hashCode() {
		// An unsaved group falls back to identity hashing, so two new groups never collide on an
		// ID.
		if (this.getId() == null) {
			return super.hashCode();
		}

		// Example: ID 3 gives the class hash plus 51.
		return ColumnGroup.class.hashCode() + 17 * this.getId();
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof ColumnGroup)) {
			return false;
		}

		// Two groups count as equal when their hash values match. Persisted groups with the same
		// ID therefore compare equal.
		if (this.hashCode() == obj.hashCode()) {
			return true;
		}

		return false;
	}

	@Transient
	public String getIconUri() {
		return DEFAULT_ICON.toString();
	}

}
