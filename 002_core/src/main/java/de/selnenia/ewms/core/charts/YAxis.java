/*
 * Holds one persistent y-axis of a 2D chart: its title, physical unit, optional default measuring
 * unit, side, color, default renderer and display order, each kept in a JavaFX property that JPA
 * accesses through getters and setters. It also exposes three inverse one-to-many lists, series
 * groups, 2D series and axis view preferences, which the other entities own through their YAxis
 * field. Deleting an axis cascades the removal to them. Equality follows the generated id once the
 * axis is saved.
 */
package de.selnenia.ewms.core.charts;

import de.selnenia.ewms.core.charts.viewprefs.AxisViewPrefs;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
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

@Entity
@Table(name = "ewms_charts_yaxis")
@Access(AccessType.PROPERTY)
public class YAxis implements UIModelElement, IdObject {

	public final static String DAO_NAMESPACE = "charts/chart2d/yaxis";
	/**
	 * Loaded once; getIconUri returns it as a string.
	 */
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/charts/axis-three.png");

	//region --- fields ---

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final ObjectProperty<Chart2D> chart = new SimpleObjectProperty<>();
	/**
	 * Starts as Line so a new axis already meets the NOT NULL constraint of the default renderer
	 * column.
	 */
	private final ObjectProperty<RendererType> defaultRendererType = new SimpleObjectProperty<>(RendererType.Line);
	private final StringProperty title = new SimpleStringProperty();
	private final ObjectProperty<PhysicalUnit> physicalUnit = new SimpleObjectProperty<>();
	private final ObjectProperty<MeasuringUnit> defaultMeasuringUnit = new SimpleObjectProperty<>();
	/**
	 * Starts as Left, matching the column default of 0, which is the ordinal of Left in
	 * YAxisLocation.
	 */
	private final ObjectProperty<YAxisLocation> axisLocation = new SimpleObjectProperty<>(YAxisLocation.Left);
	private final ObjectProperty<Color> color = new SimpleObjectProperty<>();
	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();

	/**
	 * Starts as empty lists, so a new axis has no children. On load, JPA replaces them through the
	 * protected setters.
	 */
	private List<SeriesGroup> seriesGroups = new LinkedList<>();
	private List<VarSeries2D> series = new LinkedList<>();
	private List<AxisViewPrefs> axesViewPrefs = new LinkedList<>();

	//endregion

	//region --- ctors ---

	public YAxis() {
		super();
	}

	/**
	 * Builds an object for an existing row, since setId is protected.
	 */
	public YAxis(int id) {
		this();
		setId(id);
	}

	//endregion

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_charts_yaxis_sequence")
	@SequenceGenerator(name = "ewms_charts_yaxis_sequence", sequenceName = "ewms_charts_yaxis_sequence")
	public Integer getId() {
		return id.get();
	}

	/**
	 * Takes a primitive int, so the id can be set but never cleared back to null through this
	 * method.
	 */
	protected void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	@ManyToOne
	@JoinColumn(name = "chart", nullable = false)
	public Chart2D getChart() {
		return chart.get();
	}

	public void setChart(Chart2D chart) {
		this.chart.set(chart);
	}

	public final ObjectProperty<Chart2D> chartProperty() {
		return chart;
	}

	/**
	 * Required column; the field default keeps new axes valid.
	 */
	@Column(name = "default_renderer_type", nullable = false)
	public RendererType getDefaultRendererType() {
		return defaultRendererType.get();
	}

	public void setDefaultRendererType(RendererType rendererType) {
		defaultRendererType.set(rendererType);
	}

	public final ObjectProperty<RendererType> defaultRendererTypeProperty() {
		return defaultRendererType;
	}

	@Column(name = "title", nullable = false, columnDefinition = "TEXT")
	public String getTitle() {
		return title.get();

	}

	/**
	 * Transient so property access does not map it. It parses the stored title the same way
	 * VarSeries3D does.
	 */
	@Transient
	public final String getLocalTitle() {
		return LocaleText.tryParse(getTitle()).getTextOrDefault();
	}

	public void setTitle(String title) {
		this.title.set(title);
	}

	public final StringProperty titleProperty() {
		return title;
	}

	//region --- physicalUnit field ---

	@Column(name = "physical_unit_id", nullable = false)
	public PhysicalUnit getPhysicalUnit() {
		// Required: the physical unit column is NOT NULL, while the default measuring unit below
		// is optional.
		return physicalUnit.get();
	}

	public void setPhysicalUnit(PhysicalUnit physicalUnit) {
		this.physicalUnit.set(physicalUnit);
	}

	public final ObjectProperty<PhysicalUnit> physicalUnitProperty() {
		return physicalUnit;
	}
	//endregion

	@Column(name = "default_measuring_unit_id")
	public MeasuringUnit getDefaultMeasuringUnit() {
		return defaultMeasuringUnit.get();
	}

	public void setDefaultMeasuringUnit(MeasuringUnit measuringUnit) {
		defaultMeasuringUnit.set(measuringUnit);
	}

	public final ObjectProperty<MeasuringUnit> defaultMeasuringUnitProperty() {
		return defaultMeasuringUnit;
	}

	//region --- axisLocation ---

	@Column(name = "axis_location", nullable = false, columnDefinition = "INTEGER DEFAULT 0")
	public YAxisLocation getAxisLocation() {
		// The enum is stored as an integer ordinal, so the order of YAxisLocation constants
		// defines the stored values.
		return axisLocation.get();
	}

	public void setAxisLocation(YAxisLocation axisLocation) {
		this.axisLocation.set(axisLocation);
	}

	public final ObjectProperty<YAxisLocation> axisLocationProperty() {
		return axisLocation;
	}

	//endregion

	//region --- color ---

	@Column(name = "color")
	public Color getColor() {
		return color.get();
	}

	public void setColor(Color color) {
		this.color.set(color);
	}

	public final ObjectProperty<Color> colorProperty() {
		return color;
	}

	//endregion

	//region --- visualOrderPosition field ---

	@Override
	@Column(name = "visual_order_position")
	public Integer getVisualOrderPosition() {
		// Overrides the interface getter and has no initial value.
		return visualOrderPosition.get();
	}

	public void setVisualOrderPosition(Integer position) {
		this.visualOrderPosition.set(position);
	}

	public final ObjectProperty<Integer> visualOrderPositionProperty() {
		return visualOrderPosition;
	}

	//endregion

	//region --- 1:n relations ---

	@OneToMany(mappedBy = "YAxis", cascade = CascadeType.REMOVE)
	public List<SeriesGroup> getSeriesGroups() {
		// mappedBy "YAxis" makes SeriesGroup the owning side, so adding to this list alone writes
		// nothing. Deleting the axis removes its groups.
		return seriesGroups;
	}

	protected void setSeriesGroups(List<SeriesGroup> seriesGroups) {
		this.seriesGroups = seriesGroups;
	}

	/**
	 * Same inverse mapping for 2D series: their YAxis field decides membership, and removing the
	 * axis removes them.
	 */
	@OneToMany(mappedBy = "YAxis", cascade = CascadeType.REMOVE)
	public List<VarSeries2D> getSeries() {
		return series;
	}

	protected void setSeries(List<VarSeries2D> series) {
		this.series = series;
	}

	/**
	 * View preferences follow the same rule and are deleted together with the axis.
	 */
	@OneToMany(mappedBy = "YAxis", cascade = CascadeType.REMOVE)
	public List<AxisViewPrefs> getAxesViewPrefs() {
		return axesViewPrefs;
	}

	protected void setAxesViewPrefs(List<AxisViewPrefs> axesViewPrefs) {
		this.axesViewPrefs = axesViewPrefs;
	}

	//endregion

	@Override
	public String toString() {
		return getLocalTitle();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof YAxis) {
			// Unsaved axes equal only themselves through Object identity.
			if (getId() == null) {
				return super.equals(obj);
			} else {
				// Saved axes with the same id are equal whatever their other fields hold.
				if (getId().equals(((YAxis) obj).getId())) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		if (getId() == null) {
			return super.hashCode();
		} else {
			// Consistent with equals: an id of 2 gives the class hash plus 34.
			return YAxis.class.hashCode() + 17 * id.get();
		}
	}

	@Transient
	public String getIconUri() {
		// Every axis returns the same packaged icon, whatever its state.
		return DEFAULT_ICON.toString();
	}

}
