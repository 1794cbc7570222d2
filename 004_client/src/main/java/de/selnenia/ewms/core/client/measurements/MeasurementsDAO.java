/*
 * Sends batches of measured values to the server's measurements endpoints and asks the server to
 * copy measured values between structure objects. Each method builds a path under the measurements
 * prefix and calls Client's web target. Parameters are written as key=value text inside the path
 * itself, not as a query string. Posted payloads go out as JSON, and the reply is read as an
 * OperationResult. Any result type other than Success is rethrown as a DAOOperationException that
 * carries that result.
 */
package de.selnenia.ewms.core.client.measurements;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;
import de.selnenia.ewms.core.variable.value.VarInstanceValuesCollectionMap;

import java.time.Instant;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class MeasurementsDAO {
    
    /**
     * Root segment for every path in this class.
     */
    private static final String PREFIX = "measurements";
    
    /**
     * The syncExec flag is written into the path as sync_exec=true or sync_exec=false. The reply
     * body is read as an OperationResult whatever the HTTP status, so a failure shows only through
     * the result type.
     */
    public static void appendMeasuredValues(VarInstanceValuesCollectionMap values, boolean syncExec) throws DAOOperationException {
        String path = String.format(PREFIX + "/append/values_collection_map/sync_exec=%s", Boolean.toString(syncExec));
        Response response = Client.getWebTarget()
                .path(path)
                .request()
                .post(Entity.json(values));
        OperationResult result = response.readEntity(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }
    
    /**
     * Uses the same append flow as the collection-map overload; the measured_values_map segment
     * names the other payload shape.
     */
    public static void appendMeasuredValues(VarInstanceMeasuredValuesMap values, boolean syncExec) throws DAOOperationException {
        String path = String.format(PREFIX + "/append/measured_values_map/sync_exec=%s", Boolean.toString(syncExec));
        Response response = Client.getWebTarget()
                .path(path)
                .request()
                .post(Entity.json(values));
        OperationResult result = response.readEntity(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }

    /**
     * Appends with syncExec set to false, which gives the path
     * measurements/append/measured_values_map/sync_exec=false.
     */
    public static void appendMeasuredValues(VarInstanceMeasuredValuesMap values) throws DAOOperationException {
        appendMeasuredValues(values, false);
    }
    
    /**
     * Unlike the append calls, imports send no sync_exec flag. String.format has no arguments
     * here, so it returns the concatenated path unchanged.
     */
    public static void importMeasuredValues(VarInstanceValuesCollectionMap values) throws DAOOperationException {
        Response response = Client.getWebTarget()
                .path(String.format(PREFIX + "/import/values_collection_map"))
                .request()
                .post(Entity.json(values));
        OperationResult result = response.readEntity(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }

    public static void importMeasuredValues(VarInstanceMeasuredValuesMap values) throws DAOOperationException {
        Response response = Client.getWebTarget()
                .path(String.format(PREFIX + "/import/measured_values_map"))
                .request()
                .post(Entity.json(values));
        OperationResult result = response.readEntity(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }

    /**
     * Sends a GET with both object ids and an optional time window, with times as epoch
     * milliseconds. A null bound is sent as an empty value: a null from and a to of
     * Instant.ofEpochSecond(1) give from=&to=1000. Both objects must be non-null because getId()
     * is called on them. A non-success HTTP status makes get(Class) throw before the result type
     * is checked.
     */
    public static void copyMeasuredValues(StructureObject srcObject, StructureObject dstObject, Instant from, Instant to) throws DAOOperationException {
        OperationResult result = Client.getWebTarget()
                .path(String.format(PREFIX + "/copy_measured_values/src_object_id=%d&dst_object_id=%d&from=%s&to=%s", 
                        srcObject.getId(), 
                        dstObject.getId(), 
                        from != null ? Long.toString(from.toEpochMilli()) : "",
                        to != null ? Long.toString(to.toEpochMilli()) : ""))
                .request()
                .get(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }       
    }
    
    /**
     * Predicted values go to their own predicted_ import segments and are handled like measured
     * imports.
     */
    public static void importPredictedMeasuredValues(VarInstanceValuesCollectionMap values) throws DAOOperationException {
        Response response = Client.getWebTarget()
                .path(String.format(PREFIX + "/import/predicted_values_collection_map"))
                .request()
                .post(Entity.json(values));
        OperationResult result = response.readEntity(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }

    public static void importPredictedMeasuredValues(VarInstanceMeasuredValuesMap values) throws DAOOperationException {
        Response response = Client.getWebTarget()
                .path(String.format(PREFIX + "/import/predicted_measured_values_map"))
                .request()
                .post(Entity.json(values));
        OperationResult result = response.readEntity(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }

}
