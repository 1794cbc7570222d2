/*
 * REST endpoints under "measurements" that take measured values per variable instance, check them,
 * and pass them on to storage. The append endpoints push values into MeasurementsPool. The import
 * endpoints write them through MeasurementsStorageUtils. copyMeasuredValues reads archived values
 * of one structure object and imports them into a second object of the same structure class. Two
 * shared checks run in the endpoints that take a VarInstanceMeasuredValuesMap and in the append
 * endpoints: checkPLCVariableInstance looks each id up in ORMCache and requires PLC type, and
 * checkMeasuredValue tests span, time bounds and order. The first failure is returned before
 * anything reaches storage. Import and copy endpoints require an admin user.
 */
package de.selnenia.ewms.server.http.rest.measurements;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;
import de.selnenia.ewms.core.variable.value.VarInstanceValuesCollectionMap;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.rawmeasurements.MeasurementsStorageUtils;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.storage.MeasurementsStorage;
import de.selnenia.ewms.server.valueswriter.MeasurementsPool;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("measurements")
public class MeasurementsRestService extends AuthenticatedRestService {

    /**
     * Used only in copyMeasuredValues, to log a failed copy.
     */
    private final Logger logger = Activator.getLoggerFactory().createLogger(MeasurementsRestService.class.getName());

    /**
     * Epoch milliseconds of 1990-01-01T00:00 UTC. checkMeasuredValue rejects any value that starts
     * earlier.
     */
    private static final long TS_1990 = ZonedDateTime.of(1990, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();

    @POST
    @Path("/append/measured_values_map/sync_exec={sync_exec}")
    @Consumes(MediaType.APPLICATION_JSON)
    public OperationResult appendMeasuredValues(@PathParam("sync_exec") boolean syncExec, VarInstanceMeasuredValuesMap valuesMap) {
        // Any exception, from the cache lookup, the checks or the pool, is turned into an
        // UnexprectedError result carrying its message instead of reaching the caller.
        try {
            OperationResult result = OperationResult.SUCCESS;
            // Upper bound for end timestamps: the current time plus the length of the Second_15
            // raster. It is taken once per request, so all values in the request are checked
            // against the same bound.
            long maxEndTs = Instant.now().toEpochMilli() + Raster.Second_15.toMilli();
            Map<VariableInstance, MeasuredValue[]> appendValues = valuesMap.getBackingMap();
            Map<VariableInstance, List<MeasuredValue>> r = new HashMap<>();
            VariableInstance instance;
            for (Map.Entry<VariableInstance, MeasuredValue[]> entry : appendValues.entrySet()) {
                // Only the id of the deserialized key is used. The instance is fetched again from
                // ORMCache, so the pool gets the cached instance, not the object built from JSON.
                int instanceId = entry.getKey().getId();
                instance = ORMCache.getVariableInstance(instanceId);
                result = checkPLCVariableInstance(instanceId, instance);
                if (result.getType() != ResultType.Success) {
                    return result;
                }
                // prevMV is reset for each instance, so ordering is checked only within one
                // instance's values, never across instances.
                MeasuredValue prevMV = null;
                for (MeasuredValue mv : entry.getValue()) {
                    result = checkMeasuredValue(maxEndTs, prevMV, mv);
                    if (result.getType() != ResultType.Success) {
                        return result;
                    }
                    prevMV = mv;
                }
                // Arrays.asList wraps the request array without copying it, so r shares the
                // MeasuredValue objects with the request.
                r.put(instance, Arrays.asList(entry.getValue()));
            }
            // The request's backing map is emptied only after every entry has passed. This leaves
            // r intact, because its lists reference the value arrays, not the map.
            appendValues.clear();
            appendMeasuredValues(r, syncExec);

            return OperationResult.SUCCESS;
        } catch (Exception exc) {
            return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
        }
    }

    @POST
    @Path("/append/values_collection_map/sync_exec={sync_exec}")
    @Consumes(MediaType.APPLICATION_JSON)
    public OperationResult appendMeasuredValues(@PathParam("sync_exec") boolean syncExec, VarInstanceValuesCollectionMap valuesMap) {
        try {
            OperationResult result = OperationResult.SUCCESS;
            long maxEndTs = Instant.now().toEpochMilli() + Raster.Second_15.toMilli();
            Map<VariableInstance, IVarValuesCollection> appendValues = valuesMap.getBackingMap();
            Map<VariableInstance, List<MeasuredValue>> r = new HashMap<>();
            VariableInstance instance;
            for (Map.Entry<VariableInstance, IVarValuesCollection> entry : appendValues.entrySet()) {
                int instanceId = entry.getKey().getId();
                instance = ORMCache.getVariableInstance(instanceId);
                result = checkPLCVariableInstance(instanceId, instance);
                if (result.getType() != ResultType.Success) {
                    return result;
                }
                MeasuredValue prevMV = null;
                IVarValuesCollection values = entry.getValue();
                // Presized to the collection size, since every value is either added or the method
                // returns an error.
                ArrayList<MeasuredValue> mvArray = new ArrayList<>(values.size());
                for (IVarValue v : values) {
                    result = checkMeasuredValue(maxEndTs, prevMV, v);
                    if (result.getType() != ResultType.Success) {
                        return result;
                    }
                    // The cast cannot fail here, because checkMeasuredValue has already returned
                    // an error for any value that is not a MeasuredValue.
                    prevMV = (MeasuredValue) v;
                    mvArray.add(prevMV);
                }

                r.put(instance, mvArray);
            }
            appendValues.clear();
            appendMeasuredValues(r, syncExec);

            return OperationResult.SUCCESS;
        } catch (Exception exc) {
            return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
        }
    }

    /**
     * Values are queued with appendValues first and then applied. syncExec is passed on unchanged
     * to applyChanges, and its exceptions reach the caller's catch block.
     */
    private static void appendMeasuredValues(Map<VariableInstance, List<MeasuredValue>> values, boolean syncExec) throws Exception {
        MeasurementsPool.appendValues(values);
        MeasurementsPool.applyChanges(syncExec);
    }

    @POST
    @Path("/import/measured_values_map")
    @Consumes(MediaType.APPLICATION_JSON)
    public OperationResult importMeasuredValues(VarInstanceMeasuredValuesMap request) {

        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }

        // result ends as SUCCESS when every check passes, which is what the final return gives
        // back.
        OperationResult result = OperationResult.SUCCESS;
        long maxEndTs = Instant.now().toEpochMilli() + Raster.Second_15.toMilli();
        Map<VariableInstance, MeasuredValue[]> insertValues = request.getBackingMap();
        Map<VariableInstance, IVarValuesCollection> r = new HashMap<>();
        VariableInstance instance;
        for (Map.Entry<VariableInstance, MeasuredValue[]> entry : insertValues.entrySet()) {
            int instanceId = entry.getKey().getId();
            instance = ORMCache.getVariableInstance(instanceId);
            result = checkPLCVariableInstance(instanceId, instance);
            if (result.getType() != ResultType.Success) {
                return result;
            }

            MeasuredValue prevMV = null;
            for (MeasuredValue mv : entry.getValue()) {
                result = checkMeasuredValue(maxEndTs, prevMV, mv);
                if (result.getType() != ResultType.Success) {
                    return result;
                }
                prevMV = mv;
            }
            // Each validated array is wrapped as an IVarValuesCollection, the form that
            // importMeasurements takes.
            r.put(instance, IVarValuesCollection.create(entry.getValue()));
        }
        insertValues.clear();

        try {
            // Only this storage call is inside a try. An exception thrown during the checks above
            // leaves the method instead of becoming an error result. maxEndTs is passed on
            // together with the values.
            MeasurementsStorageUtils.importMeasurements(maxEndTs, r, true);
        } catch (Exception exc) {
            return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
        }
        return result;
    }

    @POST
    @Path("/import/values_collection_map")
    @Consumes(MediaType.APPLICATION_JSON)
    public OperationResult importMeasuredValues(VarInstanceValuesCollectionMap request) {

        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }

        try {
            // This method does no per-value checking and passes the whole request on. An
            // IllegalArgumentException from the import becomes an ExpectedError, and any other
            // exception becomes an UnexprectedError.
            MeasurementsStorageUtils.importMeasurements(request, true);
        } catch (IllegalArgumentException exc) {
            return new OperationResult(ResultType.ExpectedError, exc.getMessage());
        } catch (Exception exc) {
            return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
        }
        return OperationResult.SUCCESS;
    }

    @POST
    @Path("/import/predicted_measured_values_map")
    @Consumes(MediaType.APPLICATION_JSON)
    public OperationResult importPredictedValues(VarInstanceMeasuredValuesMap request) {

        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }

        OperationResult result = OperationResult.SUCCESS;
        Map<VariableInstance, MeasuredValue[]> insertValues = request.getBackingMap();
        Map<VariableInstance, IVarValuesCollection> r = new HashMap<>();
        VariableInstance instance;
        for (Map.Entry<VariableInstance, MeasuredValue[]> entry : insertValues.entrySet()) {
            int instanceId = entry.getKey().getId();
            instance = ORMCache.getVariableInstance(instanceId);
            result = checkPLCVariableInstance(instanceId, instance);
            if (result.getType() != ResultType.Success) {
                return result;
            }

            MeasuredValue prevMV = null;
            for (MeasuredValue mv : entry.getValue()) {
                // Long.MAX_VALUE lifts the future bound, so these values may end at any later
                // time. The span, 1990 and ordering checks still apply.
                result = checkMeasuredValue(Long.MAX_VALUE, prevMV, mv);
                if (result.getType() != ResultType.Success) {
                    return result;
                }
                prevMV = mv;
            }
            r.put(instance, IVarValuesCollection.create(entry.getValue()));
        }
        insertValues.clear();

        try {
            MeasurementsStorageUtils.importPredictedValues(r, true);
        } catch (Exception exc) {
            return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
        }
        return result;
    }

    @POST
    @Path("/import/predicted_values_collection_map")
    @Consumes(MediaType.APPLICATION_JSON)
    public OperationResult importPredictedValues(VarInstanceValuesCollectionMap request) {

        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }

        try {
            // As with the other collection import, the backing map goes to storage unchecked.
            // IllegalArgumentException maps to ExpectedError, and everything else to
            // UnexprectedError.
            MeasurementsStorageUtils.importPredictedValues(request.getBackingMap(), true);
        } catch (IllegalArgumentException exc) {
            return new OperationResult(ResultType.ExpectedError, exc.getMessage());
        } catch (Exception exc) {
            return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
        }
        return OperationResult.SUCCESS;
    }

    @GET
    @Path("/copy_measured_values/src_object_id={src_object_id}&dst_object_id={dst_object_id}&from={from: [^/]*}&to={to: [^/]*}")
    @Produces("application/json")
    public OperationResult copyMeasuredValues(@PathParam("src_object_id") int srcObjectId, @PathParam("dst_object_id") int dstObjectId, @PathParam("from") Long fromTs,
            @PathParam("to") Long toTs) {

        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }

        // A fresh entity manager is created from the factory, and the finally block closes it on
        // every path, including the early "not found" returns.
        EntityManager em = Server.getEntityManagerFactory().createEntityManager();
        try {
            // get structure objects
            StructureObject srcObject = em.find(StructureObject.class, srcObjectId);
            StructureObject dstObject = em.find(StructureObject.class, dstObjectId);
            // Both lookups are done before either is checked. A missing source is reported first
            // when both objects are missing.
            if (srcObject == null) {
                return new OperationResult(ResultType.ExpectedError, "Could not find src object");
            }
            if (dstObject == null) {
                return new OperationResult(ResultType.ExpectedError, "Could not find dst object");
            }
            // Copying is allowed only between objects of the same structure class, because
            // instances are later matched through their Variable.
            if (!srcObject.getStructureClass().equals(dstObject.getStructureClass())) {
                return new OperationResult(ResultType.ExpectedError, "Structure Classes are not the same");
            }

            // get variables from object
            Map<Variable, VariableInstance> srcInstances = new HashMap<>();
            // Only PLC instances are collected, keyed by their Variable. If two PLC instances
            // share a Variable, the later one replaces the earlier in the map.
            for (VariableInstance instance : srcObject.getVariableInstances()) {
                if (instance.getType() == VariableInstanceType.PLC) {
                    srcInstances.put(instance.getVariable(), instance);
                }
            }
            Map<Variable, VariableInstance> dstInstances = new HashMap<>();
            for (VariableInstance instance : dstObject.getVariableInstances()) {
                if (instance.getType() == VariableInstanceType.PLC) {
                    dstInstances.put(instance.getVariable(), instance);
                }
            }

            // get archive measurement values
            Map<VariableInstance, IVarValuesCollection> values = MeasurementsStorage.getInstance().readMeasurements(fromTs, toTs, new LinkedHashSet<>(srcInstances.values()));

            // import archive values
            VarInstanceValuesCollectionMap importValues = new VarInstanceValuesCollectionMap();
            // Each source instance is paired with the destination PLC instance of the same
            // Variable. Unmatched variables, non-PLC instances and instances with no archived
            // values are skipped. Example: the source has PLC instances for variables A and B, and
            // the destination only for A; then only A's values are imported, under the
            // destination's A instance.
            for (VariableInstance srcInstance : srcObject.getVariableInstances()) {
                VariableInstance dstInstance = dstInstances.get(srcInstance.getVariable());
                if (dstInstance == null || srcInstance.getType() != VariableInstanceType.PLC || dstInstance.getType() != VariableInstanceType.PLC) {
                    continue;
                }
                IVarValuesCollection srcValues = values.get(srcInstance);
                if (srcValues == null) {
                    continue;
                }
                importValues.put(dstInstance, srcValues);
            }
            // Copied values go straight to importMeasurements without checkMeasuredValue.
            MeasurementsStorageUtils.importMeasurements(importValues, true);

            return OperationResult.SUCCESS;
        } catch (Exception exc) {
            // Unlike the other endpoints, the copy logs the full exception before returning its
            // message as UnexprectedError.
            logger.error("Error during copy of archive values", exc);
            return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
        } finally {
            em.close();
        }
    }

    /**
     * Returns an ExpectedError when the id was not found in the cache (null) or the instance is
     * not of PLC type, and SUCCESS otherwise.
     */
    private static OperationResult checkPLCVariableInstance(int id, VariableInstance instance) {
        if (instance == null) {
            return new OperationResult(ResultType.ExpectedError, String.format("Variable instance with id=%d not found", id));
        }
        if (instance.getType() != VariableInstanceType.PLC) {
            return new OperationResult(ResultType.ExpectedError, String.format("Variable instance %s is not of PLC type", instance));
        }
        return OperationResult.SUCCESS;
    }

    /**
     * The checks run in a fixed order: type, span, future bound, 1990 bound, sequence. The first
     * that fails gives the result.
     */
    private static OperationResult checkMeasuredValue(long maxEndTs, MeasuredValue prevMV, IVarValue val) {

        if (!(val instanceof MeasuredValue)) {
            return new OperationResult(ResultType.ExpectedError, String.format("Values %s is not of MeasuredValue type", val));
        }
        MeasuredValue mv = (MeasuredValue) val;
        // A zero-length or reversed span is rejected. Start 5000 and end 5000 fails, while end
        // 5001 passes.
        if (mv.getEndTimestamp() - mv.getStartTimestamp() <= 0) {
            return new OperationResult(ResultType.ExpectedError, String.format("Value %s timespan check error", mv));
        }
        if (mv.getEndTimestamp() > maxEndTs) {
            return new OperationResult(ResultType.ExpectedError, String.format("Value %s to far in future", mv));
        }
        if (mv.getStartTimestamp() < TS_1990) {
            return new OperationResult(ResultType.ExpectedError, String.format("Value %s is before 1990", mv));
        }
        // The previous value must end no later than this one starts, so touching spans are
        // allowed. After 1000–2000, the span 2000–3000 passes and 1500–2500 fails.
        if (prevMV != null && prevMV.getEndTimestamp() > mv.getStartTimestamp()) {
            return new OperationResult(ResultType.ExpectedError, String.format("Timesequence error at %s - %s", prevMV, mv));
        }
        return OperationResult.SUCCESS;
    }
}
