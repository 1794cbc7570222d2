/*
 * Loads, lists by 3D chart, saves and deletes the variable series of 3D charts over the REST
 * service from Client.getWebTarget(). Each request is one path of PREFIX, an action and trx=/id=
 * pairs. Lookups turn JSON into VarSeries3D objects. Saving and deleting read an OperationResult
 * and throw DAOOperationException, carrying that result, whenever it is not Success.
 */
package de.selnenia.ewms.core.client.charts;

import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.VarSeries3D;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class VarSeries3DDAO {
    private static final String PREFIX = "charts/chart3d/var_series";

    public static VarSeries3D get(Transaction trx, int id) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id)).request().get(VarSeries3D.class);
    }

    public static VarSeries3D[] getByChart(Transaction trx, Chart3D chart) {
        // The chart is sent only as chart_id from getId(), so a null chart fails before the
        // request.
        return Client.getWebTarget().path(String.format(PREFIX + "/get_by_chart/trx=%s&chart_id=%d", trx, chart.getId())).request().get(VarSeries3D[].class);
    }

    public static int saveOrUpdate(Transaction trx, VarSeries3D varSeries) throws DAOOperationException {
        String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
        Response response = Client.getWebTarget().path(url).request().post(Entity.json(varSeries));
        OperationResult result = response.readEntity(OperationResult.class);
        // On Success, getObjectId() is cast to int and returned as the series id.
        if(result.getType() == ResultType.Success) {
            return (int) result.getObjectId();
        }
        else {
            throw new DAOOperationException(result);
        }
    }

    public static void delete(Transaction trx, int id) throws DAOOperationException {
        OperationResult result = Client.getWebTarget().path(String.format(PREFIX + "/delete/trx=%s&id=%d", trx, id)).request().get(OperationResult.class);
        if(result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }
}
