/*
 * Turns one or more time-aligned series of values into a calculated series according to a chosen
 * formula operation. executeOperation rejects an empty or uninitialised input array, creates the
 * result collection with the given validator, and passes it to one private helper per operation
 * group, which appends the outputs in input order. Row-wise helpers walk all inputs in step
 * through FastIVarValuesArrayIterable, while single-input helpers iterate the one collection or
 * copy it into an array for windowed look-ups. Options arrive as strings in operationParameters
 * under keys such as Raster, Width, Grid and ResetOnNaN, and running totals start from startValue
 * when it is given. The class has no fields, so each call works only from its own arguments and
 * the archive metadata some helpers read.
 */
package de.selnenia.ewms.server.calculated;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.calculated.FormulaOperation;
import de.selnenia.ewms.core.variable.value.FastIVarValuesArrayIterable;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValueValidator;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.Plausibility;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.storage.ArchiveStorages;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

import javafx.util.Pair;

/**
 * Holds only static helpers and no fields, so calls share no state held by this class; each call
 * works on the collections it is given.
 */
@SuppressWarnings("unused")
public class FormulaOperationExecutor {

    /**
     * Entry point: parameters[k] is the k-th input series of the formula, and the row-wise helpers
     * read entry p of each row as belonging to parameters[p]. startValue, when non-null with a
     * finite value, seeds the running state of ReBound and of the Integral group, and a valid
     * startValue sets the starting count of WindowCounter. raster is the step width of the series,
     * from which several helpers derive array indices and fractional spans. Any
     * CalculationException thrown by a helper reaches the caller unchanged.
     */
    public static IVarValuesCollection executeOperation(FormulaOperation operation,
                                                        IVarValuesCollection[] parameters,
                                                        TreeMap<String, String> operationParameters,
                                                        IVarValue startValue,
                                                        IVarValue[] startParameters,
                                                        Raster raster,
                                                        IVarValueValidator validator) throws Exception {

        // Only the array length and its first element are checked here; each helper checks its own
        // input count, and several (And/Or, Min/Max/Sum/Avg, Diff/SumDiff, Mult, Merge, Median)
        // accept any count.
        if (parameters.length == 0) {
            throw new CalculationException("Keine Parameternwerte übergeben");
        } else if (parameters[0] == null) {
            throw new CalculationException("Parametern nicht inizialisiert");
        }

        // The collection is created once with the caller's validator and filled in place by the
        // chosen helper; helpers never replace it, they only call add on it.
        try (IVarValuesCollection ret = new IVarValuesCollection(validator)) {
            // Grouped cases share a helper that tests the operation again internally, so adding a
            // constant to a group means handling it inside that helper too; Abs, BitAnd, BitOr and
            // Quality are the helpers that receive no operation argument.
            switch (operation) {
                case Abs:
                    performOperation_Abs(ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case And:
                case Or:
                    performOperation_And_Or(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Avg:
                case Average:
                case Min:
                case Max:
                case Sum:
                    performOperation_Min_Max_Sum_Avg_Average(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case BitAnd:
                    performOperation_BitAnd(ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case BitOr:
                    performOperation_BitOr(ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Ceil:
                case Floor:
                    performOperation_Ceil_Floor(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Diff:
                case SumDiff:
                    performOperation_Diff_SumDiff(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Div:
                    performOperation_Div(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case EndTimestamp:
                    performOperation_EndTimestamp(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Eq:
                case NotEq:
                case Ge:
                case Gt:
                case Le:
                case Lt:
                    performOperation_Eq_NotEq_Ge_Gt_Le_Lt(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case If:
                    performOperation_IfThenElse(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case IsValid:
                    performOperation_IsValid(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case PrevValid:
                case LastValid:
                case NextValid:
                    performOperation_PrevValid_LastValid_NextValid(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case LastValidValueInRaster:
                    performOperation_LastValidValueInRaster(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case LocalHour:
                    performOperation_LocalHour(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case LocalFractionalHour:
                    performOperation_LocalFractionalHour(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case LocalWeekDay:
                    performOperation_LocalWeekDay(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case LocalDayOfMonth:
                    performOperation_LocalDayOfMonth(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case LocalDayOfYear:
                    performOperation_LocalDayOfYear(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case VirtualZoneHour:
                    performOperation_VirtualZoneHour(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case VirtualZoneDayOfMonth:
                    performOperation_VirtualZoneDayOfMonth(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case VirtualZoneDayOfYear:
                    performOperation_VirtualZoneDayOfYear(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case VirtualZoneFractionalDayOfYear:
                    performOperation_VirtualZoneFractionalDayOfYear(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case VirtualZoneYear:
                    performOperation_VirtualZoneYear(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Mult:
                    performOperation_Mult(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Merge:
                    performOperation_Merge(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Median:
                    performOperation_Median(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case MovingAverage:
                    performOperation_MovingAverage(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case MovingMedian:
                    performOperation_MovingMedian(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Not:
                    performOperation_Not(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Negate:
                    performOperation_Negate(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case NextValue:
                    performOperation_NextValue(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Power:
                    performOperation_Power(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case PrevValue:
                    performOperation_PrevValue(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Random:
                    performOperation_Random(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case ReBound:
                    performOperation_ReBound(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case TimeInterval:
                    performOperation_TimeInterval(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case LowerLimit:
                case UpperLimit:
                    performOperation_LowerLimit_UpperLimit(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Quality:
                    performOperation_Quality(ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Sign:
                    performOperation_Sign(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Integral:
                case IntegralKum:
                case SumKum:
                case Differential:
                case Delta:
                case Rate:
                    performOperation_Integral_IntegralKum_SumKum_Differential_Delta_Rate
                            (operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case WindowCounter:
                    performOperation_WindowCounter(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                case Sin:
                case Cos:
                case Tan:
                    performOperation_Sin_Cos_Tan(operation, ret, parameters, operationParameters, startValue, startParameters, raster);
                    break;
                // Reached by any FormulaOperation constant not listed above; the message names the
                // constant.
                default:
                    throw new CalculationException(String.format("Operation für %s ist unbekannt.", operation.name()));
            }
            return ret;
        }
    }

    /**
     * Exactly one input. A valid entry keeps its end timestamp, quality and plausibility and gets
     * the absolute value, so -3.5 becomes 3.5; an invalid entry becomes a NaN entry at the same
     * end timestamp, so the output has one entry per input entry.
     */
    private static void performOperation_Abs(IVarValuesCollection ret,
                                             IVarValuesCollection[] parameters,
                                             TreeMap<String, String> operationParameters,
                                             IVarValue startValue,
                                             IVarValue[] startParameters,
                                             Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("Abs Operation erwartet genau 1 parameter."));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            if (val.isValid()) {
                ret.add(new VarValue(val.getEndTimestamp(), Math.abs(val.getValue()), val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
            } else {
                ret.add(VarValue.nan(val.getEndTimestamp()));
            }
        }
    }

    /**
     * Bitwise AND of two series: entry k of the first is combined with entry k of the second. Both
     * values are truncated toward zero to long before the AND, so 6.9 and 3.0 give 6 & 3 = 2.
     * Quality is the product of both qualities (0.5 and 0.8 give 0.4) and plausibility is set to
     * Ok whatever the inputs carried. If either side is invalid the step becomes a NaN entry at
     * the first series' timestamp.
     */
    private static void performOperation_BitAnd(IVarValuesCollection ret,
                                                IVarValuesCollection[] parameters,
                                                TreeMap<String, String> operationParameters,
                                                IVarValue startValue,
                                                IVarValue[] startParameters,
                                                Raster raster) throws CalculationException {
        if (parameters.length != 2) {
            throw new CalculationException(String.format("BitAnd Operation erwartet genau 2 parameter."));
        }

        IVarValuesCollection values = parameters[0];
        IVarValuesCollection masks = parameters[1];

        // The mask iterator is advanced once per value without a hasNext check, so the second
        // series has to hold at least as many entries as the first; timestamps come from the first
        // series only.
        Iterator<IVarValue> masksIterator = masks.iterator();
        for (IVarValue val : values) {
            IVarValue mask = masksIterator.next();
            if (val.isValid() && mask.isValid()) {
                // The long casts drop the fraction, so -2.7 becomes -2 before the bit operation.
                long iVal = (long) val.getValue();
                long iMask = (long) mask.getValue();
                double iResult = iVal & iMask;
                ret.add(new VarValue(val.getEndTimestamp(), iResult, val.getQuality() * mask.getQuality(), Plausibility.Ok, ValueSource.Calculated));
            } else {
                ret.add(VarValue.nan(val.getEndTimestamp()));
            }
        }
    }

    /**
     * Same pairing, quality and validity rules as BitAnd with OR instead: 6.9 and 3.0 give 6 | 3 =
     * 7.
     */
    private static void performOperation_BitOr(IVarValuesCollection ret,
                                               IVarValuesCollection[] parameters,
                                               TreeMap<String, String> operationParameters,
                                               IVarValue startValue,
                                               IVarValue[] startParameters,
                                               Raster raster) throws CalculationException {
        if (parameters.length != 2) {
            throw new CalculationException(String.format("BitOr Operation erwartet genau 2 parameter."));
        }

        IVarValuesCollection values = parameters[0];
        IVarValuesCollection masks = parameters[1];

        // As in BitAnd, the mask series must have at least as many entries as the value series
        // because next is called once per value.
        Iterator<IVarValue> masksIterator = masks.iterator();
        for (IVarValue val : values) {
            IVarValue mask = masksIterator.next();
            if (val.isValid() && mask.isValid()) {
                long iVal = (long) val.getValue();
                long iMask = (long) mask.getValue();
                double iResult = iVal | iMask;
                ret.add(new VarValue(val.getEndTimestamp(), iResult, val.getQuality() * mask.getQuality(), Plausibility.Ok, ValueSource.Calculated));
            } else {
                ret.add(VarValue.nan(val.getEndTimestamp()));
            }
        }
    }

    /**
     * Rounds each entry up for Ceil or down for Floor: 2.3 gives 3 or 2, and -2.3 gives -2 or -3.
     * Validity is not checked, so a NaN value passes through Math.ceil or Math.floor as NaN while
     * its quality is copied; plausibility is reset to Ok.
     */
    private static void performOperation_Ceil_Floor(FormulaOperation operation,
                                                    IVarValuesCollection ret,
                                                    IVarValuesCollection[] parameters,
                                                    TreeMap<String, String> operationParameters,
                                                    IVarValue startValue,
                                                    IVarValue[] startParameters,
                                                    Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            if (operation == FormulaOperation.Ceil) {
                ret.add(new VarValue(val.getEndTimestamp(), Math.ceil(val.getValue()), val.getQuality(), Plausibility.Ok, ValueSource.Calculated));
            } else {
                ret.add(new VarValue(val.getEndTimestamp(), Math.floor(val.getValue()), val.getQuality(), Plausibility.Ok, ValueSource.Calculated));
            }
        }
    }

    /**
     * Exposes the quality of each input entry as the value, so quality 0.75 becomes value 0.75,
     * with quality 1 and plausibility Ok; every entry is emitted, valid or not.
     */
    private static void performOperation_Quality(IVarValuesCollection ret,
                                                 IVarValuesCollection[] parameters,
                                                 TreeMap<String, String> operationParameters,
                                                 IVarValue startValue,
                                                 IVarValue[] startParameters,
                                                 Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("Quality Operation erwartet genau 1 parameter."));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            ret.add(new VarValue(val.getEndTimestamp(), val.getQuality(), 1, Plausibility.Ok, ValueSource.Calculated));
        }
    }

    /**
     * Logical AND or OR across any number of aligned inputs, treating a value as true when it is
     * non-zero. And starts from true and stops at the first zero, Or starts from false and stops
     * at the first non-zero, so quality is the product of the qualities inspected up to that
     * point, with negative qualities counting as 0. An invalid entry reached before the deciding
     * one turns the whole step into NaN; entries after it are never looked at. Example: And over 1
     * (q 0.9), 0 (q 0.5), invalid stops at 0 and gives 0 with quality 0.45.
     */
    private static void performOperation_And_Or(FormulaOperation operation,
                                                IVarValuesCollection ret,
                                                IVarValuesCollection[] parameters,
                                                TreeMap<String, String> operationParameters,
                                                IVarValue startValue,
                                                IVarValue[] startParameters,
                                                Raster raster) throws CalculationException {
        FastIVarValuesArrayIterable paramSumEnumerable = new FastIVarValuesArrayIterable(parameters);

        for (IVarValue[] paramVals : paramSumEnumerable) {
            double quality = 1;
            // The output timestamp comes from the first input of the row, whatever the other
            // inputs carry.
            long timestamp = paramVals[0].getEndTimestamp();

            // Boxed Boolean so that null can mark a row that hit an invalid entry; the seed is the
            // neutral element, true for And and false for Or.
            Boolean bResult = operation == FormulaOperation.And;
            for (int p = 0; p < parameters.length; p++) {
                IVarValue val = paramVals[p];
                if (val.isValid()) {
                    if (operation == FormulaOperation.And) {
                        bResult = bResult & (val.getValue() != 0);
                        quality *= val.getQuality() >= 0 ? val.getQuality() : 0;
                        if (!bResult) {
                            break;
                        }
                    } else // Or
                    {
                        bResult = bResult | (val.getValue() != 0);
                        quality *= val.getQuality() >= 0 ? val.getQuality() : 0;
                        if (bResult) {
                            break;
                        }
                    }
                } else {
                    // An invalid entry ends the scan at once and discards everything combined so
                    // far.
                    bResult = null;
                    break;
                }
            }

            if (bResult != null) {
                ret.add(new VarValue(timestamp, bResult ? 1 : 0, quality, Plausibility.Ok, ValueSource.Calculated));
            } else {
                ret.add(VarValue.nan(timestamp));
            }
        }
    }

    /**
     * Emits each entry's end timestamp in epoch milliseconds as a double value, so an end of 1000
     * ms gives 1000.0, with quality 1 and plausibility Ok regardless of the input's value or
     * validity.
     */
    private static void performOperation_EndTimestamp(FormulaOperation operation,
                                                      IVarValuesCollection ret,
                                                      IVarValuesCollection[] parameters,
                                                      TreeMap<String, String> operationParameters,
                                                      IVarValue startValue,
                                                      IVarValue[] startParameters,
                                                      Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            ret.add(new VarValue(val.getEndTimestamp(), val.getEndTimestamp(), 1.0, Plausibility.Ok, ValueSource.Calculated));
        }
    }

    /**
     * Chained comparison over two or more aligned inputs: each input is compared with the one
     * before it, so Lt over a, b, c means a < b and b < c. Example Lt over 1, 2, 2: 1 < 2 holds, 2
     * < 2 fails, result 0. The result is 1 or 0 with the product of the inspected qualities, a
     * negative quality forcing 0; an invalid first entry, or an invalid later entry reached before
     * a failed comparison, gives NaN at the first input's timestamp.
     */
    private static void performOperation_Eq_NotEq_Ge_Gt_Le_Lt(FormulaOperation operation,
                                                              IVarValuesCollection ret,
                                                              IVarValuesCollection[] parameters,
                                                              TreeMap<String, String> operationParameters,
                                                              IVarValue startValue,
                                                              IVarValue[] startParameters,
                                                              Raster raster) throws CalculationException {
        if (parameters.length < 2) {
            throw new CalculationException(String.format("%s Operation erwartet mindestens 2 parameter.", operation.name()));
        }

        FastIVarValuesArrayIterable paramSumEnumerable = new FastIVarValuesArrayIterable(parameters);

        for (IVarValue[] paramVals : paramSumEnumerable) {
            IVarValue prevVal = paramVals[0];
            // Quality starts from the first input's quality clamped at 0 and is multiplied by each
            // later input that actually gets compared.
            double quality = Math.max(0, prevVal.getQuality());
            long timestamp = prevVal.getEndTimestamp();

            Boolean bResult = prevVal.isValid();
            if (bResult) {
                for (int p = 1; p < parameters.length; p++) {
                    IVarValue val = paramVals[p];
                    if (val.isValid()) {
                        switch (operation) {
                            case Eq:
                                bResult = bResult & (prevVal.getValue() == val.getValue());
                                break;
                            case Ge:
                                bResult = bResult & (prevVal.getValue() >= val.getValue());
                                break;
                            case Gt:
                                bResult = bResult & (prevVal.getValue() > val.getValue());
                                break;
                            case Le:
                                bResult = bResult & (prevVal.getValue() <= val.getValue());
                                break;
                            case Lt:
                                bResult = bResult & (prevVal.getValue() < val.getValue());
                                break;
                            case NotEq:
                                bResult = bResult & (prevVal.getValue() != val.getValue());
                                break;
                            default:
                                break;
                        }
                        if (val.getQuality() >= 0) {
                            quality *= val.getQuality();
                        } else {
                            quality = 0;
                        }
                        // Moving the reference forward makes every comparison pairwise between
                        // neighbours instead of against the first input.
                        prevVal = val;
                    } else {
                        bResult = null;
                        break;
                    }
                    // Once a comparison fails the result is fixed at 0, so later inputs, even
                    // invalid ones, are skipped and their qualities stay out of the product.
                    if (!bResult)
                        break;
                }
            } else {
                bResult = null;
            }

            if (bResult == null) {
                ret.add(VarValue.nan(timestamp));
            } else {
                ret.add(new VarValue(timestamp, bResult ? 1 : 0, quality, Plausibility.Ok, ValueSource.Calculated));
            }
        }
    }

    /**
     * Fills each step with the nearest valid value inside a window: NextValid looks forward from
     * the step, LastValid and PrevValid look backward. The window length in steps comes from the
     * optional Raster and Width settings relative to the series raster. Each output is stamped
     * with the raster end of its input's end timestamp and copies value, quality and plausibility
     * of the value found.
     */
    private static void performOperation_PrevValid_LastValid_NextValid(FormulaOperation operation,
                                                                       IVarValuesCollection ret,
                                                                       IVarValuesCollection[] parameters,
                                                                       TreeMap<String, String> operationParameters,
                                                                       IVarValue startValue,
                                                                       IVarValue[] startParameters,
                                                                       Raster raster) throws CalculationException {
        // Defaults mean one step of the series' own raster, so without options the window of
        // NextValid and LastValid holds just the current entry.
        Raster vRaster = raster;
        int width = 1;

        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }

        String rasterStr = operationParameters.get("Raster");
        String widthStr = operationParameters.get("Width");

        // Any exception from parsing the Raster setting is swallowed and leaves the series raster
        // as the window unit.
        try {
            vRaster = Raster.valueOf(rasterStr);
        } catch (Exception e) {
        }
        // Integer.parseInt throws on a missing or malformed Width, which leaves width at 1.
        try {
            width = Integer.parseInt(widthStr);
        } catch (Exception e) {
        }

        /// <summary>
        /// Anzahl der zu betrachtenden Werte nach allen Regeln
        /// </summary>
        int intervals = (int) ((vRaster.toMilli() * width) / raster.toMilli());

        // intervals is the window size in steps of the series raster, truncated by integer
        // division: with a series raster of 900000 ms, a Raster setting of 3600000 ms and Width 2
        // it is 3600000 * 2 / 900000 = 8. A window unit shorter than the series raster gives 0,
        // and then no entry is searched and every step gets the not-found output.
        switch (operation) {
            case NextValid: {
                // The collection is copied into an array so the search can index neighbours
                // directly; outputs are written in input order, one per input entry.
                IVarValue[] params = parameters[0].toArray();
                for (int i = 0; i < params.length; i++) {
                    IVarValue lastValidValue = null;
                    long endTimestamp = raster.getRasterEnd(params[i].getEndTimestamp());

                    // The forward search starts at the current index and stops before i +
                    // intervals. With intervals 4 it looks at i, i+1, i+2 and i+3, and it never
                    // reads past the end of the array. The first valid value found wins.
                    for (int c = i; c < Math.min(params.length, i + intervals); c++) {
                        IVarValue val = params[c];
                        if (val.isValid()) {
                            lastValidValue = val;
                            break;
                        }
                    }
                    // When nothing valid is found the entry still keeps the step's timestamp, with
                    // NaN, quality -1 and plausibility Ok, so gaps stay visible without shortening
                    // the series.
                    ret.add(new VarValue(
                            endTimestamp,
                            lastValidValue != null ? lastValidValue.getValue() : Double.NaN,
                            lastValidValue != null ? lastValidValue.getQuality() : -1,
                            lastValidValue != null ? lastValidValue.getPlausibility() : Plausibility.Ok,
                            ValueSource.Calculated));
                }
            }
            break;
            case LastValid:
            case PrevValid: {
                IVarValue[] params = parameters[0].toArray();
                // addend shrinks the backward window by one for PrevValid. With intervals 4 at
                // index 10, LastValid gets startIndex 6 and looks at 10, 9, 8, 7, while PrevValid
                // gets startIndex 7 and looks at 10, 9, 8.
                int addend = operation == FormulaOperation.PrevValid ? 1 : 0;
                for (int i = 0; i < params.length; i++) {
                    IVarValue lastValidValue = null;
                    long endTimestamp = raster.getRasterEnd(params[i].getEndTimestamp());

                    // search backwards from the current value
                    int startIndex = Math.max(-1, i - intervals + addend);
                    // startIndex is an exclusive lower bound clamped to -1, so the scan never
                    // reads below index 0; scanning downward from i means the valid value nearest
                    // the current step wins.
                    for (int c = i; startIndex < c; c--) {
                        IVarValue val = params[c];
                        if (val.isValid()) {
                            lastValidValue = val;
                            break;
                        }
                    }
                    ret.add(new VarValue(
                            endTimestamp,
                            lastValidValue != null ? lastValidValue.getValue() : Double.NaN,
                            lastValidValue != null ? lastValidValue.getQuality() : -1,
                            lastValidValue != null ? lastValidValue.getPlausibility() : Plausibility.Ok,
                            ValueSource.Calculated));
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Finds, for each step, the last valid value inside the virtual-raster period that contains
     * the step, with the period kind given by the mandatory Grid setting. Period bounds become
     * array indices by dividing their distance from the step's raster end by the series raster
     * length, which relies on the entries being consecutive raster steps. Because the scan runs to
     * the end of the period, a step early in the period can receive a value that lies after it in
     * the series. Not-found steps get NaN, quality -1 and plausibility Ok.
     */
    private static void performOperation_LastValidValueInRaster(FormulaOperation operation,
                                                                IVarValuesCollection ret,
                                                                IVarValuesCollection[] parameters,
                                                                TreeMap<String, String> operationParameters,
                                                                IVarValue startValue,
                                                                IVarValue[] startParameters,
                                                                Raster raster) throws CalculationException {
        VirtualRaster virtRaster = null;

        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }

        String grid = operationParameters.get("Grid");
        // Any exception from VirtualRaster.valueOf becomes a CalculationException, since there is
        // no default period to fall back on.
        try {
            virtRaster = VirtualRaster.valueOf(grid);
        } catch (Exception e) {
            throw new CalculationException(String.format("%s Operation braucht 'Grid' (Day, Month) parameter.", operation.name()));
        }

        IVarValue[] params = parameters[0].toArray();
        for (int i = 0; i < params.length; i++) {
            IVarValue lastValidValue = null;
            long endTimestamp = raster.getRasterEnd(params[i].getEndTimestamp());

            Instant utc = Instant.ofEpochMilli(endTimestamp);
            Instant rasterBegin = virtRaster.getRasterBegin(utc);
            Instant rasterEnd = virtRaster.getRasterEnd(utc);

            // Worked example with a series raster of 3600000 ms at index 10: if the period begins
            // 10 hours before the step's raster end and ends 14 hours after it, startIndex is 10 -
            // 10 + 1 = 1 and endIndex is 10 + 14 = 24. The + 1 leaves out index 0, the entry
            // ending exactly at the period's begin.
            int startIndex = i + (int) ((rasterBegin.toEpochMilli() - endTimestamp) / raster.toMilli()) + 1;
            int endIndex = i + (int) ((rasterEnd.toEpochMilli() - endTimestamp) / raster.toMilli());

            // Both ends are clamped to the array, so a period starting before the first entry or
            // ending after the last is simply cut; the forward scan overwrites lastValidValue,
            // leaving the latest valid entry of the period.
            for (int c = Math.max(0, startIndex); c < Math.min(endIndex + 1, params.length); c++) {
                IVarValue val = params[c];
                if (val.isValid()) {
                    lastValidValue = val;
                }
            }

            ret.add(new VarValue(
                    endTimestamp,
                    lastValidValue != null ? lastValidValue.getValue() : Double.NaN,
                    lastValidValue != null ? lastValidValue.getQuality() : -1,
                    lastValidValue != null ? lastValidValue.getPlausibility() : Plausibility.Ok,
                    ValueSource.Calculated));
        }
    }

    /**
     * Local clock time of each entry's end timestamp as fractional hours in the JVM default time
     * zone: hours plus minutes/60 plus seconds/3600 plus nanoseconds per hour, so 14:30:36 gives
     * 14 + 0.5 + 0.01 = 14.51. The input value and validity are not used; quality and plausibility
     * are copied. Results depend on the default zone of the running JVM, so servers set to
     * different zones give different numbers for the same data.
     */
    private static void performOperation_LocalFractionalHour(FormulaOperation operation,
                                                             IVarValuesCollection ret,
                                                             IVarValuesCollection[] parameters,
                                                             TreeMap<String, String> operationParameters,
                                                             IVarValue startValue,
                                                             IVarValue[] startParameters,
                                                             Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            Instant instant = Instant.ofEpochMilli(val.getEndTimestamp());
            LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            double hour = ldt.getHour();
            hour += (ldt.getMinute() / 60.0);
            hour += (ldt.getSecond() / 3600.0);
            hour += (ldt.getNano() / 3600000000000.0);
            ret.add(new VarValue(val.getEndTimestamp(), hour, val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
        }
    }

    /**
     * Whole local hour 0 to 23 of each end timestamp in the JVM default time zone, so 14:59 gives
     * 14; like the fractional variant it ignores the input value and copies quality and
     * plausibility.
     */
    private static void performOperation_LocalHour(FormulaOperation operation,
                                                   IVarValuesCollection ret,
                                                   IVarValuesCollection[] parameters,
                                                   TreeMap<String, String> operationParameters,
                                                   IVarValue startValue,
                                                   IVarValue[] startParameters,
                                                   Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            Instant instant = Instant.ofEpochMilli(val.getEndTimestamp());
            LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            ret.add(new VarValue(val.getEndTimestamp(), ldt.getHour(), val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
        }
    }

    /**
     * ISO weekday of each end timestamp in the JVM default zone, from 1 for Monday to 7 for
     * Sunday, as given by DayOfWeek.getValue.
     */
    private static void performOperation_LocalWeekDay(FormulaOperation operation,
                                                      IVarValuesCollection ret,
                                                      IVarValuesCollection[] parameters,
                                                      TreeMap<String, String> operationParameters,
                                                      IVarValue startValue,
                                                      IVarValue[] startParameters,
                                                      Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            Instant instant = Instant.ofEpochMilli(val.getEndTimestamp());
            LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            ret.add(new VarValue(val.getEndTimestamp(), ldt.getDayOfWeek().getValue(), val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
        }
    }

    /**
     * Day of month, 1 to 31, of each end timestamp in the JVM default zone; a timestamp exactly at
     * local midnight counts for the day that starts there.
     */
    private static void performOperation_LocalDayOfMonth(FormulaOperation operation,
                                                         IVarValuesCollection ret,
                                                         IVarValuesCollection[] parameters,
                                                         TreeMap<String, String> operationParameters,
                                                         IVarValue startValue,
                                                         IVarValue[] startParameters,
                                                         Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            Instant instant = Instant.ofEpochMilli(val.getEndTimestamp());
            LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            ret.add(new VarValue(val.getEndTimestamp(), ldt.getDayOfMonth(), val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
        }
    }

    /**
     * Day of year, 1 to 365, or 366 in leap years, of each end timestamp in the JVM default zone.
     */
    private static void performOperation_LocalDayOfYear(FormulaOperation operation,
                                                        IVarValuesCollection ret,
                                                        IVarValuesCollection[] parameters,
                                                        TreeMap<String, String> operationParameters,
                                                        IVarValue startValue,
                                                        IVarValue[] startParameters,
                                                        Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            Instant instant = Instant.ofEpochMilli(val.getEndTimestamp());
            LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            ret.add(new VarValue(val.getEndTimestamp(), ldt.getDayOfYear(), val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
        }
    }

    /**
     * Same as LocalHour, but the calendar fields come from the OffsetDateTime that
     * VirtualZone.INSTANCE returns for the instant instead of from the JVM default zone.
     */
    private static void performOperation_VirtualZoneHour(FormulaOperation operation,
                                                         IVarValuesCollection ret,
                                                         IVarValuesCollection[] parameters,
                                                         TreeMap<String, String> operationParameters,
                                                         IVarValue startValue,
                                                         IVarValue[] startParameters,
                                                         Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            Instant instant = Instant.ofEpochMilli(val.getEndTimestamp());
            OffsetDateTime ldt = VirtualZone.INSTANCE.getOffsetDateTime(instant);
            ret.add(new VarValue(val.getEndTimestamp(), ldt.getHour(), val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
        }
    }

    /**
     * Day of month in the virtual zone, as returned by VirtualZone.INSTANCE for each end
     * timestamp; the input's value and validity are not consulted.
     */
    private static void performOperation_VirtualZoneDayOfMonth(FormulaOperation operation,
                                                               IVarValuesCollection ret,
                                                               IVarValuesCollection[] parameters,
                                                               TreeMap<String, String> operationParameters,
                                                               IVarValue startValue,
                                                               IVarValue[] startParameters,
                                                               Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            Instant instant = Instant.ofEpochMilli(val.getEndTimestamp());
            OffsetDateTime ldt = VirtualZone.INSTANCE.getOffsetDateTime(instant);
            ret.add(new VarValue(val.getEndTimestamp(), ldt.getDayOfMonth(), val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
        }
    }

    /**
     * Day of year in the virtual zone; quality and plausibility are copied from each input entry
     * whatever its value.
     */
    private static void performOperation_VirtualZoneDayOfYear(FormulaOperation operation,
                                                              IVarValuesCollection ret,
                                                              IVarValuesCollection[] parameters,
                                                              TreeMap<String, String> operationParameters,
                                                              IVarValue startValue,
                                                              IVarValue[] startParameters,
                                                              Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            Instant instant = Instant.ofEpochMilli(val.getEndTimestamp());
            OffsetDateTime ldt = VirtualZone.INSTANCE.getOffsetDateTime(instant);
            ret.add(new VarValue(val.getEndTimestamp(), ldt.getDayOfYear(), val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
        }
    }

    /**
     * Fractional day of year in the virtual zone: day number plus hours/24, minutes/1440,
     * seconds/86400 and milliseconds/86400000. Day 32 at 06:00:00.000 gives 32.25, and midnight on
     * the first day of the year gives 1.0, not 0, because the day number starts at 1. Parts below
     * a millisecond are dropped because only MILLI_OF_SECOND is read.
     */
    private static void performOperation_VirtualZoneFractionalDayOfYear(FormulaOperation operation,
                                                                        IVarValuesCollection ret,
                                                                        IVarValuesCollection[] parameters,
                                                                        TreeMap<String, String> operationParameters,
                                                                        IVarValue startValue,
                                                                        IVarValue[] startParameters,
                                                                        Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            Instant instant = Instant.ofEpochMilli(val.getEndTimestamp());
            OffsetDateTime ldt = VirtualZone.INSTANCE.getOffsetDateTime(instant);
            double day = ldt.getDayOfYear();
            day += (ldt.getHour() / 24.0);
            day += (ldt.getMinute() / 1440.0);
            day += (ldt.getSecond() / 86400.0);
            day += ldt.get(ChronoField.MILLI_OF_SECOND) / 86400000.0;
            ret.add(new VarValue(val.getEndTimestamp(), day, val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
        }
    }

    /**
     * Calendar year of each end timestamp as given by the virtual zone's OffsetDateTime; quality
     * and plausibility are copied.
     */
    private static void performOperation_VirtualZoneYear(FormulaOperation operation,
                                                         IVarValuesCollection ret,
                                                         IVarValuesCollection[] parameters,
                                                         TreeMap<String, String> operationParameters,
                                                         IVarValue startValue,
                                                         IVarValue[] startParameters,
                                                         Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            Instant instant = Instant.ofEpochMilli(val.getEndTimestamp());
            OffsetDateTime ldt = VirtualZone.INSTANCE.getOffsetDateTime(instant);
            ret.add(new VarValue(val.getEndTimestamp(), ldt.getYear(), val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
        }
    }

    /**
     * Flags entries whose plausibility equals Plausibility.LowerLimit (for LowerLimit) or
     * Plausibility.UpperLimit (for UpperLimit) with 1 and all others with 0. The flag keeps the
     * input quality but gets plausibility Ok, so Min, Max, Sum, Median and Sign still accept it;
     * invalid entries are flagged like any other.
     */
    private static void performOperation_LowerLimit_UpperLimit(FormulaOperation operation,
                                                               IVarValuesCollection ret,
                                                               IVarValuesCollection[] parameters,
                                                               TreeMap<String, String> operationParameters,
                                                               IVarValue startValue,
                                                               IVarValue[] startParameters,
                                                               Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        Plausibility plausibility = operation == FormulaOperation.LowerLimit ? Plausibility.LowerLimit : Plausibility.UpperLimit;
        for (IVarValue val : param) {
            ret.add(new VarValue(val.getEndTimestamp(), val.getPlausibility() == plausibility ? 1 : 0, val.getQuality(), Plausibility.Ok, ValueSource.Calculated));
        }
    }

    /**
     * Logical NOT that accepts only exact 0 and 1: 1 becomes 0, 0 becomes 1, and anything else,
     * such as 0.5, 2 or NaN, yields a NaN entry. Validity itself is not consulted, only the
     * numeric value; quality and plausibility are copied for the two accepted inputs.
     */
    private static void performOperation_Not(FormulaOperation operation,
                                             IVarValuesCollection ret,
                                             IVarValuesCollection[] parameters,
                                             TreeMap<String, String> operationParameters,
                                             IVarValue startValue,
                                             IVarValue[] startParameters,
                                             Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            double value = val.getValue() == 1 ? 0 : val.getValue() == 0 ? 1 : Double.NaN;
            if (Double.isNaN(value)) {
                ret.add(VarValue.nan(val.getEndTimestamp()));
            } else {
                ret.add(new VarValue(val.getEndTimestamp(), value, val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
            }
        }
    }

    /**
     * Sign flip of valid entries, so 4.2 becomes -4.2; invalid ones become NaN entries, and
     * quality and plausibility are copied.
     */
    private static void performOperation_Negate(FormulaOperation operation,
                                                IVarValuesCollection ret,
                                                IVarValuesCollection[] parameters,
                                                TreeMap<String, String> operationParameters,
                                                IVarValue startValue,
                                                IVarValue[] startParameters,
                                                Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection param = parameters[0];

        for (IVarValue val : param) {
            if (!val.isValid()) {
                ret.add(VarValue.nan(val.getEndTimestamp()));
            } else {
                ret.add(new VarValue(val.getEndTimestamp(), val.getValue() * -1.0, val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
            }
        }
    }

    /**
     * Shifts the series one step earlier: output k carries the value, quality and plausibility of
     * input k + 1, stamped one raster before that input's raster end, which is input k's slot. The
     * final slot has no successor and gets a NaN entry at the last input's raster end, so output
     * and input have equal length. With hourly values 5, 6, 7 ending at 1:00, 2:00 and 3:00 the
     * output is 6 at 1:00, 7 at 2:00 and NaN at 3:00.
     */
    private static void performOperation_NextValue(FormulaOperation operation,
                                                   IVarValuesCollection ret,
                                                   IVarValuesCollection[] parameters,
                                                   TreeMap<String, String> operationParameters,
                                                   IVarValue startValue,
                                                   IVarValue[] startParameters,
                                                   Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        Iterator<IVarValue> paramIterator = parameters[0].iterator();
        // The first entry is read only as the fallback for the final NaN stamp; its own value
        // never reaches the output. next is called unconditionally, so the input must not be
        // empty.
        IVarValue nextVal = paramIterator.next();

        while (paramIterator.hasNext()) {
            nextVal = paramIterator.next();
            ret.add(new VarValue(raster.getRasterEnd(nextVal.getEndTimestamp()) - raster.toMilli(), nextVal.getValue(), nextVal.getQuality(), nextVal.getPlausibility(), ValueSource.Calculated));
        }
        ret.add(VarValue.nan(raster.getRasterEnd(nextVal.getEndTimestamp())));
    }

    /**
     * Shifts the series one step later: the first slot gets NaN at the first input's end
     * timestamp, and each later slot gets the value, quality and plausibility of the entry before
     * it, stamped one raster after that entry's raster end. With hourly values 5, 6, 7 ending at
     * 1:00, 2:00 and 3:00 the output is NaN at 1:00, 5 at 2:00 and 6 at 3:00; the last input's
     * value is not emitted.
     */
    private static void performOperation_PrevValue(FormulaOperation operation,
                                                   IVarValuesCollection ret,
                                                   IVarValuesCollection[] parameters,
                                                   TreeMap<String, String> operationParameters,
                                                   IVarValue startValue,
                                                   IVarValue[] startParameters,
                                                   Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        Iterator<IVarValue> paramIterator = parameters[0].iterator();
        IVarValue prevValue = paramIterator.next();
        ret.add(VarValue.nan(prevValue.getEndTimestamp()));

        while (paramIterator.hasNext()) {
            ret.add(new VarValue(raster.getRasterEnd(prevValue.getEndTimestamp()) + raster.toMilli(), prevValue.getValue(), prevValue.getQuality(), prevValue.getPlausibility(), ValueSource.Calculated));
            // The predecessor is written before advancing, which is why the loop ends one value
            // short; the input must hold at least one entry because next is called before the
            // loop.
            prevValue = paramIterator.next();
        }
    }

    /**
     * Selects per step between a then series and an else series by a condition series, all three
     * aligned. An invalid condition gives NaN at the condition's timestamp; otherwise a non-zero
     * condition picks then and zero picks else. The chosen entry's value, timestamp and
     * plausibility are copied as they are, valid or not, and the quality is the lower of the
     * chosen entry's and the condition's, so 0.9 and 0.6 give 0.6.
     */
    private static void performOperation_IfThenElse(FormulaOperation operation,
                                                    IVarValuesCollection ret,
                                                    IVarValuesCollection[] parameters,
                                                    TreeMap<String, String> operationParameters,
                                                    IVarValue startValue,
                                                    IVarValue[] startParameters,
                                                    Raster raster) throws CalculationException {
        if (parameters.length != 3) {
            throw new CalculationException(String.format("If-Else block muss 3 Parameter haben"));
        }

        FastIVarValuesArrayIterable paramSumEnumerable = new FastIVarValuesArrayIterable(parameters);

        for (IVarValue[] paramVals : paramSumEnumerable) {
            IVarValue conditionVal = paramVals[0];
            IVarValue thenVal = paramVals[1];
            IVarValue elseVal = paramVals[2];
            if (!conditionVal.isValid()) {
                ret.add(VarValue.nan(conditionVal.getEndTimestamp()));
            } else {
                IVarValue resultVal = conditionVal.getValue() != 0 ? thenVal : elseVal;
                ret.add(new VarValue(resultVal.getEndTimestamp(), resultVal.getValue(),
                        Math.min(resultVal.getQuality(), conditionVal.getQuality()),
                        resultVal.getPlausibility(), ValueSource.Calculated));
            }
        }
    }

    /**
     * Returns 1 for valid and 0 for invalid entries with quality 1 and plausibility Ok, so the
     * output value is never NaN even where the input was.
     */
    private static void performOperation_IsValid(FormulaOperation operation,
                                                 IVarValuesCollection ret,
                                                 IVarValuesCollection[] parameters,
                                                 TreeMap<String, String> operationParameters,
                                                 IVarValue startValue,
                                                 IVarValue[] startParameters,
                                                 Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection paramVals = parameters[0];

        for (IVarValue paramVal : paramVals) {
            boolean isValid = paramVal.isValid();
            ret.add(new VarValue(paramVal.getEndTimestamp(), isValid ? 1 : 0, 1.0, Plausibility.Ok, ValueSource.Calculated));
        }
    }

    /**
     * Row-wise Min, Max, Sum or average (Avg and Average behave alike) over any number of aligned
     * inputs. An entry contributes only if its value is finite, its quality is positive and its
     * plausibility is Ok, while timestamp and quality take every entry into account. A row with no
     * contributing entry becomes NaN at the latest timestamp of the row.
     */
    private static void performOperation_Min_Max_Sum_Avg_Average(FormulaOperation operation,
                                                                 IVarValuesCollection ret,
                                                                 IVarValuesCollection[] parameters,
                                                                 TreeMap<String, String> operationParameters,
                                                                 IVarValue startValue,
                                                                 IVarValue[] startParameters,
                                                                 Raster raster) throws CalculationException {
        // OptionalParams changes only the quality divisor: true in any letter case divides by the
        // number of contributing entries, anything else by the number of inputs.
        boolean optionalParams = operationParameters.getOrDefault("OptionalParams", "false").toLowerCase().equals("true");
        FastIVarValuesArrayIterable paramSumEnumerable = new FastIVarValuesArrayIterable(parameters);

        for (IVarValue[] paramVals : paramSumEnumerable) {
            // Min and Max start from the infinities so the first contributing finite value
            // replaces the seed; Sum and the averages start from 0.
            double value = 0;
            if (operation == FormulaOperation.Min) {
                value = Double.POSITIVE_INFINITY;
            }
            if (operation == FormulaOperation.Max) {
                value = Double.NEGATIVE_INFINITY;
            }
            double quality = 0;
            int count = 0;

            long timeStamp = Long.MIN_VALUE;
            for (int p = 0; p < parameters.length; p++) {
                IVarValue av = paramVals[p];
                double val = av.getValue();

                timeStamp = Math.max(timeStamp, av.getEndTimestamp());

                if (Double.isFinite(val) && av.getQuality() > 0 && av.getPlausibility() == Plausibility.Ok) {
                    switch (operation) {
                        case Avg:
                        case Average:
                        case Sum:
                            value += val;
                            break;
                        case Min:
                            value = Math.min(value, val);
                            break;
                        case Max:
                            value = Math.max(value, val);
                            break;
                        default:
                            break;
                    }
                    ++count;
                }

                // Quality is summed over all entries, clamped at 0, including those that did not
                // contribute. Example Avg over 2 (q 1), 4 (q 1) and an invalid entry (q 0): value
                // 6 / 2 = 3, quality 2 / 3 = 0.667, or 2 / 2 = 1.0 with OptionalParams true. An
                // excluded entry with positive quality but a plausibility other than Ok still adds
                // its quality to the numerator.
                quality += Math.max(0, av.getQuality());
            }

            if (count == 0) {
                ret.add(VarValue.nan(timeStamp));
            } else {
                quality /= optionalParams ? count : parameters.length;
                if (FormulaOperation.Average == operation || FormulaOperation.Avg == operation) {
                    value /= count;
                }
                ret.add(new VarValue(timeStamp, value, quality, Plausibility.Ok, ValueSource.Calculated));
            }
        }
    }

    /**
     * Divides the first series by the second, row by row. A valid numerator of exactly 0 yields 0
     * with the numerator's quality before the denominator is looked at, so 0 / 0 and 0 / invalid
     * both give 0. Otherwise both entries must be valid and the denominator non-zero: 6 / 3 with
     * qualities 0.9 and 0.5 gives 2 with quality 0.45. Every other case becomes a NaN entry.
     */
    private static void performOperation_Div(FormulaOperation operation,
                                             IVarValuesCollection ret,
                                             IVarValuesCollection[] parameters,
                                             TreeMap<String, String> operationParameters,
                                             IVarValue startValue,
                                             IVarValue[] startParameters,
                                             Raster raster) throws CalculationException {

        if (parameters.length != 2) {
            throw new CalculationException(String.format("%s block muss 2 Parameter haben", operation.name()));
        }

        double nullValue = Double.NaN;

        FastIVarValuesArrayIterable paramSumEnumerable = new FastIVarValuesArrayIterable(parameters);

        for (IVarValue[] paramVals : paramSumEnumerable) {
            double value = Double.NaN;
            double quality = 0;

            IVarValue av1 = paramVals[0];
            IVarValue av2 = paramVals[1];
            double v2 = av2.getValue();

            long timestamp = Math.max(av1.getEndTimestamp(), av1.getEndTimestamp());

            if (av1.isValid() && av1.getValue() == 0) {
                ret.add(new VarValue(timestamp, av1.getValue(), av1.getQuality(), Plausibility.Ok, ValueSource.Calculated));
                continue;
            }
            if (av1.isValid() && av2.isValid() && v2 != 0) {
                value = av1.getValue() / v2;
                quality = av1.getQuality() * av2.getQuality();
            } else if (av1.isValid() && ((v2 == 0) || (!Double.isFinite(v2))) && Double.isFinite(nullValue)) {
                value = nullValue;
                quality = 1.0;
            }

            if (Double.isNaN(value)) {
                ret.add(VarValue.nan(timestamp));
            } else {
                ret.add(new VarValue(timestamp, value, quality, Plausibility.Ok, ValueSource.Calculated));
            }
        }
    }

    /**
     * Row-wise product of any number of aligned inputs. The running product starts at 1 with
     * quality 1, and each valid factor multiplies both value and quality. An invalid factor, or a
     * running product that is no longer finite, sets value NaN and quality -1, and later factors
     * cannot undo that, so the row becomes NaN. The timestamp is the latest end timestamp among
     * the entries inspected before the loop ends.
     */
    private static void performOperation_Mult(FormulaOperation operation,
                                              IVarValuesCollection ret,
                                              IVarValuesCollection[] parameters,
                                              TreeMap<String, String> operationParameters,
                                              IVarValue startValue,
                                              IVarValue[] startParameters,
                                              Raster raster) throws CalculationException {
        FastIVarValuesArrayIterable paramSumEnumerable = new FastIVarValuesArrayIterable(parameters);

        for (IVarValue[] paramVals : paramSumEnumerable) {
            long timestamp = Long.MIN_VALUE;
            double value = 1.0;
            double quality = 1;
            for (int p = 0; p < parameters.length; p++) {
                IVarValue av = paramVals[p];

                timestamp = Math.max(timestamp, av.getEndTimestamp());

                double val = av.getValue();
                if (!Double.isFinite(value) || !av.isValid()) {
                    quality = -1;
                    value = Double.NaN;
                } else {
                    value *= val;
                    quality *= av.getQuality();
                    // A zero factor fixes the result at 0 and ends the scan, so invalid entries
                    // after it no longer matter. Its quality is the highest among all entries of
                    // the row whose value is exactly 0, including entries after the stopping
                    // point. Example: 2 (q 0.8), 0 (q 0.5), invalid gives 0 with quality 0.5,
                    // while invalid, 0 gives NaN because the invalid factor came first.
                    if (val == 0) {
                        // Ergebnis ist 0, daher alte Qualität raus schreiben
                        value = 0;
                        quality = av.getQuality();
                        for (int c = 0; c < parameters.length; c++) {
                            IVarValue cValue = paramVals[c];
                            if (cValue.getValue() == 0) {
                                quality = Math.max(quality, cValue.getQuality());
                            }
                        }

                        break;
                    }
                }
            }

            if (Double.isNaN(value) && (quality == -1)) {
                ret.add(VarValue.nan(timestamp));
            } else {
                ret.add(new VarValue(timestamp, value, quality, Plausibility.Ok, ValueSource.Calculated));
            }
        }
    }

    /**
     * Picks per row the valid entry with the highest quality, taking its value, quality and
     * timestamp; on equal quality the earlier input wins because the test is strictly greater.
     * Example: 4 (q 0.7) and 5 (q 0.9) give 5 with quality 0.9. If no valid entry has a quality
     * above -1, the row becomes NaN at the first input's timestamp.
     */
    private static void performOperation_Merge(FormulaOperation operation,
                                               IVarValuesCollection ret,
                                               IVarValuesCollection[] parameters,
                                               TreeMap<String, String> operationParameters,
                                               IVarValue startValue,
                                               IVarValue[] startParameters,
                                               Raster raster) throws CalculationException {
        FastIVarValuesArrayIterable paramSumEnumerable = new FastIVarValuesArrayIterable(parameters);

        for (IVarValue[] paramVals : paramSumEnumerable) {
            long timestamp = paramVals[0].getEndTimestamp();
            double value = Double.NaN;
            double maxQuality = -1;

            for (int p = 0; p < parameters.length; p++) {
                IVarValue av = paramVals[p];
                if (av.getQuality() > maxQuality) {
                    if (av.isValid()) {
                        maxQuality = av.getQuality();
                        value = av.getValue();
                        timestamp = av.getEndTimestamp();
                    }
                }
            }
            if (Double.isNaN(value)) {
                ret.add(VarValue.nan(timestamp));
            } else {
                ret.add(new VarValue(timestamp, value, maxQuality, Plausibility.Ok, ValueSource.Calculated));
            }
        }
    }

    /**
     * Raises the first series to the power of the second, row by row, and runs only when both
     * qualities are positive; validity is not otherwise checked. 2 ^ 3 with qualities 0.9 and 0.5
     * gives 8 with quality 0.45. A non-finite result such as 0 ^ -1 = Infinity is still emitted
     * but with quality 0, and a row that does not run is emitted as a regular entry with NaN and
     * quality 0 rather than through VarValue.nan. Plausibility comes from the base.
     */
    private static void performOperation_Power(FormulaOperation operation,
                                               IVarValuesCollection ret,
                                               IVarValuesCollection[] parameters,
                                               TreeMap<String, String> operationParameters,
                                               IVarValue startValue,
                                               IVarValue[] startParameters,
                                               Raster raster) throws CalculationException {
        if (parameters.length != 2) {
            throw new CalculationException(String.format("%s block muss 2 Parameter haben", operation.name()));
        }

        FastIVarValuesArrayIterable paramSumEnumerable = new FastIVarValuesArrayIterable(parameters);

        for (IVarValue[] paramVals : paramSumEnumerable) {
            long timestamp = Long.MIN_VALUE;
            double value = Double.NaN;
            double quality = 0;

            IVarValue av1 = paramVals[0];
            IVarValue av2 = paramVals[1];

            timestamp = av1.getEndTimestamp();

            if (av1.getQuality() > 0 && av2.getQuality() > 0) {
                value = Math.pow(av1.getValue(), av2.getValue());
                if (Double.isFinite(value)) {
                    quality = av1.getQuality() * av2.getQuality();
                } else {
                    quality = 0;
                }
            }
            ret.add(new VarValue(timestamp, value, quality, av1.getPlausibility(), ValueSource.Calculated));
        }
    }

    /**
     * Draws a uniform random number per row between a lower-bound and an upper-bound series as
     * lower + Math.random() * (upper - lower), so 10 and 20 with a draw of 0.25 give 12.5. Quality
     * is the mean of both qualities clamped at 0. Output differs on every call, so recalculating
     * the same range gives different values. An upper bound below the lower one makes the span
     * negative and the result lands between them counted downward; either bound invalid gives NaN
     * at the later of the two timestamps.
     */
    private static void performOperation_Random(FormulaOperation operation,
                                                IVarValuesCollection ret,
                                                IVarValuesCollection[] parameters,
                                                TreeMap<String, String> operationParameters,
                                                IVarValue startValue,
                                                IVarValue[] startParameters,
                                                Raster raster) throws CalculationException {
        if (parameters.length != 2) {
            throw new CalculationException(String.format("%s parameters needs 2 parameters", operation.name()));
        }

        FastIVarValuesArrayIterable paramSumEnumerable = new FastIVarValuesArrayIterable(parameters);

        for (IVarValue[] paramVals : paramSumEnumerable) {
            IVarValue lb = paramVals[0];
            IVarValue ub = paramVals[1];

            long timestamp = Math.max(lb.getEndTimestamp(), ub.getEndTimestamp());
            double value = Double.NaN;
            double quality = 1;
            if (lb.isValid() && ub.isValid()) {
                double span = ub.getValue() - lb.getValue();
                value = (Math.random() * span) + lb.getValue();
                quality = (Math.max(0, lb.getQuality()) + Math.max(0, ub.getQuality())) / 2.0;
            } else {
                quality = -1;
            }

            if (Double.isNaN(value)) {
                ret.add(VarValue.nan(timestamp));
            } else {
                ret.add(new VarValue(timestamp, value, quality, Plausibility.Ok, ValueSource.Calculated));
            }
        }
    }

    /**
     * Running sum that decays at a per-step rate and grows by the time-weighted input: the first
     * series is added, the second gives the decay rate of each step. Time weighting uses span, the
     * covered part of the step in units of the mandatory Raster setting. Sum and running quality
     * carry over from startValue when it has a finite value, and entries up to the raster end of
     * startValue are emitted as NaN so the continuation starts after it.
     */
    private static void performOperation_ReBound(FormulaOperation operation,
                                                 IVarValuesCollection ret,
                                                 IVarValuesCollection[] parameters,
                                                 TreeMap<String, String> operationParameters,
                                                 IVarValue startValue,
                                                 IVarValue[] startParameters,
                                                 Raster raster) throws CalculationException {
        if (parameters.length != 2) {
            throw new CalculationException(String.format("%s parameters needs 2 parameters", operation.name()));
        }

        double quality = 0;
        double sum = 0;
        int totalIndex;
        String rasterKey = operationParameters.get("Raster");
        Raster baseRaster;

        // ResetOnNaN works by presence of the key: any value, even false, turns it on.
        boolean resetOnNaN = operationParameters.containsKey("ResetOnNaN");

        // Raster is mandatory here: a missing or empty setting aborts, and a name Raster.valueOf
        // rejects aborts with its own message.
        if (rasterKey == null || rasterKey.isEmpty()) {
            throw new CalculationException(String.format("No base raster for operation %s specified", operation.name()));
        }

        try {
            baseRaster = rasterKey != null ? Raster.valueOf(rasterKey) : Server.getConfig().getGlobalViewRaster();
        } catch (Exception e) {
            throw new CalculationException(String.format("Wrong raster name %s for operation %s", rasterKey, operation.name()));
        }

        // The archive's cached time-range begin anchors the quality averaging: firstElementTs is
        // one raster step after it, and each step's index is counted from there.
        Long timeRangeBegin = ArchiveStorages.getGlobalViewInstance().getCachedMetadata().getTimeRangeBegin();
        Long firstElementTs = timeRangeBegin != null ? timeRangeBegin + raster.toMilli() : null;
        Long startValueEndTs;

        if (startValue != null && Double.isFinite(startValue.getValue())) {
            sum = startValue.getValue();
            quality = startValue.getQuality();
            startValueEndTs = raster.getRasterEnd(startValue.getEndTimestamp());
        } else {
            startValueEndTs = null;
        }

        FastIVarValuesArrayIterable paramSumEnumerable = new FastIVarValuesArrayIterable(parameters);

        for (IVarValue[] paramVals : paramSumEnumerable) {
            IVarValue val = paramVals[0];
            IVarValue reduceRate = paramVals[1];

            if (startValueEndTs != null && val.getEndTimestamp() <= startValueEndTs) {
                ret.add(VarValue.nan(val.getEndTimestamp()));
                continue;
            }

            // Unusable input (not finite, or quality not positive) adds 0 to the sum but still
            // runs the decay and still enters the quality average.
            double dVal = (Double.isFinite(val.getValue()) && val.getQuality() > 0) ? val.getValue() : 0;
            // rasterOffset is how far the end timestamp lies past the previous multiple of the
            // raster length, taking a full raster when it sits exactly on one. With a 900000 ms
            // raster and a 3600000 ms base raster an on-boundary step gives span 900000 / 3600000
            // = 0.25, and a step ending 600000 ms past a boundary gives span 600000 / 3600000 =
            // 0.167.
            long rasterOffset = val.getEndTimestamp() % raster.toMilli();

            if (rasterOffset == 0) {
                rasterOffset = raster.toMilli();
            }

            long rasterBegin = val.getEndTimestamp() - rasterOffset;
            double span = (double) (val.getEndTimestamp() - rasterBegin) / baseRaster.toMilli();

            totalIndex = firstElementTs != null ? Math.max(0, (int) ((val.getEndTimestamp() - firstElementTs) / raster.toMilli())) : null;

            // Running mean of qualities weighted by the step index: with totalIndex 3, current
            // quality 0.9 and a new input quality 0.5 it becomes (0.9 * 3 + 0.5) / 4 = 0.8; at
            // index 0 it simply takes the new input quality.
            quality = (quality * totalIndex + Math.max(0, val.getQuality())) / (totalIndex + 1);

            // Decay is applied before the new contribution: sum 100, span 0.25 and rate 0.4 give
            // 100 - 100 * 0.25 * 0.4 = 90, and an input of 20 then adds 20 * 0.25 = 5 for 95. An
            // invalid rate entry skips the decay for that step only.
            if (reduceRate.isValid()) {
                sum -= sum * span * reduceRate.getValue();
            }
            sum += dVal * span;

            // The reset comes after the addition, so an invalid step leaves the sum at exactly 0
            // and the next step builds from there.
            if (resetOnNaN && !val.isValid()) {
                sum = 0;
            }

            ret.add(new VarValue(val.getEndTimestamp(), sum, quality, Plausibility.Ok, ValueSource.Calculated));
        }
    }

    /**
     * Expresses how far each end timestamp lies into its raster step, in units of the mandatory
     * Raster setting. Invalid inputs give NaN and an input of exactly 0 gives 0; any other value
     * is replaced by the elapsed time, so the input acts as a switch. millis is the end timestamp
     * minus the start of its step as derived from getRasterEnd; when getRasterEnd returns the
     * timestamp itself that is one full raster, giving 900000 / 3600000 = 0.25 for a 900000 ms
     * series raster and a 3600000 ms base.
     */
    private static void performOperation_TimeInterval(FormulaOperation operation,
                                                      IVarValuesCollection ret,
                                                      IVarValuesCollection[] parameters,
                                                      TreeMap<String, String> operationParameters,
                                                      IVarValue startValue,
                                                      IVarValue[] startParameters,
                                                      Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s parameters needs 1 parameter", operation.name()));
        }

        String rasterKey = operationParameters.get("Raster");
        Raster baseRaster;

        if (rasterKey == null || rasterKey.isEmpty()) {
            throw new CalculationException(String.format("No base raster for operation %s specified", operation.name()));
        }

        try {
            baseRaster = rasterKey != null ? Raster.valueOf(rasterKey) : Server.getConfig().getGlobalViewRaster();
        } catch (Exception e) {
            throw new CalculationException(String.format("Wrong raster name %s for operation %s", rasterKey, operation.name()));
        }

        for (IVarValue val : parameters[0]) {
            if (!val.isValid()) {
                ret.add(VarValue.nan(val.getEndTimestamp()));
            } else if (val.getValue() == 0) {
                ret.add(new VarValue(val.getEndTimestamp(), 0, val.getQuality(), Plausibility.Ok, ValueSource.Calculated));
            } else {
                long millis = val.getEndTimestamp() - (raster.getRasterEnd(val.getEndTimestamp()) - raster.toMilli());
                double value = (double) millis / baseRaster.toMilli();
                ret.add(new VarValue(val.getEndTimestamp(), value, val.getQuality(), Plausibility.Ok, ValueSource.Calculated));
            }
        }
    }

    /**
     * Row-wise signed sum: the first nPositive inputs are added and the rest subtracted. Diff uses
     * 1, so 10, 3, 2 gives 10 - 3 - 2 = 5; SumDiff reads NPositiv, so with NPositiv 2 the same row
     * gives 10 + 3 - 2 = 11. The sign depends on the input's position, not on how many earlier
     * entries were usable, so a skipped first input does not move a later one to the plus side.
     */
    private static void performOperation_Diff_SumDiff(FormulaOperation operation,
                                                      IVarValuesCollection ret,
                                                      IVarValuesCollection[] parameters,
                                                      TreeMap<String, String> operationParameters,
                                                      IVarValue startValue,
                                                      IVarValue[] startParameters,
                                                      Raster raster) throws CalculationException {
        int nPositive = 1;

        // A missing or malformed NPositiv keeps 1, making SumDiff behave like Diff.
        if (operation == FormulaOperation.SumDiff) {
            try {
                String value = operationParameters.get("NPositiv");
                nPositive = Integer.parseInt(value);
            } catch (Exception e) {
            }
        }

        FastIVarValuesArrayIterable paramSumEnumerable = new FastIVarValuesArrayIterable(parameters);

        for (IVarValue[] paramVals : paramSumEnumerable) {
            double value = 0;
            double quality = 0;
            int count = 0;

            long timeStamp = Long.MIN_VALUE;
            for (int p = 0; p < parameters.length; p++) {
                IVarValue av = paramVals[p];
                double val = av.getValue();

                timeStamp = Math.max(timeStamp, av.getEndTimestamp());

                // Same usability filter as Min and Max; unlike there, only contributing entries
                // add quality, yet the sum is divided by the number of inputs, so two usable
                // entries of quality 1 out of three give 0.667. A row with none usable is NaN at
                // the latest timestamp.
                if (Double.isFinite(val) && av.getQuality() > 0 && av.getPlausibility() == Plausibility.Ok) {
                    if (p < nPositive) {
                        value += val;
                    } else {
                        value -= val;
                    }
                    quality += av.getQuality();
                    ++count;
                }
            }

            if (count == 0) {
                ret.add(VarValue.nan(timeStamp));
            } else {
                quality /= parameters.length;
                ret.add(new VarValue(timeStamp, value, quality, Plausibility.Ok, ValueSource.Calculated));
            }
        }
    }

    /**
     * Handles the time-based operations over one series, walking it in order with prevVal, sum and
     * quality as carried state. Integral and Rate work step by step, Differential and Delta
     * compare each step with the previous entry, and IntegralKum and SumKum accumulate with
     * optional decay and reset. IntegralKum and SumKum accept a second series whose valid entries
     * overwrite the running sum. With a finite startValue the state is seeded from it and entries
     * up to its raster end become NaN, so a continued calculation resumes after the stored value.
     */
    private static void performOperation_Integral_IntegralKum_SumKum_Differential_Delta_Rate(FormulaOperation operation,
                                                                                             IVarValuesCollection ret,
                                                                                             IVarValuesCollection[] parameters,
                                                                                             TreeMap<String, String> operationParameters,
                                                                                             IVarValue startValue,
                                                                                             IVarValue[] startParameters,
                                                                                             Raster raster) throws CalculationException {
        if (operation == FormulaOperation.IntegralKum || operation == FormulaOperation.SumKum) {
            if (parameters.length < 1 || parameters.length > 2) {
                throw new CalculationException(String.format("%s block muss 1 oder 2 Parameter haben", operation.name()));
            }
        } else if (parameters.length != 1) {
            throw new CalculationException(String.format("%s block muss 1 Parameter haben", operation.name()));
        }

        // Sentinel predecessor with end timestamp Long.MIN_VALUE: Differential and Delta test for
        // that timestamp and emit 0 instead of a difference for the first step when no startValue
        // replaced it.
        IVarValue prevVal = new VarValue(Long.MIN_VALUE, 0, 1, Plausibility.Ok, ValueSource.Calculated);

        double quality = 0;

        double sum = 0;

        String rasterKey = operationParameters.get("Raster");

        boolean resetOnNaN = operationParameters.containsKey("ResetOnNaN");

        // A base raster is mandatory for Integral, IntegralKum, Differential and Rate; SumKum and
        // Delta may omit it and then fall back to the global view raster from the server
        // configuration.
        if ((operation == FormulaOperation.Integral || operation == FormulaOperation.IntegralKum || operation == FormulaOperation.Differential ||
                operation == FormulaOperation.Rate) &&
                (rasterKey == null || rasterKey.isEmpty())) {
            throw new CalculationException(String.format("No base raster for operation %s specified", operation.name()));
        }

        Raster baseRaster;
        try {
            baseRaster = rasterKey != null ? Raster.valueOf(rasterKey) : Server.getConfig().getGlobalViewRaster();
        } catch (Exception e) {
            throw new CalculationException(String.format("Wrong raster name %s for operation %s", rasterKey, operation.name()));
        }

        double reduceRate = Double.NaN;
        // ReduceRate applies only to the cumulative operations; blank or missing leaves it NaN,
        // which disables decay, while an unparsable value aborts with an exception.
        if (operation == FormulaOperation.IntegralKum || operation == FormulaOperation.SumKum) {
            String reduceRateStr = operationParameters.get("ReduceRate");
            if (reduceRateStr != null && !reduceRateStr.isBlank()) {
                try {
                    reduceRate = Double.parseDouble(reduceRateStr);
                } catch (Exception e) {
                    throw new CalculationException(String.format("Cannot parce ReduceRate parameter: %s for operation %s", reduceRateStr, operation.name()));

                }
            }
        }

        // As in ReBound, the archive's cached time-range begin plus one raster step is the origin
        // of the step index used in the quality average.
        Long timeRangeBegin = ArchiveStorages.getGlobalViewInstance().getCachedMetadata().getTimeRangeBegin();
        Long firstElementTs = timeRangeBegin != null ? timeRangeBegin + raster.toMilli() : null;
        Long startValueEndTs;

        if (startValue != null && Double.isFinite(startValue.getValue())) {
            prevVal = startValue;
            sum = startValue.getValue();
            quality = startValue.getQuality();
            startValueEndTs = raster.getRasterEnd(startValue.getEndTimestamp());
        } else {
            startValueEndTs = null;
        }

        FastIVarValuesArrayIterable paramSumEnumerable = new FastIVarValuesArrayIterable(parameters);

        for (IVarValue[] vals : paramSumEnumerable) {
            IVarValue val = vals[0];

            // Skipped entries still become prevVal, so the first Delta or Differential after the
            // start value compares with the last skipped entry rather than with startValue itself.
            if (startValueEndTs != null && val.getEndTimestamp() <= startValueEndTs) {
                ret.add(VarValue.nan(val.getEndTimestamp()));
                prevVal = val;
                continue;
            }

            double dVal = (Double.isFinite(val.getValue()) && val.getQuality() > 0) ? val.getValue() : 0;
            long rasterOffset = val.getEndTimestamp() % raster.toMilli();

            if (rasterOffset == 0) {
                rasterOffset = raster.toMilli();
            }

            long rasterBegin = val.getEndTimestamp() - rasterOffset;
            // Span is computed as in ReBound: with a 900000 ms series raster and a 3600000 ms
            // base, an on-boundary step covers 0.25 base units.
            double span = (double) (val.getEndTimestamp() - rasterBegin) / baseRaster.toMilli();

            int totalIndex = 0;

            switch (operation) {
                // Integral is each step's own contribution, value times span, with no
                // accumulation: 40 over a span of 0.25 gives 10. Quality and plausibility are
                // copied.
                case Integral:
                    if (val.isValid())
                        ret.add(new VarValue(val.getEndTimestamp(), dVal * span, val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
                    else
                        ret.add(VarValue.nan(val.getEndTimestamp()));
                    break;
                case IntegralKum:
                case SumKum:
                    // A valid replacement entry overwrites both sum and quality for that step,
                    // skipping decay, addition and reset; an invalid or absent one lets the normal
                    // accumulation run.
                    IVarValue replacementVal = vals.length == 2 ? vals[1] : null;

                    if (replacementVal != null && replacementVal.isValid()) {
                        sum = replacementVal.getValue();
                        quality = replacementVal.getQuality();
                    } else {
                        totalIndex = firstElementTs != null ? Math.max(0, (int) ((val.getEndTimestamp() - firstElementTs) / raster.toMilli())) : null;

                        // Same index-weighted quality mean as in ReBound, so (0.9 * 3 + 0.5) / 4 =
                        // 0.8 at index 3.
                        quality = (quality * totalIndex + Math.max(0, val.getQuality())) / (totalIndex + 1);

                        if (Double.isFinite(reduceRate)) {
                            sum -= sum * span * reduceRate;
                        }

                        // IntegralKum adds the time-weighted value and SumKum the raw value: an
                        // input of 20 with span 0.25 adds 5 or 20. Unusable inputs add 0, after
                        // the decay above has already run.
                        if (operation == FormulaOperation.IntegralKum) {
                            sum += dVal * span;
                        } else {
                            sum += dVal;
                        }

                        // The reset zeroes the sum after the addition, so the next step restarts
                        // from 0.
                        if (resetOnNaN && !val.isValid()) {
                            sum = 0;
                        }
                    }

                    ret.add(new VarValue(val.getEndTimestamp(), sum, quality, Plausibility.Ok, ValueSource.Calculated));
                    break;
                case Differential:
                    // Differential divides the change since the previous entry by span: 10 then 13
                    // with span 0.25 gives 12. Either entry invalid gives NaN, and because prevVal
                    // is set on every step, the step after an invalid one is NaN as well.
                    if (val.isValid() && prevVal.isValid())
                        ret.add(new VarValue(val.getEndTimestamp(), prevVal.getEndTimestamp() != Long.MIN_VALUE ? (val.getValue() - prevVal.getValue()) / span : 0, Math.min(val.getQuality(), prevVal.getQuality()), val.getPlausibility(), ValueSource.Calculated));
                    else
                        ret.add(VarValue.nan(val.getEndTimestamp()));
                    break;
                case Delta:
                    // Delta is the plain difference, 13 - 10 = 3 for the same pair, with the lower
                    // of the two qualities and the current entry's plausibility.
                    if (val.isValid() && prevVal.isValid())
                        ret.add(new VarValue(val.getEndTimestamp(), prevVal.getEndTimestamp() != Long.MIN_VALUE ? (val.getValue() - prevVal.getValue()) : 0, Math.min(val.getQuality(), prevVal.getQuality()), val.getPlausibility(), ValueSource.Calculated));
                    else
                        ret.add(VarValue.nan(val.getEndTimestamp()));
                    break;
                case Rate:
                // Rate divides the value by span, turning a per-step amount into a per-base-raster
                // rate: 10 over span 0.25 gives 40. The default label only catches constants that
                // executeOperation never routes to this helper.
                default:
                    if (val.isValid())
                        ret.add(new VarValue(val.getEndTimestamp(), val.getValue() / span, val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
                    else
                        ret.add(VarValue.nan(val.getEndTimestamp()));
                    break;
            }

            // prevVal advances on every step, valid or not, which keeps Differential and Delta
            // working on direct neighbours only.
            prevVal = val;
        }
    }

    /**
     * Moving average of one series over a window of preIntervals entries before, the current entry
     * and postIntervals after, sized by getMovingOperationIntervals. Only valid entries enter the
     * sums, and the result is their mean value and mean quality; a window without a valid entry
     * gives NaN. The window is updated incrementally: the entry postIntervals ahead is added and
     * the one falling out behind is subtracted, instead of re-summing the whole window.
     */
    private static void performOperation_MovingAverage(FormulaOperation operation,
                                                       IVarValuesCollection ret,
                                                       IVarValuesCollection[] parameters,
                                                       TreeMap<String, String> operationParameters,
                                                       IVarValue startValue,
                                                       IVarValue[] startParameters,
                                                       Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s block muss 1 Parameter haben", operation.name()));
        }

        // Without the Model key, entries ending after the raster end of the current wall-clock
        // time are not averaged and carry only their own value, so results for such steps depend
        // on when the calculation runs; with Model present every step is averaged.
        long maximalMovingTs = operationParameters.containsKey("Model") ? Long.MAX_VALUE : raster.getRasterEnd(Instant.now().toEpochMilli());
        Pair<Integer, Integer> movingWidth = getMovingOperationIntervals(operationParameters);
        int preIntervals = movingWidth.getKey();
        int postIntervals = movingWidth.getValue();
        int width = preIntervals + 1 + postIntervals;

        IVarValue[] params = parameters[0].toArray();

        double value = 0;
        double quality = 0;
        int items = 0;
        int vals = 0;

        // Prefill the window with the first postIntervals entries so the first output already sees
        // its look-ahead values. Trace for width 3 centred (pre 1, post 1): prefill adds index 0;
        // at i = 0 index 1 is added, giving the mean of 0 and 1; at i = 1 index 2 is added; at i =
        // 2 index 3 is added, items reaches 4 and index 0 is removed, giving the mean of 1, 2 and
        // 3.
        for (int i = 0; i < postIntervals && i < params.length; i++) {
            IVarValue param = params[i];
            if (param.isValid()) {
                ++vals;
                value += param.getValue();
                quality += param.getQuality();
            }
            ++items;
        }

        for (int i = 0; i < params.length; i++) {
            long timestamp = params[i].getEndTimestamp();

            if (timestamp <= maximalMovingTs) {
                // Near the end the look-ahead index runs past the array and nothing is added, but
                // items still grows and removals continue, so the window shrinks from the front as
                // the series ends. The >= 0 test covers a negative postIntervals produced by an
                // Offset.
                if (i + postIntervals >= 0 && i + postIntervals < params.length && params[i + postIntervals].isValid()) {
                    vals++;
                    value += params[i + postIntervals].getValue();
                    quality += params[i + postIntervals].getQuality();
                }

                if (++items > width) {
                    int removeItem = i - preIntervals - 1;
                    // vals > 0 keeps the counters from going negative, and the bounds test covers
                    // removal indices before the start of the array.
                    if (vals > 0 && removeItem >= 0 && removeItem < params.length && params[removeItem].isValid()) {
                        --vals;
                        value -= params[removeItem].getValue();
                        quality -= params[removeItem].getQuality();
                    }
                    --items;
                }
            } else {
                // Past the cutoff the running sums are overwritten by the current entry alone,
                // giving its own value and quality, or NaN when it is invalid.
                if (params[i].isValid()) {
                    vals = 1;
                    value = params[i].getValue();
                    quality = params[i].getQuality();
                } else {
                    vals = 0;
                }
            }

            if (vals <= 0) {
                ret.add(VarValue.nan(timestamp));
            } else {
                // Value and quality are both divided by the number of valid entries currently in
                // the window.
                ret.add(new VarValue(timestamp, value / vals, quality / vals, Plausibility.Ok, ValueSource.Calculated));
            }
        }
    }

    /**
     * Moving median over the same window shape as the moving average, recomputed at each step by
     * collecting the valid entries from i - preIntervals to i + postIntervals, clipped to the
     * array, and sorting them. Quality is the mean quality of the collected entries. The Model
     * cutoff works as for the moving average: later steps use only their own entry.
     */
    private static void performOperation_MovingMedian(FormulaOperation operation,
                                                      IVarValuesCollection ret,
                                                      IVarValuesCollection[] parameters,
                                                      TreeMap<String, String> operationParameters,
                                                      IVarValue startValue,
                                                      IVarValue[] startParameters,
                                                      Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s block muss 1 Parameter haben", operation.name()));
        }

        long maximalMovingTs = operationParameters.containsKey("Model") ? Long.MAX_VALUE : raster.getRasterEnd(Instant.now().toEpochMilli());
        Pair<Integer, Integer> movingWidth = getMovingOperationIntervals(operationParameters);
        int preIntervals = movingWidth.getKey();
        int postIntervals = movingWidth.getValue();

        IVarValue[] params = parameters[0].toArray();

        ArrayList<Double> vals = new ArrayList<>(preIntervals + 1 + postIntervals);

        for (int i = 0; i < params.length; i++) {
            vals.clear();
            double quality = 0;

            IVarValue param = params[i];

            long timestamp = param.getEndTimestamp();
            if (timestamp <= maximalMovingTs) {
                for (int w = Math.max(0, i - preIntervals); w < Math.min(i + postIntervals + 1, params.length); w++) {
                    param = params[w];
                    if (param.isValid()) {
                        quality += param.getQuality();
                        vals.add(param.getValue());
                    }
                }
            } else if (param.isValid()) {
                quality += param.getQuality();
                vals.add(param.getValue());
            }

            Collections.sort(vals);
            double val = 0;
            int length = vals.size();
            if (length > 0) {
                quality /= length;
                // An even count averages the two middle values, so 5, 1, 3, 4 sorts to 1, 3, 4, 5
                // and gives (3 + 4) / 2 = 3.5; an odd count takes the middle one.
                if (length % 2 == 0) {
                    val = (vals.get(length / 2 - 1) + vals.get(length / 2)) / 2;
                } else {
                    val = vals.get(length / 2);
                }
            }
            if (length == 0) {
                ret.add(VarValue.nan(timestamp));
            } else {
                ret.add(new VarValue(timestamp, val, quality, Plausibility.Ok, ValueSource.Calculated));
            }
        }
    }

    /**
     * Row-wise median across aligned inputs with the same usability filter as Min and Max (finite,
     * quality above 0, plausibility Ok); quality is the mean of the usable qualities and the
     * timestamp comes from the first input. Example: 7, 2, 9 sorts to 2, 7, 9 and gives 7; a row
     * with no usable entry gives NaN.
     */
    private static void performOperation_Median(FormulaOperation operation,
                                                IVarValuesCollection ret,
                                                IVarValuesCollection[] parameters,
                                                TreeMap<String, String> operationParameters,
                                                IVarValue startValue,
                                                IVarValue[] startParameters,
                                                Raster raster) throws CalculationException {
        // The list is reused for every row and cleared at the start of each, so no list is
        // allocated per step.
        ArrayList<Double> vals = new ArrayList<>(parameters.length + 1);

        FastIVarValuesArrayIterable paramSumEnumerable = new FastIVarValuesArrayIterable(parameters);

        for (IVarValue[] paramVals : paramSumEnumerable) {
            vals.clear();
            double quality = 0;
            IVarValue param = paramVals[0];
            long timestamp = param.getEndTimestamp();
            for (int j = 0; j < parameters.length; j++) {
                param = paramVals[j];

                if (Double.isFinite(param.getValue()) && param.getQuality() > 0 && param.getPlausibility() == Plausibility.Ok) {
                    quality += param.getQuality();
                    vals.add(param.getValue());
                }
            }
            Collections.sort(vals);
            double val = 0;
            int length = vals.size();
            if (length > 0) {
                quality /= length;
                if (length % 2 == 0) {
                    val = (vals.get(length / 2 - 1) + vals.get(length / 2)) / 2;
                } else {
                    val = vals.get(length / 2);
                }
            }
            if (length == 0) {
                ret.add(VarValue.nan(timestamp));
            } else {
                ret.add(new VarValue(timestamp, val, quality, Plausibility.Ok, ValueSource.Calculated));
            }
        }
    }

    /**
     * Returns 1, -1 or 0 by the sign of usable values, so -0.3 gives -1 and 0.0 gives 0. An
     * unusable entry (not finite, quality not positive, or plausibility other than Ok) yields NaN,
     * but as a regular entry keeping the input's quality and plausibility rather than through
     * VarValue.nan.
     */
    private static void performOperation_Sign(FormulaOperation operation,
                                              IVarValuesCollection ret,
                                              IVarValuesCollection[] parameters,
                                              TreeMap<String, String> operationParameters,
                                              IVarValue startValue,
                                              IVarValue[] startParameters,
                                              Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s block muss 1 Parameter haben", operation.name()));
        }

        IVarValuesCollection paramsVals = parameters[0];

        for (IVarValue val : paramsVals) {
            double res = Double.NaN;

            if (Double.isFinite(val.getValue()) && val.getQuality() > 0 && val.getPlausibility() == Plausibility.Ok) {
                res = val.getValue() > 0 ? 1 : val.getValue() < 0 ? -1 : 0;
            }

            ret.add(new VarValue(val.getEndTimestamp(), res, val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
        }
    }

    /**
     * Counts how long a condition has been continuously 1, in units of the mandatory Raster
     * setting. Each valid entry equal to exactly 1 adds one step of series raster length over base
     * length and emits the running total; any other entry emits NaN and resets the count to 0.
     * With a 900000 ms series raster and a 3600000 ms base, three consecutive ones starting from 0
     * give 0.25, 0.5 and 0.75.
     */
    private static void performOperation_WindowCounter(FormulaOperation operation,
                                                       IVarValuesCollection ret,
                                                       IVarValuesCollection[] parameters,
                                                       TreeMap<String, String> operationParameters,
                                                       IVarValue startValue,
                                                       IVarValue[] startParameters,
                                                       Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s block muss 1 Boolean Parameter haben", operation.name()));
        }

        IVarValuesCollection paramVals = parameters[0];
        // A valid startValue continues a count carried over from an earlier calculation; otherwise
        // counting starts at 0.
        double windowsWidth = startValue != null && startValue.isValid() ? startValue.getValue() : 0;

        String rasterKey = operationParameters.get("Raster");

        if (rasterKey == null || rasterKey.isEmpty()) {
            throw new CalculationException(String.format("No base raster for operation %s specified", operation.name()));
        }

        Raster baseRaster;

        try {
            baseRaster = rasterKey != null ? Raster.valueOf(rasterKey) : Server.getConfig().getGlobalViewRaster();
        } catch (Exception e) {
            throw new CalculationException(String.format("Wrong raster name %s for operation %s", rasterKey, operation.name()));
        }

        double step = (double) raster.toMilli() / baseRaster.toMilli();

        for (IVarValue val : paramVals) {
            if (val.isValid() && val.getValue() == 1) {
                windowsWidth += step;
                ret.add(new VarValue(val.getEndTimestamp(), windowsWidth, val.getQuality(), val.getPlausibility(), ValueSource.Calculated));
            } else {
                ret.add(VarValue.nan(val.getEndTimestamp()));
                windowsWidth = 0;
            }
        }
    }

    /**
     * Applies sine, cosine or tangent to valid entries, reading the value as radians as Math.sin,
     * Math.cos and Math.tan require; invalid entries give NaN. Quality is copied and plausibility
     * set to Ok. The default branch is reached only if another constant is routed to this helper.
     */
    private static void performOperation_Sin_Cos_Tan(FormulaOperation operation,
                                                     IVarValuesCollection ret,
                                                     IVarValuesCollection[] parameters,
                                                     TreeMap<String, String> operationParameters,
                                                     IVarValue startValue,
                                                     IVarValue[] startParameters,
                                                     Raster raster) throws CalculationException {
        if (parameters.length != 1) {
            throw new CalculationException(String.format("%s Operation erwartet genau 1 parameter.", operation.name()));
        }
        IVarValuesCollection paramVals = parameters[0];
        for (IVarValue val : paramVals) {
            if (val.isValid()) {
                double value = 0;
                switch (operation) {
                    case Sin:
                        value = Math.sin(val.getValue());
                        break;
                    case Cos:
                        value = Math.cos(val.getValue());
                        break;
                    case Tan:
                        value = Math.tan(val.getValue());
                        break;
                    default:
                        throw new CalculationException("Unsupported Operation " + operation.name());

                }

                ret.add(new VarValue(val.getEndTimestamp(), value, val.getQuality(), Plausibility.Ok, ValueSource.Calculated));
            } else {
                ret.add(VarValue.nan(val.getEndTimestamp()));
            }
        }
    }

    /**
     * Turns the Width, Centered and Offset settings into the number of entries before and after
     * the current one that the moving operations use. Width defaults to 1 and is at least 1;
     * Centered defaults to true. Centred windows split width - 1 around the centre with any extra
     * entry placed before it: width 4 gives 2 before and 1 after, width 5 gives 2 and 2.
     * Non-centred windows look only back, so width 4 gives 3 before and 0 after.
     */
    static Pair<Integer, Integer> getMovingOperationIntervals(TreeMap<String, String> operationParameters) {
        int width = 1;
        boolean centered = true;
        int preIntervals;
        int postIntervals;

        // A malformed Width is ignored and leaves 1, which makes the window just the current
        // entry.
        try {
            String param = operationParameters.get("Width");
            if (param != null) {
                width = Math.max(Integer.parseInt(param), 1);
            }
        } catch (Exception e) {
        }

        String centeredStr = operationParameters.get("Centered");

        // Boolean.parseBoolean accepts only true in any letter case, so any other non-empty text,
        // such as yes, turns centring off.
        if (centeredStr != null && !centeredStr.isEmpty()) {
            centered = Boolean.parseBoolean(centeredStr);
        }

        if (centered) {
            preIntervals = width / 2;
            postIntervals = (width / 2 * 2 == width) ? width / 2 - 1 : width / 2;
        } else {
            preIntervals = width - 1;
            postIntervals = 0;
        }

        // Offset moves the window without changing its size: width 5 centred with Offset 1 gives 3
        // before and 1 after, and a negative Offset shifts it toward later entries; a malformed
        // Offset is ignored and leaves 0.
        int offset = 0;
        try {
            String param = operationParameters.get("Offset");
            if (param != null) {
                offset = Integer.parseInt(param);
            }
        } catch (Exception e) {
        }

        return new Pair<>(preIntervals + offset, postIntervals - offset);
    }
}
