/*
 * Persists a named timeline as a JPA entity backed by JavaFX properties, together with the phase
 * types and phases that refer to it. Its name is stored as text that LocaleText parses for
 * display, and toString shows that localized form. Equality and hashing rest on the key when one
 * is set, otherwise on object identity, so a timeline without a key equals only itself.
 */
package de.selnenia.ewms.core.time;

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
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "ewms_timeline")
@Access(AccessType.PROPERTY)
public class Timeline implements UIModelElement, IdObject {

    public static final String DAO_NAMESPACE = "timeline";

    /**
     * Resolved once when the class loads; getIconUri returns this same icon for every timeline.
     */
    public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/",
            "ewms/timeline/timeline.png");

    private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
    private final StringProperty key = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    /**
     * Defaults to Virtual so the non-null zone column is filled for a timeline whose zone is never
     * set.
     */
    private final ObjectProperty<TimelineZone> zone = new SimpleObjectProperty<>(TimelineZone.Virtual);
    private final StringProperty description = new SimpleStringProperty();
    private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();
    /**
     * Both lists start empty and are replaced wholesale through the protected setters when the
     * provider loads an entity.
     */
    private List<PhaseType> types = new LinkedList<>();
    private List<TimelinePhase> phases = new LinkedList<>();

    public Timeline() {
    }

    public Timeline(final int id) {
        setId(id);
    }

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_timeline_sequence")
    @SequenceGenerator(name = "ewms_timeline_sequence", sequenceName = "ewms_timeline_sequence")
    public Integer getId() {
        return id.get();
    }

    protected void setId(final int id) {
        this.id.set(id);
    }

    public final ObjectProperty<Integer> idProperty() {
        return id;
    }

    /**
     * Unique in the table but nullable; equals and hashCode are computed from it whenever it is
     * set.
     */
    @Column(name = "key", unique = true)
    public String getKey() {
        return key.get();
    }

    public void setKey(final String key) {
        this.key.set(key);
    }

    public StringProperty keyProperty() {
        return key;
    }

    /**
     * Not persisted; parses the stored name with LocaleText.tryParse and returns the result of
     * getTextOrDefault on it.
     */
    @Transient
    public String getLocalName() {
        return LocaleText.tryParse(getName()).getTextOrDefault();
    }

    @Column(name = "name", nullable = false)
    public String getName() {
        return name.get();
    }

    public void setName(final String name) {
        this.name.set(name);
    }

    public StringProperty nameProperty() {
        return name;
    }

    @Column(name = "timeline_zone", nullable = false)
    public TimelineZone getZone() {
        return zone.get();
    }

    public void setZone(final TimelineZone zone) {
        this.zone.set(zone);
    }

    public ObjectProperty<TimelineZone> zoneProperty() {
        return zone;
    }

    @Column(name = "description", columnDefinition = "TEXT")
    public String getDescription() {
        return description.get();
    }

    public void setDescription(final String description) {
        this.description.set(description);
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    @Override
    @Column(name = "visual_order_position")
    public Integer getVisualOrderPosition() {
        return visualOrderPosition.get();
    }

    public void setVisualOrderPosition(final Integer index) {
        visualOrderPosition.set(index);
    }

    public final ObjectProperty<Integer> visualOrderPositionProperty() {
        return visualOrderPosition;
    }

    /**
     * Inverse side of the relation owned by each PhaseType's timeline attribute; removing an entry
     * from this list makes the provider delete that phase type.
     */
    @OneToMany(mappedBy = "timeline", orphanRemoval = true)
    public List<PhaseType> getTypes() {
        return types;
    }

    protected void setTypes(final List<PhaseType> types) {
        this.types = types;
    }

    /**
     * Loaded in ascending order of each phase's from attribute; as with types, orphan removal
     * deletes phases dropped from the list.
     */
    @OneToMany(mappedBy = "timeline", orphanRemoval = true)
    @OrderBy("from")
    public List<TimelinePhase> getPhases() {
        return phases;
    }

    protected void setPhases(final List<TimelinePhase> phases) {
        this.phases = phases;
    }

    @Transient
    public String getIconUri() {
        return DEFAULT_ICON.toString();
    }

    @Override
    public String toString() {
        return getLocalName();
    }

    /**
     * Two timelines with key "a" are equal even with different ids; if this timeline has no key,
     * only the same instance is equal, and a keyed timeline never equals one whose key is null.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Timeline)) {
            return false;
        }

        if (getKey() == null) {
            return super.equals(obj);
        }

        return getKey().equals(((Timeline)obj).getKey());
    }

    /**
     * Uses identity hashing without a key, matching the identity fallback in equals.
     */
    @Override
    public int hashCode() {
        if (getKey() == null) {
            return super.hashCode();
        }

        return Timeline.class.hashCode() + 17 * getKey().hashCode();
    }
}
