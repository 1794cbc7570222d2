package de.selnenia.ewms.core.events;

import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;
import java.util.ArrayList;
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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * This class represents a server event in the EWMS system. <code>Event</code>s define
 * terminal conditions (i.e. a predetermined configuration of <code>FlowNodeInstances</code>'s or
 * <code>VariableInstances</code>), under which actions shall be performed during a
 * simulation run.
 *
 */
@Entity
@Table(name = "ewms_events_event")
@Access(AccessType.PROPERTY)
public class Event implements UIModelElement, IdObject {

	/**
	 * Namespace string used to address this entity type; renaming it separates it from anything
	 * keyed by the old value.
	 */
	public static final String DAO_NAMESPACE = "events/event";

	/**
	 * Resolved once when the class loads and shared by all events.
	 */
	public static final URL DEFAULT_ICON_URL = Resources.getResourceUrl("/icons/16x16/", "ewms/server_event.png");

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

	private final StringProperty name = new SimpleStringProperty();

	private final StringProperty fireWhenExpression = new SimpleStringProperty();

	private List<Variable> checkVariables = new ArrayList<>();

	private List<VariableInstance> checkVariableInstances = new ArrayList<>();

	private List<EventAction> eventActions = new ArrayList<>();

	/**
	 * No-argument constructor needed by JPA to instantiate the entity.
	 */
	public Event() {
	   // default constructor
	}

	/**
	 * Constructor to create an entity object with a primary key
	 * 
	 * @param id
	 *            Primary Key
	 */
	public Event(int id) {
		// Chained so field initialisation stays in one place before the id is set.
		this();
		setId(id);
	}

	/**
	 * The public ID of this element.
	 */
	@Override
	@Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_events_event_sequence")
    @SequenceGenerator(name = "ewms_events_event_sequence", sequenceName = "ewms_events_event_sequence")
	public Integer getId() {
		// Returns null until an id is assigned by constructor or by the sequence generator on
		// persist.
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

	public StringProperty nameProperty() {
		return name;
	}

	/**
	 * Condition expression for firing an <code>Event</code>. The name of variables inside the expression have to be
	 * prefixed with <code>dvar.</code> for local simulator model (or <code>gvar.</code> for global workflow model)
	 * variables, or they have to prefixed with <code>dvi.'pid'.</code> (for local simulator model) or
	 * <code>gvi.'pid'.</code> (for global workflow model) for variable instances, where *'pid'*' should be replaced
	 * with the variable instance's unique process id. Expressions using this syntax would look like this:<br>
	 * <br>
	 * <code>(dvar.MyVar1 > 5) && (dvi.1.MyVar >= 7.2) && (dvi.2.MyVar < 1.26)</code> (for local variables) or <br>
	 * <br>
	 * <code>(gvar.MyVar1 == "bleh") && (gvi.1.MyVar  < 10) && (dvi.3.MyVar <= 1)</code> (for global variables)
	 */
	@Column
	public String getFireWhenExpression() {
	    return fireWhenExpression.get();
	}

	/**
	 * Sets the expression for firing the <code>Event</code>.
	 * 
	 * @param fireWhenExpression
	 *            the expression for firing the <code>Event</code>
	 */
	public void setFireWhenExpression(String fireWhenExpression) {
	    this.fireWhenExpression.set(fireWhenExpression);
	}

	public StringProperty fireWhenExpressionProperty() {
	    return fireWhenExpression;
	}

	/**
	 * The list of <code>Variable</code>s that shall be checked for firing an <code>Event</code>. If all of the
	 * <code>Variable</code>s in this list match their respective configurations that are defined in
	 * <code>EventVariable</code>s of the event, then the event gets fired.
	 */
	@ManyToMany
	@JoinTable(name = "ewms_events_check_variables", joinColumns = {@JoinColumn(name = "event")}, inverseJoinColumns = {@JoinColumn(name = "variable")})
	public List<Variable> getCheckVariables() {
		return checkVariables;
	}

	/**
	 * Setters for the collections are for JPA, which replaces the lists with its own
	 * implementations.
	 */
	protected void setCheckVariables(List<Variable> checkVariables) {
		this.checkVariables = checkVariables;
	}

	/**
	 * The list of variable instances that shall be checked for firing an <code>Event</code>. If all of the instances
	 * in this list match their respective configurations that are defined in <code>EventVariableInstance</code>s of the
	 * <code>Event</code>, then the <code>Event</code> gets fired.
	 */
	@ManyToMany
	@JoinTable(name = "ewms_events_check_variable_instances", joinColumns = {@JoinColumn(name = "event")}, inverseJoinColumns = {@JoinColumn(name = "variable_instance")})
	public List<VariableInstance> getCheckVariableInstances() {
		return checkVariableInstances;
	}

	protected void setCheckVariableInstances(List<VariableInstance> checkVariableInstances) {
		this.checkVariableInstances = checkVariableInstances;
	}

	/**
	 * The list of event actions that shall be executed, when this event is fired.
	 */
	@OneToMany(mappedBy = "event", cascade = CascadeType.REMOVE)
	public List<EventAction> getEventActions() {
		return eventActions;
	}

	protected void setEventActions(List<EventAction> eventActions) {
		this.eventActions = eventActions;
	}

	/**
	 * Checks if the provided object is the same as this one (they are equal if the ids match).
	 */
	@Override
	public boolean equals(Object obj) {
		// Objects of other types and null always compare unequal.
		if (obj instanceof Event) {
			// An unsaved event is only equal to itself, so two new events with equal content stay
			// distinct in collections.
			if (getId() == null) {
				// as there is the potential case that the id
				// is null but the elements be the same
				// (as one element is only in memory and the other
				// is persisted in the database this can happen)
				// do a reference check
				return super.equals(obj);
			} else if (getId().equals(((Event) obj).getId())) {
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
		// Once an id is set the hash changes, so an event stored in a hash set before being
		// persisted cannot be found there afterwards.
		return Event.class.hashCode() + 17 * getId();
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
