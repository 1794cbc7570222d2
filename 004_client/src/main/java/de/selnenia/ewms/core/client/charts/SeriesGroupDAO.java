/*
 * Loads, lists by y axis, saves and deletes series groups over the REST service from
 * Client.getWebTarget(). Paths are PREFIX plus an action and trx=/id= pairs, with the transaction
 * formatted through toString(). Reads return deserialized SeriesGroup objects, and get(Class)
 * signals HTTP errors by exception. saveOrUpdate and delete check the OperationResult type and
 * throw DAOOperationException on anything but Success.
 */
package de.selnenia.ewms.core.client.charts;

import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class SeriesGroupDAO {
    private static final String PREFIX = "charts/seriesgroup";

    public static SeriesGroup get(Transaction trx, int id) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id)).request().get(SeriesGroup.class);
    }

    public static SeriesGroup[] getByYAxis(Transaction trx, YAxis yAxis) {
        // Only yAxis.getId() goes into the path as yaxis_id. A null axis throws
        // NullPointerException before any request.
        return Client.getWebTarget().path(String.format(PREFIX + "/get_by_yaxis/trx=%s&yaxis_id=%d", trx, yAxis.getId())).request().get(SeriesGroup[].class);
    }

    public static int saveOrUpdate(Transaction trx, SeriesGroup seriesGroup) throws DAOOperationException {
        String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
        Response response = Client.getWebTarget().path(url).request().post(Entity.json(seriesGroup));
        OperationResult result = response.readEntity(OperationResult.class);
        // The body is read whatever the HTTP status, so this type check is the only success test.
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
