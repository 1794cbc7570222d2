/*
 * Reads, lists, saves and deletes Sankey nodes over the REST service from Client.getWebTarget().
 * Nodes can be listed for a whole chart, for one parent node, or as a chart's root nodes. Every
 * lookup goes as one path of PREFIX, an action and trx=/id= pairs, and returns JSON mapped to
 * SankeyNode. SankeyChartDAO.loadNormalized uses getAllNodes to assemble the tree on the client.
 * saveOrUpdate and delete throw DAOOperationException when the returned OperationResult is not
 * Success.
 */
package de.selnenia.ewms.core.client.charts;

import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.charts.SankeyNode;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class SankeyNodeDAO {
    private static final String PREFIX = "charts/sankey_node";

    public static SankeyNode get(Transaction trx, int id) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id)).request().get(SankeyNode.class);
    }

    public static SankeyNode[] getAllNodes(Transaction trx, SankeyChart chart) {
        // Returns the flat node list that loadNormalized later links into a tree, not nodes whose
        // children are already filled.
        return Client.getWebTarget().path(String.format(PREFIX + "/get_by_chart/trx=%s&chart_id=%d", trx, chart.getId())).request().get(SankeyNode[].class);
    }

    public static SankeyNode[] getChildNodes(Transaction trx, SankeyNode node) {
        // Only node.getId() is sent as node_id, so the passed node needs nothing but its id.
        return Client.getWebTarget().path(String.format(PREFIX + "/get_by_parent_node/trx=%s&node_id=%d", trx, node.getId())).request().get(SankeyNode[].class);
    }

    public static SankeyNode[] getRootNodes(Transaction trx, SankeyChart chart) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_root_nodes/trx=%s&chart_id=%d", trx, chart.getId())).request().get(SankeyNode[].class);
    }

    public static int saveOrUpdate(Transaction trx, SankeyNode node) throws DAOOperationException {
        String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
        Response response = Client.getWebTarget().path(url).request().post(Entity.json(node));
        OperationResult result = response.readEntity(OperationResult.class);
        if(result.getType() == ResultType.Success) {
            // The id from the OperationResult is cast to int, the same type that get and delete
            // take.
            return (int) result.getObjectId();
        }
        else {
            throw new DAOOperationException(result);
        }
    }

    public static void delete(Transaction trx, int id) throws DAOOperationException {
        // Deletion is sent as a GET request, and any type other than Success throws.
        OperationResult result = Client.getWebTarget().path(String.format(PREFIX + "/delete/trx=%s&id=%d", trx, id)).request().get(OperationResult.class);
        if(result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }
}
