/*
 * Loads, stores and deletes per-user content view preferences through the
 * preferences/user_content_view_prefs endpoints. Each call is scoped to a Transaction, which is
 * written into the path as trx. Saves post the preference as JSON and return the id from the
 * result. Saves and deletes throw a DAOOperationException when the result is not Success.
 */
package de.selnenia.ewms.core.client.preferences;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.preferences.UserContentViewPreference;
import de.selnenia.ewms.core.structure.StructureObject;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class UserContentViewPreferenceDAO {
    
    private static final String PREFIX = "preferences/user_content_view_prefs";

    public static UserContentViewPreference get(Transaction trx, int id) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id))
                .request()
                .get(UserContentViewPreference.class);
    }
    
    /**
     * Shares the get segment with the lookup by id but sends different parameter names. A null
     * structureObject sends an empty structure_object_id, and contentViewKey goes into the path as
     * given.
     */
    public static UserContentViewPreference get(Transaction trx, String contentViewKey, StructureObject structureObject) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get/trx=%s&content_view_key=%s&structure_object_id=%s", trx, contentViewKey, (structureObject != null ? structureObject.getId() : "" )))
                .request()
                .get(UserContentViewPreference.class);
    }
    
    /**
     * The reply body is read whatever the HTTP status. The object id in a Success result must be
     * an Integer for the cast to work.
     */
    public static int saveOrUpdate(Transaction trx, UserContentViewPreference object) throws DAOOperationException {
        String url = String.format(PREFIX + "/save_or_update/trx=%s", trx);
        Response response = Client.getWebTarget()
                .path(url)
                .request()
                .post(Entity.json(object));
        
        OperationResult result = response.readEntity(OperationResult.class);

        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
        
        return (Integer)result.getObjectId();
    }
    
    /**
     * Deletion uses GET; a non-success HTTP status makes get(Class) throw before the result type
     * is checked.
     */
    public static void delete(Transaction trx, int id) throws DAOOperationException {
        OperationResult result = Client.getWebTarget()
                .path(String.format(PREFIX + "/delete/trx=%s&id=%d", trx, id))
                .request()
                .get(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }
    
}
