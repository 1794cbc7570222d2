/*
 * Fetches, saves and deletes single table columns through the REST service. Writes post the column
 * as JSON and turn a non-Success OperationResult into a DAOOperationException, while saveOrUpdate
 * returns the id the server reports.
 */
package de.selnenia.ewms.core.client.tables;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.tables.Column;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class ColumnDAO {
    private static final String PREFIX = "tables/column";

    public static Column get(Transaction trx, int id) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id)).request().get(Column.class);
    }

    public static int saveOrUpdate(Transaction tx, Column column) throws DAOOperationException {
        String url = PREFIX + "/save_or_update/trx=%s";
        // The transaction is formatted with %s, so the path ends in ".../save_or_update/trx="
        // followed by its string form.
        url = String.format(url, tx);

        Response r = Client.getWebTarget().path(url)
                .request().post(Entity.json(column));

        OperationResult result = r.readEntity(OperationResult.class);
        // On Success the object id from the result is cast to int and returned; any other type
        // throws with the result attached.
        if (result.getType() != ResultType.Success) throw new DAOOperationException(result);
        else return (int) result.getObjectId();
    }

    public static void delete(Transaction tx, int id) throws DAOOperationException {
        OperationResult result = Client.getWebTarget().path(String.format(PREFIX + "/delete/trx=%s&id=%d", tx, id)).request().get(OperationResult.class);
        if (result.getType() != ResultType.Success) throw new DAOOperationException(result);
    }

}
