/*
 * Persistent note for table ewms_notes_note, attached to one StructureObject and carrying a
 * NoteType, a from and optional to Instant, a name and a description. Each column value lives in a
 * JavaFX property that JPA fills through the getters and setters because of property access, so UI
 * bindings see loaded data directly. The stored name is shown through LocaleText parsing, both in
 * getLocalName and in toString. Every note uses the same default icon, and once an id exists,
 * equality and hashing follow it.
 */
package de.selnenia.ewms.core.notes;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;
import java.time.Instant;

import javafx.beans.property.ObjectProperty;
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
 * Note is a data object with data from the ewms_notes_note table. It is a JPA entity and implements the
 * UIModelElement interface.
 * 
 * 
 * @see de.selnenia.ui.model.UIModelElement
 * 
 */

@Entity
@Table(name = "ewms_notes_note")
@Access(AccessType.PROPERTY)
public class Note implements UIModelElement, IdObject {
	public static final String DAO_NAMESPACE = "notes/note";
	/**
	 * Resolved once when the class loads; getIconUri returns it for every note regardless of type.
	 */
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "notes/notes.png");

	private final ObjectProperty<Integer> id;
	private final ObjectProperty<NoteType> type;
	private final ObjectProperty<Instant> fromTimestamp;
	private final ObjectProperty<Instant> toTimestamp;
	private final ObjectProperty<StructureObject> structureObject;
	private final StringProperty name;
	private final StringProperty description;

	public Note() {
		this.id = new SimpleObjectProperty<Integer>();
		// Type starts as Common, so a new note already satisfies the not-null type column.
		this.type = new SimpleObjectProperty<NoteType>(NoteType.Common);
		// Both timestamps start null; from must be set before persisting because from_ts is
		// declared not null, while to may stay null.
		this.fromTimestamp = new SimpleObjectProperty<Instant>();
		this.toTimestamp = new SimpleObjectProperty<Instant>();
		this.structureObject = new SimpleObjectProperty<StructureObject>();
		this.name = new SimpleStringProperty();
		this.description = new SimpleStringProperty();
	}

	public Note(int id) {
		this();
		setId(id);
	}

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_notes_note_sequence")
	@SequenceGenerator(name = "ewms_notes_note_sequence", sequenceName = "ewms_notes_note_sequence")
	public Integer getId() {
		// Null until an id is set or JPA assigns one from the sequence on persist.
		return this.id.get();
	}

	/**
	 * Package-private, so outside code can only set the id through the int constructor.
	 */
	void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return this.id;
	}

	@Column(name = "type", nullable = false)
	public NoteType getType() {
		return this.type.get();
	}

	public void setType(NoteType type) {
		this.type.set(type);
	}

	public final ObjectProperty<NoteType> typeProperty() {
		return this.type;
	}

	@Column(name = "from_ts", nullable = false)
	public Instant getFrom() {
		return this.fromTimestamp.get();
	}

	public void setFrom(Instant timestamp) {
		this.fromTimestamp.set(timestamp);
	}

	public final ObjectProperty<Instant> fromProperty() {
		return this.fromTimestamp;
	}

	@Column(name = "to_ts")
	public Instant getTo() {
		return this.toTimestamp.get();
	}

	public void setTo(Instant timestamp) {
		this.toTimestamp.set(timestamp);
	}

	public final ObjectProperty<Instant> toProperty() {
		return this.toTimestamp;
	}

	/**
	 * Many notes can reference one StructureObject, and the join column requires that every note
	 * has one.
	 */
	@ManyToOne
	@JoinColumn(name = "structure_object", nullable = false)
	public StructureObject getStructureObject() {
		return this.structureObject.get();
	}

	public void setStructureObject(StructureObject structureObject) {
		this.structureObject.set(structureObject);
	}

	public final ObjectProperty<StructureObject> structureObjectProperty() {
		return this.structureObject;
	}

	/**
	 * Stored as TEXT, so long content is not limited by a varchar length.
	 */
	@Column(name = "name", nullable = false, columnDefinition = "TEXT")
	public String getName() {
		return this.name.get();
	}

	/**
	 * Transient and derived: the stored name is passed through LocaleText.tryParse, and
	 * getTextOrDefault of the result is returned.
	 */
	@Transient
	public String getLocalName() {
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	@Column(name = "description", columnDefinition = "TEXT")
	public String getDescription() {
		return this.description.get();
	}

	public void setDescription(String description) {
		this.description.set(description);
	}

	public final StringProperty descriptionProperty() {
		return this.description;
	}

	@Override
	public int hashCode() {
		if (getId() == null) {
			return super.hashCode();
		}
		// Matches equals, which compares ids; for id 3 this is the class hash plus 51.
		return Note.class.hashCode() + 17 * this.id.get();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Note) {
			// Without an id, this falls back to Object identity; with an id, it equals any Note
			// holding the same id.
			if (getId() == null) {
				return super.equals(obj);
			}
			if (getId().equals(((Note) obj).getId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// Shows the parsed local name rather than the raw stored string.
		return getLocalName();
	}

	@Transient
	public String getIconUri() {
		return DEFAULT_ICON.toString();
	}
}
