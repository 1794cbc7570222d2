/*
 * Client-side reads, saves and deletes of the characteristic-3D series attached to a 3D chart,
 * sent to the REST endpoints under PREFIX with the transaction in the path. Writes POST the series
 * as JSON. Any write whose OperationResult is not Success raises DAOOperationException.
 */
package de.selnenia.ewms.core.client.charts;

import de.selnenia.ewms.core.charts.Characteristic3DSeries;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class Characteristic3DSeriesDAO {

    private static final String PREFIX = "charts/characteristic3d_series";

    public static Characteristic3DSeries getByChart(Transaction trx, Chart3D chart) {
        return  Client
                .getWebTarget()
                .path( String.format("%s/get_by_chart/trx=%s&chart_id=%d", PREFIX, trx, chart.getId()) )
                .request().get(Characteristic3DSeries.class);
    }

    public static void saveOrUpdate(Transaction trx, Characteristic3DSeries series) throws DAOOperationException {
        String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);

        Response response =
                Client.getWebTarget()
                        .path( url )
                        .request()
                        .post(Entity.json(series));

        // The body is read as an OperationResult no matter what the HTTP status is, so failures
        // are detected only through its type.
        OperationResult result = response.readEntity(OperationResult.class);

        if (result.getType() != ResultType.Success)
            throw new DAOOperationException(result);
    }

    public static void delete(Transaction trx, int chartId) throws DAOOperationException {
        // Deletion is keyed by the chart id, not by the series id, and is sent as a GET request.
        OperationResult result = Client.getWebTarget().path( String.format("%s/delete/trx=%s&chart_id=%d", PREFIX, trx, chartId) ).request().get(OperationResult.class);

        if (result.getType() != ResultType.Success)
            throw new DAOOperationException(result);
    }

}
