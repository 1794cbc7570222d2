/*
 * Gets, lists, saves or updates, and deletes report templates against report/template. The
 * transaction and id are written into the path, so a transaction whose toString is T and id 5 give
 * trx=T&id=5. Reads map the reply body directly. saveOrUpdate and delete read an OperationResult
 * and throw DAOOperationException unless its type is Success.
 */
package de.selnenia.ewms.core.client.report;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.report.ReportTemplate;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class ReportTemplateDAO {

    private final static String PREFIX = "report/template";

    public static ReportTemplate get(Transaction trx, int id) {
        String path = String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id);
        return Client.getWebTarget().path(path)
                .request().get(ReportTemplate.class);
    }

    public static ReportTemplate[] getAll(Transaction trx) {
        String path = String.format("%s/get_all/trx=%s", PREFIX, trx);
        return Client.getWebTarget().path(path)
                .request().get(ReportTemplate[].class);
    }

    /**
     * Posts the template as JSON and returns the result's object id cast to Integer. A non-Success
     * result throws before that cast.
     */
    public static int saveOrUpdate(Transaction trx, ReportTemplate template) throws DAOOperationException {
        String path = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
        Response response = Client.getWebTarget().path(path)
                .request().post(Entity.json(template));
        OperationResult operationResult = response.readEntity(OperationResult.class);
        if (operationResult.getType() != ResultType.Success) {
            throw new DAOOperationException(operationResult);
        }
        return (Integer) operationResult.getObjectId();
    }

    /**
     * The delete is sent as a GET, and a failure shows up only through the thrown exception.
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
