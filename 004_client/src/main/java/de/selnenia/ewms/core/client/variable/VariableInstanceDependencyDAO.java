/*
 * Client-side access to variable instance dependencies over the REST web target: one read that
 * returns the dependencies of an instance, and two writes that post arrays of explicit
 * dependencies to be saved or deleted. Each request names its transaction by putting the
 * transaction's string form into the URL path.
 */
package de.selnenia.ewms.core.client.variable;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceDependency;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceExplicitDependency;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class VariableInstanceDependencyDAO {
  
  /**
   * Base path shared by every request here; parameters follow a slash as name=value pairs joined
   * with '&' inside the path itself, not as query parameters.
   */
  private static final String PREFIX = "variable/instance/dependency";
  
  public static VariableInstanceDependency[] getDependencies(Transaction trx,
      VariableInstance instance) {
    // Maps the server's JSON array to dependency objects; the instance id is formatted with %d, so
    // it has to be an integral number.
    return Client.getWebTarget().path(String.format(PREFIX + "/get_dependencies/trx=%s&instance_id=%d", trx, instance.getId())).request()
        .get(VariableInstanceDependency[].class);
  }
  
  /**
   * 
   * @param trx transaction
   * @throws DAOOperationException if the server does not report success
   */
  public static void saveAll(Transaction trx,
      VariableInstanceExplicitDependency[] dependencies) throws DAOOperationException {
    String path = String.format(PREFIX + "/save_all/trx=%s", trx);
    Response response = Client.getWebTarget().path(path).request().post(Entity.json(dependencies));
    // Any result type other than Success becomes a DAOOperationException carrying that result, so
    // callers see failures as exceptions rather than as return values.
    OperationResult res = response.readEntity(OperationResult.class);
    if (res.getType() != ResultType.Success) {
      throw new DAOOperationException(res);
    }
  }
  
  /**
   * 
   * @param trx transaction
   * @throws DAOOperationException if the server does not report success
   */
  public static void deleteAll(Transaction trx,
      VariableInstanceExplicitDependency[] dependencies) throws DAOOperationException {
    // Same request shape as saveAll; only the endpoint differs, and the whole array goes in one
    // body.
    String path = String.format(PREFIX + "/delete_all/trx=%s", trx);
    Response response = Client.getWebTarget().path(path).request().post(Entity.json(dependencies));
    OperationResult res = response.readEntity(OperationResult.class);
    if (res.getType() != ResultType.Success) {
      throw new DAOOperationException(res);
    }
  }
  
}
