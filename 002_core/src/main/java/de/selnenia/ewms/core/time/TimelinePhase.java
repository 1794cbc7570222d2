/*
 * Persists a timeline phase as a JPA entity whose state lives in JavaFX properties, so one object
 * serves both the database and observing UI controls. With property access, the persistence
 * provider reads and writes through the getters and setters, which read and set those properties.
 * getGraphic and textProperty derive display values from the phase type and the stored label, and
 * they follow later changes to them. Identity rests on the generated id, while ordering rests on
 * the timeline and then the start date.
 */
package de.selnenia.ewms.core.time;

import de.selnenia.ewms.core.charts.ShapeType;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.time.LocalDate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;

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
 * The unique constraint allows at most one phase per timeline starting on a given day.
 */
@Entity
@Table(name = "ewms_timeline_phase", uniqueConstraints = { @UniqueConstraint(columnNames = {"timeline", "from_day"}) })
@Access(AccessType.PROPERTY)
public class TimelinePhase implements UIModelElement, IdObject {
	public final static String DAO_NAMESPACE = "phase";

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final ObjectProperty<Timeline> timeline = new SimpleObjectProperty<>();
	private final ObjectProperty<LocalDate> from = new SimpleObjectProperty<>();
	private final ObjectProperty<PhaseType> type = new SimpleObjectProperty<>();

	private final StringProperty label = new SimpleStringProperty();

	public TimelinePhase() {

	}

	public TimelinePhase(int id) {
		this();

		setId(id);
	}

	public TimelinePhase(Timeline timeline, LocalDate from) {
		this();

		setTimeline(timeline);
		setFrom(from);
	}

	// Returns null until the sequence assigns an id; setId takes an int, so the id cannot be
	// cleared back to null through it.
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_timeline_phase_sequence")
	@SequenceGenerator(name = "ewms_timeline_phase_sequence", sequenceName = "ewms_timeline_phase_sequence")
	public Integer getId() {
		return id.get();
	}

	public void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	@ManyToOne
	@JoinColumn(name = "timeline", nullable = false)
	public Timeline getTimeline() {
		return timeline.get();
	}

	public void setTimeline(Timeline timeline) {
		this.timeline.set(timeline);
	}

	public final ObjectProperty<Timeline> timelineProperty() {
		return timeline;
	}

	@Column(name = "from_day", nullable = false)
	public LocalDate getFrom() {
		return from.get();
	}

	public void setFrom(LocalDate from) {
		this.from.set(from);
	}

	public final ObjectProperty<LocalDate> fromProperty() {
		return from;
	}

	@ManyToOne
	public PhaseType getType() {
		return type.get();
	}

	public void setType(PhaseType type) {
		this.type.set(type);
	}

	public final ObjectProperty<PhaseType> typeProperty() {
		return type;
	}

	// Not stored: parses the stored label with LocaleText.tryParse and returns its text or the
	// default text.
	@Transient
	public String getLocalLabel() {
		return LocaleText.tryParse(getLabel()).getTextOrDefault();
	}

	@Column(name = "label", nullable = false)
	public String getLabel() {
		return label.get();
	}

	public void setLabel(String label) {
		this.label.set(label);
	}

	public final StringProperty labelProperty() {
		return label;
	}

	// Each call builds a new pane and registers another listener on the type property, so every
	// returned pane replaces its shape whenever the type changes.
	@Override
	@Transient
	public Node getGraphic() {
		final BorderPane pane = new BorderPane();
		pane.setCenter(getShape());

		type.addListener((ChangeListener<? super PhaseType>) (observable, oldValue, newValue) -> {
			pane.setCenter(getShape());
		});

		return pane;
	}

	// Returns null when no type is set, which leaves the pane empty; a type without a chart shape
	// type falls back to Rectangle, built with 10, black and the type's chart color.
	@Transient
	private Shape getShape() {
		if (getType() == null) {
			return null;
		}

		ShapeType type = getType().getChartShapeType();
		if (type == null) {
			type = ShapeType.Rectangle;
		}

		return type.createFXShape(10, Color.BLACK, getType().getChartColor());
	}

	// Each call creates a new binding that recomputes the localized label whenever the raw label
	// property changes.
	public ObservableValue<String> textProperty() {
		return Bindings.createStringBinding(() -> {
			return getLocalLabel();
		}, labelProperty());
	}

	// A phase without an id equals only itself; two saved phases are equal when their ids match,
	// whatever their other fields hold.
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TimelinePhase)) {
			return false;
		}

		if (getId() == null) {
			if (obj == this) {
				return true;
			} else {
				return false;
			}
		}

		return getId().equals(((TimelinePhase) obj).getId());
	}

	@Override
	public int hashCode() {
		return TimelinePhase.class.hashCode() + 17 * getId().hashCode();
	}

	@Override
	public String toString() {
		return getLocalLabel();
	}

	// Non-phase arguments go to the UIModelElement default; phases on different timelines order by
	// timeline, and phases on the same timeline order by start date.
	@Override
	public int compareTo(Object o) {
		if (!(o instanceof TimelinePhase)) {
			return UIModelElement.super.compareTo(o);
		}

		final TimelinePhase tp = (TimelinePhase) o;

		if (!getTimeline().equals(tp.getTimeline())) {
			return getTimeline().compareTo(tp.getTimeline());
		}

		return getFrom().compareTo(tp.getFrom());
	}
}
