/*
 * Loads, lists, saves and deletes 2D variable series over the REST service from
 * Client.getWebTarget(). Series can be listed by series group or by y axis. Each request is one
 * path of PREFIX, an action and trx=/id= pairs, with the JSON body mapped to VarSeries2D.
 * saveOrUpdate returns the id from a successful OperationResult, and both it and delete throw
 * DAOOperationException otherwise.
 */
package de.selnenia.ewms.core.client.charts;

import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class VarSeriesDAO {
    private static final String PREFIX = "charts/chart2d/var_series";

    public static VarSeries2D get(Transaction trx, int id) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id)).request().get(VarSeries2D.class);
    }

    public static VarSeries2D[] getBySeriesGroup(Transaction trx, SeriesGroup seriesGroup) {
        // The group's id is sent under the name group_id. Only getId() of the passed object is
        // used.
        return Client.getWebTarget().path(String.format(PREFIX + "/get_by_seriesgroup/trx=%s&group_id=%d", trx, seriesGroup.getId())).request().get(VarSeries2D[].class);
    }

    public static VarSeries2D[] getUngroupedByYAxis(Transaction trx, YAxis yAxis) {
        // Takes an axis and sends its id as yaxis_id to the get_ungrouped_by_yaxis action. Only
        // getId() of the axis is used.
        return Client.getWebTarget().path(String.format(PREFIX + "/get_ungrouped_by_yaxis/trx=%s&yaxis_id=%d", trx, yAxis.getId())).request().get(VarSeries2D[].class);
    }

    public static int saveOrUpdate(Transaction trx, VarSeries2D varSeries) throws DAOOperationException {
        String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
        Response response = Client.getWebTarget().path(url).request().post(Entity.json(varSeries));
        // readEntity does not check the HTTP status, so the decision rests on the OperationResult
        // type alone.
        OperationResult result = response.readEntity(OperationResult.class);
        if(result.getType() == ResultType.Success) {
            return (int) result.getObjectId();
        }
        else {
            throw new DAOOperationException(result);
        }
    }

    public static void delete(Transaction trx, int id) throws DAOOperationException {
        // Deletion is issued as a GET request.
        OperationResult result = Client.getWebTarget().path(String.format(PREFIX + "/delete/trx=%s&id=%d", trx, id)).request().get(OperationResult.class);
        if(result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }
}
