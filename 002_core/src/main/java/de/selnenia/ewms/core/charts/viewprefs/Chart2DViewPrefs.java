/*
 * Persistent per-user view settings for a 2D chart, optionally tied to a structure object: title,
 * time range filter, raster or virtual raster, auto-update, and notes search policy and filter. It
 * owns a list of AxisViewPrefs and a list of Series2DViewPrefs, both mapped back through their
 * chartViewPrefs property. Lookups split the axis list into the single X entry, which has no
 * YAxis, and the Y entries keyed by YAxis. Scalar values live in JavaFX properties for UI binding,
 * while JPA goes through the getters and setters. The table allows at most one row per combination
 * of user, chart and structure object.
 */
package de.selnenia.ewms.core.charts.viewprefs;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.notes.NoteType;
import de.selnenia.ewms.core.prefs.IViewPrefs;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ui.model.IdObject;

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

@Entity
@Table(name = "ewms_charts_viewprefs_chart",
		uniqueConstraints = @UniqueConstraint(columnNames = {"user_id", "chart", "structure_object"}))
@Access(AccessType.PROPERTY)
public class Chart2DViewPrefs implements IViewPrefs, IdObject {

	public static final String DAO_NAMESPACE = "charts/chart_view_prefs";

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final ObjectProperty<Chart2D> chart = new SimpleObjectProperty<>();
	private final ObjectProperty<User> user = new SimpleObjectProperty<>();
	private final ObjectProperty<StructureObject> structureObject = new SimpleObjectProperty<>();
	private final StringProperty title = new SimpleStringProperty();
	private final ObjectProperty<TimeRangeFilterType> timeRangeFilterType = new SimpleObjectProperty<>();
	private final ObjectProperty<Integer> customViewIndex = new SimpleObjectProperty<>();
	private final ObjectProperty<Raster> raster = new SimpleObjectProperty<>();
	private final ObjectProperty<VirtualRaster> virtualRaster = new SimpleObjectProperty<>();
	private final BooleanProperty autoupdate = new SimpleBooleanProperty(false);
	private final ObjectProperty<SearchPolicy> notesSearchPolicy = new SimpleObjectProperty<>();
	private final ObjectProperty<NoteType> notesFilter = new SimpleObjectProperty<>();

	// Both lists start empty so a new instance can be filled before it is persisted. The protected
	// setters replace a whole list rather than its contents.
	private List<AxisViewPrefs> axisViewPrefs = new LinkedList<>();
	private List<Series2DViewPrefs> seriesViewsPrefs = new LinkedList<>();

	// Leaves every property null or false and both lists empty.
	Chart2DViewPrefs() {}

	// Sets only the id. The chart, user and all other settings stay null.
	public Chart2DViewPrefs(int queryId) {
		setId(queryId);
	}

	/**
	 * Creates a ChartDefinitonView Prefs object based on chartDefinition and
	 * initializes its parameters.
	 *
	 * @param chartDefinition
	 */
	public Chart2DViewPrefs (Chart2D chartDefinition, StructureObject structureObject) {
		// The virtual raster is taken from the chart's default and the plain raster stays null, so
		// getComplexRaster resolves to that default. The user is not set here and must be set
		// before persisting, because user_id is not nullable. No axis or series entries are
		// created.
		setVirtualRaster(chartDefinition.getDefaultRaster());
		setChart(chartDefinition);
		setStructureObject(structureObject);
		setTitle(chartDefinition.getTitle());
		setNotesSearchPolicy(chartDefinition.getNotesSearchPolicy());
		setNotesFilter(chartDefinition.getNotesFilter());
	}

	/**
	 * Creates a ChartDefinitonView Prefs object based on chartDefinition and
	 * initializes its parameters. Additionally sets the database id.
	 *
	 * @param id
	 * @param chartDefinition
	 */
	public Chart2DViewPrefs(int id, Chart2D chartDefinition, StructureObject structureObject) {
		// Delegates first, so the id is applied on top of the chart defaults.
		this(chartDefinition, structureObject);
		setId(id);
	}

	@Override
	@Id
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator = "ewms_charts_viewprefs_chart_sequence")
	@SequenceGenerator(name = "ewms_charts_viewprefs_chart_sequence", sequenceName = "ewms_charts_viewprefs_chart_sequence")
	public Integer getId() { return id.get(); }
	public void setId(int id) { this.id.set(id);	}

	@ManyToOne
	@JoinColumn(name = "chart", nullable = false)
	public Chart2D getChart() { return chart.get(); }
	public void setChart(Chart2D chartDef) { chart.set(chartDef); }

	@ManyToOne
	@JoinColumn(name = "user_id", nullable = false)
	public User getUser() { return user.get(); }
	public void setUser(User user) { this.user.set(user); }

	// A null structure object is allowed. It is part of the uniqueness key together with user and
	// chart.
	@ManyToOne
	@JoinColumn(name = "structure_object", nullable = true)
	public StructureObject getStructureObject() { return structureObject.get(); }
	public void setStructureObject(StructureObject structureObject) { this.structureObject.set(structureObject); }

	@Column(name = "title")
	public String getTitle() { return titleProperty().get(); }
	public void setTitle(String title) { titleProperty().set(title); }
	public final StringProperty titleProperty() { return title; }

	public ObjectProperty<TimeRangeFilterType> timeRangeFilterTypeProperty() { return timeRangeFilterType; }
	@Override
	@Column(name = "time_range_filter_type")
	public TimeRangeFilterType getTimeRangeFilterType() { return timeRangeFilterTypeProperty().get(); }
	@Override
	public void setTimeRangeFilterType(TimeRangeFilterType filterType) { timeRangeFilterTypeProperty().set(filterType); }

	public ObjectProperty<Integer> customViewIndexProperty() { return customViewIndex; }
	@Override
	@Column(name = "custom_view_index")
	public Integer getCustomViewIndex() { return customViewIndexProperty().get(); }
	@Override
	public void setCustomViewIndex(Integer index) { customViewIndexProperty().set(index); }

	@Override
	@Column(name = "raster")
	public Raster getRaster() { return rasterProperty().get(); }
	@Override
	public void setRaster(Raster raster) { rasterProperty().set(raster); }
	public final ObjectProperty<Raster> rasterProperty() { return raster; }

	@Override
	@Column(name = "virtual_raster")
	public VirtualRaster getVirtualRaster() { return virtualRasterProperty().get(); }
	@Override
	public void setVirtualRaster(VirtualRaster virtualRaster) { virtualRasterProperty().set(virtualRaster); }
	public final ObjectProperty<VirtualRaster> virtualRasterProperty() { return virtualRaster; }

	// Prefers the virtual raster: if both are set, the plain raster is ignored. Returns null when
	// neither raster is set.
	@Transient
	@Override
	public ComplexRaster getComplexRaster() {
		if(getVirtualRaster() != null) {
			return ComplexRaster.of(getVirtualRaster());
		} else if(getRaster() != null) {
			return ComplexRaster.of(getRaster());
		}
		return null;
	}

	@Column(name = "autoupdate")
	public boolean isAutoupdate() { return autoupdateProperty().get(); }
	public void setAutoupdate(boolean b) { autoupdateProperty().set(b); }
	public final BooleanProperty autoupdateProperty() { return autoupdate; }

	@Column(name = "notes_search_policy")
	public SearchPolicy getNotesSearchPolicy() { return notesSearchPolicyProperty().get(); }
	public void setNotesSearchPolicy(SearchPolicy sp) { notesSearchPolicyProperty().set(sp); }
	public final ObjectProperty<SearchPolicy> notesSearchPolicyProperty() { return notesSearchPolicy; }

	@Column(name = "notes_filter")
	public NoteType getNotesFilter() { return notesFilterProperty().get(); }
	public void setNotesFilter(NoteType filter) { notesFilterProperty().set(filter); }
	public final ObjectProperty<NoteType> notesFilterProperty() { return notesFilter; }

	// Returns the live list, so adding or removing entries changes this entity. With
	// orphanRemoval, an entry taken out of the list is deleted when changes are flushed. Deleting
	// this row also deletes all its axis entries. Persist is not cascaded, so each new entry must
	// be persisted on its own, with its chartViewPrefs pointing here.
	@OneToMany(mappedBy = "chartViewPrefs", orphanRemoval = true, cascade = CascadeType.REMOVE)
	public List<AxisViewPrefs> getAxesViewPrefs() { return axisViewPrefs; }
	/**
	 * Only for persistence use.
	 * @param yAxesViewPrefs
	 */
	protected void setAxesViewPrefs(List<AxisViewPrefs> yAxesViewPrefs) { this.axisViewPrefs = yAxesViewPrefs; }

	// The X entry is the first one without a YAxis. If several exist, only the first is returned.
	// Null means no X entry is in the list.
	@Transient
	public final AxisViewPrefs getXAxisViewPrefs() {
		for(AxisViewPrefs axisViewPrefs : this.axisViewPrefs) {
			if(axisViewPrefs.getYAxis() == null)
				return axisViewPrefs;
		}
		return null;
	}

	// Matches by YAxis.equals and returns the first hit, or null when no entry uses that axis.
	// Entries without a YAxis are skipped, so the X entry is never returned.
	@Transient
	public final AxisViewPrefs getYAxisViewPrefs(YAxis yAxis) {
		for(AxisViewPrefs axisViewPrefs : this.axisViewPrefs) {
			if(axisViewPrefs.getYAxis() != null && axisViewPrefs.getYAxis().equals(yAxis))
				return axisViewPrefs;
		}
		return null;
	}

	// Returns a new list of the Y entries in stored order. Changing that list does not change the
	// entity's own list.
	@Transient
	public final List<AxisViewPrefs> getYAxesViewPrefs() {
		final List<AxisViewPrefs> yAxisViewPrefs = new LinkedList<>();
		for(AxisViewPrefs axisViewPrefs : this.axisViewPrefs) {
			if(axisViewPrefs.getYAxis() != null) {
				yAxisViewPrefs.add(axisViewPrefs);
			}
		}
		return yAxisViewPrefs;
	}

	// Returns null when no entry exists for the axis, and also when the matching entry holds no
	// unit.
	@Transient
	public final MeasuringUnit getYAxisMU(YAxis yAxis) {
		final AxisViewPrefs yAxisViewPrefs = getYAxisViewPrefs(yAxis);
		return yAxisViewPrefs == null ? null : yAxisViewPrefs.getMeasuringUnit();
	}

	// Follows the same rules as the axis list. It is the live list, removing an entry deletes it,
	// and deleting this row deletes all series entries. Persist is not cascaded, so each new entry
	// must be persisted on its own.
	@OneToMany(mappedBy = "chartViewPrefs", orphanRemoval = true, cascade = CascadeType.REMOVE)
	public List<Series2DViewPrefs> getSeriesViewPrefs() { return seriesViewsPrefs; }
	/**
	 * Only for persistence use.
	 * @param seriesViewPrefs
	 */
	protected void setSeriesViewPrefs(List<Series2DViewPrefs> seriesViewPrefs) { this.seriesViewsPrefs = seriesViewPrefs; }

}
