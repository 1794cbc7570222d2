/*
 * Maps report tables to the report/table endpoints: fetching by id, fetching all tables of a
 * profile, saving or updating, and deleting, each scoped to a Transaction written into the path.
 * ReportProfileDAO.loadNormalized calls getByProfile and then fills in each result's table and
 * configs itself. Failed writes raise a DAOOperationException that carries the OperationResult.
 */
package de.selnenia.ewms.core.client.report;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.core.report.TableReport;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class TableReportDAO {

    private final static String PREFIX = "report/table";

    public static TableReport get(Transaction trx, int id) {
        String path = String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id);
        return Client.getWebTarget().path(path)
                .request().get(TableReport.class);
    }

    /**
     * Only the profile's id is sent, so a profile with id 3 gives a path ending in profile_id=3.
     */
    public static TableReport[] getByProfile(Transaction trx, ReportProfile profile) {
        String path = String.format("%s/get_by_profile/trx=%s&profile_id=%d", PREFIX, trx, profile.getId());
        return Client.getWebTarget().path(path)
                .request().get(TableReport[].class);
    }

    /**
     * Posts the table report as JSON and returns its id from the OperationResult. Any non-Success
     * type throws before the cast.
     */
    public static int saveOrUpdate(Transaction trx, TableReport tableReport) throws DAOOperationException {
        String path = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
        Response response = Client.getWebTarget().path(path)
                .request().post(Entity.json(tableReport));
        OperationResult operationResult = response.readEntity(OperationResult.class);
        if (operationResult.getType() != ResultType.Success) {
            throw new DAOOperationException(operationResult);
        }
        return (Integer) operationResult.getObjectId();
    }

    public static void delete(Transaction trx, int id) throws DAOOperationException {
        String path = String.format("%s/delete/trx=%s&id=%d", PREFIX, trx, id);
        OperationResult operationResult = Client.getWebTarget().path(path)
                .request().get(OperationResult.class);
        if (operationResult.getType() != ResultType.Success) {
            throw new DAOOperationException(operationResult);
        }
    }

}
