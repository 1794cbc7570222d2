/*
 * Fetches, lists, saves and deletes Sankey charts over the REST service from
 * Client.getWebTarget(), and can rebuild a chart's node tree on the client. loadNormalized
 * combines get with SankeyNodeDAO.getAllNodes and VariableDAO.get. It fetches the chart and then
 * every node of it, replaces each node's variable with a freshly loaded one, and links the nodes
 * into root and child lists through their parent references. Writes and deletes report failure by
 * throwing a DAOOperationException built from the server's OperationResult.
 */
package de.selnenia.ewms.core.client.charts;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.charts.SankeyNode;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class SankeyChartDAO {
    private static final String PREFIX = "charts/sankey_chart";

    public static SankeyChart get(Transaction trx, int id) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id)).request().get(SankeyChart.class);
    }

    /**
     * Makes 2 + n requests for n nodes, one VariableDAO.get per node. Example: nodes A (no parent)
     * and B, C (parent A) give parentMap {null:[A], A:[B,C]}. A is appended to the roots, and A's
     * children become [B, C].
     */
    public static SankeyChart loadNormalized(Transaction trx, int id) {
        SankeyChart chart = get(trx, id);
        // LinkedHashMultimap accepts the null key used for root nodes and keeps children in the
        // order the server returned them.
        Multimap<SankeyNode,SankeyNode> parentMap = LinkedHashMultimap.create();
        Map<Integer,SankeyNode> nodeMap = new HashMap<>();
        for(SankeyNode node : SankeyNodeDAO.getAllNodes(trx,chart)) {
            // Each node must carry a variable with an id, or getVariable().getId() throws
            // NullPointerException.
            node.setVariable(VariableDAO.get(trx,node.getVariable().getId()));
            nodeMap.put(node.getId(),node);
            parentMap.put(node.getParentNode(),node);
        }
        // Roots are appended without clearing getRootNodes(), so entries already present in the
        // fetched chart stay.
        for(SankeyNode node : parentMap.get(null)) {
            chart.getRootNodes().add(node);
        }
        // keys() yields a parent once per child, so the same parent is handled repeatedly. Because
        // the list is cleared before addAll, the repeats leave the same result.
        for(SankeyNode node : parentMap.keys()) {
            if(node == null) {
                continue;
            }
            // The parent held by a child is a separate deserialized object, so it is swapped by id
            // for the instance in nodeMap. Every parent must be among the chart's nodes, or
            // realNode is null.
            SankeyNode realNode = nodeMap.get(node.getId());
            realNode.getChildren().clear();
            // This lookup finds the children only if realNode equals the stored parent copy under
            // SankeyNode's equals and hashCode.
            realNode.getChildren().addAll(parentMap.get(realNode));
        }
        return chart;
    }

    public static SankeyChart[] getUngrouped(Transaction trx) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_ungrouped/trx=%s", trx)).request().get(SankeyChart[].class);
    }

    public static SankeyChart[] getByGroup(Transaction trx, ChartGroup group) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_by_group/trx=%s&group_id=%d", trx, group.getId())).request().get(SankeyChart[].class);
    }

    public static SankeyChart[] findByClass(Transaction trx, StructureClass structureClass) {
        return Client.getWebTarget().path(String.format(PREFIX + "/find_by_class/trx=%s&class_id=%d", trx, structureClass.getId())).request().get(SankeyChart[].class);
    }

    public static int saveOrUpdate(Transaction trx, SankeyChart chart) throws DAOOperationException {
        String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
        Response response = Client.getWebTarget().path(url).request().post(Entity.json(chart));
        OperationResult result = response.readEntity(OperationResult.class);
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
