/*
 * Stores, as a JPA entity with one row for each raw values view type, how far a view's time range
 * reaches into the future. Each row holds a future type, a raster with a count, an end timestamp
 * and an enabled flag. JPA reads and writes the columns through the getters and setters, which
 * delegate to JavaFX properties that UI code can bind to. getFutureRange derives a length from the
 * raster and the count and is not stored. compareTo orders entries by view type.
 */
package de.selnenia.ewms.core.rawvalues;

import de.selnenia.ewms.core.time.FutureTimeRangeType;
import de.selnenia.ewms.core.time.IFutureTimeRange;
import de.selnenia.ewms.core.time.Raster;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * JPA Class of type IFutureTimeRange for RawValuesViewType
 */
@Entity
@Table(name = "ewms_rawvaluesview_futuretimerange")
@Access(AccessType.PROPERTY)
public class RawValuesViewFutureTimeRange implements IFutureTimeRange, Comparable<Object> {

    public static final String DAO_NAMESPACE = "rawvalues/future_time_range";

    private final ObjectProperty<RawValuesViewType> viewType = new SimpleObjectProperty<>();

    private final ObjectProperty<FutureTimeRangeType> futureType = new SimpleObjectProperty<>();
    /**
     * The raster starts at Hour but the count starts null, so a new instance has no future range
     * until a count is set.
     */
    private final ObjectProperty<Raster> futureRangeRaster = new SimpleObjectProperty<>(Raster.Hour);
    private final ObjectProperty<Integer> futureRangeRasterCount = new SimpleObjectProperty<>();
    private final ObjectProperty<Long> futureEndTimestamp = new SimpleObjectProperty<>();
    /**
     * Enabled defaults to true.
     */
    private final BooleanProperty enabled = new SimpleBooleanProperty(true);

    /**
     * JPA needs this no-argument constructor. The view type, which is the row's identity, stays
     * null until it is set.
     */
    public RawValuesViewFutureTimeRange() {
    }

    public RawValuesViewFutureTimeRange(RawValuesViewType viewType) {
        setViewType(viewType);
    }

    public ObjectProperty<RawValuesViewType> viewTypeProperty() {
        return viewType;
    }

    @Id
    @Column(name = "view_type")
    public RawValuesViewType getViewType() {
        return viewTypeProperty().get();
    }

    public void setViewType(RawValuesViewType viewType) {
        this.viewTypeProperty().set(viewType);
    }

    public ObjectProperty<FutureTimeRangeType> futureTypeProperty() {
        return futureType;
    }

    /**
     * Not nullable, so a future type must be set before the row is saved.
     */
    @Override
    @Column(name = "future_type", nullable = false)
    public FutureTimeRangeType getFutureType() {
        return futureTypeProperty().get();
    }

    public void setFutureType(FutureTimeRangeType futureType) {
        this.futureTypeProperty().set(futureType);
    }

    public ObjectProperty<Raster> futureRangeRasterProperty() {
        return futureRangeRaster;
    }

    @Column(name = "future_range_raster")
    public Raster getFutureRangeRaster() {
        return futureRangeRasterProperty().get();
    }

    public void setFutureRangeRaster(Raster rangeRaster) {
        this.futureRangeRasterProperty().set(rangeRaster);
    }

    public ObjectProperty<Integer> futureRangeRasterCountProperty() {
        return futureRangeRasterCount;
    }

    @Column(name = "future_range_raster_count")
    public Integer getFutureRangeRasterCount() {
        return futureRangeRasterCountProperty().get();
    }

    public void setFutureRangeRasterCount(Integer rangeRasterCount) {
        this.futureRangeRasterCountProperty().set(rangeRasterCount);
    }

    @Override
    @Transient
    public Long getFutureRange() {
        // Both the raster and the count must be non-null, otherwise the result is null. The
        // raster's toMilli value is multiplied by the count: if toMilli returned 3,600,000 and the
        // count were 24, the range would be 86,400,000. The value is transient, so it is
        // recomputed on each call rather than kept in a column.
        if (getFutureRangeRaster() != null && getFutureRangeRasterCount() != null) {
            return getFutureRangeRaster().toMilli() * getFutureRangeRasterCount();
        }
        return null;
    }

    public ObjectProperty<Long> futureEndTimestampProperty() {
        return futureEndTimestamp;
    }

    @Override
    @Column(name = "future_end_timestamp")
    public Long getFutureEndTimestamp() {
        return futureEndTimestampProperty().get();
    }

    public void setFutureEndTimestamp(Long futureEndTimestamp) {
        this.futureEndTimestampProperty().set(futureEndTimestamp);
    }

    public BooleanProperty enabledProperty() {
        return enabled;
    }

    @Override
    @Column(name = "enabled")
    public boolean isEnabled() {
        return enabledProperty().get();
    }

    public void setEnabled(boolean enabled) {
        this.enabledProperty().set(enabled);
    }

    @Override
    public int compareTo(Object o) {
        // Enum compareTo follows declaration order, so RealtimeView sorts before GlobalView, which
        // sorts before CustomView. Both view types must be non-null.
        if (o instanceof RawValuesViewFutureTimeRange) {
            final RawValuesViewFutureTimeRange o2 = (RawValuesViewFutureTimeRange) o;
            return getViewType().compareTo(o2.getViewType());
        }
        // Any object of another type compares as greater than this one.
        return -1;
    }

}
