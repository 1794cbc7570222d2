/*
 * Persisted, observable record of when and how a job runs: a name, the id string of the job, a
 * start and optional end time, an execution interval, option and description text, an active flag
 * and a sort position. Each value lives in a JavaFX property so that views can bind to it. Because
 * the entity uses property access, the JPA provider reads and writes the same values through the
 * getters and setters, which is why the mapping annotations sit on the getters. Identity is the
 * sequence-generated id; before one is set, equality and hashing fall back to object identity.
 */
package de.selnenia.ewms.core.schedules;

import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;
import java.time.LocalDateTime;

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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * <p>
 * A {@link Schedule} contains information about execution of particular job at specified time
 * patterns according to the specified parameters.
 * </p>
 * <p>
 * This class is meant to be used inside a JavaFX application.
 * </p>
 */
@Entity
@Table(name = "ewms_schedules_schedule")
@Access(AccessType.PROPERTY)
public class Schedule implements UIModelElement, IdObject {

    /** DAO name space. */
    public static final String DAO_NAMESPACE = "schedules/schedule";

    /** The default icon URL for {@link Schedule}s. */
    public static final URL DEFAULT_ICON_URL = Resources.getResourceUrl("/icons/16x16/",
            "ewms/server_schedules.png");

    /**
     * Stays null for a new instance until the provider assigns it on persist or the int
     * constructor sets it; equals and hashCode switch behaviour on whether it is set.
     */
    private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

    private final StringProperty name = new SimpleStringProperty();

    /**
     * Stored as plain text in job_id; no relation to another entity is mapped for it.
     */
    private final StringProperty jobId = new SimpleStringProperty();

    private final ObjectProperty<LocalDateTime> jobBegin = new SimpleObjectProperty<>();

    /**
     * The only time column without nullable = false, so a schedule may be stored with no end.
     */
    private final ObjectProperty<LocalDateTime> jobEnd = new SimpleObjectProperty<>();

    private final ObjectProperty<ComplexRaster> executionInterval = new SimpleObjectProperty<>();

    private final StringProperty options = new SimpleStringProperty();

    private final StringProperty description = new SimpleStringProperty();

    /**
     * Starts true, so a new schedule is active unless setActive(false) is called.
     */
    private final BooleanProperty active = new SimpleBooleanProperty(true);

    /**
     * Nullable sort key reported through UIModelElement; null means no explicit position.
     */
    private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();

    /**
     * Constructs a new default {@link Schedule}.
     */
    public Schedule() {
        // no further implementation
    }

    /**
     * Constructs a new {@link Schedule} with the given identifier.
     *
     * @param id
     *            central DB identifier
     */
    public Schedule(int id) {
        this();
        // Sets the id without persisting anything; this constructor is the public route to a
        // preset id because setId is protected.
        setId(id);
    }

    /**
     * Under property access this getter carries the id mapping; the value is drawn from the named
     * database sequence when the entity is first persisted.
     */
    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_schedules_schedule_sequence")
    @SequenceGenerator(name = "ewms_schedules_schedule_sequence", sequenceName = "ewms_schedules_schedule_sequence")
    public Integer getId() {
        return id.get();
    }

    /**
     * Protected, so only the class, its package and subclasses, along with the provider, can
     * reassign the identity that equals and hashCode rely on.
     */
    protected void setId(int id) {
        this.id.set(id);
    }

    public final ObjectProperty<Integer> idProperty() {
        return id;
    }

    @Column(name = "name", nullable = false, columnDefinition = "TEXT")
    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public final StringProperty nameProperty() {
        return name;
    }

    @Column(name = "job_id", nullable = false)
    public String getJobId() {
        return jobId.get();
    }

    public void setJobId(String id) {
        this.jobId.set(id);
    }

    public final StringProperty jobIdProperty() {
        return jobId;
    }

    @Column(name = "job_begin", nullable = false)
    public LocalDateTime getJobBegin() {
        return jobBegin.get();
    }

    public void setJobBegin(LocalDateTime jobBegin) {
        this.jobBegin.set(jobBegin);
    }

    public final ObjectProperty<LocalDateTime> jobBeginProperty() {
        return jobBegin;
    }

    @Column(name = "job_end")
    public LocalDateTime getJobEnd() {
        return jobEnd.get();
    }

    public void setJobEnd(LocalDateTime jobEnd) {
        this.jobEnd.set(jobEnd);
    }

    public final ObjectProperty<LocalDateTime> jobEndProperty() {
        return jobEnd;
    }

    /**
     * The raster object is held in a required column named execution_interval_name.
     */
    @Column(name = "execution_interval_name", nullable = false)
    public ComplexRaster getExecutionInterval() {
        return executionInterval.get();
    }

    public void setExecutionInterval(ComplexRaster executionInterval) {
        this.executionInterval.set(executionInterval);
    }

    public final ObjectProperty<ComplexRaster> executionIntervalProperty() {
        return executionInterval;
    }

    @Column(name = "options", columnDefinition = "TEXT")
    public String getOptions() {
        return options.get();
    }

    public void setOptions(String options) {
        this.options.set(options);
    }

    public final StringProperty optionsProperty() {
        return options;
    }

    @Column(name = "description", columnDefinition = "TEXT")
    public String getDescription() {
        return description.get();
    }

    public void setDescription(String description) {
        this.description.set(description);
    }

    public final StringProperty descriptionProperty() {
        return description;
    }

    public boolean isActive() {
        return active.get();
    }

    public void setActive(boolean active) {
        this.active.set(active);
    }

    public final BooleanProperty activeProperty() {
        return active;
    }

    @Override
    @Column(name = "visual_order_position")
    public Integer getVisualOrderPosition() {
        return visualOrderPosition.get();
    }

    public void setVisualOrderPosition(Integer visualOrderPosition) {
        this.visualOrderPosition.set(visualOrderPosition);
    }

    public final ObjectProperty<Integer> visualOrderPositionProperty() {
        return visualOrderPosition;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Marked transient so the provider does not treat it as a column; every schedule returns the
     * same icon.
     */
    @Transient
    public String getIconUri() {
        return DEFAULT_ICON_URL.toString();
    }

    /**
     * Without an id the identity hash is used; with one the value is derived from it, e.g. id 5
     * gives Schedule.class.hashCode() + 85.
     */
    @Override
    public int hashCode() {
        if (getId() == null) {
            return super.hashCode();
        }
        return Schedule.class.hashCode() + 17 * getId();
    }

    /**
     * With an id set, only the ids are compared, e.g. two instances with id 5 are equal even if
     * their names differ. Without an id this falls back to reference equality, so an unsaved
     * schedule equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Schedule)) {
            return false;
        }
        Schedule o = (Schedule) obj;
        if (getId() != null) {
            return getId().equals(o.getId());
        }
        return super.equals(obj);
    }
}
