/*
 * Defines a persisted 3D chart as a JPA entity whose mapped values live in JavaFX properties, so
 * one object can be bound in a UI and saved by the persistence provider. Each persisted value has
 * a property accessor, a column-mapped getter that reads through the property, and a setter that
 * writes through it, so bindings and the database see the same state. Four axes (x, y, z, w) each
 * carry a name, a physical unit and an optional measuring unit, and some also carry a color or an
 * item color policy. The "result" unit getters choose the explicit measuring unit first and
 * otherwise fall back to the physical unit's report unit. Variable and function series belong to
 * the chart through a "chart" field on the series side, and equality is by id once one is
 * assigned.
 */
package de.selnenia.ewms.core.charts;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.resources.Icons;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.io.Serializable;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="ewms_charts_chart3d")
@Access(AccessType.PROPERTY)
public class Chart3D implements UIModelElement, IdObject, Serializable {

	private static final long serialVersionUID = 1426759452468284339L;

	/**
	 * Returned as text by getIconUri; every chart shares this one icon.
	 */
	public static final URL DEFAULT_ICON = Icons.CHART3D_ITEM_URL;

	public static final String DAO_NAMESPACE = "charts/chart3d";

	/**
	 * Stays null until the sequence generator or the int constructor assigns it; equals and
	 * hashCode switch behaviour on that null.
	 */
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	private final ObjectProperty<ChartGroup> chartGroup = new SimpleObjectProperty<>();

	private final ObjectProperty<StructureClass> dataStructureClass = new SimpleObjectProperty<>();

	private final ObjectProperty<VirtualRaster> defaultRaster = new SimpleObjectProperty<>();

	private final StringProperty name = new SimpleStringProperty();

	private final StringProperty title = new SimpleStringProperty();

	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();

	private final StringProperty xAxisName = new SimpleStringProperty();

	private final ObjectProperty<Color> xAxisColor = new SimpleObjectProperty<>();

	private final ObjectProperty<PhysicalUnit> xAxisPhysicalUnit = new SimpleObjectProperty<>();

	private final ObjectProperty<MeasuringUnit> xAxisMeasuringUnit = new SimpleObjectProperty<>();

	private final StringProperty yAxisName = new SimpleStringProperty();

	private final ObjectProperty<Color> yAxisColor = new SimpleObjectProperty<>();

	private final ObjectProperty<PhysicalUnit> yAxisPhysicalUnit = new SimpleObjectProperty<>();

	private final ObjectProperty<MeasuringUnit> yAxisMeasuringUnit = new SimpleObjectProperty<>();

	/**
	 * Starts false, which matches the column's database default, so a new chart and a row without
	 * this value agree.
	 */
	private final BooleanProperty yAxisInverted = new SimpleBooleanProperty(false);

	private final StringProperty zAxisName = new SimpleStringProperty();

	private final ObjectProperty<Color> zAxisColor = new SimpleObjectProperty<>();

	private final ObjectProperty<Chart3DItemAxisColorPolicy> zAxisItemColorPolicy = new SimpleObjectProperty<>();

	private final ObjectProperty<PhysicalUnit> zAxisPhysicalUnit = new SimpleObjectProperty<>();

	private final ObjectProperty<MeasuringUnit> zAxisMeasuringUnit = new SimpleObjectProperty<>();

	private final StringProperty wAxisName = new SimpleStringProperty();

	/**
	 * Starts at None, so getWAxisResultMeasuringUnit returns null for a new chart until the type
	 * is changed to Variable.
	 */
	private final ObjectProperty<Chart3DWAxisType> wAxisType = new SimpleObjectProperty<>(Chart3DWAxisType.None);

	/**
	 * Starts at Monoscale, the first constant; under JPA's default ordinal enum mapping that
	 * matches the column default of 0.
	 */
	private final ObjectProperty<Chart3DItemAxisColorPolicy> wAxisItemColorPolicy
	= new SimpleObjectProperty<>(Chart3DItemAxisColorPolicy.Monoscale);

	private final ObjectProperty<PhysicalUnit> wAxisPhysicalUnit = new SimpleObjectProperty<>();

	private final ObjectProperty<MeasuringUnit> wAxisMeasuringUnit = new SimpleObjectProperty<>();

	/**
	 * A no-argument SimpleBooleanProperty starts false, matching the swap_zw_axes column default.
	 */
	private final BooleanProperty swapZWAxes = new SimpleBooleanProperty();

	/**
	 * The series lists are plain fields rather than properties, and the provider may replace them
	 * through the protected setters.
	 */
	private List<VarSeries3D> varSeries = new LinkedList<VarSeries3D>();

	private List<FunctionSeries3D> functionSeries = new LinkedList<FunctionSeries3D>();

	private final ObjectProperty<Characteristic3DSeries> characteristic3DSeries = new SimpleObjectProperty<>();

	public Chart3D() {}

	/**
	 * Builds an instance that already carries an id, so equals and hashCode compare it by that id
	 * from the start.
	 */
	public Chart3D(int id) {
		this();
		setId(id);
	}

	@Override
	@Id
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="ewms_charts_chart3d_sequence")
	@SequenceGenerator(name="ewms_charts_chart3d_sequence", sequenceName="ewms_charts_chart3d_sequence")
	public Integer getId() {
		return idProperty().get();
	}

	/**
	 * Protected so that only the provider and subclasses assign ids; the sequence normally
	 * supplies the value.
	 */
	protected void setId(Integer id) {
		this.idProperty().set(id);
	}

	public final ObjectProperty<ChartGroup> chartGroupProperty() {
		return chartGroup;
	}

	/**
	 * The chart group may be absent, whereas the data structure class below must always be set.
	 */
	@ManyToOne
	@JoinColumn(name="chart_group", nullable=true)
	public ChartGroup getChartGroup() {
		return chartGroupProperty().get();
	}

	public void setChartGroup(ChartGroup chartGroup) {
		chartGroupProperty().set(chartGroup);;
	}

	public final ObjectProperty<StructureClass> dataStructureClassProperty() {
		return dataStructureClass;
	}

	@ManyToOne
	@JoinColumn(name="data_structure_class", nullable=false)
	public StructureClass getDataStructureClass() {
		return dataStructureClassProperty().get();
	}

	public void setDataStructureClass(StructureClass dataStructureClass) {
		dataStructureClassProperty().set(dataStructureClass);
	}

	public final ObjectProperty<VirtualRaster> defaultRasterProperty() {
		return defaultRaster;
	}

	@Column(name="default_raster")
	public VirtualRaster getDefaultRaster() {
		return defaultRasterProperty().get();
	}

	public void setDefaultRaster(VirtualRaster defaultRaster) {
		defaultRasterProperty().set(defaultRaster);
	}

	public final StringProperty nameProperty() {
		return name;
	}

	@Column(name="name", nullable=false, columnDefinition="TEXT")
	public String getName() {
		return nameProperty().get();
	}

	@Transient
	public final String getLocalName() {
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}

	public void setName(String name) {
		nameProperty().set(name);
	}

	public final StringProperty titleProperty() {
		return title;
	}

	@Column(name="title", columnDefinition="TEXT")
	public String getTitle() {
		return titleProperty().get();
	}

	@Transient
	public final String getLocalTitle() {
		return LocaleText.tryParse(getTitle()).getTextOrDefault();
	}

	public void setTitle(String title) {
		titleProperty().set(title);
	}

	public final ObjectProperty<Integer> visualOrderPositionProperty() {
		return visualOrderPosition;
	}

	@Override
	@Column(name="visual_order_position")
	public Integer getVisualOrderPosition() {
		return visualOrderPositionProperty().get();
	}

	public void setVisualOrderPosition(Integer visualOrderPosition) {
		visualOrderPositionProperty().set(visualOrderPosition);;
	}

	public final StringProperty xAxisNameProperty() {
		return xAxisName;
	}

	@Column(name="x_axis_name", columnDefinition="TEXT")
	public String getXAxisName() {
		return xAxisNameProperty().get();
	}

	@Transient
	public final String getXAxisLocalName() {
		return LocaleText.tryParse(getXAxisName()).getTextOrDefault();
	}

	public void setXAxisName(String xAxisName) {
		xAxisNameProperty().set(xAxisName);
	}

	public final ObjectProperty<Color> xAxisColorProperty() {
		return xAxisColor;
	}

	@Column(name="x_axis_color")
	public Color getXAxisColor() {
		return xAxisColorProperty().get();
	}

	public void setXAxisColor(Color xAxisColor) {
		xAxisColorProperty().set(xAxisColor);
	}

	public final ObjectProperty<PhysicalUnit> xAxisPhysicalUnitProperty() {
		return xAxisPhysicalUnit;
	}

	@Column(name="x_axis_pu", nullable=false)
	public PhysicalUnit getXAxisPhysicalUnit() {
		return xAxisPhysicalUnitProperty().get();
	}

	public void setXAxisPhysicalUnit(PhysicalUnit xAxisPhysicalUnit) {
		xAxisPhysicalUnitProperty().set(xAxisPhysicalUnit);;
	}

	public final ObjectProperty<MeasuringUnit> xAxisMeasuringUnitProperty() {
		return xAxisMeasuringUnit;
	}

	@Column(name="x_axis_mu", nullable=true)
	public MeasuringUnit getXAxisMeasuringUnit() {
		return xAxisMeasuringUnitProperty().get();
	}

	/**
	 * An explicit measuring unit wins; otherwise the physical unit's unit for the REPORT domain is
	 * used, which relies on the physical unit being set, as its non-null column requires.
	 */
	@Transient
	public final MeasuringUnit getXAxisResultMeasuringUnit() {
		if (getXAxisMeasuringUnit() != null) return getXAxisMeasuringUnit();
		return getXAxisPhysicalUnit().getMeasuringUnit(UsageDomains.REPORT);
	}

	public void setXAxisMeasuringUnit(MeasuringUnit xAxisMeasuringUnit) {
		xAxisMeasuringUnitProperty().set(xAxisMeasuringUnit);;
	}

	public final StringProperty yAxisNameProperty() {
		return yAxisName;
	}

	@Column(name="y_axis_name", columnDefinition="TEXT")
	public String getYAxisName() {
		return yAxisNameProperty().get();
	}

	@Transient
	public final String getYAxisLocalName() {
		return LocaleText.tryParse(getYAxisName()).getTextOrDefault();
	}

	public void setYAxisName(String yAxisName) {
		yAxisNameProperty().set(yAxisName);
	}

	public final ObjectProperty<Color> yAxisColorProperty() {
		return yAxisColor;
	}

	@Column(name="y_axis_color")
	public Color getYAxisColor() {
		return yAxisColorProperty().get();
	}

	public void setYAxisColor(Color yAxisColor) {
		yAxisColorProperty().set(yAxisColor);
	}

	public final ObjectProperty<PhysicalUnit> yAxisPhysicalUnitProperty() {
		return yAxisPhysicalUnit;
	}

	@Column(name="y_axis_pu", nullable=false)
	public PhysicalUnit getYAxisPhysicalUnit() {
		return yAxisPhysicalUnitProperty().get();
	}

	public void setYAxisPhysicalUnit(PhysicalUnit yAxisPhysicalUnit) {
		yAxisPhysicalUnitProperty().set(yAxisPhysicalUnit);;
	}

	public final ObjectProperty<MeasuringUnit> yAxisMeasuringUnitProperty() {
		return yAxisMeasuringUnit;
	}

	@Column(name="y_axis_mu", nullable=true)
	public MeasuringUnit getYAxisMeasuringUnit() {
		return yAxisMeasuringUnitProperty().get();
	}

	/**
	 * Same fallback as the x axis: the y measuring unit if set, otherwise the report unit of the y
	 * physical unit.
	 */
	@Transient
	public final MeasuringUnit getYAxisResultMeasuringUnit() {
		if (getYAxisMeasuringUnit() != null) return getYAxisMeasuringUnit();
		return getYAxisPhysicalUnit().getMeasuringUnit(UsageDomains.REPORT);
	}

	public void setYAxisMeasuringUnit(MeasuringUnit yAxisMeasuringUnit) {
		yAxisMeasuringUnitProperty().set(yAxisMeasuringUnit);;
	}

	public final BooleanProperty yAxisInvertedProperty() {
		return yAxisInverted;
	}

	/**
	 * Must be set to a value, with FALSE as the database default for rows that lack one.
	 */
	@Column(name="y_axis_inverted", nullable=false, columnDefinition="BOOLEAN DEFAULT FALSE")
	public boolean isYAxisInverted() {
		return yAxisInvertedProperty().get();
	}

	public void setYAxisInverted(boolean yAxisInverted) {
		yAxisInvertedProperty().set(yAxisInverted);
	}

	public final StringProperty zAxisNameProperty() {
		return zAxisName;
	}

	@Column(name="z_axis_name", columnDefinition="TEXT")
	public String getZAxisName() {
		return zAxisNameProperty().get();
	}

	@Transient
	public final String getZAxisLocalName() {
		return LocaleText.tryParse(getZAxisName()).getTextOrDefault();
	}

	public void setZAxisName(String zAxisName) {
		zAxisNameProperty().set(zAxisName);
	}

	public final ObjectProperty<Color> zAxisColorProperty() {
		return zAxisColor;
	}

	@Column(name="z_axis_color")
	public Color getZAxisColor() {
		return zAxisColorProperty().get();
	}

	public void setZAxisColor(Color zAxisColor) {
		zAxisColorProperty().set(zAxisColor);
	}


	/**
	 * Unlike the w policy, this one has no default value and its column may be null.
	 */
	public ObjectProperty<Chart3DItemAxisColorPolicy> zAxisItemColorPolicyProperty() {
		return zAxisItemColorPolicy;
	}

	@Column(name="z_axis_item_color_policy")
	public Chart3DItemAxisColorPolicy getZAxisItemColorPolicy() {
		return zAxisItemColorPolicyProperty().get();
	}

	public void setZAxisItemColorPolicy(Chart3DItemAxisColorPolicy zAxisColorPolicy) {
		zAxisItemColorPolicyProperty().set(zAxisColorPolicy);
	}

	public final ObjectProperty<PhysicalUnit> zAxisPhysicalUnitProperty() {
		return zAxisPhysicalUnit;
	}

	@Column(name="z_axis_pu", nullable=false)
	public PhysicalUnit getZAxisPhysicalUnit() {
		return zAxisPhysicalUnitProperty().get();
	}

	public void setZAxisPhysicalUnit(PhysicalUnit zAxisPhysicalUnit) {
		zAxisPhysicalUnitProperty().set(zAxisPhysicalUnit);;
	}

	public final ObjectProperty<MeasuringUnit> zAxisMeasuringUnitProperty() {
		return zAxisMeasuringUnit;
	}

	@Column(name="z_axis_mu", nullable=true)
	public MeasuringUnit getZAxisMeasuringUnit() {
		return zAxisMeasuringUnitProperty().get();
	}

	/**
	 * Same fallback as the x and y axes, applied to the z axis units.
	 */
	@Transient
	public final MeasuringUnit getZAxisResultMeasuringUnit() {
		if (getZAxisMeasuringUnit() != null) return getZAxisMeasuringUnit();
		return getZAxisPhysicalUnit().getMeasuringUnit(UsageDomains.REPORT);
	}

	public void setZAxisMeasuringUnit(MeasuringUnit zAxisMeasuringUnit) {
		zAxisMeasuringUnitProperty().set(zAxisMeasuringUnit);;
	}

	public StringProperty wAxisNameProperty() {
		return this.wAxisName;
	}

	@Column(name="w_axis_name")
	public String getWAxisName() {
		return wAxisNameProperty().get();
	}

	@Transient
	public final String getWAxisLocalName() {
		return LocaleText.tryParse(getWAxisName()).getTextOrDefault();
	}

	public void setWAxisName(String wAxisName) {
		this.wAxisNameProperty().set(wAxisName);;
	}

	public ObjectProperty<Chart3DWAxisType> wAxisTypeProperty() {
		return this.wAxisType;
	}

	/**
	 * Required column with default 0; under ordinal mapping that is None, matching the property's
	 * initial value.
	 */
	@Column(name="w_axis_type", nullable=false, columnDefinition="INTEGER DEFAULT 0")
	public Chart3DWAxisType getWAxisType() {
		return wAxisTypeProperty().get();
	}

	public void setWAxisType(Chart3DWAxisType wAxisType) {
		this.wAxisTypeProperty().set(wAxisType);
	}

	public ObjectProperty<Chart3DItemAxisColorPolicy> wAxisItemColorPolicyProperty() {
		return this.wAxisItemColorPolicy;
	}

	@Column(name="w_axis_item_color_policy", nullable=false, columnDefinition="INTEGER DEFAULT 0")
	public Chart3DItemAxisColorPolicy getWAxisItemColorPolicy() {
		return wAxisItemColorPolicyProperty().get();
	}

	public void setWAxisItemColorPolicy(Chart3DItemAxisColorPolicy wAxisColorPolicy) {
		wAxisItemColorPolicyProperty().set(wAxisColorPolicy);
	}

	public ObjectProperty<PhysicalUnit> wAxisPhysicalUnitProperty() {
		return this.wAxisPhysicalUnit;
	}

	/**
	 * The w unit columns may be null because the units are only read when the w axis type is
	 * Variable.
	 */
	@Column(name="w_axis_pu")
	public PhysicalUnit getWAxisPhysicalUnit() {
		return wAxisPhysicalUnitProperty().get();
	}

	public void setWAxisPhysicalUnit(PhysicalUnit wAxisPhysicalUnit) {
		this.wAxisPhysicalUnitProperty().set(wAxisPhysicalUnit);;
	}

	public ObjectProperty<MeasuringUnit> wAxisMeasuringUnitProperty() {
		return this.wAxisMeasuringUnit;
	}

	@Column(name="w_axis_mu")
	public MeasuringUnit getWAxisMeasuringUnit() {
		return wAxisMeasuringUnitProperty().get();
	}

	/**
	 * Yields units only for a Variable w axis. With type Time, null is returned even if units are
	 * stored; with Variable and no measuring unit, the physical unit's REPORT unit is returned.
	 */
	@Transient
	public final MeasuringUnit getWAxisResultMeasuringUnit() {
		if (getWAxisType() != Chart3DWAxisType.Variable) return null;
		if (getWAxisMeasuringUnit() != null) return getWAxisMeasuringUnit();
		return getWAxisPhysicalUnit().getMeasuringUnit(UsageDomains.REPORT);
	}

	public void setWAxisMeasuringUnit(MeasuringUnit wAxisMeasuringUnit) {
		this.wAxisMeasuringUnitProperty().set(wAxisMeasuringUnit);;
	}

	public BooleanProperty swapZWAxesProperty() {
		return this.swapZWAxes;
	}

	@Column(name="swap_zw_axes", nullable=false, columnDefinition="BOOLEAN DEFAULT FALSE")
	public boolean isSwapZWAxes() {
		return swapZWAxesProperty().get();
	}

	public void setSwapZWAxes(boolean swapZWAxes) {
		swapZWAxesProperty().set(swapZWAxes);
	}

	/**
	 * Owned by the "chart" field of each series, so series rows are saved on their own; removing
	 * the chart also removes its variable series.
	 */
	@OneToMany(mappedBy="chart", cascade=CascadeType.REMOVE)
	public List<VarSeries3D> getVarSeries() {
		return varSeries;
	}

	/**
	 * Used by the provider to install its own list.
	 */
	protected void setVarSeries(List<VarSeries3D> varSeries) {
		this.varSeries = varSeries;
	}

	/**
	 * Same ownership as the variable series: linked through the series' chart field, and removed
	 * together with the chart.
	 */
	@OneToMany(mappedBy="chart", cascade=CascadeType.REMOVE)
	public List<FunctionSeries3D> getFunctionSeries() {
		return functionSeries;
	}

	protected void setFunctionSeries(List<FunctionSeries3D> functionSeries) {
		this.functionSeries = functionSeries;
	}

	/**
	 * All operations cascade, so persisting, merging or removing the chart also does so to the
	 * characteristic series; it is loaded lazily and may be absent.
	 */
	@OneToOne(mappedBy="chart", cascade=CascadeType.ALL, fetch=FetchType.LAZY, optional=true)
	public Characteristic3DSeries getCharacteristic3DSeries() {
		return characteristic3DSeries.get();
	}

	public void setCharacteristic3DSeries(Characteristic3DSeries characteristic) {
		characteristic3DSeries.set(characteristic);
	}

	public final ObjectProperty<Characteristic3DSeries> characteristic3DSeriesProperty() {
		return characteristic3DSeries;
	}

	/**
	 * An object without an id falls back to identity. Once an id is set, two charts with id 5 are
	 * equal, and a chart whose id is null never equals one that has an id, because
	 * Integer.equals(null) is false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Chart3D) {
			if(getId()==null) return super.equals(obj);
			if(getId().equals(((Chart3D) obj).getId())) return true;
		}
		return false;
	}

	/**
	 * Follows equals: identity hash before an id exists, otherwise the class hash plus 17 times
	 * the id, e.g. id 3 gives Chart3D.class.hashCode() + 51.
	 */
	@Override
	public int hashCode() {
		if(getId()==null) return super.hashCode();
		return Chart3D.class.hashCode()+17*id.get();
	}

	@Override
	public String toString() {
		// Shows the localized name, not the id or the raw stored name.
		return getLocalName();
	}

	@Transient
	public String getIconUri() {
		return DEFAULT_ICON.toString();
	}

}
