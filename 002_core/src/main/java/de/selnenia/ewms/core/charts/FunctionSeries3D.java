/*
 * Persists one series of a Chart3D as a JPA entity with property access. It holds a required z
 * function and an optional w function, both Property references, plus a parameter string and a
 * measuring unit for each of the x, y, z and w axes. A title, a default colour and a visual order
 * position complete the entity. Every value is kept in a JavaFX property that the getters and
 * setters wrap, so UI bindings observe changes that JPA makes while loading. getGraphic draws a
 * colour swatch through VarSeries2D, and equality follows the same id rule as other entities.
 */
package de.selnenia.ewms.core.charts;

import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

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

@Entity
@Table(name = "ewms_charts_function_series3d")
@Access(AccessType.PROPERTY)
public class FunctionSeries3D implements UIModelElement, IdObject
{
	public static final String DAO_NAMESPACE = "charts/chart3d/function_series";
	/**
	 * Resolved once when the class loads; getGraphic shows it when no styled swatch can be built.
	 */
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/charts/series.png");

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	/**
	 * Holds the owning side of the many-to-one link to the chart, which is stored in the non-null
	 * chart column.
	 */
	private final ObjectProperty<Chart3D> chart = new SimpleObjectProperty<>();
	private final StringProperty title = new SimpleStringProperty();
	private final ObjectProperty<Color> defaultColor = new SimpleObjectProperty<>();
	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();
	/**
	 * The z function maps to a non-null column, while the w function's column accepts null, so a
	 * series may omit it.
	 */
	private final ObjectProperty<Property> zFunctionProperty = new SimpleObjectProperty<>();
	private final ObjectProperty<Property> wFunctionProperty = new SimpleObjectProperty<>();
	/**
	 * Each axis pairs a free parameter string with a MeasuringUnit, and each of the two values is
	 * stored in its own column.
	 */
	private final StringProperty xAxisParameter = new SimpleStringProperty();
	private final ObjectProperty<MeasuringUnit> xAxisMU = new SimpleObjectProperty<>();
	private final StringProperty yAxisParameter = new SimpleStringProperty();
	private final ObjectProperty<MeasuringUnit> yAxisMU = new SimpleObjectProperty<>();
	private final StringProperty zAxisParameter = new SimpleStringProperty();
	private final ObjectProperty<MeasuringUnit> zAxisMU = new SimpleObjectProperty<>();
	private final StringProperty wAxisParameter = new SimpleStringProperty();
	private final ObjectProperty<MeasuringUnit> wAxisMU = new SimpleObjectProperty<>();

	public FunctionSeries3D()
	{
	}

	/**
	 * The int is boxed into the Integer setter, so equals and hashCode use this id from the start.
	 */
	public FunctionSeries3D(int id)
	{
		setId(id);
	}

	public final ObjectProperty<Integer> idProperty()
	{
		return this.id;
	}

	/**
	 * Reads through idProperty(), which is final, so subclasses cannot swap the backing property
	 * that JPA fills.
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_charts_function_series3d_sequence")
	@SequenceGenerator(name = "ewms_charts_function_series3d_sequence", sequenceName = "ewms_charts_function_series3d_sequence")
	public Integer getId()
	{
		return idProperty().get();
	}

	protected void setId(Integer id)
	{
		idProperty().set(id);
	}

	public final ObjectProperty<Chart3D> chartProperty()
	{
		return this.chart;
	}

	/**
	 * The join column is non-null, so a chart must be set before the series is persisted.
	 */
	@ManyToOne
	@JoinColumn(name = "chart", nullable = false)
	public Chart3D getChart()
	{
		return chartProperty().get();
	}

	public void setChart(Chart3D chart)
	{
		chartProperty().set(chart);
	}

	public final StringProperty titleProperty()
	{
		return this.title;
	}

	@Column(name = "title", nullable = false, columnDefinition = "TEXT")
	public String getTitle()
	{
		return titleProperty().get();
	}

	@Transient
	public final String getLocalTitle()
	{
		return LocaleText.tryParse(getTitle()).getTextOrDefault();
	}

	public void setTitle(String title)
	{
		titleProperty().set(title);
	}

	public final ObjectProperty<Color> defaultColorProperty()
	{
		return this.defaultColor;
	}

	@Column(name = "default_color")
	public Color getDefaultColor()
	{
		return defaultColorProperty().get();
	}

	public void setDefaultColor(Color defaultColor)
	{
		defaultColorProperty().set(defaultColor);
	}

	public final ObjectProperty<Integer> visualOrderPositionProperty()
	{
		return this.visualOrderPosition;
	}

	/**
	 * The doubled name comes from the field itself being called zFunctionProperty.
	 */
	public ObjectProperty<Property> zFunctionPropertyProperty()
	{
		return this.zFunctionProperty;
	}

	/**
	 * Mapped to a non-null column, so a z function is required before saving.
	 */
	@ManyToOne
	@JoinColumn(name = "z_function", nullable = false)
	public Property getZFunctionProperty()
	{
		return zFunctionPropertyProperty().get();
	}

	public void setZFunctionProperty(Property functionProperty)
	{
		zFunctionPropertyProperty().set(functionProperty);
	}

	public ObjectProperty<Property> wFunctionPropertyProperty()
	{
		return this.wFunctionProperty;
	}

	/**
	 * Nullable, so series that lack a fourth dimension leave this unset.
	 */
	@ManyToOne
	@JoinColumn(name = "w_function", nullable = true)
	public Property getWFunctionProperty()
	{
		return wFunctionPropertyProperty().get();
	}

	public void setWFunctionProperty(Property functionProperty)
	{
		wFunctionPropertyProperty().set(functionProperty);
	}

	public StringProperty xAxisParameterProperty()
	{
		return this.xAxisParameter;
	}

	/**
	 * Stored as plain text in x_axis_param; the y, z and w unit accessors below follow the same
	 * pattern with their own columns.
	 */
	@Column(name = "x_axis_param")
	public String getXAxisParameter()
	{
		return xAxisParameterProperty().get();
	}

	public void setXAxisParameter(String xAxisParameter)
	{
		xAxisParameterProperty().set(xAxisParameter);
	}

	public ObjectProperty<MeasuringUnit> xAxisMUProperty()
	{
		return this.xAxisMU;
	}

	@Column(name = "x_axis_mu")
	public MeasuringUnit getXAxisMU()
	{
		return xAxisMUProperty().get();
	}

	public void setXAxisMU(MeasuringUnit xAxisMU)
	{
		xAxisMUProperty().set(xAxisMU);
	}

	public StringProperty yAxisParameterProperty()
	{
		return this.yAxisParameter;
	}

	@Column(name = "y_axis_param")
	public String getYAxisParameter()
	{
		return yAxisParameterProperty().get();
	}

	public void setYAxisParameter(String yAxisParameter)
	{
		yAxisParameterProperty().set(yAxisParameter);
	}

	public ObjectProperty<MeasuringUnit> yAxisMUProperty()
	{
		return this.yAxisMU;
	}

	@Column(name = "y_axis_mu")
	public MeasuringUnit getYAxisMU()
	{
		return yAxisMUProperty().get();
	}

	public void setYAxisMU(MeasuringUnit yAxisMU)
	{
		yAxisMUProperty().set(yAxisMU);
	}

	public StringProperty zAxisParameterProperty()
	{
		return this.zAxisParameter;
	}

	@Column(name = "z_axis_param")
	public String getZAxisParameter()
	{
		return zAxisParameterProperty().get();
	}

	public void setZAxisParameter(String zAxisParameter)
	{
		zAxisParameterProperty().set(zAxisParameter);
	}

	public ObjectProperty<MeasuringUnit> zAxisMUProperty()
	{
		return this.zAxisMU;
	}

	@Column(name = "z_axis_mu")
	public MeasuringUnit getZAxisMU()
	{
		return zAxisMUProperty().get();
	}

	public void setZAxisMU(MeasuringUnit zAxisMU)
	{
		zAxisMUProperty().set(zAxisMU);
	}

	public ObjectProperty<MeasuringUnit> wAxisMUProperty()
	{
		return this.wAxisMU;
	}

	/**
	 * Unlike the other three axes, the w axis exposes only its unit through accessors here.
	 */
	@Column(name = "w_axis_mu")
	public MeasuringUnit getWAxisMU()
	{
		return wAxisMUProperty().get();
	}

	public void setWAxisMU(MeasuringUnit wAxisParameterMU)
	{
		wAxisMUProperty().set(wAxisParameterMU);
	}

	@Override
	@Column(name = "visual_order_position")
	public Integer getVisualOrderPosition()
	{
		return visualOrderPositionProperty().get();
	}

	public void setVisualOrderPosition(Integer visualOrderPosition)
	{
		visualOrderPositionProperty().set(visualOrderPosition);
	}
	
	/**
	 * Asks VarSeries2D for a rectangle marker in the default colour with no line. If that call
	 * yields null, the method falls back to an ImageView of DEFAULT_ICON.
	 */
	@Override
	@Transient
	public Node getGraphic()
	{
		Node styledGraphik = VarSeries2D.createGraphic(getDefaultColor(), LineType.None,  ShapeType.Rectangle);
		return styledGraphik != null ? styledGraphik : new ImageView(DEFAULT_ICON.toString());
	}

	@Override
	public String toString()
	{
		return getLocalTitle();
	}

	/**
	 * An unsaved series equals only itself; once ids exist, two series with equal ids are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof FunctionSeries3D)
		{
			if (getId() == null)
			{
				return super.equals(obj);
			}
			if (getId().equals(((FunctionSeries3D) obj).getId()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Stays consistent with equals. For example, id 5 gives FunctionSeries3D.class.hashCode() +
	 * 85.
	 */
	@Override
	public int hashCode()
	{
		if (getId() == null)
		{
			return super.hashCode();
		}
		else
		{
			return FunctionSeries3D.class.hashCode() + 17 * this.id.get();
		}
	}
}
