/*
 * Creates, lists, reads and deletes snapshot groups of variable instances through the REST target.
 * Most operations come in two overloads: one without a transaction, and one that puts the
 * transaction's numeric id into the path via getId(), rather than the string form used by the
 * other DAOs. Request objects for create and get travel as JSON bodies. The contents of a single
 * instance's snapshot are read by group id and instance id.
 */
package de.selnenia.ewms.core.client.variable.snapshot;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.snapshot.CreateVariableInstancesSnapshotRequest;
import de.selnenia.ewms.core.variable.snapshot.GetVariableInstanceSnapshotGroupsRequest;
import de.selnenia.ewms.core.variable.snapshot.VariableInstanceSnapshotGroup;
import de.selnenia.ewms.core.variable.value.DValArray;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class VariableInstanceSnapshotGroupDAO {
  
  public static final String PREFIX = "variable/instance/snapshot_group";
  
  /**
   * Creates a new snapshot, applying given parameters.
   * 
   * @param request encapsulated request parameters
   * @return the id of the snapshot group that was created 
   */
  public static int create(CreateVariableInstancesSnapshotRequest request) throws DAOOperationException {
    // Format without arguments just yields the fixed path; no transaction is passed, so the
    // request carries none.
    String path = String.format(PREFIX + "/create");
    Response response = Client.getWebTarget().path(path).request().post(Entity.json(request));
    OperationResult res = response.readEntity(OperationResult.class);
    if (res.getType() != ResultType.Success) {
      throw new DAOOperationException(res);
    }
    // On success the new group's id is taken from the result's object id and unboxed to int.
    return (Integer) res.getObjectId();
  }
  
  /**
   * Filter criteria travel in the POST body; the response array is read directly, with no
   * OperationResult check.
   */
  public static VariableInstanceSnapshotGroup[] get(
      GetVariableInstanceSnapshotGroupsRequest request) throws DAOOperationException {
    String path = String.format(PREFIX + "/get");
    Response response = Client.getWebTarget().path(path).request().post(Entity.json(request));
    return response.readEntity(VariableInstanceSnapshotGroup[].class);
  }
  
  public static VariableInstanceSnapshotGroup[] get(Transaction trx,
      GetVariableInstanceSnapshotGroupsRequest request) throws DAOOperationException {
    String path = String.format(PREFIX + "/get/trx=%d", trx.getId());
    Response response = Client.getWebTarget().path(path).request().post(Entity.json(request));
    return response.readEntity(VariableInstanceSnapshotGroup[].class);
  }
  
  /**
   * Lists the variable instances captured in a group, addressed only by the group id.
   */
  public static VariableInstance[] getVariableInstances(VariableInstanceSnapshotGroup group) throws DAOOperationException {
    String path = String.format(PREFIX + "/get_variable_instances/id=%d", group.getId());
    return Client.getWebTarget().path(path).request().get(VariableInstance[].class);
  }
  
  public static VariableInstance[] getVariableInstances(Transaction trx, VariableInstanceSnapshotGroup group) throws DAOOperationException {
    String path = String.format(PREFIX + "/get_variable_instances/trx=%d&id=%d", trx.getId(), group.getId());
    return Client.getWebTarget().path(path).request().get(VariableInstance[].class);
  }
  
  /**
   * Reads the stored values of one instance within one group as a value collection;
   * getSnapshotDVals below reads the same pair as a DValArray from the dvals endpoint.
   */
  public static IVarValuesCollection getSnapshotVarValues(Transaction trx, VariableInstanceSnapshotGroup snapshotGroup, VariableInstance variableInstance) {
    String path = String.format(PREFIX + "/get/var_values/trx=%d&group_id=%d&instance_id=%d", trx.getId(), snapshotGroup.getId(), variableInstance.getId());
    return Client.getWebTarget().path(path).request().get(IVarValuesCollection.class);
  }
  
  public static DValArray getSnapshotDVals(Transaction trx, VariableInstanceSnapshotGroup snapshotGroup, VariableInstance variableInstance) {
    String path = String.format(PREFIX + "/get/dvals/trx=%d&group_id=%d&instance_id=%d", trx.getId(), snapshotGroup.getId(), variableInstance.getId());
    return Client.getWebTarget().path(path).request().get(DValArray.class);
  }
  
  /**
   * Only the group ids are sent: they are copied into an int array, so groups with ids 4 and 9
   * post the JSON body [4,9], and an empty input posts an empty array.
   */
  public static void delete(VariableInstanceSnapshotGroup[] snapshotGroups) throws DAOOperationException {
    String path = String.format(PREFIX + "/delete");
    int[] data = new int[snapshotGroups.length];
    for (int i = 0; i < snapshotGroups.length; ++i) data[i] = snapshotGroups[i].getId();
    Response response = Client.getWebTarget().path(path).request().post(Entity.json(data));
    OperationResult res = response.readEntity(OperationResult.class);
    if (res.getType() != ResultType.Success) {
      throw new DAOOperationException(res);
    }
  }

  /**
   * Transactional twin of delete above; the id collection and result check are identical, and only
   * the path adds the transaction id.
   */
  public static void delete(Transaction trx, VariableInstanceSnapshotGroup[] snapshotGroups) throws DAOOperationException {
    String path = String.format(PREFIX + "/delete/trx=%d", trx.getId());
    int[] data = new int[snapshotGroups.length];
    for (int i = 0; i < snapshotGroups.length; ++i) data[i] = snapshotGroups[i].getId();
    Response response = Client.getWebTarget().path(path).request().post(Entity.json(data));
    OperationResult res = response.readEntity(OperationResult.class);
    if (res.getType() != ResultType.Success) {
      throw new DAOOperationException(res);
    }
  }

}
