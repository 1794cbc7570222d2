/*
 * Gives client-side access to locations stored on the REST server. Each method builds a path under
 * "location" that carries the transaction, sends it through Client's web target and maps the JSON
 * reply. Reads return the entity directly. Writes decode an OperationResult and turn anything
 * other than Success into a DAOOperationException.
 */
package de.selnenia.ewms.core.client.variable;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.Location;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class LocationDAO {
    
    public static final String PREFIX = "location";

    /**
     * Both the transaction and the id are inserted with %s, so the transaction appears in the path
     * in its string form.
     */
    public static Location get(Transaction trx, int id) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get/trx=%s&id=%s", trx, id))
                .request()
                .get(Location.class);
    }
    
    public static Location[] getAll(Transaction trx) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get_all/trx=%s", trx))
                .request()
                .get(Location[].class);
    }
    
    /**
     * The reply body is read as an OperationResult whatever the HTTP status is. On success, its
     * object id cast to int is returned as the id of the stored location.
     */
    public static int saveOrUpdate(Transaction trx, Location location) throws DAOOperationException {
        
        String url = String.format(PREFIX +"/save_or_update/trx=%s", trx);
        Response response = Client.getWebTarget()
                .path(url)
                .request()
                .post(Entity.json(location));
        
        OperationResult result = response.readEntity(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
        
        return (int) result.getObjectId();
    }
    
    /**
     * Deletion is sent as a GET request. A result other than Success is raised as an exception
     * that carries that result.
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
