/*
 * Persistent group of VarSeries2D series drawn on one Y axis with a shared renderer type, which
 * defaults to Line. Each series references its group, and the series list is the inverse view of
 * that link, so removing a group also removes its series. Values live in JavaFX properties that
 * JPA reads and writes through the getters under property access. Equality rests on the database
 * id once one is assigned. Display text and icon fall back on the renderer type.
 */
package de.selnenia.ewms.core.charts;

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
 * Sammlung von Series mit einer eigenen Darstellung
 */
@Entity
@Table(name = "ewms_charts_series_group")
@Access(AccessType.PROPERTY)
public class SeriesGroup implements UIModelElement, IdObject {
	public static final String DAO_NAMESPACE = "charts/seriesgroup";
	/**
	 * All three icon URLs are resolved once when the class loads.
	 */
	public static final URL LINE_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/charts/seriesgroup-line.png");
	public static final URL BAR_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/charts/seriesgroup-bar.png");
	public static final URL STACK_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/charts/seriesgroup-area.png");

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<Integer>();
	/**
	 * The field is named axis, but under property access the mapped property comes from the
	 * getYAxis/setYAxis pair, so those two names must keep matching.
	 */
	private final ObjectProperty<YAxis> axis = new SimpleObjectProperty<YAxis>();
	private final StringProperty name = new SimpleStringProperty();
	/**
	 * A new group renders as Line until setType changes it. The column does not allow null.
	 */
	private final ObjectProperty<RendererType> type = new SimpleObjectProperty<RendererType>(
		RendererType.Line);
	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<Integer>();

	/**
	 * The provider can replace this list through setSeries when loading. It holds the series whose
	 * seriesGroup is this group.
	 */
	private List<VarSeries2D> series = new LinkedList<VarSeries2D>();

	public SeriesGroup() {
		super();
	}

	public SeriesGroup(int id) {
		this();
		setId(id);
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_charts_series_group_sequence")
	@SequenceGenerator(name = "ewms_charts_series_group_sequence", sequenceName = "ewms_charts_series_group_sequence")
	@Override
	public Integer getId() {
		return id.get();
	}

	protected void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return this.id;
	}

	/**
	 * Required when stored: each group must reference one YAxis.
	 */
	@ManyToOne()
	@JoinColumn(name = "y_axis", nullable = false)
	public YAxis getYAxis() {
		return axis.get();
	}

	public void setYAxis(YAxis axis) {
		this.axis.set(axis);
	}

	public final ObjectProperty<YAxis> yAxisProperty() {
		return this.axis;
	}

	/**
	 * @return Intern gebräuchlicher Name
	 */
	@Column(name = "name", columnDefinition = "TEXT")
	public String getName() {
		return name.get();
	}

	@Transient
	public final String getLocalName() {
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	@Column(name = "type", nullable = false)
	public RendererType getType() {
		return type.get();
	}

	public void setType(RendererType type) {
		this.type.set(type);
	}

	public final ObjectProperty<RendererType> typeProperty() {
		return this.type;
	}

	@Column(name = "visual_order_position")
	@Override
	public Integer getVisualOrderPosition() {
		return visualOrderPosition.get();
	}

	public void setVisualOrderPosition(Integer visualOrderPosition) {
		this.visualOrderPosition.set(visualOrderPosition);
	}

	public final ObjectProperty<Integer> visualOrderPositionProperty() {
		return this.visualOrderPosition;
	}

	/**
	 * Inverse side of VarSeries2D.seriesGroup, so adding a series here alone writes nothing.
	 * Removing the group cascades the removal to these series.
	 */
	@OneToMany(mappedBy = "seriesGroup", cascade = CascadeType.REMOVE)
	public List<VarSeries2D> getSeries() {
		return series;
	}

	protected void setSeries(List<VarSeries2D> series) {
		this.series = series;
	}

	/**
	 * Uses the enum constant name when the localized name is null or empty. For example, an
	 * unnamed group of type Line shows "Line".
	 */
	@Override
	public String toString() {
		return getLocalName() == null || getLocalName().isEmpty() ? getType().name() : getLocalName();
	}

	/**
	 * Without an id, only the same object is equal. Otherwise any SeriesGroup with the same id
	 * matches.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SeriesGroup) {
			if (getId() == null) {
				return super.equals(obj);
			}
			if (getId().equals(((SeriesGroup)obj).getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Kept in step with equals. For example, id 2 gives SeriesGroup.class.hashCode() + 34.
	 */
	@Override
	public int hashCode() {
		if (getId() == null) {
			return super.hashCode();
		}
		return SeriesGroup.class.hashCode() + 17 * id.get();
	}

	/**
	 * Delegates to the renderer type's own icon, and returns null when no type is set.
	 */
	@Transient
	public String getIconUri() {
		if (getType() != null) {
			return getType().getIconUri();
		}
		return null;
	}
}
