/*
 * Reads, stores and deletes media on the REST server through paths under "medium", each carrying
 * the transaction. Lookups deserialize the reply straight into Medium objects. Saving and deleting
 * inspect the returned OperationResult and throw DAOOperationException unless its type is Success.
 */
package de.selnenia.ewms.core.client.variable;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.Medium;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class MediumDAO {
    
    public static final String PREFIX = "medium";

    /**
     * The id is written with %s, so for example id 5 produces ".../get/trx=<trx>&id=5".
     */
    public static Medium get(Transaction trx, int id) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get/trx=%s&id=%s", trx, id))
                .request()
                .get(Medium.class);
    }
    
    public static Medium[] getAll(Transaction trx) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get_all/trx=%s", trx))
                .request()
                .get(Medium[].class);
    }
    
    /**
     * The medium is posted as JSON and the reply is decoded as an OperationResult before checking.
     * The id handed back is the result's object id narrowed to int.
     */
    public static int saveOrUpdate(Transaction trx, Medium medium) throws DAOOperationException {
        
        String url = String.format(PREFIX +"/save_or_update/trx=%s", trx);
        Response response = Client.getWebTarget()
                .path(url)
                .request()
                .post(Entity.json(medium));
        
        OperationResult result = response.readEntity(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
        
        return (int) result.getObjectId();
    }
    
    /**
     * Removal uses a GET request on the delete path, and any non-Success outcome is thrown with
     * the full result attached.
     */
    public static void delete(Transaction trx, int id) throws DAOOperationException {
        
        OperationResult result = Client.getWebTarget()
                .path(String.format(PREFIX + "/delete/trx=%s&id=%s", trx, id))
                .request()
                .get(OperationResult.class);
        
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        } 
    }
}
