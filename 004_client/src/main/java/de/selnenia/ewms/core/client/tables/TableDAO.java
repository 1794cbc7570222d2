/*
 * Reads tables from the REST service and can also rebuild a table's full column tree on the
 * client, besides plain lookups, save and delete. loadNormalized fetches the table, then its root
 * columns and root groups, and walks each group through ColumnGroupDAO. It also resolves every
 * column's variable and variable instance through the variable DAOs. The walk fills the nested
 * lists of each group and the flat column and group lists of the table, and sets parent links as
 * it goes. One load therefore costs two requests per group and up to two per column.
 */
package de.selnenia.ewms.core.client.tables;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.core.tables.Table;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class TableDAO {

    private static final String PREFIX = "tables/table";

    public static Table get(Transaction trx, int id) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id)).request().get(Table.class);
    }

    public static Table loadNormalized(Transaction trx, int id) {
        Table out = get(trx, id);
        // The flat lists are emptied because the walk below refills them; otherwise entries
        // already sent by the server would remain next to the reloaded ones.
        out.getColumns().clear();
        out.getColumnGroups().clear();
        for (Column c : getRootColumns(trx, out)) {
            loadColumn(trx, c);
            out.getRootColumns().add(c);
            out.getColumns().add(c);
        }
        for (ColumnGroup g : getRootColumnGroups(trx, out)) {
            // A group joins the table's flat list only after its subtree, so children come before
            // parents. For example, root column A plus root group G, holding column B and child
            // group H with column C, give columns [A, B, C] and groups [H, G].
            loadColumnGroupRecursive(trx, out, g);
            out.getRootColumnGroups().add(g);
            out.getColumnGroups().add(g);
        }
        return out;
    }

    private static void loadColumn(Transaction trx, Column column) {
        // The variable object from the reply is replaced by the one loaded by its id.
        if (column.getVariable() != null)
            column.setVariable(VariableDAO.get(trx, column.getVariable().getId()));
        if (column.getVariableInstance() != null) {
            column.setVariableInstance(VariableInstanceDAO.get(trx, column.getVariableInstance().getId()));
            // This runs after the variable is resolved so that the instance shares the column's
            // variable object; for a column with no variable it sets the instance's variable to
            // null.
            column.getVariableInstance().setVariable(column.getVariable());
        }

    }

    private static void loadColumnGroupRecursive(Transaction trx, Table table, ColumnGroup columnGroup) {
        // The group's own lists are cleared first so that a repeated load does not duplicate their
        // entries.
        columnGroup.getColumnGroups().clear();
        columnGroup.getColumns().clear();
        for (Column c : ColumnGroupDAO.getColumns(trx, columnGroup)) {
            c.setColumnGroup(columnGroup);
            loadColumn(trx, c);
            columnGroup.getColumns().add(c);
            // Each column goes both into its group and into the table's flat list, so
            // table.getColumns() ends up holding every column in the tree.
            table.getColumns().add(c);
        }
        for (ColumnGroup g : ColumnGroupDAO.getChildColumnGroups(trx, columnGroup)) {
            // The parent link is set before recursing, and the recursion goes as deep as the
            // groups are nested.
            g.setParentGroup(columnGroup);
            loadColumnGroupRecursive(trx, table, g);
            columnGroup.getColumnGroups().add(g);
            table.getColumnGroups().add(g);
        }
    }

    public static Table[] getAll(Transaction trx) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_all/trx=%s", trx)).request().get(Table[].class);
    }

    public static Table[] getByClass(Transaction trx, StructureClass structureClass) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_by_class/trx=%s&class_id=%d", trx, structureClass.getId())).request().get(Table[].class);
    }

    public static Table[] findByClass(Transaction trx, StructureClass structureClass) {
        // This takes the same parameters as getByClass but calls a different endpoint, so how the
        // two results differ is decided on the server.
        return Client.getWebTarget().path(String.format(PREFIX + "/find_by_class/trx=%s&class_id=%d", trx, structureClass.getId())).request().get(Table[].class);
    }

    public static Table findByRole(Transaction trx, String role_key) {
        // The role key goes into the path unchanged through %s, and the reply is a single table
        // rather than an array.
        return Client.getWebTarget().path(String.format(PREFIX + "/find_by_role/trx=%s&role_key=%s", trx, role_key)).request().get(Table.class);
    }

    public static Column[] getRootColumns(Transaction trx, Table table) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_root_columns/trx=%s&id=%d", trx, table.getId())).request().get(Column[].class);
    }

    public static ColumnGroup[] getRootColumnGroups(Transaction trx, Table table) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_root_columngroups/trx=%s&id=%d", trx, table.getId())).request().get(ColumnGroup[].class);
    }

    public static int saveOrUpdate(Transaction tx, Table table) throws DAOOperationException {
        String url = PREFIX + "/save_or_update/trx=%s";
        url = String.format(url, tx);

        Response r = Client.getWebTarget().path(url)
                .request().post(Entity.json(table));

        OperationResult result = r.readEntity(OperationResult.class);
        if (result.getType() != ResultType.Success) throw new DAOOperationException(result);
        else return (int) result.getObjectId();
    }

    public static void delete(Transaction trx, int id) throws DAOOperationException {
        OperationResult result = Client.getWebTarget().path(String.format(PREFIX + "/delete/trx=%s&id=%d", trx, id)).request().get(OperationResult.class);
        if (result.getType() != ResultType.Success) throw new DAOOperationException(result);
    }

}
