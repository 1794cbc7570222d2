/*
 * JPA entity for a phase type that belongs to a timeline, mapped through its getters onto JavaFX
 * properties that UI code can bind to. The database id comes from a sequence, but equality and
 * hashing use only timeline and key, which matches the table's unique constraint on those two
 * columns. For display, toString yields the localized name parsed from the stored name, and
 * getGraphic builds a 10-pixel chart symbol from the shape type and color. hashCode and equals
 * dereference timeline and key, so both must be set before an instance is hashed or compared.
 */
package de.selnenia.ewms.core.time;

import de.selnenia.ewms.core.charts.ShapeType;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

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
 * Defines a phase type of a time line (see {@link Timeline}).<br>
 * Each phase type has a key that is unique within its time line.
 */
@Entity
@Table(name = "ewms_timeline_phase_type", uniqueConstraints = @UniqueConstraint(columnNames = { "timeline", "key" }))
@Access(AccessType.PROPERTY)
public class PhaseType implements UIModelElement, IdObject {

	public static final String DAO_NAMESPACE = "phase_type";


	private ObjectProperty<Integer> id = new SimpleObjectProperty<Integer>();

	private ObjectProperty<Timeline> timeline = new SimpleObjectProperty<Timeline>();

	private StringProperty key = new SimpleStringProperty();

	private StringProperty name = new SimpleStringProperty();

	private StringProperty description = new SimpleStringProperty();

	private ObjectProperty<Color> chartColor = new SimpleObjectProperty<Color>();

	private ObjectProperty<ShapeType> chartShapeType = new SimpleObjectProperty<ShapeType>();

	public PhaseType() {
	}

	// Sets only the id; timeline and key stay null, and equals and hashCode need them.
	public PhaseType(int id) {
		this.setId(id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_timeline_phase_type_sequence")
	@SequenceGenerator(name = "ewms_timeline_phase_type_sequence", sequenceName = "ewms_timeline_phase_type_sequence")
	public Integer getId() {
		return this.id.get();
	}

	/**
	 * @param id the id to set
	 */
	protected void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return this.id;
	}

	/**
	 * @return the timeline
	 */
	@ManyToOne
	@JoinColumn(name = "timeline")
	public Timeline getTimeline() {
		return this.timeline.get();
	}

	/**
	 * @param timeline the timeline to set
	 */
	public void setTimeline(Timeline timeline) {
		this.timeline.set(timeline);
	}

	public ObjectProperty<Timeline> timelineProperty() {
		return this.timeline;
	}

	/**
	 * @return the key
	 */
	@Column(name = "key")
	public String getKey() {
		return this.key.get();
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key.set(key);
	}

	public StringProperty keyProperty() {
		return this.key;
	}

	/**
	 * @return the localized name
	 */
	@Transient
	public String getLocalName() {
		return LocaleText.tryParse(this.getName()).getTextOrDefault();
	}

	/**
	 * @return the name
	 */
	@Column(name = "name", nullable = false)
	public String getName() {
		return this.name.get();
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name.set(name);
	}

	/**
	 * @return the name property
	 */
	public StringProperty nameProperty() {
		return this.name;
	}

	/**
	 * @return the description
	 */
	@Column(name = "description", columnDefinition = "TEXT")
	public String getDescription() {
		return this.description.get();
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description.set(description);
	}

	public StringProperty descriptionProperty() {
		return this.description;
	}

	@Column(name = "chart_color")
	public Color getChartColor() {
		return this.chartColor.get();
	}

	public void setChartColor(Color chartColor) {
		this.chartColor.set(chartColor);
	}

	public ObjectProperty<Color> chartColorProperty() {
		return this.chartColor;
	}

	@Column(name = "chart_shape_type")
	public ShapeType getChartShapeType() {
		return this.chartShapeType.get();
	}

	public void setChartShapeType(ShapeType shapeType) {
		this.chartShapeType.set(shapeType);
	}

	public ObjectProperty<ShapeType> chartShapeTypeProperty() {
		return this.chartShapeType;
	}

	@Transient
	public String getIconUri() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return this.getLocalName();
	}

	@Override
	@Transient
	public Node getGraphic() {
		if(this.getChartShapeType() == null) {
			return new Rectangle(10, 10, this.getChartColor());
		}
		return this.getChartShapeType().createFXShape(10, Color.BLACK, this.getChartColor());
	}

	@Override
	public int hashCode() {
		// Uses only key and timeline, which keeps it consistent with equals. The terms are
		// multiplied in int arithmetic and may wrap: key hash 2 and timeline hash 3 add
		// 17*2*17*17*3 = 29478 to the class hash.
		return PhaseType.class.hashCode() + 17 * this.getKey().hashCode() * 17 * 17 * this.getTimeline().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false; subclass instances can
		// still be equal.
		if(!(obj instanceof PhaseType)) {
			return false;
		}
		PhaseType pt = (PhaseType)obj;
		// Equal when timeline and key are equal, whatever the ids; a null timeline or key on this
		// side throws NullPointerException.
		if(this.getTimeline().equals(pt.getTimeline()) && this.getKey().equals(pt.getKey())) {
			return true;
		}
		return false;
	}

}
