package de.selnenia.ewms.core.client.charts;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.charts.Characteristic2DSeries;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DDAO;
import de.selnenia.ewms.core.client.variable.ValuesBoundsDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Client-side access to 2D charts, including loading a chart together with its referenced
 * entities.
 */
public class ChartDAO {

    private static final String PREFIX = "charts/chart2d";

    /**
     * Get a chart with given id.
     * @param id of the chart
     * @return the chart
     */
    public static Chart2D get(Transaction trx, int id) {
        return Client.getWebTarget().path( String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id) ).request().get(Chart2D.class);
    }

    /**
     * Get a chart with all its properties normalized, which means also the referenced entities
     * e.g. variables, characteristic, bounds, y axes and series objects.
     * @param trx active transaction
     * @param id of the chart
     * @return the fetched chart
     */
    public static Chart2D loadNormalized(Transaction trx, int id) {
        Chart2D chart = ChartDAO.get(trx, id);

        // Normalize this structure in memory
        if (chart.getXAxisVariable() != null)
            chart.setXAxisVariable(VariableDAO.get(trx, chart.getXAxisVariable().getId()));

        // The series fetched from the server replaces the stored one; its characteristic and that
        // characteristic's input and output bounds are then reloaded by id.
        if (chart.getCharacteristic2DSeries() != null) {
            Characteristic2DSeries c2ds = Characteristic2DSeriesDAO.getByChart(trx, chart);
            chart.setCharacteristic2DSeries(c2ds);
            Characteristic2D c2d = Characteristic2DDAO.get(trx, c2ds.getCharacteristic().getId());
            c2ds.setCharacteristic(c2d);

            if (c2d.getInputValuesBounds() != null)
                c2d.setInputValuesBounds(ValuesBoundsDAO.get(trx, c2d.getInputValuesBounds().getId()));

            if (c2d.getOutputValuesBounds() != null)
                c2d.setOutputValuesBounds(ValuesBoundsDAO.get(trx, c2d.getOutputValuesBounds().getId()));
        }

        YAxis[] yAxesDefinition = YAxisDAO.getByChart(trx, chart);

        // Cleared so repeated normalizing never duplicates axes; axes are added in the server's
        // order.
        chart.getYAxes().clear();

        for(YAxis yAxisDef : yAxesDefinition) {
            chart.getYAxes().add(yAxisDef);

            SeriesGroup[] seriesGroups = SeriesGroupDAO.getByYAxis(trx, yAxisDef);

            // The series groups of each axis are rebuilt from the server, then each group's series
            // list is rebuilt the same way.
            yAxisDef.getSeriesGroups().clear();

            for(SeriesGroup seriesGroup : seriesGroups) {
                yAxisDef.getSeriesGroups().add(seriesGroup);

                seriesGroup.getSeries().clear();

                for(VarSeries2D varSeries : VarSeriesDAO.getBySeriesGroup(trx, seriesGroup)) {
                    seriesGroup.getSeries().add(varSeries);
                    // Series without a variable are kept; only those that have one are reloaded.
                    if (varSeries.getVariable() != null)
                    varSeries.setVariable(VariableDAO.get(trx, varSeries.getVariable().getId()));
                }
            }

            // create default group for the series without a series group
            VarSeries2D[] ungroupedVarSeries = VarSeriesDAO.getUngroupedByYAxis(trx, yAxisDef);

            // Series with no group are gathered into a new, unsaved group built on the axis's
            // default renderer type and appended after the stored groups; no group is created when
            // there are none.
            if (ungroupedVarSeries.length > 0) {
                SeriesGroup defaultSeriesGroup = new SeriesGroup();
                defaultSeriesGroup.setType(yAxisDef.getDefaultRendererType());
                defaultSeriesGroup.setYAxis(yAxisDef);

                for(VarSeries2D varSeries : ungroupedVarSeries) {
                    defaultSeriesGroup.getSeries().add(varSeries);
                    // Back-link set so that each series points to the default group that now holds
                    // it.
                    varSeries.setSeriesGroup(defaultSeriesGroup);
                    if (varSeries.getVariable() != null)
                    varSeries.setVariable(VariableDAO.get(trx, varSeries.getVariable().getId()));
                }

                yAxisDef.getSeriesGroups().add(defaultSeriesGroup);
            }
        }

        return chart;
    }

    /**
     * Return all charts which are not assigned to any group.
     * @return ungrouped charts
     */
    public static Chart2D[] getUngrouped(Transaction trx) {
        return Client.getWebTarget().path( String.format("%s/get_ungrouped/trx=%s", PREFIX, trx) ).request().get(Chart2D[].class);
    }

    /**
     * Return all charts which are assigned to given chart group.
     * @param group chart group
     * @return charts of chart group
     */
    public static Chart2D[] getByGroup(Transaction trx, ChartGroup group) {
        return Client.getWebTarget().path( String.format("%s/get_by_group/trx=%s&group_id=%d", PREFIX, trx, group.getId()) ).request().get(Chart2D[].class);
    }

    /**
     * Return all charts filtered by structure class
     * @param structureClass structure class to filter by
     * @return all charts for given structure class
     */
    public static Chart2D[] findByClass(Transaction trx, StructureClass structureClass) {
        return Client.getWebTarget().path( String.format("%s/find_by_class/trx=%s&class_id=%d", PREFIX, trx, structureClass.getId()) ).request().get(Chart2D[].class);
    }

    /**
     * Insert or update a chart.
     * @param chart to save or update
     * @return id of the saved chart
     * @throws DAOOperationException if the operation did not succeed
     */
    public static int saveOrUpdate(Transaction trx, Chart2D chart) throws DAOOperationException {
        String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);

        Response response =
                Client.getWebTarget()
                        .path( url )
                        .request()
                        .post(Entity.json(chart));

        OperationResult result = response.readEntity(OperationResult.class);

        if (result.getType() != ResultType.Success)
            throw new DAOOperationException(result);

        // The server's object id is cast to int, so a value above the int range would wrap around.
        return (int)result.getObjectId();
    }

    /**
     * Delete a chart with given id.
     *
     * @param id of the chart
     */
    public static void delete(Transaction trx, int id) throws DAOOperationException {
        // Deletes with a GET request; any result other than Success throws.
        OperationResult result = Client.getWebTarget().path( String.format("%s/delete/trx=%s&id=%d", PREFIX, trx, id) ).request().get(OperationResult.class);

        if (result.getType() != ResultType.Success)
            throw new DAOOperationException(result);
    }

}
