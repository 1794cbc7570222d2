/*
 * Loads, lists per 2D chart, saves and deletes y axes over the REST service from
 * Client.getWebTarget(). All requests use one path of PREFIX, an action and trx=/id= pairs, with
 * the transaction inserted through toString(). Reads deserialize JSON into YAxis objects.
 * saveOrUpdate and delete throw DAOOperationException unless the OperationResult reports Success.
 */
package de.selnenia.ewms.core.client.charts;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class YAxisDAO {
    private static final String PREFIX = "charts/chart2d/yaxis";

    public static YAxis get(Transaction trx, int id) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id)).request().get(YAxis.class);
    }

    public static YAxis[] getByChart(Transaction trx, Chart2D chart) {
        // The chart is identified by getId() alone, sent as chart_id.
        return Client.getWebTarget().path(String.format(PREFIX + "/get_by_chart/trx=%s&chart_id=%d", trx, chart.getId())).request().get(YAxis[].class);
    }

    public static int saveOrUpdate(Transaction trx, YAxis yAxis) throws DAOOperationException {
        String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
        Response response = Client.getWebTarget().path(url).request().post(Entity.json(yAxis));
        OperationResult result = response.readEntity(OperationResult.class);
        // On Success, the saved axis id is getObjectId() cast to int. Any other type throws with
        // the result attached.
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
