/*
 * Saves or deletes one variable property on the server by posting it as JSON to an endpoint under
 * the property prefix, with the transaction's string form in the path. Both calls check the
 * returned OperationResult and throw DAOOperationException for anything but Success.
 */
package de.selnenia.ewms.core.client.variable;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.VariableProperty;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class VariablePropertyDAO {
  
  public static final String PREFIX = "variable/property";
  
  public static void saveOrUpdate(Transaction trx, VariableProperty variableProperty)
      throws DAOOperationException {
    // The transaction goes into the path through %s, so its toString form is what the server
    // receives.
    String path = String.format(PREFIX + "/save_or_update/trx=%s", trx);
    Response response =
        Client.getWebTarget().path(path).request().post(Entity.json(variableProperty));
    OperationResult res = response.readEntity(OperationResult.class);
    if (res.getType() != ResultType.Success) {
      throw new DAOOperationException(res);
    }
  }
  
  /**
   * Uses a POST rather than an HTTP DELETE, sending the full property as the body.
   */
  public static void delete(Transaction trx, VariableProperty variableProperty)
      throws DAOOperationException {
    String path = String.format(PREFIX + "/delete/trx=%s", trx);
    Response response =
        Client.getWebTarget().path(path).request().post(Entity.json(variableProperty));
    OperationResult res = response.readEntity(OperationResult.class);
    if (res.getType() != ResultType.Success) {
      throw new DAOOperationException(res);
    }
  }
  
}
