/*
 * Reads and writes the future time range of a raw-values view. get fetches it by view type with a
 * GET, and set posts the whole range object as JSON and throws DAOOperationException unless the
 * server reports Success.
 */
package de.selnenia.ewms.core.client.rawvalues;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.rawvalues.RawValuesViewFutureTimeRange;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class RawValuesViewFutureTimeRangeDAO {

    private final static String PREFIX = "rawvalues/future_time_range";

    /**
     * The view type goes into the path by its enum constant name, so a null type throws before any
     * request is made.
     */
    public static RawValuesViewFutureTimeRange get(RawValuesViewType viewType) {
        String path = String.format("%s/get/view_type=%s", PREFIX, viewType.name());
        return Client.getWebTarget().path(path)
                .request().get(RawValuesViewFutureTimeRange.class);
    }

    /**
     * The path ends in a slash, giving rawvalues/future_time_range/set/, and nothing is returned
     * on success.
     */
    public static void set(RawValuesViewFutureTimeRange future) throws DAOOperationException {
        String path = String.format("%s/set/", PREFIX);
        Response response = Client.getWebTarget().path(path)
                .request().post(Entity.json(future));
        OperationResult operationResult = response.readEntity(OperationResult.class);
        if (operationResult.getType() != ResultType.Success) {
            throw new DAOOperationException(operationResult);
        }
    }

}
