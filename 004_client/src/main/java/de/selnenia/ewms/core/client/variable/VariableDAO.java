/*
 * Reads and writes variables and finds their instances through REST paths under "variable". The
 * transaction goes into each path in its string form, and numeric ids are formatted with %d.
 * Lookups return deserialized objects or arrays, and the batch lookup posts its ids as a JSON
 * body. getAsMap builds on that batch lookup, and one findInstances overload fills in
 * SearchPolicy.Auto. Write operations check an OperationResult and throw DAOOperationException
 * when it is not Success.
 */
package de.selnenia.ewms.core.client.variable;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class VariableDAO {
    
    public static final String PREFIX = "variable";

    public static Variable get(Transaction trx, int id) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id))
                .request()
                .get(Variable.class);
    }
    
    /**
     * The ids travel in the request body as a JSON array rather than in the path. The reply is
     * read as Variable[] whatever the HTTP status is.
     */
    public static Variable[] get(Transaction trx, int[] ids) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get/trx=%s", trx))
                .request()
                .post(Entity.json(ids))
                .readEntity(Variable[].class);
    }
    
    /**
     * Keys the batch result by variable id. For ids {3, 7} the map holds entries 3 and 7. If the
     * reply holds two variables with the same id, the later one replaces the earlier, so the map
     * can be smaller than the array.
     */
    public static Map<Integer, Variable> getAsMap(Transaction trx, int[] ids) {
        
        Variable[] variables = get(trx, ids); 
        Map<Integer, Variable> map = new HashMap<>();
        
        for (Variable var : variables) {
            map.put(var.getId(), var);
        }
        
        return map;
    }
    
    public static Variable[] getAll(Transaction trx) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get_all/trx=%s", trx))
                .request()
                .get(Variable[].class);
    }
    
    /**
     * The unit is turned into its path value by PhysicalUnit.CONVERTER and sent as
     * physical_unit_id.
     */
    public static Variable[] getAll(Transaction trx, PhysicalUnit physicalUnit) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get_all/trx=%s&physical_unit_id=%s", trx, PhysicalUnit.CONVERTER.toString(physicalUnit)))
                .request()
                .get(Variable[].class);
    }
    
    /**
     * A null class throws NullPointerException when its id is read, before any request is sent.
     */
    public static Variable[] getByClass(Transaction trx, StructureClass structureClass) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get_by_class/trx=%s&class_id=%d", trx, structureClass.getId()))
                .request()
                .get(Variable[].class);
    }
    
    /**
     * The name is placed into the path exactly as given; this method does no encoding.
     */
    public static Variable getByName(Transaction trx, String variableName) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get_by_name/trx=%s&var_name=%s", trx, variableName))
                .request()
                .get(Variable.class);
    }
    
    /**
     * This overload delegates with SearchPolicy.Auto as the search policy.
     */
    public static VariableInstance[] findInstances(Transaction trx, Variable var, StructureObject object) {
        return findInstances(trx, var, object, SearchPolicy.Auto);
    }
    
    /**
     * A null policy is sent as an empty value; otherwise the enum constant's name goes into the
     * path. Both the variable and the object must be non-null, since their ids are read here.
     */
    public static VariableInstance[] findInstances(Transaction trx, Variable var, StructureObject object, SearchPolicy searchPolicy) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/find_over_object_tree/trx=%s&var_id=%d&object_id=%d&policy=%s",
                                    trx, var.getId(), object.getId(), searchPolicy != null ? searchPolicy.name() : ""))
                .request()
                .get(VariableInstance[].class);
    }
   
    
    /**
     * The variable is posted as JSON, and the reply is decoded as an OperationResult. Only Success
     * lets the method return the object id cast to int.
     */
    public static int saveOrUpdate(Transaction trx, Variable variable) throws DAOOperationException {
        
        String url = String.format(PREFIX +"/save_or_update/trx=%s", trx);
        Response response = Client.getWebTarget()
                .path(url)
                .request()
                .post(Entity.json(variable));
        
        OperationResult result = response.readEntity(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
        
        return (int) result.getObjectId();
    }
    
    /**
     * A GET on the delete path with the id written by %d; a non-Success result is thrown with the
     * result attached.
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
    
    /**
     * A null type is replaced by VariableInstanceType.None, so the server always gets a type name.
     * A null strategy is sent as an empty value. Any non-Success result throws.
     */
    public static void updateVariableInstances(Transaction trx, Variable variable, VariableInstanceType type, SupplementValueStrategy strategy) throws DAOOperationException {
        
        if (type == null) {
            type = VariableInstanceType.None;
        }
        
        OperationResult result = Client.getWebTarget()
                .path(String.format(PREFIX + "/update_variable_instances/trx=%s&id=%d&type=%s&supplement_value_strategy=%s", 
                                    trx, variable.getId(), type.name(), strategy != null ? strategy.name() : ""))
                .request()
                .get(OperationResult.class);
        
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        } 
    }
}
