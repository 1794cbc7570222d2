/*
 * Persistent display settings for one axis of a 2D chart view: the unit shown, whether values are
 * absolute, and optional lower and upper bounds. An entry with no YAxis stands for the chart's X
 * axis, and an entry with a YAxis stands for that Y axis. getLocalTitle, getGraphic and the
 * lookups in Chart2DViewPrefs all branch on this difference. Each value sits in a JavaFX property
 * so UI controls can bind to it. Because the access type is PROPERTY, JPA reads and writes the
 * values through the getters and setters.
 */
package de.selnenia.ewms.core.charts.viewprefs;

import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;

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
@Table(name = "ewms_charts_viewprefs_axis")
@Access(AccessType.PROPERTY)
public class AxisViewPrefs implements UIModelElement, IdObject {

	public static final String DAO_NAMESPACE = "axis_view_prefs";

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<Integer>();
	private final ObjectProperty<Chart2DViewPrefs> chartViewPrefs = new SimpleObjectProperty<Chart2DViewPrefs>();
	private final ObjectProperty<YAxis> yAxis = new SimpleObjectProperty<YAxis>();
	private final ObjectProperty<MeasuringUnit> measuringUnit = new SimpleObjectProperty<MeasuringUnit>();
	private final BooleanProperty isAbsolute = new SimpleBooleanProperty(false);
	private final ObjectProperty<Double> lowerRange = new SimpleObjectProperty<Double>();
	private final ObjectProperty<Double> upperRange = new SimpleObjectProperty<Double>();

	public AxisViewPrefs() {
	}

	/**
	 * Sets only the id. The chart prefs, axis and unit stay null.
	 */
	public AxisViewPrefs(int queryId) {
		this();
		setId(queryId);
	}

	/**
	 * Builds the X-axis entry. No YAxis is set, so getYAxis stays null and every lookup treats
	 * this entry as the X axis.
	 */
	public AxisViewPrefs(Chart2DViewPrefs parentChartDef, MeasuringUnit xAxisMeasuringUnit) {
		this();
		setChartViewPrefs(parentChartDef);
		setMeasuringUnit(xAxisMeasuringUnit);
	}

	public AxisViewPrefs(Chart2DViewPrefs parentChartDef, YAxis axisDef, MeasuringUnit measuringUnit) {
		this();
		setChartViewPrefs(parentChartDef);
		setYAxis(axisDef);
		setMeasuringUnit(measuringUnit);
	}

	@Override
	@Id
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator = "ewms_charts_viewprefs_axis_sequence")
	@SequenceGenerator(name = "ewms_charts_viewprefs_axis_sequence", sequenceName = "ewms_charts_viewprefs_axis_sequence")
	public Integer getId() { return id.get(); }
	public void setId(int id) { this.id.set(id);	}

	@ManyToOne
	@JoinColumn(name = "chart_view_prefs", nullable = false)
	public Chart2DViewPrefs getChartViewPrefs() { return chartViewPrefs.get(); }
	public void setChartViewPrefs(Chart2DViewPrefs chartDef) { chartViewPrefs.set(chartDef); }

	/**
	 * A Y entry takes its title from its YAxis. An X entry falls back to the X-axis title of the
	 * owning chart, so it needs its chart prefs and chart set before this is called.
	 */
	@Transient
	public final String getLocalTitle() {
		 if(getYAxis() != null)
			 return getYAxis().getLocalTitle();
		 else
			 return getChartViewPrefs().getChart().getLocalXAxisTitle();
	}
	/**
	 * Appends the unit's simple display text in brackets. For example, title "Power" with unit
	 * text "kW" gives "Power [kW]", while a null or empty title gives just "[kW]". The measuring
	 * unit must be set, because it is dereferenced on both branches.
	 */
	@Transient
	public final String getFullTitle() {
		final String title = getLocalTitle();
		if(title != null && !title.isEmpty()) {
			return String.format("%s [%s]", title, getMeasuringUnit().getDisplayUnitText(DisplayUnitFormat.SIMPLE));
		} else
			return String.format("[%s]", getMeasuringUnit().getDisplayUnitText(DisplayUnitFormat.SIMPLE));
	}
	
	@ManyToOne
	@JoinColumn(name = "axis_definition", nullable = true)
	public YAxis getYAxis() { return yAxis.get(); }
	public void setYAxis(YAxis myAxis) { this.yAxis.set(myAxis); }

	@Column(name = "measuring_unit_id", nullable = false)
	public MeasuringUnit getMeasuringUnit() { return measuringUnitProperty().get(); }
	public void setMeasuringUnit(MeasuringUnit mu) { this.measuringUnitProperty().set(mu); }
	public final ObjectProperty<MeasuringUnit> measuringUnitProperty() { return measuringUnit; }

	@Column(name = "is_absolute", nullable = false)
	public boolean isAbsolute() { return isAbsoluteProperty().get(); }
	public void setAbsolute(boolean isAbs) { this.isAbsoluteProperty().set(isAbs); }
	@Transient
	public final BooleanProperty isAbsoluteProperty() { return isAbsolute; }

	/**
	 * Both bounds are boxed Doubles and may be null. No order between the lower and upper bound is
	 * enforced here.
	 */
	@Column(name = "lower_range")
	public Double getLowerRange() { return lowerRangeProperty().get(); }
	public void setLowerRange(Double lowerRange) { lowerRangeProperty().set(lowerRange); }
	public final ObjectProperty<Double> lowerRangeProperty() { return lowerRange; }

	@Column(name = "upper_range")
	public Double getUpperRange() { return upperRangeProperty().get(); }
	public void setUpperRange(Double upperRange) { upperRangeProperty().set(upperRange); }
	public final ObjectProperty<Double> upperRangeProperty() { return upperRange; }
	
	/**
	 * Uses the bare local title without the unit, so lists show the same text as the axis title.
	 */
	@Override
	public String toString() {
		return getLocalTitle();
	}

	/**
	 * Builds a new bold label on each call: "Y" for Y-axis entries and "X" for the X entry, each
	 * in its own colour. The label has 5 px of padding on the left and right.
	 */
	@Transient
	@Override
	public Node getGraphic() {
		Label xyLabel = new Label();
		if(getYAxis() != null) {
			xyLabel.setText("Y");
			xyLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: cornflowerblue;");
		} else {
			xyLabel.setText("X");
			xyLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: chocolate;");
		}
		
		xyLabel.setPadding(new Insets(0, 5, 0, 5));
		
		return xyLabel; 
		
	}

	/**
	 * Copies every setting except the id into a new entry owned by cvp. The YAxis and
	 * MeasuringUnit references are shared, not copied. With no id set, the copy gets its own
	 * generated id when it is persisted.
	 */
	public AxisViewPrefs clone(Chart2DViewPrefs cvp) {
		final AxisViewPrefs clone = new AxisViewPrefs();
		
		clone.setChartViewPrefs(cvp);
		clone.setYAxis(getYAxis());
		clone.setMeasuringUnit(getMeasuringUnit());
		clone.setAbsolute(isAbsolute());
		clone.setLowerRange(getLowerRange());
		clone.setUpperRange(getUpperRange());
		
		return clone;
	}

}
