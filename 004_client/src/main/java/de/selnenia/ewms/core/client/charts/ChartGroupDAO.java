/*
 * Reads, writes and deletes chart groups through the REST service returned by
 * Client.getWebTarget(). Each request is one path made of PREFIX, an action name and trx=/id=
 * pairs. Reads map the JSON body straight to ChartGroup objects. Writes and deletes inspect an
 * OperationResult and throw DAOOperationException unless it reports Success.
 */
package de.selnenia.ewms.core.client.charts;

import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class ChartGroupDAO {
    private static final String PREFIX = "charts/chart2d/group";

    public static ChartGroup get(Transaction trx, int id) {
        // The transaction enters the path through its toString(). get(Class) throws a
        // WebApplicationException on a non-success HTTP status instead of returning null.
        return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id)).request().get(ChartGroup.class);
    }

    public static ChartGroup[] getAll(Transaction trx) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_all/trx=%s", trx)).request().get(ChartGroup[].class);
    }

    public static int saveOrUpdate(Transaction trx, ChartGroup chartGroup) throws DAOOperationException {
        String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
        // post() returning a Response does not check the HTTP status. Success is judged only from
        // the OperationResult in the body, and the id comes from getObjectId() cast to int.
        Response response = Client.getWebTarget().path(url).request().post(Entity.json(chartGroup));
        OperationResult result = response.readEntity(OperationResult.class);
        if(result.getType() == ResultType.Success) {
            return (int) result.getObjectId();
        }
        else {
            throw new DAOOperationException(result);
        }
    }

    public static void delete(Transaction trx, int id) throws DAOOperationException {
        // Deletion is sent as a GET request.
        OperationResult result = Client.getWebTarget().path(String.format(PREFIX + "/delete/trx=%s&id=%d", trx, id)).request().get(OperationResult.class);
        if(result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }
}
