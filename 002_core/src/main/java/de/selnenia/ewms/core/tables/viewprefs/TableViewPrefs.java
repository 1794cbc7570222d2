/*
 * JPA entity holding one user's view settings for a table, optionally narrowed to a structure
 * object: the time range filter type, a custom view index, a raster or virtual raster, and a saved
 * column state string. Property access is used, so the persistence provider reads and writes
 * through the getters and setters, and these in turn read and write JavaFX ObjectProperty fields
 * that callers can bind to or observe. The combination of user, table and structure object is
 * declared unique. getComplexRaster is computed from the two raster values and is never stored.
 */
package de.selnenia.ewms.core.tables.viewprefs;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.prefs.IViewPrefs;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ui.model.IdObject;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "ewms_tables_viewprefs_table", uniqueConstraints = @UniqueConstraint(columnNames = { "user_id", "var_table",
		"structure_object" }))
@Access(AccessType.PROPERTY)
public class TableViewPrefs implements IViewPrefs, IdObject {

	public static final String DAO_NAMESPACE = "tables/table_view_prefs";

	// The annotations sit on the getters, so these property fields are not mapped themselves;
	// every stored value passes through the matching getter and setter.
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

	private final ObjectProperty<de.selnenia.ewms.core.tables.Table> table = new SimpleObjectProperty<>();

	private final ObjectProperty<User> user = new SimpleObjectProperty<>();

	private final ObjectProperty<StructureObject> structureObject = new SimpleObjectProperty<>();

	private final ObjectProperty<TimeRangeFilterType> timeRangeFilterType = new SimpleObjectProperty<>();

	private final ObjectProperty<Integer> customViewIndex = new SimpleObjectProperty<>();

	private final ObjectProperty<Raster> raster = new SimpleObjectProperty<>();
	private final ObjectProperty<VirtualRaster> virtualRaster = new SimpleObjectProperty<>();

	// This is a plain String rather than a property, so it cannot be bound or observed; it stays
	// null until a setter call or a load from the database fills it.
	private String columnsPersistedState = null;

	// Leaves every value null; the persistence provider needs a no-argument constructor to create
	// the entity before filling it through the setters.
	TableViewPrefs() {
	}

	// Only the id is set; table and user map to non-nullable columns, so both must be set before
	// the row is persisted.
	public TableViewPrefs(int id) {
		this.setId(id);
	}

	// Delegates to the table/object constructor first and then sets the id; the user is still
	// unset afterwards.
	public TableViewPrefs(int id, de.selnenia.ewms.core.tables.Table table, StructureObject object) {
		this(table, object);
		this.setId(id);
	}

	public TableViewPrefs(de.selnenia.ewms.core.tables.Table table, StructureObject object) {
		this.setTable(table);
		this.setStructureObject(object);
	}

	// Returns null until a constructor or the sequence generator assigns an id; setId takes an
	// int, so it cannot reset the id to null.
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_tables_viewprefs_table_sequence")
	@SequenceGenerator(name = "ewms_tables_viewprefs_table_sequence", sequenceName = "ewms_tables_viewprefs_table_sequence")
	public Integer getId() {
		return this.id.get();
	}

	public void setId(int id) {
		this.id.set(id);
	}

	@ManyToOne
	@JoinColumn(name = "var_table", nullable = false)
	public de.selnenia.ewms.core.tables.Table getTable() {
		return this.table.get();
	}

	public void setTable(de.selnenia.ewms.core.tables.Table table) {
		this.table.set(table);
	}

	// No constructor sets the user, yet the column is non-nullable, so setUser must be called
	// before saving.
	@ManyToOne
	@JoinColumn(name = "user_id", nullable = false)
	public User getUser() {
		return this.user.get();
	}

	public void setUser(User user) {
		this.user.set(user);
	}

	// Nullable, so a preference row can apply to the whole table without a structure object.
	@ManyToOne
	@JoinColumn(name = "structure_object", nullable = true)
	public StructureObject getStructureObject() {
		return this.structureObject.get();
	}

	public void setStructureObject(StructureObject object) {
		this.structureObject.set(object);
	}

	// Exposes the observable property so callers can bind to it or listen for changes; the getter
	// and setter below read and write the same property.
	public ObjectProperty<TimeRangeFilterType> timeRangeFilterTypeProperty() {
		return this.timeRangeFilterType;
	}

	@Column(name = "time_range_filter_type")
	@Override
	public TimeRangeFilterType getTimeRangeFilterType() {
		return this.timeRangeFilterTypeProperty().get();
	}

	@Override
	public void setTimeRangeFilterType(TimeRangeFilterType timeRangeFilterType) {
		this.timeRangeFilterTypeProperty().set(timeRangeFilterType);
	}

	public ObjectProperty<Integer> customViewIndexProperty() {
		return this.customViewIndex;
	}

	@Column(name = "custom_view_index")
	@Override
	public Integer getCustomViewIndex() {
		return this.customViewIndexProperty().get();
	}

	@Override
	public void setCustomViewIndex(Integer index) {
		this.customViewIndexProperty().set(index);
	}

	/**
	 * @return the raster
	 */
	@Override
	@Column(name = "raster")
	public Raster getRaster() {
		return this.rasterProperty().get();
	}

	/**
	 * @param raster the raster to set
	 */
	@Override
	public void setRaster(Raster raster) {
		this.rasterProperty().set(raster);
	}

	/**
	 * @return the raster property
	 */
	public final ObjectProperty<Raster> rasterProperty() {
		return this.raster;
	}

	@Override
	@Column(name = "virtual_raster")
	public VirtualRaster getVirtualRaster() {
		return this.virtualRasterProperty().get();
	}

	@Override
	public void setVirtualRaster(VirtualRaster virtualRaster) {
		this.virtualRasterProperty().set(virtualRaster);
	}

	public final ObjectProperty<VirtualRaster> virtualRasterProperty() {
		return this.virtualRaster;
	}

	@Override
	@Transient
	public ComplexRaster getComplexRaster() {
		if(this.getVirtualRaster() != null) {
			return ComplexRaster.of(this.getVirtualRaster());
		}
		if(this.getRaster() != null) {
			return ComplexRaster.of(this.getRaster());
		}
		return null;
	}

	/**
	 * @return the columnsPersistedState
	 */
	@Column(name = "column_persisted_state", columnDefinition = "TEXT")
	public String getColumnsPersistedState() {
		return this.columnsPersistedState;
	}

	/**
	 * @param columnsPersistedState the columnsPersistedState to set
	 */
	public void setColumnsPersistedState(String columnsPersistedState) {
		this.columnsPersistedState = columnsPersistedState;
	}

}
