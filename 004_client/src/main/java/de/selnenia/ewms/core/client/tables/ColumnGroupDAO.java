/*
 * Gives remote access to column groups: a single lookup, the columns held in a group, its child
 * groups, and a save and a delete that report through an OperationResult. TableDAO calls
 * getColumns and getChildColumnGroups once per group while it walks a table's group tree.
 */
package de.selnenia.ewms.core.client.tables;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnGroup;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class ColumnGroupDAO {

    private static final String PREFIX = "tables/columngroup";

    public static ColumnGroup get(Transaction trx, int id) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id)).request().get(ColumnGroup.class);
    }

    public static Column[] getColumns(Transaction trx, ColumnGroup group) {
        // Only the group's id is sent; the returned columns are new objects built from the reply,
        // and they point back to the group only once a caller sets that link, as TableDAO does.
        return Client.getWebTarget().path(String.format(PREFIX + "/get_columns/trx=%s&id=%d", trx, group.getId())).request().get(Column[].class);
    }

    public static ColumnGroup[] getChildColumnGroups(Transaction trx, ColumnGroup group) {
        // TableDAO calls this again for every returned child to reach deeper levels of the tree.
        return Client.getWebTarget().path(String.format(PREFIX + "/get_child_columngroups/trx=%s&id=%d", trx, group.getId())).request().get(ColumnGroup[].class);
    }

    public static int saveOrUpdate(Transaction tx, ColumnGroup group) throws DAOOperationException {
        String url = PREFIX + "/save_or_update/trx=%s";
        url = String.format(url, tx);

        Response r = Client.getWebTarget().path(url)
                .request().post(Entity.json(group));

        OperationResult result = r.readEntity(OperationResult.class);
        // The id reported by the server is cast to int on Success; any other result type throws a
        // DAOOperationException.
        if (result.getType() != ResultType.Success) throw new DAOOperationException(result);
        else return (int) result.getObjectId();
    }

    public static void delete(Transaction trx, int id) throws DAOOperationException {
        // Deletion is a GET and throws a DAOOperationException on any non-Success result.
        OperationResult result = Client.getWebTarget().path(String.format(PREFIX + "/delete/trx=%s&id=%d", trx, id)).request().get(OperationResult.class);
        if (result.getType() != ResultType.Success) throw new DAOOperationException(result);
    }

}
