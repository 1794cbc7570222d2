/*
 * Defines eight ways to collapse the values of a timespan into one result, with one entry point
 * for value objects that carry timestamps, quality and plausibility and one for plain double
 * arrays. The object path walks the list by index and ignores entries whose isValid is false,
 * except in Last and in the LastValid fallback. Where a rule supports it, the path keeps the kind
 * of its inputs: a list made only of SupplementValues whose valid entries share recording time and
 * user yields a SupplementValue copy, and valid entries that are all ArchiveValues yield an
 * ArchiveValue spanning them; anything else becomes a Mixed VarValue. When nothing usable is
 * found, both paths give NaN, the object path as a Missing value with quality -1.
 */
package de.selnenia.ewms.core.units;

import de.selnenia.ewms.core.Messages;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.core.variable.value.IStoredVarValue;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.Plausibility;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;

import java.util.List;
import java.util.RandomAccess;

/**
 * Aggregation specifies how values covering a longer timespan are
 * aggregated to a single result value.
 */
public enum Aggregation {
  /**
   * The last value is used.
   */
  Last,

  /**
   * The last valid value is used. If there is no such value, the last value
   * with a finite number is copied, otherwise a missing value results.
   */
  LastValid,

  /**
   * The avg value of all valid values of this timespan is used.
   */
  Avg,

  /**
   * The sum value of all valid values of this timespan is used.
   */
  Sum,

  /**
   * The min value of all valid values of this timespan is used.
   */
  Min,

  /**
   * The max value of all valid values of this timespan is used.
   */
  Max,

  /**
   * Returns the value of all valid values bitwise or.
   */
  BitOr,

  /**
   * Returns the value of all valid values bitwise and.
   */
  BitAnd,
  ;

  /**
   *
   * @param values The input values, needs to implement RandomAccess
   * @return the aggregated value
   */
  public IVarValue aggregateAndConvert(List<IVarValue> values) {
    // The loops below read entries with get(i), and LastValid nests two such loops, so a list
    // without constant-time indexed access is refused up front.
    if (!(values instanceof RandomAccess)) {
      throw new IllegalArgumentException("Random access list required");
    }
    // The list must not be empty, since get(size - 1) is read before any rule runs. Mixed and
    // Missing results are stamped with the last entry's end, whether or not that entry is valid.
    long endTimestamp = values.get(values.size() - 1).getEndTimestamp();
    switch (this) {
      case Last: {
        IVarValue lastValue = values.get(values.size() - 1);
        // An invalid last entry, or one that is not an ArchiveValue, is copied as it is.
        if (!lastValue.isValid() || !(lastValue instanceof ArchiveValue)) {
          return lastValue.copy();
        }
        ArchiveValue lastArchiveValue = (ArchiveValue) lastValue;
        ArchiveValue firstValidArchiveValue = null;
        for (int i = 0; i < values.size(); i++) {
          IVarValue value = values.get(i);
          if (value instanceof ArchiveValue) {
            if (value.isValid()) {
              firstValidArchiveValue = (ArchiveValue) value;
              break;
            }
          }
        }
        // The search cannot come back empty, because the last entry is itself a valid
        // ArchiveValue. The result spans from the earliest valid archive entry to the last end,
        // but keeps the last entry's value, quality and plausibility.
        return new ArchiveValue(firstValidArchiveValue.getStartTimestamp(),
            lastArchiveValue.getEndTimestamp(),
            lastArchiveValue.getValue(),
            lastArchiveValue.getQuality(),
            lastArchiveValue.getPlausibility()
        );
      }
      case LastValid: {
        IVarValue lastInvalidValue = null;
        // Scans backwards, so the first valid entry met is the latest one, and the first finite
        // invalid entry met is the latest such fallback.
        for (int i = values.size() - 1; i >= 0; i--) {
          IVarValue tmp = values.get(i);
          if (tmp.isValid()) {
            if (tmp instanceof ArchiveValue) {
              ArchiveValue lastArchiveValue = (ArchiveValue) tmp;
              ArchiveValue firstValidArchiveValue = null;
              // Looks only up to index i, so the span starts at the earliest valid archive entry
              // at or before the chosen one. It finds at least entry i itself.
              for (int m = 0; m <= i; m++) {
                IVarValue value = values.get(m);
                if (value instanceof ArchiveValue) {
                  if (value.isValid()) {
                    firstValidArchiveValue = (ArchiveValue) value;
                    break;
                  }
                }
              }
              return new ArchiveValue(firstValidArchiveValue.getStartTimestamp(),
                  lastArchiveValue.getEndTimestamp(),
                  lastArchiveValue.getValue(),
                  lastArchiveValue.getQuality(),
                  lastArchiveValue.getPlausibility());
            } else {
              return tmp.copy();
            }
          }
          // Used only when no entry is valid at all. Example: for [invalid 4, invalid NaN], the
          // scan skips the NaN, keeps 4 and returns a copy of it.
          if (lastInvalidValue == null && Double.isFinite(tmp.getValue())) {
            lastInvalidValue = tmp;
          }
        }
        return lastInvalidValue != null ? lastInvalidValue.copy()
            : new VarValue(endTimestamp, Double.NaN, -1, Plausibility.Missing, ValueSource.Mixed);
      }
      case Avg: {
        Integer firstValidValueIndex = null;
        Integer lastValidValueIndex = null;
        long lastValidTs = 0;
        double sum = 0;
        double sumQuality = 0;
        double weightedQuality = 0;
        int count = 0;
        SupplementValue firstSupplValue = null;
        boolean identicalSupplement = true;
        ArchiveValue firstArchValue = null;
        boolean archiveValuesOnly = true;
        for (int i = 0; i < values.size(); i++) {
          IVarValue tmp = values.get(i);
          // One entry that is not a SupplementValue, even an invalid one, rules out a supplement
          // result for the whole list.
          if (!(tmp instanceof SupplementValue)) {
            identicalSupplement = false;
          }
          if (tmp.isValid()) {
            if (firstValidValueIndex == null) {
              firstValidValueIndex = i;
            }
            // Only valid entries can clear this flag; invalid entries of other kinds do not stop
            // an archive result.
            if (!(tmp instanceof ArchiveValue)) {
              archiveValuesOnly = false;
            }
            if (identicalSupplement) {
              // The cast holds because identicalSupplement is still true only while every entry
              // seen so far, this one included, is a SupplementValue.
              SupplementValue sTmp = (SupplementValue) tmp;
              if (firstSupplValue == null) {
                firstSupplValue = sTmp;
              } else if (sTmp.getRecordedTimestamp() != firstSupplValue.getRecordedTimestamp()
                  || sTmp.getUserId() != firstSupplValue.getUserId()) {
                identicalSupplement = false;
              }
            }
            if (archiveValuesOnly && firstArchValue == null) {
              if (tmp instanceof ArchiveValue) {
                firstArchValue = (ArchiveValue) tmp;
              }
            }
            lastValidTs = tmp.getEndTimestamp();
            sum += tmp.getValue();
            sumQuality += tmp.getQuality();
            if (archiveValuesOnly) {
              IStoredVarValue storedValue = (IStoredVarValue) tmp;
              // Quality is weighted by each entry's duration. If a later valid entry turns out not
              // to be an archive value, this sum is simply not used.
              weightedQuality += tmp.getQuality() * (storedValue.getEndTimestamp() - storedValue.getStartTimestamp());
            }
            count++;
            lastValidValueIndex = i;
          }
        }
        if (count > 0) {
          if (identicalSupplement && firstSupplValue != null) {
            return firstSupplValue.copy(firstSupplValue.getStartTimestamp(), lastValidTs, sum / count);
          }
          if (archiveValuesOnly && firstArchValue != null) {
            // The value is a plain mean per entry, while quality is weighted by time over the
            // whole span, so gaps count as zero quality. Example: entries 0–10 and 20–30, both
            // with quality 100, give 2000 / 30 ≈ 66.7.
            return firstArchValue.copy(firstArchValue.getStartTimestamp(), lastValidTs, sum / count, weightedQuality / (lastValidTs - firstArchValue.getStartTimestamp()),
                Plausibility.Ok);
          }
          // Quality is divided by the number of entries up to the last valid one, so invalid
          // entries before it count as zero. Example: [invalid, valid q=100, valid q=80] gives 180
          // / 3 = 60.
          return new VarValue(endTimestamp, sum / count, sumQuality / (lastValidValueIndex + 1), ValueSource.Mixed);
        }
        return new VarValue(endTimestamp, Double.NaN, -1, Plausibility.Missing, ValueSource.Mixed);
      }
      // Same bookkeeping as Avg, but the result carries the total instead of the mean.
      case Sum: {
        Integer firstValidValueIndex = null;
        Integer lastValidValueIndex = null;
        // The initial value only matters in the form; it is overwritten by the first valid entry,
        // and without one the Missing branch uses endTimestamp.
        long lastValidTs = endTimestamp;
        double sum = 0;
        double sumQuality = 0;
        double weightedQuality = 0;
        int count = 0;
        SupplementValue firstSupplValue = null;
        boolean identicalSupplement = true;
        ArchiveValue firstArchValue = null;
        boolean archiveValuesOnly = true;
        for (int i = 0; i < values.size(); i++) {
          IVarValue tmp = values.get(i);
          if (!(tmp instanceof SupplementValue)) {
            identicalSupplement = false;
          }
          if (tmp.isValid()) {
            if (firstValidValueIndex == null) {
              firstValidValueIndex = i;
            }
            if (!(tmp instanceof ArchiveValue)) {
              archiveValuesOnly = false;
            }
            if (identicalSupplement) {
              SupplementValue sTmp = (SupplementValue) tmp;
              if (firstSupplValue == null) {
                firstSupplValue = sTmp;
              } else if (sTmp.getRecordedTimestamp() != firstSupplValue.getRecordedTimestamp()
                  || sTmp.getUserId() != firstSupplValue.getUserId()) {
                identicalSupplement = false;
              }
            }
            if (archiveValuesOnly && firstArchValue == null) {
              if (tmp instanceof ArchiveValue) {
                firstArchValue = (ArchiveValue) tmp;
              }
            }
            lastValidTs = tmp.getEndTimestamp();
            sum += tmp.getValue();
            sumQuality += tmp.getQuality();
            if (archiveValuesOnly) {
              IStoredVarValue storedValue = (IStoredVarValue) tmp;
              weightedQuality += tmp.getQuality() * (storedValue.getEndTimestamp() - storedValue.getStartTimestamp());
            }
            count++;
            lastValidValueIndex = i;
          }
        }
        if (count > 0) {
          if (identicalSupplement && firstSupplValue != null) {
            return firstSupplValue.copy(firstSupplValue.getStartTimestamp(), lastValidTs, sum);
          }
          if (archiveValuesOnly && firstArchValue != null) {
            return firstArchValue.copy(firstArchValue.getStartTimestamp(), lastValidTs, sum, weightedQuality / (lastValidTs - firstArchValue.getStartTimestamp()), Plausibility.Ok);
          }
          // Quality uses the same index-based divisor as Avg.
          return new VarValue(endTimestamp, sum, sumQuality / (lastValidValueIndex + 1), ValueSource.Mixed);
        }
        return new VarValue(endTimestamp, Double.NaN, -1, Plausibility.Missing, ValueSource.Mixed);
      }
      case Min: {
        IVarValue minValue = null;
        long lastValidTs = endTimestamp;
        for (IVarValue tmp : values) {
          if (tmp.isValid()) {
            lastValidTs = tmp.getEndTimestamp();
            // The strict comparison keeps the earliest entry among equal minima, and its quality
            // is reported.
            if (minValue == null || tmp.getValue() < minValue.getValue()) {
              minValue = tmp;
            }
          }
        }
        if (minValue != null) {
          // The result is stamped with the end of the last valid entry, not with the end of the
          // minimum entry.
          return new VarValue(lastValidTs, minValue.getValue(), minValue.getQuality(), ValueSource.Mixed);
        }
        return new VarValue(endTimestamp, Double.NaN, -1, Plausibility.Missing, ValueSource.Mixed);
      }
      case Max: {
        IVarValue maxValue = null;
        long lastValidTs = endTimestamp;
        for (IVarValue tmp : values) {
          if (tmp.isValid()) {
            lastValidTs = tmp.getEndTimestamp();
            // The strict comparison keeps the earliest entry among equal maxima.
            if (maxValue == null || tmp.getValue() > maxValue.getValue()) {
              maxValue = tmp;
            }
          }
        }
        if (maxValue != null) {
          return new VarValue(lastValidTs, maxValue.getValue(), maxValue.getQuality(), ValueSource.Mixed);
        }
        return new VarValue(endTimestamp, Double.NaN, -1, Plausibility.Missing, ValueSource.Mixed);
      }
      case BitOr: {
        long lastValidTs = endTimestamp;
        double bits = 0;
        double bitsQuality = 0;
        int count = 0;
        SupplementValue firstSupplValue = null;
        boolean identicalSupplement = true;
        for (IVarValue tmp : values) {
          if (!(tmp instanceof SupplementValue)) {
            identicalSupplement = false;
          }
          if (tmp.isValid()) {
            if (identicalSupplement) {
              SupplementValue sTmp = (SupplementValue) tmp;
              if (firstSupplValue == null) {
                firstSupplValue = sTmp;
              } else if (sTmp.getRecordedTimestamp() != firstSupplValue.getRecordedTimestamp()
                  || sTmp.getUserId() != firstSupplValue.getUserId()) {
                identicalSupplement = false;
              }
            }
            lastValidTs = tmp.getEndTimestamp();
            // Both operands are narrowed to int, so fractions are dropped and values outside the
            // int range are clamped. Example: 5.7 OR 2 becomes 5 | 2 = 7.
            bits = (int) bits | (int) tmp.getValue();
            bitsQuality += tmp.getQuality();
            count++;
          }
        }
        if (count > 0) {
          if (identicalSupplement && firstSupplValue != null) {
            return firstSupplValue.copy(firstSupplValue.getStartTimestamp(), lastValidTs, bits);
          }
          // Quality is divided by the full list size, so invalid entries count as zero quality.
          return new VarValue(endTimestamp, bits, bitsQuality / values.size(), ValueSource.Mixed);
        }
        return new VarValue(endTimestamp, Double.NaN, -1, Plausibility.Missing, ValueSource.Mixed);
      }
      case BitAnd: {
        long lastValidTs = endTimestamp;
        // all bits set, so the first value is taken unchanged
        double bits = -1;
        double bitsQuality = 0;
        int count = 0;
        SupplementValue firstSupplValue = null;
        boolean identicalSupplement = true;
        for (IVarValue tmp : values) {
          if (!(tmp instanceof SupplementValue)) {
            identicalSupplement = false;
          }
          if (tmp.isValid()) {
            if (identicalSupplement) {
              SupplementValue sTmp = (SupplementValue) tmp;
              if (firstSupplValue == null) {
                firstSupplValue = sTmp;
              } else if (sTmp.getRecordedTimestamp() != firstSupplValue.getRecordedTimestamp()
                  || sTmp.getUserId() != firstSupplValue.getUserId()) {
                identicalSupplement = false;
              }
            }
            lastValidTs = tmp.getEndTimestamp();
            // Example: 6 AND 3 becomes 2. A fractional input such as 3.9 acts as 3.
            bits = (int) bits & (int) tmp.getValue();
            bitsQuality += tmp.getQuality();
            count++;
          }
        }
        if (count > 0) {
          if (identicalSupplement && firstSupplValue != null) {
            return firstSupplValue.copy(firstSupplValue.getStartTimestamp(), lastValidTs, bits);
          }
          // As with BitOr, the quality average includes invalid entries as zero.
          return new VarValue(endTimestamp, bits, bitsQuality / values.size(), ValueSource.Mixed);
        }
        return new VarValue(endTimestamp, Double.NaN, -1, Plausibility.Missing, ValueSource.Mixed);
      }
      default:
        return null;
    }
  }

  /**
   * This method aggregates the input values to a new value which represents the aggregated value best.
   *
   * @param values the values to aggregate, the values can be NaN
   * @return the aggregated value as single number
   */
  public double aggregate(double[] values) {
    switch (this) {
      case Last: {
        // An empty array throws here. NaN is returned unchanged.
        return values[values.length - 1];
      }
      case LastValid: {
        // Skips NaN and both infinities. Without any finite value, NaN results.
        for (int i = values.length - 1; i >= 0; i--) {
          double tmp = values[i];
          if (Double.isFinite(tmp)) {
            return tmp;
          }
        }
        return Double.NaN;
      }
      case Avg: {
        double sum = 0;
        int count = 0;
        for (double val : values) {
          // Avg and Sum drop infinities as well as NaN, while Min and Max below keep infinities.
          // Example: [1, +inf, NaN] gives Avg 1 but Max +inf.
          if (Double.isFinite(val)) {
            sum += val;
            count++;
          }
        }
        if (count > 0) {
          return sum / count;
        } else {
          return Double.NaN;
        }
      }
      case Sum: {
        double sum = 0;
        int count = 0;
        for (double val : values) {
          if (Double.isFinite(val)) {
            sum += val;
            count++;
          }
        }
        // With no finite input, Sum gives NaN rather than 0, so callers can tell an empty span
        // from a zero total.
        if (count > 0) {
          return sum;
        } else {
          return Double.NaN;
        }
      }
      case Min: {
        double min = Double.POSITIVE_INFINITY;
        boolean valid = false;
        for (double val : values) {
          // Only NaN is skipped here, so an infinite input can become the result.
          if (!Double.isNaN(val)) {
            min = Math.min(val, min);
            valid = true;
          }
        }
        if (valid) {
          return min;
        } else {
          return Double.NaN;
        }
      }
      case Max: {
        double max = Double.NEGATIVE_INFINITY;
        boolean valid = false;
        for (double val : values) {
          if (!Double.isNaN(val)) {
            max = Math.max(val, max);
            valid = true;
          }
        }
        if (valid) {
          return max;
        } else {
          return Double.NaN;
        }
      }
      case BitOr: {
        double bits = 0;
        int count = 0;
        for (double val : values) {
          if (Double.isFinite(val)) {
            // The same int narrowing as in the object path applies, so fractions are truncated.
            bits = (int) bits | (int) val;
            count++;
          }
        }
        if (count > 0) {
          return bits;
        } else {
          return Double.NaN;
        }
      }
      case BitAnd: {
        // all bits set, so the first value is taken unchanged
        double bits = -1;
        int count = 0;
        for (double val : values) {
          if (Double.isFinite(val)) {
            // Starting from -1 makes the first finite value pass through unchanged. Example: [6,
            // NaN, 3] gives 6, then 6 & 3 = 2.
            bits = (int) bits & (int) val;
            count++;
          }
        }
        if (count > 0) {
          return bits;
        } else {
          return Double.NaN;
        }
      }
      default:
        return Double.NaN;
    }
  }

  /**
   * Returns display text from Messages instead of the constant's name. Code that needs the
   * declared identifier should use name().
   */
  @Override
  public String toString() {
    switch (this) {
      case Last:
        return Messages.variable_aggregation_last;
      case LastValid:
        return Messages.variable_aggregation_lastvalid;
      case Avg:
        return Messages.variable_aggregation_avg;
      case Sum:
        return Messages.variable_aggregation_sum;
      case Min:
        return Messages.variable_aggregation_min;
      case Max:
        return Messages.variable_aggregation_max;
      case BitOr:
        return Messages.variable_aggregation_bit_or;
      case BitAnd:
        return Messages.variable_aggregation_bit_and;
      default:
        return super.toString();
    }
  }
}
