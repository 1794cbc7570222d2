/*
 * Holds one time-interval row of the chart values tree: its begin and end, the raster it belongs
 * to, whether it comes from realtime or time-range values, and the cell data each column has for
 * it. Rows are ordered by interval end. The range type only decides how the row's label is built.
 */
package de.selnenia.ewms.core.fx.tables.skins;

import de.selnenia.ewms.core.fx.tables.VarTableCellData;
import de.selnenia.ewms.core.fx.tables.VarValuesColumn;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.ui.formats.TimeFormatType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

public class FlatVarValuesRow implements Comparable<Object>  {

    /**
     * Chosen from the column's realtime flag when the row is created; it only affects
     * getRasterLabel.
     */
    public static enum RangeType {
        Realtime,
        TimeRange
    }


    private final Instant intervalBegin;
    private final Instant intervalEnd;
    private final ComplexRaster raster;
    private final RangeType rangeType;

    /**
     * Filled and cleared per column; an empty map means no column has values in this interval.
     */
    private final Map<VarValuesColumn, VarTableCellData> columnValue = new HashMap<>();


    public FlatVarValuesRow(Instant intervalBegin, Instant intervalEnd, ComplexRaster raster, RangeType rangeType) {
        this.intervalBegin = intervalBegin;
        this.intervalEnd = intervalEnd;
        this.raster = raster;
        this.rangeType = rangeType;
    }


    public Instant getIntervalEnd() {
        return intervalEnd;
    }

    public Instant getIntervalBegin() {
        return intervalBegin;
    }

    public ComplexRaster getRaster() {
        return raster;
    }

    public Map<VarValuesColumn, VarTableCellData> getColumnValues() {
        return columnValue;
    }

    /**
     * Orders rows by interval end alone, so rows of different rasters ending at the same instant
     * compare as equal; any other object makes this row sort first.
     */
    @Override
    public int compareTo(Object o) {
        if (!(o instanceof FlatVarValuesRow))
            return -1;
        return intervalEnd.compareTo(((FlatVarValuesRow)o).intervalEnd);
    }


    /**
     * Virtual rasters other than Hour get a label of their own: for time ranges, the raster's
     * label for the end within its parent raster; for realtime, the date of the begin in the
     * virtual zone. Every other raster, including the virtual hour treated as a fixed hour, is
     * shown as begin to end in the system zone. Milliseconds are shown for raster ordinals below
     * one second, seconds for those below one minute, and hours and minutes otherwise.
     */
    public String getRasterLabel() {
        Raster fixedRaster = raster.getRaster();
        if (rangeType == RangeType.TimeRange) {
            if (raster.getVirtualRaster() != null) {
                VirtualRaster virtualRaster = raster.getVirtualRaster();
                if (virtualRaster == VirtualRaster.Hour)
                    fixedRaster = Raster.Hour;
                else
                    return virtualRaster.getSubIndexLabelWithinParentRaster(getIntervalEnd());
            }
        }
        else {
            if (raster.getVirtualRaster() != null) {
                VirtualRaster virtualRaster = raster.getVirtualRaster();
                if (virtualRaster == VirtualRaster.Hour)
                    fixedRaster = Raster.Hour;
                else {
                    OffsetDateTime offsetDateTime = VirtualZone.INSTANCE.getOffsetDateTime(getIntervalBegin());
                    return TimeFormatType.Date.format(offsetDateTime);
                }
            }
        }

        final LocalDateTime localtimeBegin = LocalDateTime.ofInstant(getIntervalBegin(), ZoneId.systemDefault());
        final LocalDateTime localtimeEnd = LocalDateTime.ofInstant(getIntervalEnd(), ZoneId.systemDefault());

        TimeFormatType timeFormat;
        if (fixedRaster.ordinal() < Raster.Second_1.ordinal())
            timeFormat = TimeFormatType.TimeHMsMs;
        else if (fixedRaster.ordinal() < Raster.Minute_1.ordinal())
            timeFormat = TimeFormatType.TimeHMs;
        else
            timeFormat = TimeFormatType.TimeHM;

        return String.format("%s to %s", timeFormat.format(localtimeBegin), timeFormat.format(localtimeEnd));
    }


    @Override
    public String toString() {
        // The string form is the interval end as date and time in the system zone.
        final LocalDateTime localtimeEnd = LocalDateTime.ofInstant(getIntervalEnd(), ZoneId.systemDefault());
        return TimeFormatType.DateTimeHMs.format(localtimeEnd);
    }
}
