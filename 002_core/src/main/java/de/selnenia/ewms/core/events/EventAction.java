package de.selnenia.ewms.core.events;

import de.selnenia.ewms.core.log.LogLevel;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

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
 * This class represents an event action of an event in the EWMS system. <code>EventAction</code>s define what
 * actions shall be performed by <code>Event</code>s during a
 * simulation run.
 *
 */
@Entity
@Table(name = "ewms_events_event_action")
@Access(AccessType.PROPERTY)
public class EventAction implements UIModelElement, IdObject {

	/**
	 * Namespace string used to address this entity type; renaming it separates it from anything
	 * keyed by the old value.
	 */
	public static final String DAO_NAMESPACE = "events/event_action";

	public static final URL DEFAULT_ICON_URL = Resources.getResourceUrl("/icons/16x16/", "ewms/server_event_action.png");

	/**
	 * Null until assigned by the constructor or the database sequence.
	 */
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

	private final ObjectProperty<Event> event = new SimpleObjectProperty<>();

	private final StringProperty name = new SimpleStringProperty();

	private final StringProperty jobId = new SimpleStringProperty();

	private final StringProperty executionParameters = new SimpleStringProperty();

	/**
	 * New actions start at INFO, matching the database column default.
	 */
	private final ObjectProperty<LogLevel> level = new SimpleObjectProperty<>(LogLevel.INFO);

	private final StringProperty messagePattern = new SimpleStringProperty();

	/**
	 * New actions are active by default, matching the database column default.
	 */
	private final BooleanProperty active = new SimpleBooleanProperty(true);

	/**
	 * No-argument constructor needed by JPA to instantiate the entity.
	 */
	public EventAction() {
	}

	/**
	 * Constructor to create an entity object with a primary key
	 * 
	 * @param id
	 *            Primary Key
	 */
	public EventAction(int id) {
		this();
		setId(id);
	}

	/**
	 * The public ID of this element.
	 */
	@Override
	@Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_events_event_action_sequence")
    @SequenceGenerator(name = "ewms_events_event_action_sequence", sequenceName = "ewms_events_event_action_sequence")
	public Integer getId() {
		return id.get();
	}

	/**
	 * Protected because the id comes from the database sequence; application code is not meant to
	 * change it.
	 */
	protected void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	/**
	 * The <code>Event</code>, that this <code>EventAction</code> belongs to.
	 */
	@ManyToOne
	@JoinColumn(name = "event", nullable = false)
	public Event getEvent() {
		return event.get();
	}

	/**
	 * The owning event must be set before persisting, as the join column is not nullable; this
	 * does not add the action to the event's list.
	 */
	public void setEvent(Event event) {
		this.event.set(event);
	}

	public final ObjectProperty<Event> eventProperty() {
		return event;
	}

	/**
	 * The textual representation of this element.
	 */
	@Column(name = "name", nullable = false, columnDefinition = "TEXT")
	public String getName() {
		return name.get();
	}

	@Transient
	public String getLocalName() {
		// The stored name may hold localised texts; this picks the one for the current locale or
		// the default.
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}

	/**
	 * Sets the display name for the element (as it's shown e.g. in the EditorTree).
	 */
	public void setName(String displayName) {
		this.name.set(displayName);
	}

	public final StringProperty nameProperty() {
		return name;
	}

	/**
	 * Job ID, that defines the job to be executed.
	 */
	@Column(name = "job_id", nullable = false)
	public String getJobId() {
		return jobId.get();
	}

	public void setJobId(String jobId) {
		this.jobId.set(jobId);
	}

	public final StringProperty jobIdProperty() {
		return jobId;
	}

	/**
	 * Execution parameters for the job, that is executed by this <code>EventAction</code>.
	 */
	@Column(name = "execution_parameters", columnDefinition = "TEXT")
	public String getExecutionParameters() {
		return executionParameters.get();
	}

	public void setExecutionParameters(String executionParameters) {
		this.executionParameters.set(executionParameters);
	}

	public final StringProperty executionParametersProperty() {
		return executionParameters;
	}

	/**
	 * Log level with which the information is to be logged.
	 */
	@Column(name = "level", nullable = false, columnDefinition = "INTEGER DEFAULT 1")
	public LogLevel getLevel() {
		return level.get();
	}

	/**
	 * Sets the information log level.
	 *
	 * @param level the	log level for this info
	 */
	public void setLevel(LogLevel level) {
		this.level.set(level);
	}

	public final ObjectProperty<LogLevel> levelProperty() {
		return level;
	}

	/**
	 * The message pattern.
	 */
	@Column(name = "message_pattern", columnDefinition = "TEXT")
	public String getMessagePattern() {
		return messagePattern.get();
	}

	public void setMessagePattern(String messagePattern) {
		this.messagePattern.set(messagePattern);
	}

	public final StringProperty messagePatternProperty() {
		return messagePattern;
	}

	/**
	 * Whether this <code>EventAction</code> is active, and whether it shall therefore be executed.
	 *
	 * <ul>
	 *     <li><code>TRUE</code>: <code>EventAction</code> is active (default)
	 *     <li><code>FALSE</code>: <code>EventAction</code> is NOT active
	 * </ul>
	 *
	 * @return <code>True</code>, if the <code>EventAction</code> is active.
	 */
	@Column(name = "active", nullable = false, columnDefinition = "BOOLEAN DEFAULT TRUE")
	public boolean isActive() {
		return active.get();
	}

	public void setActive(boolean active) {
		this.active.set(active);
	}

	public final BooleanProperty activeProperty() {
		return active;
	}

	/**
	 * Checks if the provided object is the same as this one (they are equal if the ids match).
	 */
	@Override
	public boolean equals(Object obj) {
		// Objects of other types and null always compare unequal.
		if (obj instanceof EventAction) {
			// An unsaved action is only equal to itself, so two new actions with equal content
			// stay distinct in collections.
			if (getId() == null) {
				// as there is the potential case that the id
				// is null but the elements be the same
				// (as one element is only in memory and the other
				// is persisted in the database this can happen)
				// do a reference check
				return super.equals(obj);
			} else if (getId().equals(((EventAction) obj).getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Generates a hash code for this object. Uses the hash code generation
	 * scheme of {@link Object} as long as no id is set at the object. As soon
	 * as an id is set, it uses the class and the id to generate a hash code.
	 */
	@Override
	public int hashCode() {
		if (getId() == null) {
			return super.hashCode();
		}
		// Once an id is set the hash changes, so an action stored in a hash set before being
		// persisted cannot be found there afterwards.
		return EventAction.class.hashCode() + 17 * id.get();
	}

	@Transient
	public String getIconUri() {
		return DEFAULT_ICON_URL.toString();
	}

	@Override
	public String toString() {
		return getLocalName();
	}
}
