/*
 * Persists one user's time-range filter settings as a JPA entity whose state lives in JavaFX
 * properties, so the same object can be bound to UI controls and stored. The table's unique
 * user_id constraint allows at most one row per user. The filter type picks a mode, and the other
 * fields hold the inputs a mode may use: a year span, a timeline with start and end phases, a date
 * span, a custom view index and an auto-update raster. The two date setters keep the date span
 * ordered by moving the opposite end when needed.
 */
package de.selnenia.ewms.core.time;

import de.selnenia.ewms.core.auth.User;

import java.time.LocalDate;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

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
import javax.persistence.UniqueConstraint;

/**
 * Property access makes the provider read and write state through the getters and setters, so
 * mapping annotations sit on getters, and setter side effects such as the date clamping below also
 * run while an entity is loaded.
 */
@Entity
@Table(name = "ewms_timerange_filter", uniqueConstraints = @UniqueConstraint(columnNames = "user_id"))
@Access(AccessType.PROPERTY)
public class TimeRangeFilterPreference {

    public static final String DAO_NAMESPACE = "timerange/prefs";

    /**
     * Holds null until the provider assigns a sequence value or the id constructor is used.
     */
    private final ObjectProperty<Integer>                    id                     = new SimpleObjectProperty<>();

    private final ObjectProperty<User>                       user                   = new SimpleObjectProperty<>();
    /**
     * A new preference starts in date-based global view, which keeps the non-null type column
     * filled even if the type is never set.
     */
    private final ObjectProperty<TimeRangeFilterType>        type                   = new SimpleObjectProperty<>(TimeRangeFilterType.GlobalView_Date);
    private final ObjectProperty<Raster>                     autoUpdateInterval     = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer>                    customViewIndex        = new SimpleObjectProperty<>();
    /**
     * Both year properties start at 0 rather than null, so the non-null year columns always have a
     * value.
     */
    private final IntegerProperty                            yearFilterFrom         = new SimpleIntegerProperty();
    private final IntegerProperty                            yearFilterTo           = new SimpleIntegerProperty();
    private final ObjectProperty<Timeline>                   timeline               = new SimpleObjectProperty<>();
    private final ObjectProperty<TimelinePhase>              phaseFrom              = new SimpleObjectProperty<>();
    private final ObjectProperty<TimelinePhase>              phaseTo                = new SimpleObjectProperty<>();
    private final ObjectProperty<LocalDate>                  dateFrom               = new SimpleObjectProperty<>();
    private final ObjectProperty<LocalDate>                  dateTo                 = new SimpleObjectProperty<>();

    public TimeRangeFilterPreference() {
    }

    public TimeRangeFilterPreference(final int id) {
        setId(id);
    }

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_timerange_filter_sequence")
    @SequenceGenerator(name = "ewms_timerange_filter_sequence", sequenceName = "ewms_timerange_filter_sequence")
    public Integer getId() {
        return id.get();
    }

    /**
     * Package-private and taking a primitive, so code outside the package cannot change the id and
     * it cannot be reset to null through this setter.
     */
    void setId(final int id) {
        this.id.set(id);
    }

    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false)
    public User getUser() {
        return user.get();
    }

    public void setUser(final User user) {
        this.user.set(user);
    }

    @Column(name = "type", nullable = false)
    public TimeRangeFilterType getType() {
        return type.get();
    }

    public void setType(final TimeRangeFilterType type) {
        this.type.set(type);
    }

    public final ObjectProperty<TimeRangeFilterType> typeProperty() {
        return type;
    }

    public ObjectProperty<Raster> autoUpdateIntervalProperty() {
        return autoUpdateInterval;
    }

    @Column(name = "auto_update_interval")
    public Raster getAutoUpdateInterval() {
        return autoUpdateIntervalProperty().get();
    }

    public void setAutoUpdateInterval(final Raster raster) {
        autoUpdateIntervalProperty().set(raster);
    }

    @Column(name = "custom_view_index", nullable = true)
    public Integer getCustomViewIndex() {
        return customViewIndex.get();
    }

    public void setCustomViewIndex(final Integer index) {
        customViewIndex.set(index);
    }

    public ObjectProperty<Integer> customViewIndexProperty() {
        return customViewIndex;
    }

    @Column(name = "year_filter_from", nullable = false)
    public int getYearFilterFrom() {
        return yearFilterFrom.get();
    }

    public void setYearFilterFrom(final int yearFilterFrom) {
        this.yearFilterFrom.set(yearFilterFrom);
    }

    public final IntegerProperty yearFilterFromProperty() {
        return yearFilterFrom;
    }

    @Column(name = "year_filter_to", nullable = false)
    public int getYearFilterTo() {
        return yearFilterTo.get();
    }

    public void setYearFilterTo(final int yearFilterTo) {
        this.yearFilterTo.set(yearFilterTo);
    }

    public final IntegerProperty yearFilterToProperty() {
        return yearFilterTo;
    }

    @ManyToOne
    @JoinColumn(name = "timeline")
    public Timeline getTimeline() {
        return timeline.get();
    }

    public void setTimeline(final Timeline timeline) {
        this.timeline.set(timeline);
    }

    public final ObjectProperty<Timeline> timelineProperty() {
        return timeline;
    }

    @ManyToOne
    @JoinColumn(name = "phase_from")
    public TimelinePhase getPhaseFrom() {
        return phaseFrom.get();
    }

    public void setPhaseFrom(final TimelinePhase phaseFrom) {
        this.phaseFrom.set(phaseFrom);
    }

    public final ObjectProperty<TimelinePhase> phaseFromProperty() {
        return phaseFrom;
    }

    @ManyToOne
    @JoinColumn(name = "phase_to")
    public TimelinePhase getPhaseTo() {
        return phaseTo.get();
    }

    public void setPhaseTo(final TimelinePhase phaseTo) {
        this.phaseTo.set(phaseTo);
    }

    public final ObjectProperty<TimelinePhase> phaseToProperty() {
        return phaseTo;
    }

    @Column(name = "date_from")
    public LocalDate getDateFrom() {
        return dateFrom.get();
    }

    /**
     * If the current dateTo lies one day before the new dateFrom, dateTo is raised to equal
     * dateFrom so the span never inverts; a null on either side skips the check. The dateTo
     * property is written directly rather than through setDateTo, so no second adjustment follows.
     */
    public void setDateFrom(final LocalDate dateFrom) {
        this.dateFrom.set(dateFrom);

        if (dateFrom != null && getDateTo() != null && getDateTo().isBefore(dateFrom)) {
            dateTo.set(dateFrom);
        }
    }

    public final ObjectProperty<LocalDate> dateFrom() {
        return dateFrom;
    }

    public LocalDate getDateTo() {
        return dateTo.get();
    }

    /**
     * Mirror of setDateFrom: a dateTo earlier than the current dateFrom pulls dateFrom down to the
     * same day, written straight to the property so no second adjustment follows.
     */
    public void setDateTo(final LocalDate dateTo) {
        this.dateTo.set(dateTo);

        if (dateTo != null && getDateFrom() != null && getDateFrom().isAfter(dateTo)) {
            dateFrom.set(dateTo);
        }
    }

    public final ObjectProperty<LocalDate> dateToProperty() {
        return dateTo;
    }

}
