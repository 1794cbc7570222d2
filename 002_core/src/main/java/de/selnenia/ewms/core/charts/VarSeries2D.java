package de.selnenia.ewms.core.charts;

import de.selnenia.ewms.core.charts.viewprefs.Series2DViewPrefs;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;
import de.selnenia.ui.utils.TextUtils;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;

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
 * Persisted series of a 2D chart bound to a variable. State lives in JavaFX properties so that UI
 * bindings see changes, and property access maps columns through the getters.
 */
@Entity
@Table(name = "ewms_charts_series")
@Access(AccessType.PROPERTY)
public class VarSeries2D implements UIModelElement, IVarSeries {

	/**
	 * Name of the data resource for this entity.
	 */
	public static final String DAO_NAMESPACE = "charts/chart2d/var_series";

	/**
	 * image icon URL.
	 */
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/charts/series.png");

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final ObjectProperty<YAxis> yAxis = new SimpleObjectProperty<>();
	private final ObjectProperty<SeriesGroup> seriesGroup = new SimpleObjectProperty<>();
	private final StringProperty title = new SimpleStringProperty();
	private final ObjectProperty<Variable> variable = new SimpleObjectProperty<>();
	private final ObjectProperty<VariableInstance> variableInstance = new SimpleObjectProperty<>();
	private final BooleanProperty durationCurve = new SimpleBooleanProperty();
	private final ObjectProperty<DurationCurveType> durationCurveType = new SimpleObjectProperty<>(DurationCurveType.Increment);
	private final ObjectProperty<SearchPolicy> searchPolicy = new SimpleObjectProperty<>(SearchPolicy.Auto);
	private final ObjectProperty<LineType> lineType = new SimpleObjectProperty<>(LineType.Solid);
	private final ObjectProperty<Integer> lineWidth = new SimpleObjectProperty<>();
	private final ObjectProperty<Color> defaultColor = new SimpleObjectProperty<>();
	private final ObjectProperty<ShapeType> shapeType = new SimpleObjectProperty<>(ShapeType.None);
	private final ObjectProperty<Integer> shapeSize = new SimpleObjectProperty<>();
	private final BooleanProperty showValuesBounds = new SimpleBooleanProperty();
	private final BooleanProperty showValuesLabels = new SimpleBooleanProperty();
	private final ObjectProperty<MeasuringUnitFormat> valueMeasuringUnitFormat = new SimpleObjectProperty<>();
	private final BooleanProperty isVisible = new SimpleBooleanProperty(true);
	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();
	private final BooleanProperty customData = new SimpleBooleanProperty();

	/**
	 * This is the inverse side of Series2DViewPrefs.series. Removing the series cascades the
	 * removal to its view prefs.
	 */
	private List<Series2DViewPrefs> seriesViewPrefs = new LinkedList<>();

	/**
	 * This field is not persisted and is lost when the entity is reloaded.
	 */
	private VarSeriesPointLabelGenerator customItemLabelGenerator;

	/**
	 * Default constructor.
	 */
	public VarSeries2D() {
	}

	/**
	 * Loading constructor.
	 * 
	 * @param id entity unique identifier.
	 */
	public VarSeries2D(int id) {
		// Nothing else is initialised here; the id is assigned directly for loading by key.
		this();
		setId(id);
	}

	/**
	 * Constructs series assigned to a series group.
	 * 
	 * @param title title for this series.
	 * @param group series group.
	 */
	public VarSeries2D(String title, SeriesGroup group) {
		setTitle(title);
		setSeriesGroup(group);
	}

	/**
	 * @param title title for this series.
	 * @param variable variable represented by this series.
	 * @param color default color for this series.
	 */
	public VarSeries2D(String title, Variable variable, Color color) {
		this(title, variable, color, LineType.Solid, null);
	}

	/**
	 * @param title title for this series.
	 * @param variable variable represented by this series.
	 * @param color default color for this series.
	 * @param lineWidth line width in pixels.
	 */
	public VarSeries2D(String title, Variable variable, Color color, Integer lineWidth) {
		this(title, variable, color, LineType.Solid, lineWidth);
	}

	/**
	 * @param title title for this series.
	 * @param variable variable represented by this series.
	 * @param color default color for this series.
	 * @param lineType type of line used to draw data points.
	 * @param lineWidth line width in pixels.
	 */
	public VarSeries2D(String title, Variable variable, Color color, LineType lineType, Integer lineWidth) {
		setTitle(title);
		setVariable(variable);
		setDefaultColor(color);
		setLineType(lineType);
		setLineWidth(lineWidth);
	}

	/**
	 * @param title title for this series.
	 * @param isCustomData flag indicating that this series is composition series.
	 * @param color default color for this series.
	 */
	public VarSeries2D(String title, boolean isCustomData, Color color) {
		this(title, isCustomData, color, LineType.Solid, null);
	}

	/**
	 * @param title title for this series.
	 * @param isCustomData flag indicating that this series is composition series.
	 * @param color default color for this series.
	 * @param lineWidth line width in pixels.
	 */
	public VarSeries2D(String title, boolean isCustomData, Color color, Integer lineWidth) {
		this(title, isCustomData, color, LineType.Solid, lineWidth);
	}

	/**
	 * @param title title for this series.
	 * @param isCustomData flag indicating that this series is composition series.
	 * @param color default color for this series.
	 * @param lineType type of line used to draw data points.
	 * @param lineWidth line width in pixels.
	 */
	public VarSeries2D(String title, boolean isCustomData, Color color, LineType lineType, Integer lineWidth) {
		setTitle(title);
		setCustomData(isCustomData);
		setDefaultColor(color);
		setLineType(lineType);
		setLineWidth(lineWidth);
	}

	/**
	 * @param title title for this series.
	 * @param isCustomData flag indicating that this series is composition series.
	 * @param color default color for this series.
	 * @param lineType type of line used to draw data points.
	 * @param lineWidth line width in pixels.
	 * @param shapeType type of shape to draw instead of point.
	 * @param shapeSize size of shape to draw instead of point.
	 */
	public VarSeries2D(String title, boolean isCustomData, Color color, LineType lineType, Integer lineWidth, ShapeType shapeType,
			Integer shapeSize) {
		// Shape settings are applied after the line settings, overriding the None default.
		this(title, isCustomData, color, lineType, lineWidth);
		setShapeType(shapeType);
		setShapeSize(shapeSize);
	}

	/*
	 * Getter/setter methods.
	 */

	/**
	 * Entity unique identifier. Can be {@code null} (unsaved yet).
	 *
	 * @return Integer
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_charts_series_sequence")
	@SequenceGenerator(name = "ewms_charts_series_sequence", sequenceName = "ewms_charts_series_sequence")
	public Integer getId() {
		return id.get();
	}

	/**
	 * Sets ID.
	 *
	 * @param id the id.
	 */
	protected void setId(int id) {
		this.id.set(id);
	}

	/**
	 * Id property.
	 *
	 * @return ObjectProperty<Integer>
	 */
	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	/**
	 * YAxis getter method.
	 *
	 * @return the yAxis
	 */
	@ManyToOne
	@JoinColumn(name = "y_axis", nullable = false)
	public YAxis getYAxis() {
		return yAxis.get();
	}

	/**
	 * YAxis setter method.
	 *
	 * @param yAxis the yAxis to set
	 */
	public void setYAxis(YAxis yAxis) {
		this.yAxis.set(yAxis);
	}

	/**
	 * YAxis property.
	 *
	 * @return ObjectProperty<YAxis>
	 */
	public final ObjectProperty<YAxis> yAxisProperty() {
		return yAxis;
	}

	/**
	 * Series group this entity associated with.
	 *
	 * @return SeriesGroup
	 */
	@ManyToOne
	@JoinColumn(name = "series_group", nullable = true)
	public SeriesGroup getSeriesGroup() {
		return seriesGroup.get();
	}

	/**
	 * Group setter method.
	 *
	 * @param group Group.
	 */
	public void setSeriesGroup(SeriesGroup group) {
		seriesGroup.set(group);
	}

	/**
	 * Group property.
	 *
	 * @return ObjectProperty<SeriesGroup>
	 */
	public final ObjectProperty<SeriesGroup> groupProperty() {
		return seriesGroup;
	}

	/**
	 * Title getter method.
	 *
	 * @return the title
	 */
	@Column(name = "title", columnDefinition = "TEXT")
	public String getTitle() {
		return title.get();
	}

	/**
	 * Local title getter method.
	 *
	 * @return Title in default locale.
	 */
	@Transient
	public final String getLocalTitle() {
		// ensure correct localization
		return LocaleText.tryParse(getTitle()).getTextOrDefault();
	}

	/**
	 * Title setter method.
	 *
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title.set(title);
	}

	/**
	 * Title property.
	 *
	 * @return StringProperty
	 */
	public final StringProperty titleProperty() {
		return title;
	}

	/**
	 * Series title.
	 * 
	 * @return result description title for this series.
	 */
	@Transient
	public final String getResultTitle() {
		// The fallback order is the local title, then the first line of the variable description,
		// then the variable's toString. Returns null only when there is no title and no variable.
		String title = getLocalTitle();

		if (title != null && !title.isEmpty()) {
			return title;
		} else if (getVariable() != null) {
			if (getVariable().getDescription() != null && !getVariable().getDescription().isEmpty()) {
				// use variable description
				return TextUtils.getFirstLine(getVariable().getDescription(), 50);
			} else { // use variable name.
				return getVariable().toString();
			}
		}

		return null;
	}

	/**
	 * Variable getter method.
	 *
	 * @return the variable
	 */
	@ManyToOne
	@JoinColumn(name = "variable", nullable = false)
	public Variable getVariable() {
		return variable.get();
	}

	/**
	 * Variable setter method.
	 *
	 * @param variable the variable to set
	 */
	public void setVariable(Variable variable) {
		this.variable.set(variable);
	}

	/**
	 * Variable property.
	 *
	 * @return ObjectProperty<Variable>
	 */
	public final ObjectProperty<Variable> variableProperty() {
		return variable;
	}

	/**
	 * Variable instance getter method.
	 *
	 * @return the variable instance
	 */
	@ManyToOne
	@JoinColumn(name = "variable_instance", nullable = true)
	public VariableInstance getVariableInstance() {
		return variableInstance.get();
	}

	/**
	 * VariableInstance setter method.
	 *
	 * @param variableInstance the VariableInstance to set
	 */
	public void setVariableInstance(VariableInstance variableInstance) {
		this.variableInstance.set(variableInstance);
	}

	/**
	 * Variable Instance property.
	 *
	 * @return ObjectProperty<VariableInstance>
	 */
	public final ObjectProperty<VariableInstance> variableInstanceProperty() {
		return variableInstance;
	}

	/**
	 * Is this series represents a duration curve.
	 *
	 * @return True if the series values a shown as a duration curve, false otherwise.
	 */
	@Column(name = "duration_curve", nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
	public boolean isDurationCurve() {
		// The column is non-null, so a missing stored value falls back to the column default of
		// FALSE.
		return durationCurve.get();
	}

	/**
	 * Configures whether this series represents a duration curve, or not.
	 *
	 * @param durationCurve flag indicating that series represents a duration curve.
	 */
	public void setDurationCurve(boolean durationCurve) {
		this.durationCurve.set(durationCurve);
	}

	/**
	 * DurationCurve property.
	 *
	 * @return BooleanProperty
	 */
	public final BooleanProperty durationCurveProperty() {
		return durationCurve;
	}

	/**
	 * Get duration curve value representation type.
	 *
	 * @return Duration curve value representation type.
	 */
	@Column(name = "duration_curve_type", nullable = false, columnDefinition = "INTEGER DEFAULT 0")
	public DurationCurveType getDurationCurveType() {
		return durationCurveType.get();
	}

	/**
	 * Configure duration curve value representation type.
	 * 
	 * @param durationCurveType value representation type.
	 */
	public void setDurationCurveType(DurationCurveType durationCurveType) {
		this.durationCurveType.set(durationCurveType);
	}

	/**
	 * Duration curve value representation type property.
	 *
	 * @return Duration curve value representation type property.
	 */
	public final ObjectProperty<DurationCurveType> durationCurveTypeProperty() {
		return durationCurveType;
	}

	/**
	 * Search policy.
	 *
	 * @return Search policy.
	 */
	@Column(name = "search_policy")
	public SearchPolicy getSearchPolicy() {
		return searchPolicy.get();
	}

	/**
	 * Set search policy.
	 *
	 * @param searchPolicy policy.
	 */
	public void setSearchPolicy(SearchPolicy searchPolicy) {
		this.searchPolicy.set(searchPolicy);
	}

	/**
	 * Search policy property.
	 *
	 * @return Property.
	 */
	public final ObjectProperty<SearchPolicy> searchPolicyProperty() {
		return searchPolicy;
	}

	/**
	 * Type of line shown between consecutive data points.
	 *
	 * @return Line type.
	 */
	@Column(name = "lineType", nullable = false)
	public LineType getLineType() {
		return lineType.get();
	}

	/**
	 * Sets type of line shown between consecutive data points.
	 *
	 * @param lineType type of line.
	 */
	public void setLineType(LineType lineType) {
		this.lineType.set(lineType);
	}

	/**
	 * LineType property.
	 *
	 * @return ObjectProperty<LineType>
	 */
	public final ObjectProperty<LineType> lineTypeProperty() {
		return lineType;
	}

	/**
	 * Getter for the line width.
	 *
	 * @return The line width.
	 */
	@Column(name = "line_width")
	public Integer getLineWidth() {
		return lineWidth.get();
	}

	/**
	 * Setter for the line width.
	 *
	 * @param lineWidth The line width to set.
	 */
	public void setLineWidth(Integer lineWidth) {
		this.lineWidth.set(lineWidth);
	}

	/**
	 * LineWidth property.
	 *
	 * @return Property.
	 */
	public final ObjectProperty<Integer> lineWidthProperty() {
		return lineWidth;
	}

	/**
	 * Getter defaultColor method.
	 *
	 * @return A defaultColor.
	 */
	@Override
	@Column(name = "default_color")
	public Color getDefaultColor() {
		return defaultColor.get();
	}

	/**
	 * DefaultColor setter method.
	 *
	 * @param color A defaultColor to set.
	 */
	public void setDefaultColor(Color color) {
		this.defaultColor.set(color);
	}

	/**
	 * DefaultColor property.
	 *
	 * @return Property.
	 */
	public final ObjectProperty<Color> defaultColorProperty() {
		return defaultColor;
	}

	/**
	 * Returns shape type to be drawn instead of point.
	 *
	 * @return Shape type to be drawn instead of point.
	 */
	@Column(name = "shape_type", nullable = false)
	public ShapeType getShapeType() {
		return shapeType.get();
	}

	/**
	 * Sets shape type to be drawn instead of point.
	 *
	 * @param shapeType the shapeType to set.
	 */
	public void setShapeType(ShapeType shapeType) {
		this.shapeType.set(shapeType);
	}

	/**
	 * ShapeType property.
	 *
	 * @return ObjectProperty<ShapeType>.
	 */
	public final ObjectProperty<ShapeType> shapeTypeProperty() {
		return shapeType;
	}

	/**
	 * Returns shape size to be drawn instead of point.
	 *
	 * @return Shape size to be drawn instead of point.
	 */
	@Column(name = "shape_size")
	public Integer getShapeSize() {
		return shapeSize.get();
	}

	/**
	 * Sets shape size to be drawn instead of point.
	 *
	 * @param shapeSize the shapeSize to set.
	 */
	public void setShapeSize(Integer shapeSize) {
		this.shapeSize.set(shapeSize);
	}

	/**
	 * ShapeSize property.
	 *
	 * @return ObjectProperty<Integer>.
	 */
	public final ObjectProperty<Integer> shapeSizeProperty() {
		return shapeSize;
	}

	/**
	 * If set to true then the lowest and highest values belonging to the plotted data are indicated.
	 *
	 * @return True if the bounds shown, false otherwise.
	 */
	@Column(name = "show_values_bounds", nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
	public boolean isShowValuesBounds() {
		return showValuesBounds.get();
	}

	/**
	 * Configures whether lower and higher values of plotted data should be indicated, or not.
	 *
	 * @param showValuesBounds flag indicating that values bounds need to be drawn.
	 */
	public void setShowValuesBounds(boolean showValuesBounds) {
		this.showValuesBounds.set(showValuesBounds);
	}

	/**
	 * ShowValuesBounds property.
	 *
	 * @return BooleanProperty.
	 */
	public final BooleanProperty showValuesBoundsProperty() {
		return showValuesBounds;
	}

	/**
	 * If set to true then labels of the plotted values are shown.
	 *
	 * @return True if the labels shown, false otherwise.
	 */
	@Column(name = "show_values_labels", nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
	public boolean isShowValuesLabels() {
		return showValuesLabels.get();
	}

	/**
	 * Configures whether labels of plotted values should be shown, or not.
	 *
	 * @param showValuesLabels flag indicating that labels need to be drawn.
	 */
	public void setShowValuesLabels(boolean showValuesLabels) {
		this.showValuesLabels.set(showValuesLabels);
	}

	/**
	 * ShowValuesLabels property.
	 *
	 * @return BooleanProperty.
	 */
	public final BooleanProperty showValuesLabelsProperty() {
		return showValuesLabels;
	}

	/**
	 * MeasuringUnitFormat for variable values.
	 *
	 * @return MeasuringUnitFormat for variable values
	 */
	@Column(name = "value_measuring_unit_format_id")
	public MeasuringUnitFormat getValueMeasuringUnitFormat() {
		return valueMeasuringUnitFormat.get();
	}

	/**
	 * Configures value format for this series.
	 *
	 * @param measuringUnitFormat measuring unit format.
	 */
	public void setValueMeasuringUnitFormat(MeasuringUnitFormat measuringUnitFormat) {
		this.valueMeasuringUnitFormat.set(measuringUnitFormat);
	}

	/**
	 * ValueMeasuringUnitFormat property.
	 *
	 * @return ValueMeasuringUnitFormat property
	 */
	public final ObjectProperty<MeasuringUnitFormat> valueMeasuringUnitFormatProperty() {
		return valueMeasuringUnitFormat;
	}

	/**
	 * Visibility control flag.
	 *
	 * @return True if this series is visible, false otherwise.
	 */
	@Column(name = "is_visible", nullable = false, columnDefinition = "BOOLEAN DEFAULT TRUE")
	public boolean isVisible() {
		return isVisible.get();
	}

	/**
	 * Configures visibility flag.
	 *
	 * @param isVisible series visibility flag.
	 */
	public void setVisible(boolean isVisible) {
		this.isVisible.set(isVisible);
	}

	/**
	 * IsVisible property.
	 *
	 * @return BooleanProperty
	 */
	@Transient
	public final BooleanProperty isVisibleProperty() {
		return isVisible;
	}

	/**
	 * Position of this series among all series.
	 *
	 * @return position of this series among all series.
	 */
	@Override
	@Column(name = "visual_order_position")
	public Integer getVisualOrderPosition() {
		return visualOrderPosition.get();
	}

	/**
	 * Configures position of this series among all series.
	 *
	 * @param visualOrderPosition position of this series among all series.
	 */
	public void setVisualOrderPosition(Integer visualOrderPosition) {
		this.visualOrderPosition.set(visualOrderPosition);
	}

	/**
	 * VisualOrderPosition property.
	 *
	 * @return ObjectProperty<Integer>.
	 */
	public final ObjectProperty<Integer> visualOrderPositionProperty() {
		return visualOrderPosition;
	}

	/**
	 * CustomData flag. Flag indicating that series data is a composition of other series.
	 *
	 * @return flag indicating that series dataset should be built using custom datasets.
	 */
	@Transient
	public final boolean isCustomData() {
		return customData.get();
	}

	/**
	 * Configures being composition series flag.
	 *
	 * @param isCustomData flag series data is a composition of other series.
	 */
	public void setCustomData(boolean isCustomData) {
		this.customData.set(isCustomData);
	}

	/**
	 * Custom item label generator for this series.
	 *
	 * @return custom item label generator.
	 */
	@Transient
	public final VarSeriesPointLabelGenerator getCustomItemLabelGenerator() {
		return customItemLabelGenerator;
	}

	/**
	 * Configures custom item label generator for this series.
	 *
	 * @param customItemLabelGenerator custom item label generator for this series.
	 */
	public void setCustomItemLabelGenerator(VarSeriesPointLabelGenerator customItemLabelGenerator) {
		this.customItemLabelGenerator = customItemLabelGenerator;
	}

	/**
	 * @return the seriesViewPrefs
	 */
	@OneToMany(mappedBy = "series", cascade = CascadeType.REMOVE)
	public List<Series2DViewPrefs> getSeriesViewPrefs() {
		return seriesViewPrefs;
	}

	/**
	 * @param seriesViewPrefs seriesViewPrefs to set
	 */
	protected void setSeriesViewPrefs(List<Series2DViewPrefs> seriesViewPrefs) {
		this.seriesViewPrefs = seriesViewPrefs;
	}

	/**
	 * Object equality test implementation.
	 * 
	 * @param obj object to compare.
	 * @return {@code true} if specified object equals to this instance.
	 */
	@Override
	public boolean equals(Object obj) {
		// An entity without an id is equal only to itself. Entities with an id are equal when
		// their ids match, regardless of other fields.
		if (this == obj) {
			return true;
		}

		if (obj instanceof VarSeries2D) {
			if (getId() == null) {
				return super.equals(obj);
			} else if (getId().equals(((VarSeries2D) obj).getId())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Object hashCode implementation.
	 * 
	 * @return hash code for this instance.
	 */
	@Override
	public int hashCode() {
		// The hash depends on the id, so saving an entity changes its hash code. Do not keep
		// unsaved instances in hash collections across a save.
		if (getId() == null) {
			return super.hashCode();
		} else {
			// id.get() is unboxed here, but it is non-null because of the check above.
			return VarSeries2D.class.hashCode() + 17 * id.get();
		}
	}

	/**
	 * Creates styled graphic node.
	 * 
	 * @param color color to apply.
	 * @param lineType line type to apply.
	 * @param shapeType shape type to apply.
	 * @return styled graphic node.
	 */
	public static Node createGraphic(Color color, LineType lineType, ShapeType shapeType) {
		// A null color falls back to black so that the stroke and fill always have a paint.
		if (color == null) {
			color = Color.BLACK;
		}

		// A 16 px line sample is built at width 1. The marker is built at 8 px and filled and
		// stroked in the same color.
		Shape line = (lineType != null ? lineType.createFXStroke(16, 1, color) : null);
		Shape shape = (shapeType != null ? shapeType.createFXShape(8, color, color) : null);

		// Returns null only when there is neither a line nor a marker, which happens for null
		// types or when both builders return null, as ShapeType.None does.
		if (line == null && shape == null) {
			return null;
		} else {
			Group group = new Group();
			if (line != null) {
				group.getChildren().add(line);
			}
			if (shape != null) {
				// The BorderPane centers the 8 px marker in a 16 by 16 box on top of the line
				// sample.
				BorderPane bp = new BorderPane(shape);
				bp.setPrefWidth(16);
				bp.setPrefHeight(16);
				group.getChildren().add(bp);
			}
			return group;
		}
	}

	/**
	 * @return short title for this element.
	 */
	@Override
	public String toString() {
		// Can return null when the series has neither a title nor a variable.
		return getResultTitle();
	}

	/**
	 * @see UIModelElement#getGraphic()
	 * @return image representing this object.
	 */
	@Override
	@Transient
	public Node getGraphic() {
		Node styledGraphik = createGraphic(getDefaultColor(), getLineType(), getShapeType());
		// Falls back to the static icon when createGraphic yields nothing.
		return styledGraphik != null ? styledGraphik : new ImageView(DEFAULT_ICON.toString());
	}

}
