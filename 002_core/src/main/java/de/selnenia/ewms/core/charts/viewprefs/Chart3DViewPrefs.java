/*
 * Stores one user's view settings for a 3D chart, optionally scoped to a structure object, as a
 * JPA entity whose values live in JavaFX properties. The JavaFX properties let UI controls bind
 * directly, while the annotated getters define the database mapping. The settings cover the time
 * range filter, the raster or virtual raster, the auto-update flag, and a unit and lower/upper
 * range override for each of the x, y, z and w axes. Derived getters fill in gaps: the effective
 * raster prefers the virtual raster, and each axis's effective unit falls back to the chart's own
 * unit when no override is set.
 */
package de.selnenia.ewms.core.charts.viewprefs;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.prefs.IViewPrefs;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ui.model.IdObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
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

/**
 * The unique constraint allows at most one preferences row per combination of user, chart and
 * structure object. Property access means JPA reads and writes values through the getters and
 * setters, so mapping annotations belong on the getters and the property fields themselves are
 * never mapped.
 */
@Entity
@Table(
    name = "ewms_charts_viewprefs_chart3d",
    uniqueConstraints = @UniqueConstraint(columnNames = {"user_id", "chart", "structure_object"}))
@Access(AccessType.PROPERTY)
public class Chart3DViewPrefs implements IViewPrefs, IdObject {

	public static final String DAO_NAMESPACE = "charts/chart3d_view_prefs";

	// Every value is held in a JavaFX property, so a UI can bind to it while the plain getters and
	// setters below serve persistence and ordinary callers.
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final ObjectProperty<Chart3D> chart = new SimpleObjectProperty<>();
	private final ObjectProperty<User> user = new SimpleObjectProperty<>();
	private final ObjectProperty<StructureObject> structureObject = new SimpleObjectProperty<>();

	private final ObjectProperty<TimeRangeFilterType> timeRangeFilterType = new SimpleObjectProperty<>();
	private final ObjectProperty<Integer> customViewIndex = new SimpleObjectProperty<>();

	private final ObjectProperty<Raster> raster = new SimpleObjectProperty<>();
	private final ObjectProperty<VirtualRaster> virtualRaster = new SimpleObjectProperty<>();
	// Auto-update stays off for a new instance until it is set explicitly.
	private final BooleanProperty autoupdate = new SimpleBooleanProperty(false);

	// Per-axis unit and range are user overrides; a null unit means "use the chart's unit", as
	// resolved by the matching result-unit getter.
	private final ObjectProperty<MeasuringUnit> xAxisMeasuringUnit = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> xAxisLowerRange = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> xAxisUpperRange = new SimpleObjectProperty<>();

	private final ObjectProperty<MeasuringUnit> yAxisMeasuringUnit = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> yAxisLowerRange = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> yAxisUpperRange = new SimpleObjectProperty<>();

	private final ObjectProperty<MeasuringUnit> zAxisMeasuringUnit = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> zAxisLowerRange = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> zAxisUpperRange = new SimpleObjectProperty<>();

	private final ObjectProperty<MeasuringUnit> wAxisMeasuringUnit = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> wAxisLowerRange = new SimpleObjectProperty<>();
	private final ObjectProperty<Double> wAxisUpperRange = new SimpleObjectProperty<>();

	/**
	 * Default constructor.
	 */
	public Chart3DViewPrefs() {}

	public Chart3DViewPrefs(int id) {
		setId(id);
	}

	// This constructor leaves the user null, but user_id is mapped as non-nullable, so callers
	// must call setUser before the row is persisted.
	public Chart3DViewPrefs(Chart3D chart, StructureObject structureObject) {
		setChart(chart);
		setStructureObject(structureObject);
	}

	public Chart3DViewPrefs(int id, Chart3D chart, StructureObject structureObject) {
		setId(id);
		setChart(chart);
		setStructureObject(structureObject);
	}

	// The id is drawn from the named database sequence when the entity is persisted; until then it
	// stays null unless a constructor taking an id was used.
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_charts_viewprefs_chart3d_sequence")
	@SequenceGenerator(name = "ewms_charts_viewprefs_chart3d_sequence", sequenceName = "ewms_charts_viewprefs_chart3d_sequence")
	public Integer getId() {
		return id.get();
	}

	// The setter takes Integer, so null is accepted and marks the entity as not yet persisted.
	public void setId(Integer id) {
		this.id.set(id);
	}

	@ManyToOne
	@JoinColumn(name = "chart", nullable = false)
	public Chart3D getChart() {
		return chart.get();
	}

	public void setChart(Chart3D chart) {
		this.chart.set(chart);
	}
	
	@ManyToOne
	@JoinColumn(name = "user_id", nullable = false)
	public User getUser() {
		return user.get();
	}

	public void setUser(User user) {
		this.user.set(user);
	}

	// The structure object is optional, so one preferences row can also apply to the chart as a
	// whole, with no structure object.
	@ManyToOne
	@JoinColumn(name = "structure_object", nullable = true)
	public StructureObject getStructureObject() {
		return structureObject.get();
	}

	public void setStructureObject(StructureObject structureObject) {
		this.structureObject.set(structureObject);
	}

	// The property accessors expose the same instance the getter reads, so listeners attached here
	// see every change made through the setters.
	public ObjectProperty<TimeRangeFilterType> timeRangeFilterTypeProperty() {
		return timeRangeFilterType;
	}

	@Override
	@Column(name = "time_range_filter_type")
	public TimeRangeFilterType getTimeRangeFilterType() {
		return timeRangeFilterTypeProperty().get();
	}

	@Override
	public void setTimeRangeFilterType(TimeRangeFilterType timeRangeFilterType) {
		timeRangeFilterTypeProperty().set(timeRangeFilterType);
	}

	public ObjectProperty<Integer> customViewIndexProperty() {
		return customViewIndex;
	}

	@Override
	@Column(name = "custom_view_index")
	public Integer getCustomViewIndex() {
		return customViewIndexProperty().get();
	}

	@Override
	public void setCustomViewIndex(Integer index) {
		customViewIndexProperty().set(index);
	}

	@Override
	@Column(name = "raster")
	public Raster getRaster() {
		return rasterProperty().get();
	}

	@Override
	public void setRaster(Raster raster) {
		rasterProperty().set(raster);
	}

	public final ObjectProperty<Raster> rasterProperty() {
		return raster;
	}

	@Override
	@Column(name = "virtual_raster")
	public VirtualRaster getVirtualRaster() {
		return virtualRasterProperty().get();
	}

	@Override
	public void setVirtualRaster(VirtualRaster virtualRaster) {
		virtualRasterProperty().set(virtualRaster);
	}

	public final ObjectProperty<VirtualRaster> virtualRasterProperty() {
		return virtualRaster;
	}

	// Derived and not stored, which is why it is marked @Transient, so no column is expected for
	// it.
	@Override
	@Transient
	public ComplexRaster getComplexRaster() {
		// The virtual raster wins when both are set, so a stored raster is ignored whenever a
		// virtual raster exists; when neither is set the result is null.
		if (getVirtualRaster() != null)
			return ComplexRaster.of(getVirtualRaster());
		if (getRaster() != null)
			return ComplexRaster.of(getRaster());
		return null;
	}

	@Column(name = "autoupdate")
	public boolean isAutoupdate() {
		return autoupdateProperty().get();
	}

	public void setAutoupdate(boolean autoupdate) {
		autoupdateProperty().set(autoupdate);
	}

	public BooleanProperty autoupdateProperty() {
		return autoupdate;
	}

	public final ObjectProperty<MeasuringUnit> xAxisMeasuringUnitProperty() {
		return xAxisMeasuringUnit;
	}

	public MeasuringUnit getXAxisMeasuringUnit() {
		return xAxisMeasuringUnitProperty().get();
	}

	public void setXAxisMeasuringUnit(MeasuringUnit xAxisMeasuringUnit) {
		xAxisMeasuringUnitProperty().set(xAxisMeasuringUnit);
	}

	// Not persisted; it only resolves the effective x-axis unit from the override and the chart.
	@Transient
	public MeasuringUnit getXAxisResultMeasuringUnit() {
		// A set override is returned as is; otherwise the chart's own result unit is used. The
		// chart must therefore be set whenever the override is null, because getChart() is
		// dereferenced without a check.
		if (getXAxisMeasuringUnit() != null) return getXAxisMeasuringUnit();
		return getChart().getXAxisResultMeasuringUnit();
	}

	public final ObjectProperty<Double> xAxisLowerRangeProperty() {
		return xAxisLowerRange;
	}

	public Double getXAxisLowerRange() {
		return xAxisLowerRangeProperty().get();
	}

	public void setXAxisLowerRange(Double xAxisLowerRange) {
		xAxisLowerRangeProperty().set(xAxisLowerRange);
	}

	public final ObjectProperty<Double> xAxisUpperRangeProperty() {
		return xAxisUpperRange;
	}

	public Double getXAxisUpperRange() {
		return xAxisUpperRangeProperty().get();
	}

	public void setXAxisUpperRange(Double xAxisUpperRange) {
		xAxisUpperRangeProperty().set(xAxisUpperRange);
	}

	// The y-axis members follow the same pattern as the x-axis: a unit override plus nullable
	// lower and upper bounds.
	public final ObjectProperty<MeasuringUnit> yAxisMeasuringUnitProperty() { return yAxisMeasuringUnit; }

	public MeasuringUnit getYAxisMeasuringUnit() { return yAxisMeasuringUnitProperty().get(); }

	public void setYAxisMeasuringUnit(MeasuringUnit yAxisMeasuringUnit) { yAxisMeasuringUnitProperty().set(yAxisMeasuringUnit); }

	@Transient
	public MeasuringUnit getYAxisResultMeasuringUnit() {
		// Same fallback as the x-axis: the y override if present, otherwise the chart's y result
		// unit, which again requires a chart.
		if (getYAxisMeasuringUnit() != null) return getYAxisMeasuringUnit();
		return getChart().getYAxisResultMeasuringUnit();
	}

	public final ObjectProperty<Double> yAxisLowerRangeProperty() {
		return yAxisLowerRange;
	}

	public Double getYAxisLowerRange() {
		return yAxisLowerRangeProperty().get();
	}

	public void setYAxisLowerRange(Double yAxisLowerRange) {
		yAxisLowerRangeProperty().set(yAxisLowerRange);
	}

	public final ObjectProperty<Double> yAxisUpperRangeProperty() {
		return yAxisUpperRange;
	}

	public Double getYAxisUpperRange() {
		return yAxisUpperRangeProperty().get();
	}

	public void setYAxisUpperRange(Double yAxisUpperRange) {
		yAxisUpperRangeProperty().set(yAxisUpperRange);
	}

	public final ObjectProperty<MeasuringUnit> zAxisMeasuringUnitProperty() { return zAxisMeasuringUnit; }

	public MeasuringUnit getZAxisMeasuringUnit() { return zAxisMeasuringUnitProperty().get(); }

	// Transient like the other result-unit getters, so JPA does not treat it as a column even
	// though it sits among persisted accessors.
	@Transient
	public MeasuringUnit getZAxisResultMeasuringUnit() {
		// The z override if present, otherwise the chart's z result unit; a null chart with no
		// override ends in a NullPointerException.
		if (getZAxisMeasuringUnit() != null) return getZAxisMeasuringUnit();
		return getChart().getZAxisResultMeasuringUnit();
	}

	public void setZAxisMeasuringUnit(MeasuringUnit zAxisMeasuringUnit) { zAxisMeasuringUnitProperty().set(zAxisMeasuringUnit); }

	public final ObjectProperty<Double> zAxisLowerRangeProperty() {
		return zAxisLowerRange;
	}

	public Double getZAxisLowerRange() {
		return zAxisLowerRangeProperty().get();
	}

	public void setZAxisLowerRange(Double zAxisLowerRange) {
		zAxisLowerRangeProperty().set(zAxisLowerRange);
	}

	public final ObjectProperty<Double> zAxisUpperRangeProperty() {
		return zAxisUpperRange;
	}

	public Double getZAxisUpperRange() {
		return zAxisUpperRangeProperty().get();
	}

	public void setZAxisUpperRange(Double zAxisUpperRange) {
		zAxisUpperRangeProperty().set(zAxisUpperRange);
	}

	// The w axis is a fourth value dimension handled exactly like x, y and z, with a unit override
	// and range bounds.
	public ObjectProperty<MeasuringUnit> wAxisMeasuringUnitProperty() { return wAxisMeasuringUnit; }

	public MeasuringUnit getWAxisMeasuringUnit() { return wAxisMeasuringUnitProperty().get(); }

	@Transient
	public MeasuringUnit getWAxisResultMeasuringUnit() {
		// The w override if present, otherwise the chart's w result unit, under the same non-null
		// chart requirement.
		if (getWAxisMeasuringUnit() != null) return getWAxisMeasuringUnit();
		return getChart().getWAxisResultMeasuringUnit();
	}
	public void setWAxisMeasuringUnit(MeasuringUnit wAxisMeasuringUnit) { wAxisMeasuringUnitProperty().set(wAxisMeasuringUnit); }

	public ObjectProperty<Double> wAxisLowerRangeProperty() { return wAxisLowerRange; }

	public Double getWAxisLowerRange() { return wAxisLowerRangeProperty().get(); }

	// The bounds are nullable Doubles, so null can mean "no user bound" as opposed to a bound of
	// zero.
	public void setWAxisLowerRange(Double wAxisLowerRange) { wAxisLowerRangeProperty().set(wAxisLowerRange); }

	public ObjectProperty<Double> wAxisUpperRangeProperty() { return wAxisUpperRange; }

	public Double getWAxisUpperRange() { return wAxisUpperRangeProperty().get(); }

	public void setWAxisUpperRange(Double wAxisUpperRange) { wAxisUpperRangeProperty().set(wAxisUpperRange); }
}
