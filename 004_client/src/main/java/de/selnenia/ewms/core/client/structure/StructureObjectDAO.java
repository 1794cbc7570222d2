/*
 * Reads and writes structure objects through the REST service. Plain reads are GET paths that
 * carry the transaction and ids, while bulk reads and writes POST a JSON body. Every mutating call
 * reads back an OperationResult and turns any non-success into a DAOOperationException. The two
 * getAsMap methods reuse getAll and the id-array get and index what they return by object id.
 * Every path embeds the transaction through %s, so it carries whatever the transaction's string
 * form is.
 */
package de.selnenia.ewms.core.client.structure;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.structure.StructureObjectCopyOptions;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class StructureObjectDAO {
    private static final String PREFIX = "structure/object";

    public static StructureObject get(Transaction trx, int id) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id)).request().get(StructureObject.class);
    }

    public static StructureObject[] get(Transaction trx, int... ids) {
        // Only the transaction goes into the path and the ids travel as a JSON array in the POST
        // body. The reply is read with readEntity, which, unlike get(Class), does not reject a
        // non-2xx status by itself.
        return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s", trx, ids)).request().post(Entity.json(ids)).readEntity(StructureObject[].class);
    }

    public static Map<Integer, StructureObject> getAsMap(Transaction trx) {
        StructureObject[] all = getAll(trx);
        Map<Integer, StructureObject> out = new HashMap<>();
        // Keys come from each object's own id, so if the reply holds the same id twice the later
        // entry wins; an empty reply gives an empty map.
        for (StructureObject object : all) out.put(object.getId(), object);
        return out;
    }

    public static Map<Integer, StructureObject> getAsMap(Transaction trx, int[] ids) {
        // The map holds only what the server returned for these ids, so looking up a requested id
        // that the reply lacks yields null.
        StructureObject[] all = get(trx, ids);
        Map<Integer, StructureObject> out = new HashMap<>();
        for (StructureObject object : all) out.put(object.getId(), object);
        return out;
    }

    public static StructureObject get(Transaction trx, String key) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&key=%s", trx, key)).request().get(StructureObject.class);
    }

    public static StructureObject[] getAll(Transaction trx) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_all/trx=%s", trx)).request().get(StructureObject[].class);
    }

    public static StructureObject[] getRoots(Transaction trx) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_roots/trx=%s", trx)).request().get(StructureObject[].class);
    }

    public static StructureObject[] getRootParents(Transaction tx, StructureObject structureObject) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_root_parents/trx=%s&id=%d", tx, structureObject.getId())).request().get(StructureObject[].class);
    }

    public static StructureObject[] getChildren(Transaction tx, StructureObject structureObject) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_children/trx=%s&id=%d", tx, structureObject.getId())).request().get(StructureObject[].class);
    }

    public static StructureObject[] getAllChildren(Transaction tx, StructureObject structureObject) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_all_children/trx=%s&id=%d", tx, structureObject.getId())).request().get(StructureObject[].class);
    }

    public static StructureObject[] getTopChildrenOfClass(Transaction tx, StructureObject obj, StructureClass structureClass) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_top_children/trx=%s&id=%d&class_id=%d", tx, obj.getId(), structureClass.getId())).request().get(StructureObject[].class);
    }

    public static StructureObject[] findObjects(Transaction tx, StructureObject object, StructureClass structureClass, SearchPolicy searchPolicy) {
        // A null searchPolicy leaves the policy value empty; otherwise the enum constant name is
        // sent. For example, object 5 and class 3 with no policy end the path in
        // "&id=5&class_id=3&policy=".
        return Client.getWebTarget().path(String.format(PREFIX + "/find_objects/trx=%s&id=%d&class_id=%d&policy=%s", tx, object.getId(), structureClass.getId(), searchPolicy != null ? searchPolicy.name() : "")).request().get(StructureObject[].class);
    }

    public static boolean isSubchild(Transaction tx, StructureObject parent, StructureObject child) {
        // The answer is decided entirely by the server; the client does not walk the hierarchy
        // itself.
        return Client.getWebTarget().path(String.format(PREFIX + "/is_subchild/trx=%s&parent_id=%d&child_id=%d", tx, parent.getId(), child.getId())).request().get(Boolean.class);
    }

    public static void createMissingVariableInstances(Transaction tx, StructureObject structureObject) throws DAOOperationException {
        OperationResult result = Client.getWebTarget().path(String.format(PREFIX + "/create_missing_variable_instances/trx=%s&id=%d", tx, structureObject.getId())).request().get(OperationResult.class);
        // Any result type other than Success, not only an explicit failure, is raised as a
        // DAOOperationException that carries the whole result.
        if (result.getType() != ResultType.Success) throw new DAOOperationException(result);
    }

    public static int saveOrUpdate(Transaction tx, StructureObject structureObject) throws DAOOperationException {
        String url = PREFIX + "/save_or_update/trx=%s";
        url = String.format(url, tx);
        // The object is sent as JSON in the POST body, and the reply is read as an OperationResult
        // whatever the HTTP status.
        Response r = Client.getWebTarget().path(url).request().post(Entity.json(structureObject));
        OperationResult result = r.readEntity(OperationResult.class);
        if (result.getType() != ResultType.Success) throw new DAOOperationException(result);
        else return (int) result.getObjectId();
    }

    public static int createCopy(Transaction tx, StructureObject source, StructureObjectCopyOptions options) throws DAOOperationException {
        String url = PREFIX + "/create_copy/trx=%s&src_id=%d";
        // Only the source id goes into the path; what to copy is described by the options posted
        // as JSON, and the new object's id comes back in the result.
        url = String.format(url, tx, source.getId());
        Response r = Client.getWebTarget().path(url).request().post(Entity.json(options));
        OperationResult result = r.readEntity(OperationResult.class);
        if (result.getType() != ResultType.Success) throw new DAOOperationException(result);
        else return (int) result.getObjectId();
    }

    public static void delete(Transaction tx, int id) throws DAOOperationException {
        // Deletion is sent as a GET, yet its outcome still arrives as an OperationResult and fails
        // the same way a save does.
        OperationResult result = Client.getWebTarget().path(String.format(PREFIX + "/delete/trx=%s&id=%d", tx, id)).request().get(OperationResult.class);
        if (result.getType() != ResultType.Success) throw new DAOOperationException(result);
    }


}
