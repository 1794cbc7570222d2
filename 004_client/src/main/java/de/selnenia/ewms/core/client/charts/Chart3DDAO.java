/*
 * Client-side access to 3D charts over REST, covering lookups by id, group, data class or missing
 * group, together with saving and deleting. loadNormalized builds a fully populated chart: it
 * fetches the chart, then replaces each referenced structure class, variable, variable instance,
 * series and characteristic with the object fetched by its id through the other DAOs, all within
 * the same transaction. Writes POST JSON and convert any non-Success OperationResult into
 * DAOOperationException.
 */
package de.selnenia.ewms.core.client.charts;

import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.charts.Characteristic3DSeries;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.Chart3DWAxisType;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.FunctionSeries3D;
import de.selnenia.ewms.core.charts.VarSeries3D;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class Chart3DDAO {

    private static final String PREFIX = "charts/chart3d";

    /**
     * Get a chart with given id.
     * @param id of the chart
     * @return the chart
     */
    public static Chart3D get(Transaction trx, int id) {
        // The transaction and id are both embedded in the path, as in every request of this class.
        return Client.getWebTarget().path( String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id) ).request().get(Chart3D.class);
    }

    /**
     * Return all charts.
     *
     * @return all charts
     */
    public static Chart3D[] getAll(Transaction trx) {
        return Client.getWebTarget().path( String.format("%s/get_all/trx=%s", PREFIX, trx) ).request().get(Chart3D[].class);
    }

    /**
     * Makes one chart request, then about one request per referenced object, for example a series
     * with X, Y and Z instances and a W variable costs seven variable lookups. A null chart from
     * get makes the first dereference throw NullPointerException.
     */
    public static Chart3D loadNormalized(Transaction trx, int id) {
        Chart3D chart = Chart3DDAO.get(trx, id);

        // Normalize this structure in memory
        if (chart.getDataStructureClass() != null)
            chart.setDataStructureClass(StructureClassDAO.get(trx, chart.getDataStructureClass().getId()));

        {
            // The list is emptied so that it ends up holding only the series returned by
            // VarSeries3DDAO, not those embedded in the fetched chart.
            chart.getVarSeries().clear();

            for(VarSeries3D series : VarSeries3DDAO.getByChart(trx, chart)) {
                // Series missing an X, Y or Z variable are dropped from the chart: with two
                // fetched series where one lacks Z, the chart ends with one.
                if (series.getXAxisVariable() == null || series.getYAxisVariable() == null || series.getZAxisVariable() == null)
                    continue;

                // Each axis variable is replaced by its full record, while the variable instance
                // is optional and refetched only when present.
                series.setXAxisVariable(VariableDAO.get(trx, series.getXAxisVariable().getId()));
                if (series.getXAxisVariableInstance() != null)
                    series.setXAxisVariableInstance(VariableInstanceDAO.get(trx, series.getXAxisVariableInstance().getId()));

                series.setYAxisVariable(VariableDAO.get(trx, series.getYAxisVariable().getId()));
                if (series.getYAxisVariableInstance() != null)
                    series.setYAxisVariableInstance(VariableInstanceDAO.get(trx, series.getYAxisVariableInstance().getId()));

                series.setZAxisVariable(VariableDAO.get(trx, series.getZAxisVariable().getId()));
                if (series.getZAxisVariableInstance() != null)
                    series.setZAxisVariableInstance(VariableInstanceDAO.get(trx, series.getZAxisVariableInstance().getId()));

                // The W axis is resolved only for charts of type Variable; otherwise the W
                // references stay exactly as received.
                if (chart.getWAxisType() == Chart3DWAxisType.Variable && series.getWAxisVariable() != null) {
                    series.setWAxisVariable(VariableDAO.get(trx, series.getWAxisVariable().getId()));
                    if (series.getWAxisVariableInstance() != null)
                        series.setWAxisVariableInstance(VariableInstanceDAO.get(trx, series.getWAxisVariableInstance().getId()));
                }

                chart.getVarSeries().add(series);
            }
        }

        {
            // Function series are copied over as returned, without any further lookups.
            chart.getFunctionSeries().clear();

            for(FunctionSeries3D series : FunctionSeries3DDAO.getByChart(trx, chart))
                chart.getFunctionSeries().add(series);
        }

        // The characteristic series is refetched only when the chart already references one, and
        // its characteristic reference must be non-null for the lookup that follows.
        if (chart.getCharacteristic3DSeries() != null) {
            Characteristic3DSeries c3ds = Characteristic3DSeriesDAO.getByChart(trx, chart);
            chart.setCharacteristic3DSeries(c3ds);
            Characteristic3D c3d = Characteristic3DDAO.get(trx, c3ds.getCharacteristic().getId());
            c3ds.setCharacteristic(c3d);
        }

        return chart;
    }

    /**
     * Return all charts which are not assigned to any group.
     * @return ungrouped charts
     */
    public static Chart3D[] getUngrouped(Transaction trx) {
        return Client.getWebTarget().path( String.format("%s/get_ungrouped/trx=%s", PREFIX, trx) ).request().get(Chart3D[].class);
    }

    /**
     * Return all charts which are assigned to given chart group.
     * @param group chart group
     * @return charts of chart group
     */
    public static Chart3D[] getByGroup(Transaction trx, ChartGroup group) {
        return Client.getWebTarget().path( String.format("%s/get_by_group/trx=%s&group_id=%d", PREFIX, trx, group.getId()) ).request().get(Chart3D[].class);
    }

    /**
     * Return all charts filtered by data structure class
     * @param structureClass data structure class
     * @return all charts for given data structure class
     */
    public static Chart3D[] findByDataClass(Transaction trx, StructureClass structureClass) {
        return Client.getWebTarget().path( String.format("%s/find_by_class/trx=%s&class_id=%d", PREFIX, trx, structureClass.getId()) ).request().get(Chart3D[].class);
    }

    public static int saveOrUpdate(Transaction trx, Chart3D chart) throws DAOOperationException {
        String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);

        Response response =
                Client.getWebTarget()
                        .path( url )
                        .request()
                        .post(Entity.json(chart));

        // The body is read as an OperationResult no matter what the HTTP status is.
        OperationResult result = response.readEntity(OperationResult.class);

        if (result.getType() != ResultType.Success)
            throw new DAOOperationException(result);

        // On success, returns the object id reported by the server, cast to int.
        return (int)result.getObjectId();
    }

    public static void delete(Transaction trx, int id) throws DAOOperationException {
        // Deletion is sent as a GET request, and its reply is read as an OperationResult.
        OperationResult result = Client.getWebTarget().path( String.format("%s/delete/trx=%s&id=%d", PREFIX, trx, id) ).request().get(OperationResult.class);

        if (result.getType() != ResultType.Success)
            throw new DAOOperationException(result);
    }

}
