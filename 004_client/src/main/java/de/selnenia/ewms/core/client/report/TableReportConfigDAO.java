/*
 * Handles report table configs over report/table_config: fetching one by id, fetching all configs
 * of one table report, saving or updating by JSON post, and deleting.
 * ReportProfileDAO.loadNormalized uses getByTableReport to rebuild each report's config list. The
 * write calls throw DAOOperationException whenever the OperationResult type is not Success.
 */
package de.selnenia.ewms.core.client.report;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.report.TableReport;
import de.selnenia.ewms.core.report.TableReportConfig;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class TableReportConfigDAO {

    private final static String PREFIX = "report/table_config";

    public static TableReportConfig get(Transaction trx, int id) {
        String path = String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id);
        return Client.getWebTarget().path(path)
                .request().get(TableReportConfig.class);
    }

    /**
     * Only the table report's id goes into the path, so a report with id 7 gives a path ending in
     * table_report_id=7.
     */
    public static TableReportConfig[] getByTableReport(Transaction trx, TableReport tableReport) {
        String path = String.format("%s/get_by_table_report/trx=%s&table_report_id=%d", PREFIX, trx, tableReport.getId());
        return Client.getWebTarget().path(path)
                .request().get(TableReportConfig[].class);
    }

    /**
     * Returns the config's id from the result, cast to Integer once the type has been checked as
     * Success.
     */
    public static int saveOrUpdate(Transaction trx, TableReportConfig tableReportConfig) throws DAOOperationException {
        String path = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
        Response response = Client.getWebTarget().path(path)
                .request().post(Entity.json(tableReportConfig));
        OperationResult operationResult = response.readEntity(OperationResult.class);
        if (operationResult.getType() != ResultType.Success) {
            throw new DAOOperationException(operationResult);
        }
        return (Integer) operationResult.getObjectId();
    }

    /**
     * Removes the config with this id and returns nothing on success.
     */
    public static void delete(Transaction trx, int id) throws DAOOperationException {
        String path = String.format("%s/delete/trx=%s&id=%d", PREFIX, trx, id);
        OperationResult operationResult = Client.getWebTarget().path(path)
                .request().get(OperationResult.class);
        if (operationResult.getType() != ResultType.Success) {
            throw new DAOOperationException(operationResult);
        }
    }

}
