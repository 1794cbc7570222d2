/*
 * Holds one persistent series of a 3D chart: each stored column lives in a JavaFX property, and
 * JPA reads and writes it through the getters and setters (property access), so loaded values go
 * straight into properties that the UI can bind. The series belongs to exactly one Chart3D. It
 * binds four axes, x, y, z and w, each to a Variable and, optionally, a VariableInstance. Once
 * persisted, an object's identity is its generated id. getGraphic, toString, equals and hashCode
 * all derive from the stored state and keep no extra fields.
 */
package de.selnenia.ewms.core.charts;

import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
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

/**
 * Variable Chart Series mit 4 verschiedenen Achsen
 * @see IVarSeries
 */
@Entity
@Table(name = "ewms_charts_var_series3d")
@Access(AccessType.PROPERTY)
public class VarSeries3D implements UIModelElement, IVarSeries, IdObject {

	public final static String DAO_NAMESPACE = "charts/chart3d/var_series";
	/**
	 * Resolved once when the class loads; getGraphic falls back to this icon when no colored
	 * swatch can be built.
	 */
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/charts/series.png");

	//region --- fields ---

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	/**
	 * Owning side of the link to the chart; the join column is NOT NULL, so a series must be given
	 * a chart before it is persisted.
	 */
	private final ObjectProperty<Chart3D> chart = new SimpleObjectProperty<>();
	private final StringProperty title = new SimpleStringProperty();
	private final ObjectProperty<Color> defaultColor = new SimpleObjectProperty<>();
	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();
	/**
	 * Each axis pairs a Variable with a VariableInstance. The x, y and z variables map to NOT NULL
	 * join columns. The w variable and all four instances map to nullable ones.
	 */
	private final ObjectProperty<Variable> xAxisVariable = new SimpleObjectProperty<>();
	private final ObjectProperty<VariableInstance> xAxisVariableInstance = new SimpleObjectProperty<>();
	private final ObjectProperty<Variable> yAxisVariable = new SimpleObjectProperty<>();
	private final ObjectProperty<VariableInstance> yAxisVariableInstance = new SimpleObjectProperty<>();
	private final ObjectProperty<Variable> zAxisVariable = new SimpleObjectProperty<>();
	private final ObjectProperty<VariableInstance> zAxisVariableInstance = new SimpleObjectProperty<>();
	private final ObjectProperty<Variable> wAxisVariable = new SimpleObjectProperty<>();
	private final ObjectProperty<VariableInstance> wAxisVariableInstance = new SimpleObjectProperty<>();

	//endregion

	//region --- ctors ---

	public VarSeries3D() {
		super();
	}

	/**
	 * Lets code build an object for an existing row. setId is protected, so outside this class and
	 * its subclasses the id otherwise only comes from the sequence.
	 */
	public VarSeries3D(int id) {
		this();
		setId(id);
	}

	//endregion

	//region --- Id field ---

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	/**
	 * Under property access the mapping annotations sit on the getters. The id is null until the
	 * sequence assigns one on persist, and equals and hashCode branch on that.
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_charts_var_series3d_sequence")
	@SequenceGenerator(name = "ewms_charts_var_series3d_sequence", sequenceName = "ewms_charts_var_series3d_sequence")
	public Integer getId() {
		return idProperty().get();
	}

	/**
	 * Protected, so callers cannot reassign the primary key; JPA and the id constructor use it.
	 */
	protected void setId(Integer id) {
		idProperty().set(id);
	}

	//endregion

	//region --- Chart field ---

	public final ObjectProperty<Chart3D> chartProperty() {
		return chart;
	}

	/**
	 * Reads the property value, so a chart set from the UI is the one that gets persisted.
	 */
	@ManyToOne
	@JoinColumn(name = "chart", nullable = false)
	public Chart3D getChart() {
		return chartProperty().get();
	}

	public void setChart(Chart3D chart) {
		chartProperty().set(chart);
	}

	//endregion

	//region --- Title field ---

	public final StringProperty titleProperty() {
		return title;
	}

	/**
	 * Stores the raw title text; getLocalTitle runs it through LocaleText to pick the text that is
	 * shown.
	 */
	@Column(name = "title", nullable = false, columnDefinition = "TEXT")
	public String getTitle() {
		return titleProperty().get();
	}

	@Transient
	public final String getLocalTitle() {return LocaleText.tryParse(getTitle()).getTextOrDefault();}

	public void setTitle(String title) {
		titleProperty().set(title);
	}

	//endregion

	//region --- defaultColor field ---

	public final ObjectProperty<Color> defaultColorProperty() {
		return defaultColor;
	}

	/**
	 * Besides being persisted, this color is the only input that varies the swatch built by
	 * getGraphic.
	 */
	@Override
	@Column(name = "default_color")
	public Color getDefaultColor() {
		return defaultColorProperty().get();
	}

	public void setDefaultColor(Color defaultColor) {
		defaultColorProperty().set(defaultColor);
	}

	//endregion

	//region --- visualOrderPosition field ---

	public final ObjectProperty<Integer> visualOrderPositionProperty() {
		return visualOrderPosition;
	}

	/**
	 * Has no initial value, so it stays null until a caller sets it.
	 */
	@Override
	@Column(name = "visual_order_position")
	public Integer getVisualOrderPosition() {
		return visualOrderPositionProperty().get();
	}

	public void setVisualOrderPosition(Integer visualOrderPosition) {
		visualOrderPositionProperty().set(visualOrderPosition);
	}

	//endregion

	//region --- xAxisVariable field ---

	public final ObjectProperty<Variable> xAxisVariableProperty() {
		return xAxisVariable;
	}

	/**
	 * Required: the x axis must always name a variable.
	 */
	@ManyToOne
	@JoinColumn(name = "x_axis_variable", nullable = false)
	public Variable getXAxisVariable() {
		return xAxisVariableProperty().get();
	}

	public void setXAxisVariable(Variable xAxisVariable) {
		xAxisVariableProperty().set(xAxisVariable);
	}

	//endregion

	//region --- xAxisVariableInstance field ---

	public final ObjectProperty<VariableInstance> xAxisVariableInstanceProperty() {
		return xAxisVariableInstance;
	}

	/**
	 * Optional refinement of the x variable; it may stay null.
	 */
	@ManyToOne
	@JoinColumn(name = "x_axis_variable_instance")
	public VariableInstance getXAxisVariableInstance() {
		return xAxisVariableInstanceProperty().get();
	}

	public void setXAxisVariableInstance(VariableInstance xAxisVariableInstance) {
		xAxisVariableInstanceProperty().set(xAxisVariableInstance);
	}

	//endregion

	//region --- yAxisVariable field ---

	public final ObjectProperty<Variable> yAxisVariableProperty() {
		return yAxisVariable;
	}

	@ManyToOne
	@JoinColumn(name = "y_axis_variable", nullable = false)
	public Variable getYAxisVariable() {
		return yAxisVariableProperty().get();
	}

	public void setYAxisVariable(Variable yAxisVariable) {
		yAxisVariableProperty().set(yAxisVariable);
	}

	//endregion

	//region --- yAxisVariableInstance field ---

	public final ObjectProperty<VariableInstance> yAxisVariableInstanceProperty() {
		return yAxisVariableInstance;
	}

	@ManyToOne
	@JoinColumn(name = "y_axis_variable_instance")
	public VariableInstance getYAxisVariableInstance() {
		return yAxisVariableInstanceProperty().get();
	}

	public void setYAxisVariableInstance(VariableInstance yAxisVariableInstance) {
		yAxisVariableInstanceProperty().set(yAxisVariableInstance);
	}

	//endregion

	//region --- zAxisVariable field ---

	public final ObjectProperty<Variable> zAxisVariableProperty() {
		return zAxisVariable;
	}

	@ManyToOne
	@JoinColumn(name = "z_axis_variable", nullable = false)
	public Variable getZAxisVariable() {
		return zAxisVariableProperty().get();
	}

	public void setZAxisVariable(Variable zAxisVariable) {
		zAxisVariableProperty().set(zAxisVariable);
	}

	//endregion

	//region --- zAxisVariableInstance field ---

	public final ObjectProperty<VariableInstance> zAxisVariableInstanceProperty() {
		return zAxisVariableInstance;
	}

	@ManyToOne
	@JoinColumn(name = "z_axis_variable_instance")
	public VariableInstance getZAxisVariableInstance() {
		return zAxisVariableInstanceProperty().get();
	}

	public void setZAxisVariableInstance(VariableInstance zAxisVariableInstance) {
		zAxisVariableInstanceProperty().set(zAxisVariableInstance);
	}

	//endregion

	//region --- wAxisVariable field ---

	public final ObjectProperty<Variable> wAxisVariableProperty() {
		return wAxisVariable;
	}

	/**
	 * Unlike x, y and z, the w variable is explicitly nullable, so a series may use only three
	 * axes.
	 */
	@ManyToOne
	@JoinColumn(name = "w_axis_variable", nullable = true)
	public Variable getWAxisVariable() {
		return wAxisVariableProperty().get();
	}

	public void setWAxisVariable(Variable wAxisVariable) {
		wAxisVariableProperty().set(wAxisVariable);
	}

	//endregion

	//region --- wAxisVariableInstance field ---

	public final ObjectProperty<VariableInstance> wAxisVariableInstanceProperty() {
		return wAxisVariableInstance;
	}

	@ManyToOne
	@JoinColumn(name = "w_axis_variable_instance")
	public VariableInstance getWAxisVariableInstance() {
		return wAxisVariableInstanceProperty().get();
	}

	public void setWAxisVariableInstance(VariableInstance wAxisVariableInstance) {
		wAxisVariableInstanceProperty().set(wAxisVariableInstance);
	}

	//endregion

	@Transient
	@Override
	public Node getGraphic() {
		// Reuses the 2D series factory with no line and a rectangle shape, so the swatch differs
		// between series only by default color.
		Node styledGraphik = VarSeries2D.createGraphic(getDefaultColor(), LineType.None, ShapeType.Rectangle);
		// If the factory returns null, the packaged icon is shown instead.
		return styledGraphik != null ? styledGraphik : new ImageView(DEFAULT_ICON.toString());
	}

	@Override
	public String toString() {
		// Lists and combo boxes that render objects by toString show the localized title.
		return getLocalTitle();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof VarSeries3D) {
			// Unsaved series fall back to Object identity, so two new objects are never equal,
			// even with the same fields.
			if (getId() == null) {
				return super.equals(obj);
			} else {
				// Saved series compare by id alone: two objects with id 5 are equal even if their
				// titles differ. An argument with a null id yields false.
				if (getId().equals(((VarSeries3D) obj).getId())) {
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
			// Matches equals for saved objects: the same id gives the same hash. For example, id 3
			// adds 51 to the class hash.
			return VarSeries3D.class.hashCode() + 17 * id.get();
		}
	}

}
