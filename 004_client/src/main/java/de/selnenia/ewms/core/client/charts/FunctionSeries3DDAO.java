/*
 * Loads, lists, saves and deletes the function series of 3D charts over the REST service from
 * Client.getWebTarget(). Every call is built as one path of PREFIX, an action and trx=/id= pairs.
 * Lookups deserialize JSON directly into FunctionSeries3D objects. saveOrUpdate and delete read an
 * OperationResult and throw DAOOperationException when its type is not Success.
 */
package de.selnenia.ewms.core.client.charts;

import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.FunctionSeries3D;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class FunctionSeries3DDAO {
    private static final String PREFIX = "charts/chart3d/function_series";

    public static FunctionSeries3D get(Transaction trx, int id) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id)).request().get(FunctionSeries3D.class);
    }

    public static FunctionSeries3D[] getByChart(Transaction trx, Chart3D chart) {
        // The chart is identified only by getId(), so its other fields play no part. A null chart
        // fails with NullPointerException before any request is sent.
        return Client.getWebTarget().path(String.format(PREFIX + "/get_by_chart/trx=%s&chart_id=%d", trx, chart.getId())).request().get(FunctionSeries3D[].class);
    }

    public static int saveOrUpdate(Transaction trx, FunctionSeries3D functionSeries) throws DAOOperationException {
        String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
        Response response = Client.getWebTarget().path(url).request().post(Entity.json(functionSeries));
        // readEntity parses the body whatever the HTTP status, so the OperationResult alone
        // decides between returning the id and throwing.
        OperationResult result = response.readEntity(OperationResult.class);
        if(result.getType() == ResultType.Success) {
            return (int) result.getObjectId();
        }
        else {
            throw new DAOOperationException(result);
        }
    }

    public static void delete(Transaction trx, int id) throws DAOOperationException {
        OperationResult result = Client.getWebTarget().path(String.format(PREFIX + "/delete/trx=%s&id=%d", trx, id)).request().get(OperationResult.class);
        // Any result type other than Success raises the exception, which carries the whole result
        // for the caller.
        if(result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }
}
