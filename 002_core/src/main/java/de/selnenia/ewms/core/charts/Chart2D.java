package de.selnenia.ewms.core.charts;

import de.selnenia.ewms.core.notes.NoteType;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.resources.Icons;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.io.Serializable;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Object mapping as a UI-model representation of a chart
 */
@Entity
@Table(name = "ewms_charts_chart")
@Access(AccessType.PROPERTY)
public class Chart2D implements UIModelElement, IdObject, Serializable {

	private static final long serialVersionUID = 5932754447326403972L;

	/* icons */
	public static final URL XY_CHART_ICON = Icons.CHART_ITEM_URL;
	public static final URL RING_PIE_CHART_ICON = Icons.PIE_CHART_ITEM_URL;
	public static final URL BAR_CHART_ICON = Icons.BAR_CHART_ITEM_URL;
	
	/* persistence constants */
	public static final String DAO_NAMESPACE = "charts/chart2d";

	/* unique id. */
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<Integer>();
	/**
	 * Property access reads the id through this getter, so the JavaFX property always holds the
	 * persisted value.
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_charts_chart_sequence")
	@SequenceGenerator(name = "ewms_charts_chart_sequence", sequenceName = "ewms_charts_chart_sequence")
	public Integer getId() {
		return id.get();
	}
	/**
	 * Protected: ids normally come from the sequence generator. The public constructor with an id
	 * is the only other way to set one.
	 */
	protected void setId(final int id) {
		this.id.set(id);
	}
	public final ObjectProperty<Integer> idProperty() {
		return id;
	}
	
	/**
	 * Mapping to a chart group. There can be done an arrangement of all
	 * available charts into groups, what is realized by each property. If 
	 * this property is not set, the chart is a member of the so named global
	 * group.
	 */
	private final ObjectProperty<ChartGroup> chartGroup = new SimpleObjectProperty<ChartGroup>();
	/**
	 * Nullable: a chart without a group belongs to the global group.
	 */
	@ManyToOne
	@JoinColumn(name = "chart_group", nullable = true)
	public ChartGroup getChartGroup() {
		return chartGroup.get();
	}
	public void setChartGroup(final ChartGroup chartGroup) {
		this.chartGroup.set(chartGroup);
	}
	public final ObjectProperty<ChartGroup> chartGroupProperty() {
		return chartGroup;
	}
	
	/**
	 * the plot type
	 */
	private final ObjectProperty<PlotType> plotType = new SimpleObjectProperty<PlotType>(PlotType.XYPlot);
	/**
	 * The column default 0 lets rows inserted without a plot type read back as a value; a new
	 * object starts as XYPlot.
	 */
	@Column(name = "plot_type", nullable = false, columnDefinition = "INTEGER DEFAULT 0")
	public PlotType getPlotType() {
		return plotType.get();
	}
	public void setPlotType(final PlotType plotType) {
		this.plotType.set(plotType);
	}
	public final ObjectProperty<PlotType> plotTypeProperty() {
		return plotType;
	}
	
	/**
	 * The default raster.
	 */
	private final ObjectProperty<VirtualRaster> defaultRaster = new SimpleObjectProperty<VirtualRaster>();
	@Column(name = "default_raster")
	public VirtualRaster getDefaultRaster() {
		return defaultRaster.get();
	}
	public void setDefaultRaster(final VirtualRaster virtualRaster) {
		this.defaultRaster.set(virtualRaster);
	}
	public final ObjectProperty<VirtualRaster> defaultRasterProperty() {
		return defaultRaster;
	}

	/**
	 * The chart name
	 */
	private final StringProperty name = new SimpleStringProperty();
	@Column(name = "name", nullable = false, columnDefinition = "TEXT")
	public String getName() {
		return name.get();
	}
	/**
	 * Transient, so property access does not map these derived getters to columns.
	 */
	@Transient
	public final String getLocalName() {
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}
	public void setName(final String displayName) {
		this.name.set(displayName);
	}
	public final StringProperty nameProperty() {
		return name;
	}

	/**
	 * The title. 
	 */
	private final StringProperty title = new SimpleStringProperty();
	@Column(name = "title", columnDefinition = "TEXT")
	public String getTitle() {
		return title.get();
	}
	@Transient
	public final String getLocalTitle() {
		return LocaleText.tryParse(getTitle()).getTextOrDefault();
	}
	public void setTitle(final String title) {
		this.title.set(title);
	}
	public final StringProperty titleProperty() {
		return title;
	}

	/**
	 * The visual position for the project tree.
	 */
	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<Integer>();
	@Override
	@Column(name = "visual_order_position")
	public Integer getVisualOrderPosition() {
		return visualOrderPosition.get();
	}
	public void setVisualOrderPosition(final Integer visualOrderPosition) {
		this.visualOrderPosition.set(visualOrderPosition);
	}
	public final ObjectProperty<Integer> visualOrderPositionProperty() {
		return visualOrderPosition;
	}
	
	/**
	 * Notes search policy
	 */
	private final ObjectProperty<SearchPolicy> notesSearchPolicy = new SimpleObjectProperty<SearchPolicy>(SearchPolicy.Auto);
	/**
	 * New objects start with SearchPolicy.Auto, and rows inserted without a value get the column
	 * default 0.
	 */
	@Column(name = "notes_search_policy", columnDefinition = "INTEGER DEFAULT 0")
	public SearchPolicy getNotesSearchPolicy() {
		return notesSearchPolicy.get();
	}
	public void setNotesSearchPolicy(final SearchPolicy notesSearchPolicy) {
		this.notesSearchPolicy.set(notesSearchPolicy);
	}
	public final ObjectProperty<SearchPolicy> notesSearchPolicyProperty() {
		return notesSearchPolicy;
	}
	
	/**
	 * Notes filter
	 */
	private final ObjectProperty<NoteType> notesFilter = new SimpleObjectProperty<NoteType>(NoteType.Common);
	/**
	 * New objects start with NoteType.Common, and rows inserted without a value get the column
	 * default 1.
	 */
	@Column(name = "notes_filter", nullable = false, columnDefinition = "INTEGER DEFAULT 1")
	public NoteType getNotesFilter() {
		return notesFilter.get();
	}
	public void setNotesFilter(final NoteType filter) {
		this.notesFilter.set(filter);
	}
	public final ObjectProperty<NoteType> notesFilterProperty() {
		return notesFilter;
	}

	/**
	 * The x-axis type, marks what kind of values will be chart on the x-axis.
	 */
	private final ObjectProperty<XAxisType> xAxisType = new SimpleObjectProperty<XAxisType>(XAxisType.Time);
	@Column(name = "x_axis_type", nullable = false)
	public XAxisType getXAxisType() {
		return xAxisType.get();
	}
	public void setXAxisType(final XAxisType xAxisType) {
		this.xAxisType.set(xAxisType);
	}
	public final ObjectProperty<XAxisType> xAxisTypeProperty() {
		return xAxisType;
	}

	/**
	 * The title for the x-axis.
	 */
	private final StringProperty xAxisTitle = new SimpleStringProperty();
	@Column(name = "x_axis_title", columnDefinition = "TEXT")
	public String getXAxisTitle() {
		return xAxisTitle.get();
	}
	@Transient
	public final String getLocalXAxisTitle() {
		return LocaleText.tryParse(getXAxisTitle()).getTextOrDefault();
	}
	public void setXAxisTitle(final String xAxisTitle) {
		this.xAxisTitle.set(xAxisTitle);
	}
	public final StringProperty xAxisTitleProperty() {
		return xAxisTitle;
	}
	
	/**
	 * The physical unit of the x-axis.
	 */
	private final ObjectProperty<PhysicalUnit> xAxisPU = new SimpleObjectProperty<PhysicalUnit>();
	@Column(name = "x_axis_pu_id")
	public PhysicalUnit getXAxisPU() {
		return xAxisPU.get();
	}
	public void setXAxisPU(final PhysicalUnit physicalUnit) {
		this.xAxisPU.set(physicalUnit);
	}
	public final ObjectProperty<PhysicalUnit> xAxisPUProperty() {
		return xAxisPU;
	}
	
	/**
	 * The measuring unit of the x-axis.
	 */
	private final ObjectProperty<MeasuringUnit> xAxisMU = new SimpleObjectProperty<MeasuringUnit>();
	@Column(name = "x_axis_mu_id")
	public MeasuringUnit getXAxisMU() {
		return xAxisMU.get();
	}
	public void setXAxisMU(final MeasuringUnit measuringUnit) {
		this.xAxisMU.set(measuringUnit);
	}
	public final ObjectProperty<MeasuringUnit> xAxisMUProperty() {
		return xAxisMU;
	}
	@Transient
	public final MeasuringUnit getXAxisResultMU() {
		// A unit set on the chart wins. With none set and a Duration axis, the result is null.
		// Otherwise the unit comes from the x-axis variable, which must then be set, or this call
		// fails with a NullPointerException.
		if (getXAxisMU() != null) {
			//a measuring unit was defined for the x-axis
			return getXAxisMU();
		} else if (getXAxisType() == XAxisType.Duration) {
			//no measuring unit defined for durations
			return null;
		} else {
			return getXAxisVariable().getMeasuringUnit();
		}
	}
	
	/**
	 * The variable at the x-axis, if set.
	 */
	private final ObjectProperty<Variable> xAxisVariable = new SimpleObjectProperty<Variable>();
	@ManyToOne
	@JoinColumn(name = "x_axis_variable")
	public Variable getXAxisVariable() {
		return xAxisVariable.get();
	}
	public void setXAxisVariable(final Variable variable) {
		this.xAxisVariable.set(variable);
	}
	public final ObjectProperty<Variable> xAxisVariableProperty() {
		return xAxisVariable;
	}
	
	/**
	 * The clustering variable
	 */
	private final ObjectProperty<Variable> clusteringVariable = new SimpleObjectProperty<Variable>();
	@ManyToOne
	@JoinColumn(name = "clustering_variable")
	public Variable getClusteringVariable() {
		return clusteringVariableProperty().get();
	}
	public void setClusteringVariable(final Variable variable) {
		clusteringVariableProperty().set(variable);
	}
	public final ObjectProperty<Variable> clusteringVariableProperty() {
		return clusteringVariable;
	}

	/**
	 * Mapped characteristic
	 */
	private final ObjectProperty<Characteristic2DSeries> characteristic2DSeries = new SimpleObjectProperty<Characteristic2DSeries>();
	/**
	 * The series side owns this relation through its "chart" field. All operations cascade, so
	 * saving or deleting the chart also saves or deletes its characteristic.
	 */
	@OneToOne(mappedBy = "chart", cascade = CascadeType.ALL, fetch = FetchType.LAZY, optional = true)
	public Characteristic2DSeries getCharacteristic2DSeries() {
		return characteristic2DSeries.get();
	}
	public void setCharacteristic2DSeries(final Characteristic2DSeries characteristic) {
		this.characteristic2DSeries.set(characteristic);
	}
	public final ObjectProperty<Characteristic2DSeries> characteristic2DSeriesProperty() {
		return characteristic2DSeries;
	}

	/**
	 * The structure classes to which this chart is associated.
	 */
	private Set<StructureClass> structureClasses = new HashSet<StructureClass>(); 
	/**
	 * The join table stores the chart id and the structure class id. Removing a class from this
	 * set removes only the link row.
	 */
	@ManyToMany
	@JoinTable(name = "ewms_charts_chart_classes", 
				joinColumns = @JoinColumn(name = "ewms_charts_chart_id"),
				inverseJoinColumns = @JoinColumn(name = "structureclasses_id"))
	public Set<StructureClass> getStructureClasses() {
		return structureClasses;
	}
	/**
	 * Protected so that the persistence provider can replace the collection while callers change
	 * the returned set instead.
	 */
	protected void setStructureClasses(final Set<StructureClass> structureClasses) {
		this.structureClasses = structureClasses;
	}

	/**
	 * The list of all y-axes.
	 */
	private List<YAxis> yAxes = new LinkedList<YAxis>();
	/**
	 * Mapped by the axis's chart field, so adding an axis here is only stored if that axis
	 * references this chart; normilize sets that reference. Only removal cascades, so new axes
	 * must be saved on their own.
	 */
	@OneToMany(mappedBy = "chart", cascade = CascadeType.REMOVE)
	public List<YAxis> getYAxes() {
		return yAxes;
	}
	protected void setYAxes(final List<YAxis> yAxes) {
		this.yAxes = yAxes;
	}

	/**
	 * Rebuilds the back references below each y-axis and gathers every series that belongs to no
	 * series group into a new group placed first. Running it twice on the same chart adds a second
	 * such group only if ungrouped series remain, since the first run already placed them in a
	 * group.
	 */
	public void normilize() {
		for (final YAxis yAxis : getYAxes()) {
			// make sure the series have a correct reference to the chart
			yAxis.setChart(this);

			//collect all series in series groups and make sure each series has a parent reference
			final Set<VarSeries2D> groupedSeries = new HashSet<VarSeries2D>();
			for (final SeriesGroup seriesGroup : yAxis.getSeriesGroups()) {
				seriesGroup.setYAxis(yAxis);
				for (final VarSeries2D series : seriesGroup.getSeries()) {
					series.setYAxis(yAxis);
					series.setSeriesGroup(seriesGroup);
					groupedSeries.add(series);
				}
			}
			
			//the gap group contains all ungrouped y-axis-series
			final SeriesGroup axisGroup = new SeriesGroup();
			for (final VarSeries2D series : yAxis.getSeries()) {
				if (!groupedSeries.contains(series)) {
					//for the axis group we have to set the y-axis, while the series group has no direct data-model relation.
					series.setYAxis(yAxis);
					series.setSeriesGroup(axisGroup);
					axisGroup.getSeries().add(series);
				}
			}
			
			//automatically add the axis group (and only sort it into the series group list if not empty).
			if (!axisGroup.getSeries().isEmpty()) {
				// Without an axis default renderer, the new group keeps the type that SeriesGroup
				// gives it by default.
				if (yAxis.getDefaultRendererType() != null) {
					axisGroup.setType(yAxis.getDefaultRendererType());
				}
				// Index 0 puts the ungrouped series ahead of all named groups in the list order.
				yAxis.getSeriesGroups().add(0, axisGroup);
			}
		}
	}
	
	@Transient
	public boolean hasCustomDataSeries() {
		for (final YAxis yAxis : getYAxes()) {
			for (final VarSeries2D series : yAxis.getSeries()) {
				if (series.isCustomData()) {
					return true;
				}
			}
			for (final SeriesGroup sg : yAxis.getSeriesGroups()) {
				for (final VarSeries2D series : sg.getSeries()) {
					if (series.isCustomData()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return getLocalName();
	}

	/**
	 * True if any axis, or any of its series groups, draws as a stacked area.
	 */
	public boolean hasAreaStacks() {
		for (final YAxis axis : getYAxes()) {
			if (axis.getDefaultRendererType() == RendererType.StackedArea) {
				return true;
			}
			for (final SeriesGroup group : axis.getSeriesGroups()) {
				if (group.getType() == RendererType.StackedArea) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Default constructor.
	 */
	public Chart2D() {
		super();
	}
	
	/**
	 * Constructor with ID parameter
	 * 
	 * @param id the chart id
	 */
	public Chart2D(final int id) {
		this();
		setId(id);
	}
	
	@Override
	public boolean equals(final Object obj) {
		// Charts are equal by id once the id is set. Before that, equality falls back to object
		// identity.
		if (obj instanceof Chart2D) {
			if (getId() == null) {
				return super.equals(obj);
			}
			return getId().equals(((Chart2D) obj).getId());
		}
		return false;
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Matches equals: without an id the identity hash is used, so a chart placed in a hash set
		// before it is stored will not be found there after an id is assigned.
		if(getId() == null) {
			return super.hashCode();
		}
		// Mixes the class hash with the id, for example a class hash h and id 3 give h + 51.
		// Integer overflow simply wraps around.
		int hash = Chart2D.class.hashCode();
		hash = hash + 17 * id.get();
		return hash;
	}

	/**
	 * Compares this element to the given. Returns a value less than zero
	 * if this element is before the given element in sorting order.
	 */
	@Override
	public int compareTo(Object o) {
		// Sorting order: charts come after groups. Two charts are compared by visual position when
		// both positions are set, and otherwise by local name, with a null name first.
		if (o == null) {
			//unable to compare null element, but if the compare 
			//routine is called the object exists, so it will be sorted.
			return 1;
		} else if (o instanceof ChartGroup) {
			//charts will always be below groups.
			return 1;
		} else if (o instanceof Chart2D) {
			final Chart2D c = (Chart2D) o;
			// Both positions must be non-null before compareTo is called on them. When the
			// positions are equal, this falls through to the name comparison.
			if (/* but not if both are not set yet */
					(getVisualOrderPosition() != c.getVisualOrderPosition()) &&
					/* and none are null */
					(getVisualOrderPosition() != null) &&
					(c.getVisualOrderPosition() != null)) {
				return getVisualOrderPosition().compareTo(c.getVisualOrderPosition());
			} else {
				//no help with the position, sort be name.
				if (toString() == null) {
					// A chart with no name sorts before a named one, and two unnamed charts are
					// equal.
					return c.toString() == null ? 0 : -1;
				} else if (c.toString() == null) {
					return 1;
				}
			}
			// Reached when the positions were equal or one was missing. Both names are non-null
			// here.
			return toString().compareTo(c.toString());
		} else {
			/* if something goes wrong in here, we still can compare this object */
			return toString().compareTo(o.toString());
		}
	}

	/**
	 * @return the URI of the icon resource (for UI-server)
	 */
	@Transient
	public String getIconUri() {
		// Ring and pie charts share one icon. An unknown plot type gives null.
		switch (getPlotType()) {
			case XYPlot:
				return XY_CHART_ICON.toString();
			case RingPlot:
			case PiePlot:
				return RING_PIE_CHART_ICON.toString();
			case BarPlot:
				return BAR_CHART_ICON.toString();
			default:
				return null;
		}
	}
}
