/*
 * Looks up variable roles and the variables and variable instances tied to them through GET
 * requests to the role endpoints of the REST target. The plain getters return whatever the server
 * sends. The getUniqueVariable and getVariableInstance methods wrap private fetchers and turn a
 * null result into an IllegalConfigException with a readable message. Structure objects can be
 * addressed either by numeric id or by key, which gives paired overloads that hit the same
 * endpoint with obj_id or obj_key.
 */
package de.selnenia.ewms.core.client.variable;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.variable.IVariableRole;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableRole;

public class VariableRoleDAO {
  
  public static final String PREFIX = "variable/role";
  
  /**
   * Fetches a single role by key without a transaction, unlike every other lookup in this class.
   */
  public static VariableRole get(String key) {
    return Client.getWebTarget().path(String.format(PREFIX + "/get/id=%s", key)).request()
        .get(VariableRole.class);
  }
  
  public static VariableRole[] getAll(Transaction trx) {
    return Client.getWebTarget().path(String.format(PREFIX + "/get_all/trx=%s", trx)).request()
        .get(VariableRole[].class);
  }
  
  /**
   * Narrows the role list to one structure class, passed by its numeric id.
   */
  public static VariableRole[] getAll(Transaction trx, StructureClass structureClass) {
    return Client.getWebTarget().path(String
        .format(PREFIX + "/get_all/trx=%s&class_id=%d", trx, structureClass.getId()))
        .request().get(VariableRole[].class);
  }
  
  /**
   * Narrows further by physical unit; the unit is sent by its key, not an id, as pu_key.
   */
  public static VariableRole[] getAll(Transaction trx, StructureClass structureClass,
      PhysicalUnit unit) {
    return Client.getWebTarget().path(String.format(
        PREFIX + "/get_all/trx=%s&class_id=%d&pu_key=%s", trx, structureClass.getId(), unit.getKey()))
        .request().get(VariableRole[].class);
  }
  
  /**
   * Returns all variables for a role id, whereas the single-result lookup goes to the get_variable
   * endpoint.
   */
  public static Variable[] getVariables(Transaction trx, String id) {
    return Client.getWebTarget().path(String.format(PREFIX + "/get_variables/trx=%s&role_id=%s", trx, id))
        .request().get(Variable[].class);
  }
  
  /**
   * Private so that callers go through getUniqueVariable, which adds the null check.
   */
  private static Variable getUniqueVariableInternal(Transaction trx, String id) {
    return Client.getWebTarget().path(String.format(PREFIX + "/get_variable/trx=%s&role_id=%s", trx, id))
        .request().get(Variable.class);
  }
  
  public static Variable getUniqueVariable(Transaction trx, IVariableRole variableRole)
      throws IllegalConfigException {
    Variable variable = getUniqueVariableInternal(trx, variableRole.getId());
    // A null result is treated as a configuration error, so callers never receive null from this
    // method.
    if (variable == null) {
      throw new IllegalConfigException(String.format(
          "No unique variable for role '%s' found", toString(variableRole), variableRole.getId()));
    }
    return variable;
  }
  
  public static Variable getUniqueVariable(Transaction trx, String variableRole)
      throws IllegalConfigException {
    Variable variable = getUniqueVariableInternal(trx, variableRole);
    if (variable == null) {
      throw new IllegalConfigException(
          String.format("No unique variable for role '%s' found", variableRole));
    }
    return variable;
  }
  
  /**
   * Addresses the structure object by its numeric id (obj_id); the key-based twin below calls the
   * same endpoint with obj_key.
   */
  private static VariableInstance getVariableInstanceInternal(Transaction trx, String roleId,
      StructureObject resourceObject) {
    return Client
        .getWebTarget().path(
            String.format(PREFIX + "/get_variable_instance/trx=%s&role_id=%s&obj_id=%d", trx,
                roleId, resourceObject.getId()))
        .request().get(VariableInstance.class);
    
  }
  
  /**
   * Follows the same null-to-exception rule as getUniqueVariable; the message uses the role's
   * readable form and the structure object's own string form.
   */
  public static VariableInstance getVariableInstance(Transaction trx, IVariableRole role,
      StructureObject structureObject) throws IllegalConfigException {
    VariableInstance variableInstance =
        getVariableInstanceInternal(trx, role.getId(), structureObject);
    if (variableInstance == null) {
      throw new IllegalConfigException(
          String.format("No variable instance for role '%s' and object '%s' found", toString(role),
              structureObject));
    }
    return variableInstance;
  }
  
  public static VariableInstance getVariableInstance(Transaction trx, String roleId,
      StructureObject structureObject) throws IllegalConfigException {
    VariableInstance variableInstance = getVariableInstanceInternal(trx, roleId, structureObject);
    if (variableInstance == null) {
      throw new IllegalConfigException(
          String.format("No variable instance for role '%s' and object '%s' found", roleId,
              structureObject));
    }
    return variableInstance;
  }
  
  /**
   * Key-based variant: the raw key string is placed in the path through %s.
   */
  private static VariableInstance getVariableInstanceInternal(Transaction trx, String roleId,
      String resourceObjectKey) {
    return Client
        .getWebTarget().path(String.format(
            PREFIX + "/get_variable_instance/trx=%s&role_id=%s&obj_key=%s", trx, roleId,
            resourceObjectKey))
        .request().get(VariableInstance.class);
  }
  
  public static VariableInstance getVariableInstance(Transaction trx, IVariableRole role,
      String resourceObjectKey) throws IllegalConfigException {
    VariableInstance variableInstance =
        getVariableInstanceInternal(trx, role.getId(), resourceObjectKey);
    if (variableInstance == null) {
      throw new IllegalConfigException(
          String.format("No variable instance for role '%s' and object key '%s' found",
              toString(role), resourceObjectKey));
    }
    return variableInstance;
  }
  
  /**
   * Overloads that take a String role id print that id as it is in the error message, instead of
   * the formatted description that the IVariableRole overloads use.
   */
  public static VariableInstance getVariableInstance(Transaction trx, String roleId,
      String resourceObjectKey) throws IllegalConfigException {
    VariableInstance variableInstance =
        getVariableInstanceInternal(trx, roleId, resourceObjectKey);
    if (variableInstance == null) {
      throw new IllegalConfigException(
          String.format("No variable instance for role '%s' and object key '%s' found", roleId,
              resourceObjectKey));
    }
    return variableInstance;
  }
  
  /**
   * Builds the role description used in error messages; for example, a role named Temp with unit
   * Celsius and class role id 7 gives "Temp [Celsius], Str.Class(7)".
   */
  private static String toString(IVariableRole role) {
    return String.format("%s [%s], Str.Class(%s)", role.getName(), role.getPhysicalUnit().getName(),
        role.getClassRoleId());
  }
  
}
