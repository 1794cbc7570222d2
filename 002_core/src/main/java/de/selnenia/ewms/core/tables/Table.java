/*
 * A JPA entity that keeps each persisted attribute in a JavaFX property, so one getter and setter
 * pair serves both the persistence mapping and UI binding. Columns and column groups point back to
 * their table and are loaded through the inverse relations. The transient root column and root
 * group lists are not stored, and normalize() copies every column reachable from them into the
 * persisted column list. The table style lives as a TableStyle object but reaches the database as
 * JSON text through the serialized getter and setter. Equality and hashing follow the database id
 * once one exists.
 */
package de.selnenia.ewms.core.tables;

import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.resources.Icons;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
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
import javax.persistence.UniqueConstraint;

/**
 * A table displays things in a matrix (x=column, y=row). Most tables have one
 * dimension (y) fixed (e.g. time, I/O fields) and support one or more columns
 * (x).
 */
@Entity
@javax.persistence.Table(name = "ewms_tables_table", uniqueConstraints = @UniqueConstraint(columnNames = {"structure_class", "name"}))
@Access(AccessType.PROPERTY)
public class Table implements UIModelElement, IdObject {

    public static final String DAO_NAMESPACE = "tables/table";
    public static final URL DEFAULT_ICON = Icons.TABLE_ITEM_URL;
    // Stays null until an id is set, which switches hashCode() from identity hashing to id-based
    // hashing.
    private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
    // Starts as Time so a new table satisfies the non-null type column without an explicit setType
    // call.
    private final ObjectProperty<TableType> type = new SimpleObjectProperty<>(TableType.Time);
    private final ObjectProperty<String> roleKey = new SimpleObjectProperty<>();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty title = new SimpleStringProperty();
    private final ObjectProperty<VirtualRaster> defaultRaster = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();
    private final ObjectProperty<StructureClass> structureClass = new SimpleObjectProperty<>();
    // Starts as Auto, matching the non-null object_search_policy column.
    private final ObjectProperty<SearchPolicy> objectSearchPolicy = new SimpleObjectProperty<>(SearchPolicy.Auto);
    private final ObjectProperty<Column> aggrLabelColumn = new SimpleObjectProperty<>();

    private final ObjectProperty<Variable> phasingVariable = new SimpleObjectProperty<>();
    // The in-memory default of 0 matches the column's database default.
    private final DoubleProperty phasingDelta = new SimpleDoubleProperty(0);

    private final StringProperty fxStylesheet = new SimpleStringProperty();
    // Not mapped directly; it is persisted as JSON through getTableStyleSerialized() and
    // setTableStyleSerialized().
    private final ObjectProperty<TableStyle> style = new SimpleObjectProperty<>();

    // Inverse side of the relation; Column owns the foreign key. Adding a column here without
    // setting its table is not written by JPA.
    private List<Column> columns = new ArrayList<>();
    private List<ColumnGroup> columnGroups = new ArrayList<>();
    // Transient input for normalize(), together with rootColumnGroups; neither list is stored.
    private List<Column> rootColumns = new ArrayList<>();
    private List<ColumnGroup> rootColumnGroups = new ArrayList<>();

    public Table() {
        super();
    }

    // Setting the id at construction makes hashCode() and equals() id-based from the start.
    public Table(int id) {
        super();
        this.setId(id);
    }

    // With property access, JPA reads the mapping annotations from getters and writes through the
    // matching setters, so each mapped getter needs a setter of the same name. This one returns
    // null for a table that has not been given an id.
    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_tables_table_sequence")
    @SequenceGenerator(name = "ewms_tables_table_sequence", sequenceName = "ewms_tables_table_sequence")
    public Integer getId() {
        return id.get();
    }

    // The persistence provider writes the sequence-generated id through this setter.
    protected void setId(int id) {
        this.id.set(id);
    }

    public final ObjectProperty<Integer> idProperty() {
        return id;
    }

    @javax.persistence.Column(name = "type", nullable = false)
    public TableType getType() {
        return type.get();
    }

    public void setType(TableType type) {
        this.type.set(type);
    }

    public final ObjectProperty<TableType> typeProperty() {
        return type;
    }

    @javax.persistence.Column(name = "role_key")
    public String getRoleKey() {
        return roleKey.get();
    }

    public void setRoleKey(String roleKey) {
        this.roleKey.set(roleKey);
    }

    public final ObjectProperty<String> roleKeyProperty() {
        return roleKey;
    }

    /**
     * Returns the text from {@link #nameProperty()}.
     *
     * @return
     */
    @javax.persistence.Column(name = "name", nullable = false, columnDefinition = "TEXT")
    public String getName() {
        // Together with structure_class this column forms a unique constraint, so two tables of
        // one structure class cannot share a name.
        return name.get();
    }

    /**
     * Returns the localized text from {@link #nameProperty()}}.
     *
     * @return
     */
    @Transient
    public String getLocalName() {
        // Computed on each call by passing the stored name through LocaleText, and not persisted.
        // toString() returns this value.
        return LocaleText.tryParse(getName()).getTextOrDefault();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public final StringProperty nameProperty() {
        return name;
    }

    /**
     * Returns the text from {@link #titleProperty()}.
     *
     * @return
     */
    @javax.persistence.Column(name = "title", columnDefinition = "TEXT")
    public String getTitle() {
        return title.get();
    }

    /**
     * Returns the localized text from {@link #titleProperty()}}.
     *
     * @return
     */
    @Transient
    public String getLocalTitle() {
        // Same derivation as getLocalName(), applied to the stored title.
        return LocaleText.tryParse(getTitle()).getTextOrDefault();
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    public final StringProperty titleProperty() {
        return title;
    }

    @javax.persistence.Column(name = "default_raster")
    public VirtualRaster getDefaultRaster() {
        return defaultRaster.get();
    }

    public void setDefaultRaster(VirtualRaster defaultRaster) {
        this.defaultRaster.set(defaultRaster);
    }

    public final ObjectProperty<VirtualRaster> defaultRasterProperty() {
        return defaultRaster;
    }

    @Override
    @javax.persistence.Column(name = "visual_order_position")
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
    @JoinColumn(name = "aggr_label_column", nullable = true)
    public Column getAggrLabelColumn() {
        // Nullable many-to-one link, so a table may have no aggregate label column.
        return aggrLabelColumn.get();
    }

    public void setAggrLabelColumn(Column aggrLabelColumn) {
        this.aggrLabelColumn.set(aggrLabelColumn);
    }

    public final ObjectProperty<Column> aggrLabelColumnProperty() {
        return this.aggrLabelColumn;
    }

    @ManyToOne
    @JoinColumn(name = "structure_class", nullable = false)
    public StructureClass getStructureClass() {
        // Required join column; a table cannot be stored without a structure class.
        return structureClass.get();
    }

    public void setStructureClass(StructureClass structureClass) {
        this.structureClass.set(structureClass);
    }

    public final ObjectProperty<StructureClass> structureClassProperty() {
        return structureClass;
    }

    @javax.persistence.Column(name = "object_search_policy", nullable = false, columnDefinition = "INTEGER DEFAULT 0")
    public SearchPolicy getObjectSearchPolicy() {
        // The column's INTEGER DEFAULT 0 gives a value to rows inserted without this column.
        return objectSearchPolicy.get();
    }

    public void setObjectSearchPolicy(SearchPolicy searchPolicy) {
        this.objectSearchPolicy.set(searchPolicy);
    }

    public ObjectProperty<SearchPolicy> objectSearchPolicyProperty() {
        return objectSearchPolicy;
    }

    @ManyToOne
    @JoinColumn(name = "phasing_variable", nullable = true)
    public Variable getPhasingVariable() {
        return phasingVariable.get();
    }

    public void setPhasingVariable(Variable variable) {
        phasingVariable.set(variable);
    }

    public final ObjectProperty<Variable> phasingVariableProperty() {
        return phasingVariable;
    }

    @javax.persistence.Column(name = "phasing_delta", columnDefinition = "DOUBLE PRECISION DEFAULT 0")
    public double getPhasingDelta() {
        // Primitive return type; the column definition defaults to 0 so stored rows carry a
        // number.
        return phasingDelta.get();
    }

    public void setPhasingDelta(double delta) {
        this.phasingDelta.set(delta);
    }

    public final DoubleProperty phasingDeltaProperty() {
        return this.phasingDelta;
    }

    /**
     * Returns the FX stylesheet.
     *
     * @return
     */
    @javax.persistence.Column(name = "fx_stylesheet", columnDefinition = "TEXT")
    public String getFXStylesheet() {
        return fxStylesheet.get();
    }

    public void setFXStylesheet(String fxStylesheet) {
        this.fxStylesheet.set(fxStylesheet);
    }

    public final StringProperty fxStylesheetProperty() {
        return this.fxStylesheet;
    }

    public final ObjectProperty<TableStyle> styleProperty() {
        return style;
    }

    @Transient
    public final TableStyle getTableStyle() {
        // Transient view of the style; persistence goes through getTableStyleSerialized().
        return styleProperty().get();
    }

    public final void setTableStyle(TableStyle style) {
        this.styleProperty().set(style);
    }

    @javax.persistence.Column(name = "style", columnDefinition = "TEXT")
    public String getTableStyleSerialized() {
        // A missing style is stored as NULL rather than as JSON text.
        if (getTableStyle() == null) {
            return null;
        }
        return getTableStyle().toJson();
    }

    public void setTableStyleSerialized(String json) {
        // TableStyle.parse returns null for a null or blank string, so an empty column leaves the
        // table without a style.
        setTableStyle(TableStyle.parse(json));
    }

    @OneToMany(mappedBy = "table", cascade = CascadeType.REMOVE)
    public List<Column> getColumns() {
        // CascadeType.REMOVE deletes a table's columns when the table is removed. This list is
        // returned directly, so callers change the entity's own collection.
        return columns;
    }

    // Package-private setter that replaces the list reference. The provider uses it to install its
    // own collection.
    void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    @OneToMany(mappedBy = "table", cascade = CascadeType.REMOVE)
    public List<ColumnGroup> getColumnGroups() {
        return columnGroups;
    }

    void setColumnGroups(List<ColumnGroup> columnGroups) {
        this.columnGroups = columnGroups;
    }

    @Transient
    public List<Column> getRootColumns() {
        // Returns the live list, so callers fill it in place before calling normalize().
        return rootColumns;
    }

    @Transient
    public List<ColumnGroup> getRootColumnGroups() {
        return rootColumnGroups;
    }

    /**
     * Normalizes {@link #getColumns()} by adding all columns of
     * {@link #getRootColumnGroups()} and its {@link ColumnGroup#getColumns()}.
     */
    public void normalize() {
        // Add root columns
        for (Column s : getRootColumns()) {
            // contains() relies on Column.equals, so a column that is already present, whether
            // from storage or from an earlier call, is not added again.
            if (!getColumns().contains(s)) {
                getColumns().add(s);
            }
        }

        // Add columns of all column groups, breadth-first
        LinkedList<ColumnGroup> traverseList = new LinkedList<>(getRootColumnGroups());
        while (!traverseList.isEmpty()) {
            ColumnGroup cg = traverseList.removeFirst();

            // Only appends; columns that are no longer reachable from the root lists stay in
            // getColumns().
            for (Column s : cg.getColumns()) {
                if (!getColumns().contains(s)) {
                    getColumns().add(s);
                }
            }
            // Children are queued behind the current level. For root groups A and B, where A
            // contains C, the columns are added in the order A, B, C.
            traverseList.addAll(cg.getColumnGroups());
        }
    }

    /**
     * Returns the concatenated list of root columns and root column groups.
     *
     * @return
     */
    @Transient
    public List<UIModelElement> getRootChildren() {
        // Builds a new list on each call, so sorting or editing it leaves the table's own lists
        // unchanged.
        List<UIModelElement> result = new LinkedList<>();
        result.addAll(getRootColumns());
        result.addAll(getRootColumnGroups());

        // Mixes columns and groups into one sequence using the elements' natural ordering.
        Collections.sort(result);
        return result;
    }

    @Override
    public String toString() {
        return this.getLocalName();
    }

    @Override
    public int hashCode() {
        // Before an id exists, the identity hash is used. With id 3 the result is
        // Table.class.hashCode() + 51. A table stored in a hash-based collection before its id is
        // set therefore changes its hash afterwards.
        if (this.getId() == null) {
            return super.hashCode();
        } else {
            return Table.class.hashCode() + 17 * this.getId();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Table) {
            // Equality is decided by hash codes alone. Two Table instances with the same id are
            // equal, while unsaved instances match only when their identity hashes coincide.
            if (this.hashCode() == obj.hashCode()) {
                return true;
            }
        }

        return false;
    }

    @Transient
    public String getIconUri() {
        // Returns the same class-wide icon for every table; it is transient and not stored.
        return DEFAULT_ICON.toString();
    }
}
