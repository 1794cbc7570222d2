/*
 * Turns stored values, each covering a time interval, into a fixed grid of raster slots from
 * fromTs to toTs, with one result per slot. The non-parameter overloads walk the stored values
 * once with a forward-only cursor. They skip values that end at or before fromTs, fill slots
 * without data with NaN, and collect the values that overlap each slot. synchronizeRaster then
 * reduces each slot's values with the chosen aggregation, optionally interpolating against a valid
 * value that ended exactly where the current one starts. The parameter variant copies each value
 * into every slot it covers instead of aggregating. Because the cursor never moves back, the input
 * must be ordered by time.
 */
package de.selnenia.ewms.server.rasterizedvalues;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.core.variable.value.IStoredVarValue;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValueValidator;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.Plausibility;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

public class StoredValuesConverter {

    /***
     *
     * Converts the raw measurement data from the storage values into rasterized values of the specified raster and
     * aggregation function for the specified time interval, with interpolation enabled
     *
     * @param <T> value type with Valid Values, i.e. ArchiveValues or ProcessValues
     * @param storedValues data to be converted
     * @param fromTs start time for rasterized data
     * @param toTs end time for rasterized data
     * @param raster desired raster
     * @param aggr aggregation function for raster interval
     * @return rastered values
     */
    public static <T extends IStoredVarValue> IVarValuesCollection convertStoredNoParameterValues(ArrayList<T> storedValues,
                                                                                                 long fromTs, long toTs, Raster raster, Aggregation aggr, IVarValueValidator validator) {
        // Delegates to the full overload with interpolation enabled.
        return convertStoredNoParameterValues(storedValues, fromTs, toTs, raster, aggr, true, validator);
    }

    /***
     *
     * Converts the raw measurement data from the storage values into rasterized values of the specified raster and
     * aggregation function for the specified time interval
     *
     * @param <T> value type with Valid Values, i.e. ArchiveValues or ProcessValues
     * @param storedValues data to be converted
     * @param fromTs start time for rasterized data
     * @param toTs end time for rasterized data
     * @param raster desired raster
     * @param aggr aggregation function for raster interval
     * @param allowInterpolation If set to false, no interpolation with the previous valid value is done
     * @return rastered values
     */
    @SneakyThrows
    public static <T extends IStoredVarValue> IVarValuesCollection convertStoredNoParameterValues(ArrayList<T> storedValues,
                                                                                                 long fromTs, long toTs, Raster raster, Aggregation aggr, boolean allowInterpolation, IVarValueValidator validator) {
        // Both bounds must be exact multiples of the raster length; for example, with a 900000 ms
        // raster, fromTs 1800000 passes and 1800001 throws.
        long rasterMillis = raster.toMilli();
        if (fromTs %rasterMillis != 0 || toTs % rasterMillis != 0) {
            throw new IllegalArgumentException("Bounds not in given raster");
        }
        // Number of slots; for example, 0 to 3600000 with a 900000 ms raster gives 4. Slot k
        // covers fromTs+k*r to fromTs+(k+1)*r and is stamped with its end.
        int size = (int) ((toTs-fromTs) / rasterMillis);
        try (IVarValuesCollection result = new IVarValuesCollection(validator)) {
            // j is the index of the next stored value to read, and storedValue is the cursor's
            // current value; null means the input is exhausted.
            int j = 0;
            ArrayList<T> elValues = new ArrayList<>(1);
            T storedValue = null;
            // Holds a valid value that ends exactly where the following value starts, so the Last
            // and LastValid aggregations can interpolate from it; it stays null when interpolation
            // is disabled.
            T prevValidValue = null;
            int storedValuesSize = storedValues.size();
            // Skip phase: advance to the first value that ends after fromTs and remember its
            // contiguous valid predecessor. For example, with values [0,900000) valid and
            // [900000,1800000) and fromTs 900000, the first is skipped and becomes prevValidValue.
            if (storedValuesSize > 0) {
                // Starts as null because storedValue has not been read yet, so the first value
                // never gets a predecessor.
                T prevValue = storedValue;
                storedValue = storedValues.get(j++);
                while (storedValue != null) {
                    if (allowInterpolation && prevValue != null && prevValue.getEndTimestamp() == storedValue.getStartTimestamp() && prevValue.isValid()) {
                        prevValidValue = prevValue;
                    } else {
                        prevValidValue = null;
                    }
                    // This value reaches into the requested range, so it becomes the starting
                    // cursor.
                    if (fromTs < storedValue.getEndTimestamp()) {
                        break;
                    }
                    prevValue = storedValue;
                    // When every value ends at or before fromTs, the cursor becomes null and all
                    // slots end up NaN in the tail loop.
                    if (j < storedValuesSize) {
                        storedValue = storedValues.get(j++);
                    } else {
                        storedValue = null;
                    }
                }
            }

            // endTimestamp is the end of the slot being filled; it is advanced before each slot is
            // handled.
            long endTimestamp = fromTs;
            int i = 0;
            while (i < size) {
                endTimestamp += rasterMillis;
                // The input is used up; endTimestamp already marks this slot's end, so the tail
                // loop stamps NaN values correctly from here.
                if (storedValue == null) {
                    break;
                }
                // Slots that end at or before the next value's start have no data and get NaN.
                // The fill stops at size, and the main loop ends once every slot is written.
                while (i < size && endTimestamp <= storedValue.getStartTimestamp()) {
                    result.add(VarValue.nan(endTimestamp));
                    i++;
                    endTimestamp += rasterMillis;
                }
                // The gap fill wrote the last slot, so there is nothing left to aggregate.
                if (i >= size) {
                    break;
                }
                // Carries the interpolation base across slots. If the last value of the previous
                // slot is no longer current, it becomes prevValidValue only when it ended exactly
                // at this slot's start and is valid. A value that spans into this slot leaves
                // prevValidValue unchanged.
                if (allowInterpolation && elValues.size() != 0) {
                    T prevValue = elValues.get(elValues.size()-1);
                    if (prevValue != storedValue) {
                        if (prevValue.getEndTimestamp() == endTimestamp-rasterMillis && prevValue.isValid()) {
                            prevValidValue = prevValue;
                        } else {
                            prevValidValue = null;
                        }
                    }
                }
                // The list is reused, so it is cleared to hold only the values overlapping the
                // current slot.
                elValues.clear();
                // Collects the values that overlap this slot. A value that extends past the slot
                // end stays current for the next slot without advancing j. Otherwise the cursor
                // moves on, skipping zero-length values whose start equals their end.
                while (storedValue != null && storedValue.getIntersectInterval(endTimestamp-rasterMillis, endTimestamp) > 0) {
                    elValues.add(storedValue);
                    if (endTimestamp < storedValue.getEndTimestamp()) {
                        break;
                    }
                    if (j < storedValuesSize) {
                        storedValue = storedValues.get(j++);
                    } else {
                        storedValue = null;
                        break;
                    }
                    while (storedValue.getStartTimestamp() == storedValue.getEndTimestamp()) {
                        if (j < storedValuesSize) {
                            storedValue = storedValues.get(j++);
                        } else {
                            storedValue = null;
                            break;
                        }
                    }
                }
                // Reduces the slot's values to one result stamped at the slot end.
                result.add(synchronizeRaster(endTimestamp, rasterMillis, elValues, aggr, prevValidValue));
                i++;
            }
            // Once the values run out, every remaining slot gets NaN. For example, with 4 slots
            // and data ending in slot 1, slots 2 and 3 are filled here.
            while (i < size) {
                result.add(VarValue.nan(endTimestamp));
                i++;
                endTimestamp += rasterMillis;
            }
            return result;
        }
    }

    /***
     *
     * Converts the raw measurement data from the storage values into rasterized values of the specified raster and
     * aggregation function for the specified time interval, with interpolation enabled
     *
     * @param <T> value type with Valid Values, i.e. ArchiveValues or ProcessValues
     * @param storedValues data to be converted
     * @param fromTs start time for rasterized data
     * @param toTs end time for rasterized data
     * @param raster desired raster
     * @param aggr aggregation function for raster interval
     * @return rastered values
     */
    public static <T extends IStoredVarValue> IVarValue[] convertStoredNoParameterValues(List<T> storedValues,
                                                       long fromTs, long toTs, Raster raster, Aggregation aggr) {
        // Delegates to the array overload with interpolation enabled.
        return convertStoredNoParameterValues(storedValues, fromTs, toTs, raster, aggr, true);
    }

    /***
     *
     * Converts the raw measurement data from the storage values into rasterized values of the specified raster and
     * aggregation function for the specified time interval
     *
     * @param <T> value type with Valid Values, i.e. ArchiveValues or ProcessValues
     * @param storedValues data to be converted
     * @param fromTs start time for rasterized data
     * @param toTs end time for rasterized data
     * @param raster desired raster
     * @param aggr aggregation function for raster interval
     * @param allowInterpolation If set to false, no interpolation with the previous valid value is done
     * @return rastered values
     */
    public static <T extends IStoredVarValue> IVarValue[] convertStoredNoParameterValues(List<T> storedValues,
                                                       long fromTs, long toTs, Raster raster, Aggregation aggr, boolean allowInterpolation) {
        // Values are read by index, so lists without RandomAccess, such as LinkedList, are
        // rejected with an IllegalAccessError, which is an Error rather than an exception.
        if (!(storedValues instanceof RandomAccess)) {
            throw new IllegalAccessError("Stored Values does not support random access");
        }
        long rasterMillis = raster.toMilli();
        if (fromTs %rasterMillis != 0 || toTs % rasterMillis != 0) {
            throw new IllegalArgumentException("Bounds not in given raster");
        }
        // One element per slot; the gap, aggregation and tail loops each write every index once,
        // in order.
        IVarValue[] result = new IVarValue[(int) ((toTs-fromTs) / rasterMillis)];
        int j = 0;
        ArrayList<T> elValues = new ArrayList<>(1);
        T storedValue = null;
        T prevValidValue = null;
        int storedValuesSize = storedValues.size();
        // Same skip phase as the collection overload: find the first value ending after fromTs and
        // its contiguous valid predecessor.
        if (storedValuesSize > 0) {
            T prevValue = storedValue;
            storedValue = storedValues.get(j++);
            while (storedValue != null) {
                if (allowInterpolation && prevValue != null && prevValue.getEndTimestamp() == storedValue.getStartTimestamp() && prevValue.isValid()) {
                    prevValidValue = prevValue;
                } else {
                    prevValidValue = null;
                }
                if (fromTs < storedValue.getEndTimestamp()) {
                    break;
                }
                prevValue = storedValue;
                if (j < storedValuesSize) {
                    storedValue = storedValues.get(j++);
                } else {
                    storedValue = null;
                }
            }
        }

        long endTimestamp = fromTs;
        int i = 0;
        while (i < result.length) {
            endTimestamp += rasterMillis;
            if (storedValue == null) {
                break;
            }
            // Here the gap fill stops at the array end, like the loop in the
            // collection-based overload.
            while (i < result.length && endTimestamp <= storedValue.getStartTimestamp()) {
                result[i++] = VarValue.nan(endTimestamp);
                endTimestamp += rasterMillis;
            }
            if (i >= result.length) {
                break;
            }
            // Same rule as the collection overload for carrying the interpolation base from the
            // previous slot's last value.
            if (allowInterpolation && elValues.size() != 0) {
                T prevValue = elValues.get(elValues.size()-1);
                if (prevValue != storedValue) {
                    if (prevValue.getEndTimestamp() == endTimestamp-rasterMillis && prevValue.isValid()) {
                        prevValidValue = prevValue;
                    } else {
                        prevValidValue = null;
                    }
                }
            }
            elValues.clear();
            // Collects the values overlapping the current slot; a value that extends past the slot
            // end stays current for the next slot.
            while (storedValue != null && storedValue.getIntersectInterval(endTimestamp-rasterMillis, endTimestamp) > 0) {
                elValues.add(storedValue);
                if (endTimestamp < storedValue.getEndTimestamp()) {
                    break;
                }
                if (j < storedValuesSize) {
                    storedValue = storedValues.get(j++);
                } else {
                    storedValue = null;
                    break;
                }
                while (storedValue.getStartTimestamp() == storedValue.getEndTimestamp()) {
                    if (j < storedValuesSize) {
                        storedValue = storedValues.get(j++);
                    } else {
                        storedValue = null;
                        break;
                    }
                }
            }
            result[i++] = synchronizeRaster(endTimestamp, rasterMillis, elValues, aggr, prevValidValue);
        }
        // Pads the slots after the data ends with NaN, each stamped at its slot end.
        while (i < result.length) {
            result[i++] = VarValue.nan(endTimestamp);
            endTimestamp += rasterMillis;
        }
        return result;
    }
    /***
     *
     * Converts the raw measurement data from the storage values into rasterized values of the specified raster for the specified time interval
     *
     * @param <T> value type with Valid Values, i.e. SupplementValue, ArchiveValues or ProcessValues
     * @param storedValues data to be converted
     * @param fromTs start time for rasterized data
     * @param toTs end time for rasterized data
     * @param raster desired raster
     * @return rastered values
     */
    public static <T extends IStoredVarValue> IVarValue[] convertStoredParameterValues(ArrayList<T> storedValues,
                                                        long fromTs, long toTs, Raster raster) {
        // Each stored value is copied as-is into the slots it covers, with no aggregation. Here
        // startTimestamp tracks a slot's start, unlike the end-based loops above.
        long rasterMillis = raster.toMilli();
        if (fromTs %rasterMillis != 0 || toTs % rasterMillis != 0) {
            throw new IllegalArgumentException("Bounds not in given raster");
        }
        IVarValue[] result = new IVarValue[(int) ((toTs-fromTs) / rasterMillis)];
        int j = 0;
        T storedValue = null;
        T nextStoredValue = null;
        // With no input, the next start is Long.MAX_VALUE, so the gap loop fills the whole array
        // with NaN and the method returns.
        long nextStoredValueStartTs = Long.MAX_VALUE;
        if (storedValues.size() > 0) {
            nextStoredValue = storedValues.get(j++);
            nextStoredValueStartTs = nextStoredValue.getStartTimestamp();
        }
        int storedValuesSize = storedValues.size();
        long startTimestamp = fromTs;
        int i = 0;
        while (i < result.length) {
            // With no current value, a slot gets NaN while its start is before the next value's
            // start. For example, with a 900000 ms raster and a next start of 1000000, the slots
            // starting at 0 and 900000 are NaN. The NaN is stamped at the slot end because
            // startTimestamp is advanced first.
            if (storedValue == null) {
                while (startTimestamp < nextStoredValueStartTs && i < result.length) {
                    startTimestamp += rasterMillis;
                    result[i++] = VarValue.nan(startTimestamp);
                }
                if (nextStoredValue == null) {
                    return result;
                }
            }
            // Promote the next value to current and look ahead. For the last value, toTs acts as
            // the next start, so a zero-length last value holds until the end of the range.
            storedValue = nextStoredValue;
            if (j < storedValuesSize) {
                nextStoredValue = storedValues.get(j++);
                nextStoredValueStartTs = nextStoredValue.getStartTimestamp();
            } else {
                nextStoredValueStartTs = toTs;
            }

            // A zero-length value behaves as a step: it is copied into each slot that starts
            // before the next value's start.
            if (storedValue.getStartTimestamp() == storedValue.getEndTimestamp()) {
                while (startTimestamp < nextStoredValueStartTs && i < result.length) {
                    result[i++] = storedValue.copy(startTimestamp, startTimestamp + rasterMillis);
                    startTimestamp += rasterMillis;
                }
            } else {
                // A value with a length fills only the slots that fit entirely before its end. For
                // example, an end of 2700000 with a 900000 ms raster gives a last start of
                // 1800000.
                long lastStartTimestamp = storedValue.getEndTimestamp() - rasterMillis;
                while (startTimestamp <= lastStartTimestamp && i < result.length) {
                    result[i++] = storedValue.copy(startTimestamp, startTimestamp + rasterMillis);
                    startTimestamp += rasterMillis;
                }
                // Clearing the current value makes the next iteration fill any gap before the
                // following value with NaN.
                storedValue = null;
            }
        }

        return result;
    }
    /**
     * Builds one result for the slot ending at endTimestamp from the values collected for it,
     * according to aggr. Aggregations with no valid contributor fall through to a NaN at the slot
     * end.
     */
    private static <T extends IStoredVarValue> IVarValue synchronizeRaster(long endTimestamp, long rasterMillis,
                                                                                  ArrayList<T> values, Aggregation aggr, T prevValidValue) {
        switch (aggr) {
            // Last uses the final value in the slot, clipped to the slot end.
            case Last: {
                IStoredVarValue last = values.get(values.size() - 1);

                // When the last value extends past the slot end and a valid predecessor exists,
                // the value at the slot end is interpolated linearly between the predecessor's
                // value at its end and the last value at its end. For example, a predecessor of 10
                // ending at 0 and a last value of 20 ending at 1800000 give 15 at 900000.
                if (prevValidValue != null && endTimestamp < last.getEndTimestamp()) {
                    long resultEndTimestamp = Math.min(endTimestamp, last.getEndTimestamp());
                    // Linear growth depending on prev valid value and end timestamp of the last
                    double interpolatedValue = prevValidValue.getValue() + (last.getValue() - prevValidValue.getValue()) *
                            (resultEndTimestamp - prevValidValue.getEndTimestamp()) / (last.getEndTimestamp() - prevValidValue.getEndTimestamp());
                    return last.copy(endTimestamp - rasterMillis, resultEndTimestamp, interpolatedValue);
                }

                return last.copy(endTimestamp - rasterMillis, Math.min(endTimestamp, last.getEndTimestamp()));
            }
            // LastValid scans backwards for the newest valid value and applies the same
            // interpolation; if no value in the slot is valid, the result is NaN.
            case LastValid:
                for (int i = values.size()-1; i >= 0; i--) {
                    IStoredVarValue last = values.get(i);
                    if (last.isValid()) {

                        if (prevValidValue != null && endTimestamp < last.getEndTimestamp()) {
                            long resultEndTimestamp = Math.min(endTimestamp, last.getEndTimestamp());
                            // Linear growth depending on prev valid value and end timestamp of the last
                            double interpolatedValue = prevValidValue.getValue() + (last.getValue() - prevValidValue.getValue()) *
                                    (resultEndTimestamp - prevValidValue.getEndTimestamp()) / (last.getEndTimestamp() - prevValidValue.getEndTimestamp());
                            return last.copy(endTimestamp - rasterMillis, resultEndTimestamp, interpolatedValue);
                        }
                        return last.copy(endTimestamp - rasterMillis, Math.min(endTimestamp, last.getEndTimestamp()));
                    }
                }
                break;
            case Avg: {
                // A single value is copied unchanged, clipped to the overlap of its interval and
                // the slot, without checking validity.
                if (values.size() == 1) {
                    T val = values.get(0);
                    return val.copy(Math.max(val.getStartTimestamp(), endTimestamp - rasterMillis), Math.min(endTimestamp, val.getEndTimestamp()));
                }
                Long firstValidTs = null;
                Long lastValidTs = null;
                long startTimestamp = endTimestamp - rasterMillis;
                double sum = 0;
                double sumQuality = 0;
                int duration = 0;
                long intersectMillis = 0;
                // Time-weighted mean over the valid values. For example, 10 over 300000 ms and 20
                // over 600000 ms give (3000000 + 12000000) / 900000 ≈ 16.67. The quality is
                // overlap-weighted and divided by the span from the first valid start to the last
                // valid end.
                for (IStoredVarValue tmp: values) {
                    if (!tmp.isValid()) continue;
                    if (firstValidTs == null) {
                        firstValidTs = Math.max(tmp.getStartTimestamp(), startTimestamp);
                    }
                    intersectMillis = tmp.getIntersectInterval(startTimestamp, endTimestamp);
                    lastValidTs = Math.min(endTimestamp, tmp.getEndTimestamp());
                    sum += tmp.getValue() * intersectMillis;
                    sumQuality += (tmp.getQuality() * intersectMillis);
                    duration += intersectMillis;
                }
                if (duration > 0) {
                    ArchiveValue archiveValue = new ArchiveValue(firstValidTs, lastValidTs, sum / duration, sumQuality / (lastValidTs - firstValidTs));
                    return archiveValue;
                }
                break;
            }
            case Sum: {
                // A single value is scaled by the ratio of raster length to its own length. For
                // example, 30 spread over 1800000 ms gives 15 in a 900000 ms slot.
                if (values.size() == 1) {
                    T val = values.get(0);
                    double interpolatedValue = val.getValue() * rasterMillis / (val.getEndTimestamp() - val.getStartTimestamp());
                    return val.copy(Math.max(val.getStartTimestamp(), endTimestamp - rasterMillis), Math.min(endTimestamp, val.getEndTimestamp()), interpolatedValue);
                }
                Long firstValidTs = null;
                Long lastValidTs = null;
                long startTimestamp = endTimestamp - rasterMillis;
                double sum = 0;
                double sumQuality = 0;
                int duration = 0;
                long intersectMillis = 0;
                for (IStoredVarValue tmp: values) {
                    if (!tmp.isValid()) continue;
                    if (firstValidTs == null) {
                        firstValidTs = Math.max(tmp.getStartTimestamp(), startTimestamp);
                    }
                    intersectMillis = tmp.getIntersectInterval(startTimestamp, endTimestamp);
                    lastValidTs = Math.min(endTimestamp, tmp.getEndTimestamp());
                    // With several values, each value is added in proportion to how much of it
                    // overlaps the slot.
                    sum += tmp.getValue() * intersectMillis / (tmp.getEndTimestamp() - tmp.getStartTimestamp());
                    // For example, 12 spread over 1800000 ms that overlaps the slot for 900000 ms
                    // contributes 6; the result is this proportional sum rather than a mean.
                    sumQuality += (tmp.getQuality() * intersectMillis);
                    duration += intersectMillis;
                }
                if (duration > 0) {
                    ArchiveValue archiveValue = new ArchiveValue(firstValidTs, lastValidTs, sum, sumQuality / (lastValidTs - firstValidTs));
                    return archiveValue;
                }
                break;
            }
            case Min: {
                if (values.size() == 1) {
                    T val = values.get(0);
                    return val.copy(Math.max(val.getStartTimestamp(), endTimestamp - rasterMillis), Math.min(endTimestamp, val.getEndTimestamp()));
                }
                // Picks the smallest valid value and reports it from the first valid start,
                // clipped to the slot start; lastValidTs is only compared with itself, so the
                // result always ends at the slot end.
                Long firstValidTs = null;
                long startTimestamp = endTimestamp - rasterMillis;
                T minValue = null;
                long lastValidTs = endTimestamp;
                for (T tmp: values) {
                    if (!tmp.isValid()) continue;
                    if (firstValidTs == null) {
                        firstValidTs = Math.max(tmp.getStartTimestamp(), startTimestamp);
                    }
                    lastValidTs = Math.min(endTimestamp, lastValidTs);
                    if (minValue == null || tmp.getValue() < minValue.getValue()) {
                        minValue = tmp;
                    }
                }
                if (minValue != null) {
                    // Min returns an ArchiveValue that keeps the chosen value's own quality.
                    return new ArchiveValue(firstValidTs, lastValidTs, minValue.getValue(), minValue.getQuality());
                }
                break;
            }
            case Max: {
                if (values.size() == 1) {
                    T val = values.get(0);
                    return val.copy(Math.max(val.getStartTimestamp(), endTimestamp - rasterMillis), Math.min(endTimestamp, val.getEndTimestamp()));
                }
                // Picks the largest valid value in the same way as Min.
                Long firstValidTs = null;
                long startTimestamp = endTimestamp - rasterMillis;
                T maxValue = null;
                long lastValidTs = endTimestamp;
                for (T tmp: values) {
                    if (!tmp.isValid()) continue;
                    if (firstValidTs == null) {
                        firstValidTs = Math.max(tmp.getStartTimestamp(), startTimestamp);
                    }
                    lastValidTs = Math.min(endTimestamp, lastValidTs);
                    if (maxValue == null || tmp.getValue() > maxValue.getValue()) {
                        maxValue = tmp;
                    }
                }
                if (maxValue != null) {
                    // Unlike Min, Max returns a VarValue stamped at the slot end, marked
                    // Plausibility.Ok and ValueSource.Mixed.
                    return new VarValue( Math.min(endTimestamp, lastValidTs), maxValue.getValue(), maxValue.getQuality(), Plausibility.Ok, ValueSource.Mixed);
                }
                break;
            }
            // ORs the integer parts of all valid values, e.g. 5 | 3 = 7.
            case BitOr: {
                long lastValidTs = endTimestamp;
                double bits = 0;
                double bitsQuality = 0;
                int count = 0;
                SupplementValue firstSupplValue = null;
                boolean identicalSupplement = true;
                for (IVarValue tmp: values) {
                    // Any non-supplement entry, even an invalid one, rules out returning a
                    // supplement copy.
                    if (!(tmp instanceof SupplementValue))
                        identicalSupplement = false;
                    if (!tmp.isValid()) continue;
                    // Valid supplement values must share their recorded timestamp and user id with
                    // the first one to count as identical.
                    if (identicalSupplement) {
                        SupplementValue sTmp = (SupplementValue) tmp;
                        if (firstSupplValue == null) {
                            firstSupplValue = sTmp;
                        } else if (sTmp.getRecordedTimestamp() != firstSupplValue.getRecordedTimestamp()
                                || (sTmp.getUserId() != firstSupplValue.getUserId())) {
                            identicalSupplement = false;
                        }
                    }
                    lastValidTs = tmp.getEndTimestamp();
                    bits = (int) bits | (int) tmp.getValue();
                    bitsQuality += tmp.getQuality();
                    count++;
                }
                if (count > 0) {
                    // When the values are identical supplements, the first supplement is copied
                    // from its own start to the last valid end with the combined bits.
                    if (identicalSupplement && firstSupplValue != null) {
                        return firstSupplValue.copy(firstSupplValue.getStartTimestamp(), lastValidTs, bits);
                    } else {
                        // Otherwise the quality is the sum over valid values divided by the count
                        // of all values, invalid ones included.
                        return new VarValue(endTimestamp, bits, bitsQuality / values.size(), ValueSource.Mixed);
                    }
                }
                break;
            }
            // ANDs the integer parts of the valid values, e.g. 6 & 3 = 2, following the same
            // supplement and quality rules as BitOr.
            case BitAnd: {
                long lastValidTs = endTimestamp;
                double bits = 0;
                double bitsQuality = 0;
                int count = 0;
                SupplementValue firstSupplValue = null;
                boolean identicalSupplement = true;
                for (IVarValue tmp: values) {
                    if (!(tmp instanceof SupplementValue))
                        identicalSupplement = false;
                    if (!tmp.isValid()) continue;
                    if (identicalSupplement) {
                        SupplementValue sTmp = (SupplementValue) tmp;
                        if (firstSupplValue == null) {
                            firstSupplValue = sTmp;
                        } else if (sTmp.getRecordedTimestamp() != firstSupplValue.getRecordedTimestamp()
                                || (sTmp.getUserId() != firstSupplValue.getUserId())) {
                            identicalSupplement = false;
                        }
                    }
                    lastValidTs = tmp.getEndTimestamp();
                    // the first valid value starts the conjunction
                    bits = count == 0 ? (int) tmp.getValue() : ((int) bits & (int) tmp.getValue());
                    bitsQuality += tmp.getQuality();
                    count++;
                }
                if (count > 0) {
                    if (identicalSupplement && firstSupplValue != null) {
                        return firstSupplValue.copy(firstSupplValue.getStartTimestamp(), lastValidTs, bits);
                    } else {
                        return new VarValue(endTimestamp, bits, bitsQuality / values.size(), ValueSource.Mixed);
                    }
                }
                break;
            }
        }
        // Reached when no valid value contributed, or when the aggregation has no case here.
        return VarValue.nan(endTimestamp);
    }
}
