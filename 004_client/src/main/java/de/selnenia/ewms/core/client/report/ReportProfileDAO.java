/*
 * Loads, lists, saves and deletes report profiles over the server's report/profile endpoints,
 * writing each Transaction into the path through its toString. loadNormalized builds a full object
 * graph from get, TableReportDAO, TableDAO, TableReportConfigDAO and StructureObjectDAO, all in
 * the same transaction. The write calls throw DAOOperationException on any non-Success result.
 */
package de.selnenia.ewms.core.client.report;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.core.report.TableReport;
import de.selnenia.ewms.core.report.TableReportConfig;

import java.util.Arrays;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class ReportProfileDAO {

    private final static String PREFIX = "report/profile";

    public static ReportProfile get(Transaction trx, int id) {
        String path = String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id);
        return Client.getWebTarget().path(path)
                .request().get(ReportProfile.class);
    }

    /**
     * Replaces the profile's table reports, and each report's configs, with fresh lists from the
     * server. It swaps each table and structure-object stub for the full record fetched by its id,
     * and points every config back at its parent report. The lists returned by the getters must be
     * mutable. Every table report must carry a table and every config a structure object, or getId
     * throws NullPointerException. It returns null only when the profile itself is not found.
     */
    public static ReportProfile loadNormalized(Transaction trx, int id) {
        ReportProfile profile = get(trx, id);
        if(profile == null) {
            return null;
        }
        profile.getTableReports().clear();
        profile.getTableReports().addAll(Arrays.asList(TableReportDAO.getByProfile(trx, profile)));
        for (TableReport tableReport : profile.getTableReports()) {
            tableReport.setTable(TableDAO.get(trx, tableReport.getTable().getId()));
            tableReport.getConfigs().clear();
            tableReport.getConfigs().addAll(Arrays.asList(TableReportConfigDAO.getByTableReport(trx, tableReport)));
            for (TableReportConfig tableReportConfig : tableReport.getConfigs()) {
                tableReportConfig.setTableReport(tableReport);
                tableReportConfig.setStructureObject(StructureObjectDAO.get(trx, tableReportConfig.getStructureObject().getId()));
            }
        }
        return profile;
    }

    public static ReportProfile[] getAll(Transaction trx) {
        String path = String.format("%s/get_all/trx=%s", PREFIX, trx);
        return Client.getWebTarget().path(path)
                .request().get(ReportProfile[].class);
    }

    /**
     * Returns the profile id taken from the result's object id, which must be an Integer.
     */
    public static int saveOrUpdate(Transaction trx, ReportProfile profile) throws DAOOperationException {
        String path = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
        Response response = Client.getWebTarget().path(path)
                .request().post(Entity.json(profile));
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
