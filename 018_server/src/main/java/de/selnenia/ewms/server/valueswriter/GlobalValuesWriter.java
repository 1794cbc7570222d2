/*
 * Writes user-supplied supplement values for variable instances into SupplementStorage on behalf
 * of the global archive view. importSupplementValues stores ready-made values and widens the
 * view's stored time range. deleteSupplementValue and applySupplementValuesChanges rewrite the
 * affected span and mark the global raw-value views and the rasterized values invalid over it.
 * Each public method takes the write lock on all raw-value views before touching storage and
 * releases it in a finally block. For rasterized instances, stored values that overlap an edit are
 * split by the two private merge helpers according to the variable's result aggregation, and then
 * the erased span is deleted and rewritten.
 */
package de.selnenia.ewms.server.valueswriter;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.core.variable.value.SupplementValueChange;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.randomaccess.IMetadata;
import de.selnenia.ewms.server.db.randomaccess.RADbTransaction;
import de.selnenia.ewms.server.model.IComputationBounds;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.storage.ArchiveStorages;
import de.selnenia.ewms.server.storage.TimeRangeMetadata;
import de.selnenia.ewms.server.supplement.SupplementStorage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.fx.core.log.Logger;

public class GlobalValuesWriter extends AbstractValuesWriter
{
    private static Logger logger = Activator.getLoggerFactory().createLogger(GlobalValuesWriter.class.getName());

    public GlobalValuesWriter(RasterizedValues values)
    {
        // The last argument is the view window in milliseconds, raster length times window width.
        // For example, a 15-minute raster (900000 ms) with width 96 gives 86400000. A width of
        // zero or less passes null instead of a window.
        super("de.selnenia.ewms.server.valueswriter.global",
              "Global Values Writer",
              ArchiveStorages.getGlobalViewInstance(),
              values,
              (Server.getConfig().getGlobalViewWindowWidth() > 0 ? Server.getConfig().getGlobalViewRaster().toMilli() * Server.getConfig().getGlobalViewWindowWidth() : null));
    }

    /**
     * Stores ready-made supplement values under no selector and widens the global view's stored
     * time range to cover them. Returns false for a null instance or array and on any storage
     * error. Returns true for an empty array without taking the lock or touching storage.
     */
    public boolean importSupplementValues(VariableInstance instance, SupplementValue[] values)
    {
        if(instance != null && values != null)
        {
            if (values.length == 0)
                return true;

            RADbTransaction<IMetadata> trx = null;
            try
            {
                // Released in the finally block below whether the import succeeds or fails.
                Server.getRawValuesViews().writeLockAllViews();
                TimeRangeMetadata globalViewMetadata = storage.getMetadata();
                trx = SupplementStorage.getInstance().beginTransaction();
                boolean updateGlobalViewMetadata = false;
                // Span of all values: values [100,200] and [150,300] give fromTs 100 and toTs 300.
                // The sentinels never survive because the array has at least one element here.
                long fromTs = Long.MAX_VALUE;
                long toTs = Long.MIN_VALUE;
                for(SupplementValue av : values)
                {
                    fromTs = Math.min(av.getStartTimestamp(), fromTs);
                    toTs = Math.max(av.getEndTimestamp(), toTs);
                }

                // A view with no range yet starts from the raster cells enclosing the span before
                // the outward checks below run.
                if(globalViewMetadata.getTimeRangeBegin() == null && globalViewMetadata.getTimeRangeEnd() == null)
                {
                    globalViewMetadata.setTimeRangeBegin(raster.getRasterBegin(fromTs));
                    globalViewMetadata.setTimeRangeEnd(raster.getRasterEnd(toTs));
                    updateGlobalViewMetadata = true;
                }

                // Each bound only moves outward and is snapped to the enclosing raster cell. If
                // the range already covers the span, the flag stays false and the metadata write
                // is skipped.
                if(fromTs < globalViewMetadata.getTimeRangeBegin())
                {
                    globalViewMetadata.setTimeRangeBegin(rasterizedValues.getRaster().getRasterBegin(fromTs));
                    updateGlobalViewMetadata = true;
                }

                if(toTs > globalViewMetadata.getTimeRangeEnd())
                {
                    globalViewMetadata.setTimeRangeEnd(rasterizedValues.getRaster().getRasterEnd(toTs));
                    updateGlobalViewMetadata = true;
                }

                // Values are saved and committed before the metadata is touched, so a failed
                // metadata update below still leaves them stored.
                SupplementStorage.getInstance().saveValues(trx, instance, null, Arrays.asList(values));
                SupplementStorage.getInstance().commitTransaction(trx);
                // compressDb runs both after a successful commit here and after the abort in the
                // catch block.
                SupplementStorage.getInstance().compressDb();
                if(updateGlobalViewMetadata) //update metadata with new max. and min. values
                {
                    // The widened range is written in its own transaction on the view storage. A
                    // failure there is aborted and not reported, so the method still returns true.
                    RADbTransaction<TimeRangeMetadata> gTrx = storage.beginTransaction();
                    try
                    {
                        gTrx.getMetadata().setTimeRangeBegin(globalViewMetadata.getTimeRangeBegin());
                        gTrx.getMetadata().setTimeRangeEnd(globalViewMetadata.getTimeRangeEnd());
                        storage.commitTransaction(gTrx);
                    }
                    catch (Exception e)
                    {
                        storage.abortTransaction(gTrx);
                    }
                }
                return true;
            }
            catch (Exception exc)
            {
                logger.error("Error writing supplement value", exc);
                // trx stays null if locking, reading the metadata or beginning the transaction
                // failed, so only a started transaction is aborted.
                if(trx != null)
                    SupplementStorage.getInstance().abortTransaction(trx);
                SupplementStorage.getInstance().compressDb();
            }
            finally
            {
                Server.getRawValuesViews().writeUnlockAllViews();
            }
        }
        return false;
    }

    /**
     * Deletes one instance's supplement values for a selector in [fromTs, toTs] and invalidates
     * derived data. The lock and the transaction are taken before the try, so only failures after
     * that point return false. user is not read.
     */
    @Override
    @Secured
    public boolean deleteSupplementValue(VariableInstance instance, Integer selector, long fromTs, long toTs, User user)
    {
        Server.getRawValuesViews().writeLockAllViews();
        RADbTransaction<IMetadata> trx = SupplementStorage.getInstance().beginTransaction();
        try
        {
            long erasedFrom = fromTs;
            long erasedTo = toTs;

            // For rasterized instances whole stored values are removed: any stored value
            // overlapping the requested span widens the erased range to its own bounds. For
            // example, deleting 10:15–10:45 while 10:00–11:00 is stored erases 10:00–11:00.
            if(instance.getSupplementValueStrategy() != SupplementValueStrategy.Unrasterized)
            {
                // The search starts at the beginning of the year containing fromTs, so values that
                // begin earlier in that year but reach into the span are found. It ends one raster
                // step past toTs.
                long clusterBegin = VirtualRaster.Year.getRasterBegin(Instant.ofEpochMilli(fromTs)).toEpochMilli();
                ArrayList<SupplementValue> nextValues = SupplementStorage.getInstance().loadValues(instance, selector, clusterBegin, toTs + raster.toMilli());
                for(SupplementValue sv : nextValues)
                {
                    if (sv.getIntersectInterval(fromTs, toTs) > 0)
                    {
                        erasedFrom = Math.min(erasedFrom, sv.getStartTimestamp());
                        erasedTo = Math.max(erasedTo, sv.getEndTimestamp());
                    }
                }
                // Reloads around the widened range to find values starting right where the erased
                // part ends.
                nextValues = SupplementStorage.getInstance().loadValues(instance, selector, erasedFrom, erasedTo + raster.toMilli());
                // changedTo begins at the end of the raster cell holding erasedTo and is pushed to
                // the end of any value starting exactly there, so an adjoining value is
                // invalidated too. The single pass follows a chain of such values only as far as
                // the load order allows.
                long changedTo = raster.getRasterEnd(erasedTo);

                for(SupplementValue sv : nextValues)
                {
                    if(sv.getStartTimestamp() == changedTo)
                        changedTo = Math.max(changedTo, sv.getEndTimestamp());
                }
                Server.getRawValuesViews().markGlobalViewValuesInvalid(instance, erasedFrom, changedTo);
            }
            else
            {
                // Unrasterized instances are invalidated from fromTs with no upper bound.
                Server.getRawValuesViews().markGlobalViewValuesInvalid(instance, fromTs, null);
            }

            // The delete and the rasterized-values invalidation use the erased range, which for
            // unrasterized instances is just the requested one.
            SupplementStorage.getInstance().deleteValues(trx, instance, selector, erasedFrom, erasedTo);
            SupplementStorage.getInstance().commitTransaction(trx);
            rasterizedValues.markValuesInvalid(instance, erasedFrom, erasedTo);
        }
        catch (Exception exc)
        {
            logger.error("Error writing supplement value", exc);
            SupplementStorage.getInstance().abortTransaction(trx);
            return false;
        }
        finally
        {
            Server.getRawValuesViews().writeUnlockAllViews();
        }
        return true;
    }

    /**
     * Applies a batch of edits, each carrying an instance, selector, value and optional from/to
     * instants. Each change is deleted and saved in its own committed transaction, so an exception
     * on a later change returns false with earlier changes already stored. user must be non-null
     * because its id stamps every new value.
     */
    @Override
    public boolean applySupplementValuesChanges(SupplementValueChange[] changes, boolean overwriteLaterUnrasterizedValues, User user)
    {
        RADbTransaction<IMetadata> trx = null;
        try
        {
            Server.getRawValuesViews().writeLockAllViews();
            IComputationBounds bounds = rasterizedValues.getComputationBounds();
            // One timestamp for the whole batch: it stamps every new value and stands in for a
            // missing from instant.
            Instant ts = Instant.now();
            long maxToTs = Long.MIN_VALUE;
            for(SupplementValueChange change: changes)
            {
                // The instance is fetched by id through ORMCache, and its variable's result
                // aggregation picks the merge rule.
                VariableInstance instance = ORMCache.getVariableInstance(change.getInstance().getId());
                Aggregation aggregation = instance.getVariable().getResultAggregation();
                // A change with a missing from or to is accepted only for Unrasterized instances.
                // Otherwise this exception aborts the rest of the batch.
                if((change.getFrom() == null || change.getTo() == null) && instance.getSupplementValueStrategy() != SupplementValueStrategy.Unrasterized)
                    throw new Exception("Realtime Parameter value cannot be writen in an not unrasterized variable instance");

                // A missing from means now, and a missing to means a point at fromTs.
                long fromTs = (change.getFrom() != null ? change.getFrom().toEpochMilli() : ts.toEpochMilli());
                long toTs = (change.getTo() != null ? change.getTo().toEpochMilli() : fromTs);
                // The erased range is taken before rasterizing, so for a "now" value it stays the
                // exact instant while the stored value is snapped to its raster cell.
                long erasedFrom = fromTs;
                long erasedTo = toTs;
                maxToTs = Math.max(toTs, maxToTs);

                if(change.getFrom() == null || change.getTo() == null) //rasterize values defined for now()
                {
                    fromTs = raster.getRasterBegin(fromTs);
                    toTs = raster.getRasterEnd(toTs);
                }

                Integer selector = change.getSelector();
                double value = change.getValue();
                ArrayList<SupplementValue> supplementValues = new ArrayList<>();
                // Every stored value overlapping the change widens the erased range and is
                // replaced by its merged pieces, so the parts of old values outside [fromTs, toTs]
                // survive the delete.
                if (instance.getSupplementValueStrategy() != SupplementValueStrategy.Unrasterized)
                {
                    long clusterBegin = VirtualRaster.Year.getRasterBegin(Instant.ofEpochMilli(fromTs)).toEpochMilli();
                    ArrayList<SupplementValue> nextValues = SupplementStorage.getInstance().loadValues(instance, selector, clusterBegin, toTs + raster.toMilli());
                    for(SupplementValue sv : nextValues)
                    {
                        if (sv.getIntersectInterval(fromTs, toTs) > 0)
                        {
                            erasedFrom = Math.min(erasedFrom, sv.getStartTimestamp());
                            erasedTo = Math.max(erasedTo, sv.getEndTimestamp());
                            // A finite value is merged in. NaN or infinity cuts the change's span
                            // out of the old value and leaves a gap.
                            if(Double.isFinite(value))
                                mergeSupplementValues(aggregation, supplementValues, sv, fromTs, toTs, value, ts.toEpochMilli(), user.getId());
                            else
                                mergeSupplementValueWithNaN(aggregation, supplementValues, sv, fromTs, toTs, ts.toEpochMilli(), user.getId());
                        }
                    }
                    // Reached when nothing overlapped, or only values of an aggregation the
                    // helpers ignore, so the new value is stored alone. A non-finite value with no
                    // overlap stores nothing and only deletes.
                    if(Double.isFinite(value) && supplementValues.isEmpty())
                    {
                        SupplementValue sv = new SupplementValue(fromTs, toTs, value, ts.toEpochMilli(), user.getId());
                        supplementValues.add(sv);
                    }
                    // Same neighbour search as in deleteSupplementValue: invalidation reaches the
                    // end of any value starting at the raster end of erasedTo.
                    nextValues = SupplementStorage.getInstance().loadValues(instance, selector, erasedFrom, erasedTo + raster.toMilli());
                    long changedTo = raster.getRasterEnd(erasedTo);
                    for(SupplementValue sv : nextValues)
                    {
                        if(sv.getStartTimestamp() == changedTo)
                            changedTo = Math.max(changedTo, sv.getEndTimestamp());
                    }
                    Server.getRawValuesViews().markGlobalViewValuesInvalid(instance, erasedFrom, changedTo);
                }
                else
                {
                    // Unrasterized instances are invalidated open-ended from fromTs, and the value
                    // is stored as given unless it is NaN or infinite.
                    Server.getRawValuesViews().markGlobalViewValuesInvalid(instance, fromTs, null);
                    if(Double.isFinite(value))
                    {
                        SupplementValue sv = new SupplementValue(fromTs, toTs, value, ts.toEpochMilli(), user.getId());
                        supplementValues.add(sv);
                    }
                }

                // For a point change with overwriteLaterUnrasterizedValues set, every later value
                // up to the computation bounds' values end is deleted first, in a separate
                // committed transaction. Without bounds the deletion has no limit.
                if(fromTs == toTs && overwriteLaterUnrasterizedValues)
                {
                    trx = SupplementStorage.getInstance().beginTransaction();
                    long overwriteTo = (bounds != null ? bounds.getValuesEndTs() : Long.MAX_VALUE);
                    SupplementStorage.getInstance().deleteValues(trx, instance, selector, fromTs, overwriteTo);
                    SupplementStorage.getInstance().commitTransaction(trx);
                    // trx is reset after each commit so the catch block aborts only a transaction
                    // that is still open.
                    trx = null;
                }
                trx = SupplementStorage.getInstance().beginTransaction();
                // Deletion and saving share one transaction, so old values and their replacements
                // are committed together.
                SupplementStorage.getInstance().deleteValues(trx, instance, selector, erasedFrom, erasedTo);
                if(!supplementValues.isEmpty())
                    SupplementStorage.getInstance().saveValues(trx, instance, selector, supplementValues);
                SupplementStorage.getInstance().commitTransaction(trx);
                trx = null;
            }
            return true;
        }
        catch (Exception exc)
        {
            logger.error("Error writing supplement value", exc);
            if(trx != null)
                SupplementStorage.getInstance().abortTransaction(trx);
            return false;
        }
        finally
        {
            Server.getRawValuesViews().writeUnlockAllViews();
        }
    }

    /**
     * Splits one overlapping stored value around the finite change [fromTs, toTs] and appends the
     * pieces to supplementValues. prevValueEndTs is the end of the last piece from an earlier
     * overlapping value. When it lies past fromTs, the new value was already added and is not
     * added again. Aggregations outside the listed cases append nothing.
     */
    private static void mergeSupplementValues(Aggregation aggregation, ArrayList<SupplementValue> supplementValues, SupplementValue oldValue, long fromTs, long toTs, double value, long recTs, int uId)
    {
        Long prevValueEndTs = supplementValues.isEmpty() ? null : supplementValues.get(supplementValues.size()-1).getEndTimestamp();
        switch (aggregation)
        {
            case Min:
            case Max:
            case Avg:
            case BitAnd:
            case BitOr:
            {
                // Min, Max, Avg and the bit aggregations keep the old value on the head and tail.
                // Old 9:00–10:00 with change 9:30–10:30 gives 9:00–9:30 old and 9:30–10:30 new. A
                // following old value 10:00–11:00 then adds only its tail, 10:30–11:00.
                if(oldValue.getStartTimestamp() < fromTs)
                {
                    SupplementValue sv = new SupplementValue(oldValue.getStartTimestamp(), fromTs, oldValue.getValue(), recTs, uId);
                    supplementValues.add(sv);
                }
                if(prevValueEndTs == null || prevValueEndTs  <= fromTs)
                {
                    SupplementValue sv = new SupplementValue(fromTs, toTs, value, recTs, uId);
                    supplementValues.add(sv);
                }
                if (oldValue.getEndTimestamp() > toTs)
                {
                    SupplementValue sv = new SupplementValue(toTs, oldValue.getEndTimestamp(), oldValue.getValue(), recTs, uId);
                    supplementValues.add(sv);
                }
                break;
            }
            case Last:
            case LastValid:
            {
                // Last and LastValid let the new value cover the head as well. Old 9:00–10:00 = 5
                // with change 9:30–10:00 = 7 gives a single piece, 9:00–10:00 = 7.
                if(oldValue.getStartTimestamp() < fromTs)
                {
                    SupplementValue sv = new SupplementValue(oldValue.getStartTimestamp(), toTs, value, recTs, uId);
                    supplementValues.add(sv);
                }
                else
                {
                    if(prevValueEndTs == null || prevValueEndTs <= fromTs)
                    {
                        SupplementValue sv = new SupplementValue(fromTs, toTs, value, recTs, uId);
                        supplementValues.add(sv);
                    }
                }
                if (oldValue.getEndTimestamp() > toTs)
                {
                    SupplementValue sv = new SupplementValue(toTs, oldValue.getEndTimestamp(), oldValue.getValue(), recTs, uId);
                    supplementValues.add(sv);
                }
                break;
            }
            case Sum:
            {
                // Sum splits the old total by duration share. Old 0–60 holding 120 with change
                // 20–40 gives head 0–20 = 120·20/60 = 40 and tail 40–60 = 40.
                if(oldValue.getStartTimestamp() < fromTs)
                {
                    double lenRatio = (double)(fromTs - oldValue.getStartTimestamp()) / (oldValue.getEndTimestamp() - oldValue.getStartTimestamp());
                    double partialValue = oldValue.getValue() * lenRatio;
                    SupplementValue sv = new SupplementValue(oldValue.getStartTimestamp(), fromTs, partialValue, recTs, uId);
                    supplementValues.add(sv);
                }
                if(prevValueEndTs == null || prevValueEndTs  <= fromTs)
                {
                    SupplementValue sv = new SupplementValue(fromTs, toTs, value, recTs, uId);
                    supplementValues.add(sv);
                }
                if (oldValue.getEndTimestamp() > toTs)
                {
                    double lenRatio = (double)(oldValue.getEndTimestamp() - toTs) / (oldValue.getEndTimestamp() - oldValue.getStartTimestamp());
                    double partialValue = oldValue.getValue() * lenRatio;
                    SupplementValue sv = new SupplementValue(toTs, oldValue.getEndTimestamp(), partialValue, recTs, uId);
                    supplementValues.add(sv);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles a NaN or infinite change: only the head and tail of the old value outside [fromTs,
     * toTs] are appended, so the change's span keeps no value. Unlike the finite merge, Last and
     * LastValid keep the old value on the head. Sum scales head and tail by duration share as
     * above.
     */
    private static void mergeSupplementValueWithNaN(Aggregation aggregation, ArrayList<SupplementValue> supplementValues, SupplementValue oldValue, long fromTs, long toTs, long recTs, int uId)
    {
        switch (aggregation)
        {
            case Min:
            case Max:
            case Avg:
            case BitAnd:
            case BitOr:
            {
                if(oldValue.getStartTimestamp() < fromTs)
                {
                    SupplementValue sv = new SupplementValue(oldValue.getStartTimestamp(), fromTs, oldValue.getValue(), recTs, uId);
                    supplementValues.add(sv);
                }

                if (oldValue.getEndTimestamp() > toTs)
                {
                    SupplementValue sv = new SupplementValue(toTs, oldValue.getEndTimestamp(), oldValue.getValue(), recTs, uId);
                    supplementValues.add(sv);
                }
                break;
            }
            case Last:
            case LastValid:
            {
                if(oldValue.getStartTimestamp() < fromTs)
                {
                    SupplementValue sv = new SupplementValue(oldValue.getStartTimestamp(), fromTs, oldValue.getValue(), recTs, uId);
                    supplementValues.add(sv);
                }

                if (oldValue.getEndTimestamp() > toTs)
                {
                    SupplementValue sv = new SupplementValue(toTs, oldValue.getEndTimestamp(), oldValue.getValue(), recTs, uId);
                    supplementValues.add(sv);
                }
                break;
            }
            case Sum:
            {
                if(oldValue.getStartTimestamp() < fromTs)
                {
                    double lenRatio = (double)(fromTs - oldValue.getStartTimestamp()) / (oldValue.getEndTimestamp() - oldValue.getStartTimestamp());
                    double partialValue = oldValue.getValue() * lenRatio;
                    SupplementValue sv = new SupplementValue(oldValue.getStartTimestamp(), fromTs, partialValue, recTs, uId);
                    supplementValues.add(sv);
                }

                if (oldValue.getEndTimestamp() > toTs)
                {
                    double lenRatio = (double)(oldValue.getEndTimestamp() - toTs) / (oldValue.getEndTimestamp() - oldValue.getStartTimestamp());
                    double partialValue = oldValue.getValue() * lenRatio;
                    SupplementValue sv = new SupplementValue(toTs, oldValue.getEndTimestamp(), partialValue, recTs, uId);
                    supplementValues.add(sv);
                }
                break;
            }
            default:
                break;
        }
    }
}
